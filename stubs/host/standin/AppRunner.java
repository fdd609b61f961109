package standin;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Part of the stand-in device: Robolectric for this app, with the stand-in servers running.
 * org.apache.http comes from httpclient 4.5 as on the class path, not from Android's old copy in
 * android-all, whose classes clash with it.
 */
public class AppRunner extends RobolectricTestRunner {

	private static Process servers = null;

	public AppRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		startServers();
	}

	/** Starts the stand-in servers in a JVM of their own, once, until this one ends. */
	private static synchronized void startServers() throws InitializationError {
		if (servers != null)
			return;
		try {
			servers = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
					"-cp", System.getProperty("java.class.path"),
					"-Djavax.net.ssl.keyStore=" + System.getProperty("javax.net.ssl.keyStore"),
					"-Djavax.net.ssl.keyStorePassword=" + System.getProperty("javax.net.ssl.keyStorePassword"),
					Servers.class.getName()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			Runtime.getRuntime().addShutdownHook(new Thread(servers::destroy));
			// Blocks until the server JVM prints its first line. Anything but ready fails the
			// whole test class.
			if (!"ready".equals(new BufferedReader(new InputStreamReader(servers.getInputStream())).readLine()))
				throw new IOException("the stand-in servers did not start");
		} catch (IOException e) {
			throw new InitializationError(e);
		}
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory")
				.build();
	}
}
