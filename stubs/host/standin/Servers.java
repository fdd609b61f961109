package standin;

import com.bravotro.utils.Constants;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.net.ssl.SSLSocketFactory;

/**
 * Stand-ins, on this machine, for the servers the app talks to:
 * <ul>
 * <li>the app's own server (Constants.host), answering from stubs/data/ips.txt over HTTPS and,
 * on the same port, plain HTTP: getgeoip.php (location), getinfo.php (one IP's record),
 * getiprangeinfo.php (the flagged IPs of a range), whoischeck.php (the whois trial's server,
 * which always refuses: 0 queries left) and the privacy policy page;</li>
 * <li>the whois servers (port 43), answering from stubs/data/whois.txt by the address asked and
 * the domain, in lines ended by CRLF as whois servers send them; stubs/data/hosts gives the
 * servers' names those addresses.</li>
 * </ul>
 * They run in a JVM of their own (AppRunner starts it), away from Robolectric's security
 * providers; HTTPS uses that JVM's default key store (-Djavax.net.ssl.keyStore, made by the build).
 */
public class Servers {

	private static final String PRIVACY = "<html><body><h1>Privacy policy</h1><p>With your consent the app "
			+ "sends anonymous usage statistics. It keeps the IPs you looked up on your device only.</p></body></html>";

	/** IP number -> {location, record}. */
	private static final TreeMap<Long, String[]> ips = new TreeMap<Long, String[]>();
	/** "address domain" -> whois text. */
	private static final Map<String, String> whois = new HashMap<String, String>();

	/** Starts both servers, then says "ready" on standard output. */
	public static void main(String[] args) throws IOException {
		for (String line : Files.readAllLines(Paths.get("stubs/data/ips.txt"))) {
			if (!line.startsWith("#")) {
				String[] fields = line.split("\\|", -1);
				ips.put(ipNumber(fields[0]), new String[] {fields[1], fields[2]});
			}
		}
		String key = null;
		for (String line : Files.readAllLines(Paths.get("stubs/data/whois.txt"))) {
			if (line.startsWith("== ")) {
				key = line.substring(3);
				whois.put(key, "");
			} else if (key != null) {
				whois.put(key, whois.get(key) + line + "\r\n");
			}
		}

		int port = Integer.parseInt(Constants.host.substring(Constants.host.indexOf(':') + 1));
		listen(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), Servers::http);
		Set<String> addresses = new TreeSet<String>();
		for (String record : whois.keySet()) {
			addresses.add(record.split(" ")[0]);
		}
		for (String address : addresses) {
			listen(new ServerSocket(43, 50, InetAddress.getByName(address)), Servers::whois);
		}
		System.out.println("ready");
	}

	private interface Handler {
		void serve(Socket socket) throws IOException;
	}

	/** Serves each connection on a thread of its own. */
	private static void listen(final ServerSocket server, final Handler handler) {
		Thread accept = new Thread(() -> {
			while (true) {
				final Socket socket;
				try {
					socket = server.accept();
				} catch (IOException e) {
					return;
				}
				new Thread(() -> {
					try (Socket s = socket) {
						handler.serve(s);
					} catch (IOException | RuntimeException e) {
						e.printStackTrace();
					}
				}).start();
			}
		}, "stand-in server " + server.getLocalSocketAddress());
		accept.start();
	}

	static long ipNumber(String dotted) {
		long number = 0;
		for (String part : dotted.split("\\.")) {
			number = number * 256 + Long.parseLong(part);
		}
		return number;
	}

	/** One HTTP request: over TLS when its first byte starts a TLS handshake, plain otherwise. */
	private static void http(Socket socket) throws IOException {
		int first = socket.getInputStream().read();
		InputStream consumed = new ByteArrayInputStream(new byte[] {(byte) first});
		Socket connection = socket;
		InputStream in;
		if (first == 0x16) {
			connection = ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, consumed, true);
			in = connection.getInputStream();
		} else {
			in = new SequenceInputStream(consumed, socket.getInputStream());
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		String target = reader.readLine().split(" ")[1];
		for (String header = reader.readLine(); header != null && !header.isEmpty(); header = reader.readLine()) {
		}
		int question = target.indexOf('?');
		Map<String, String> query = new HashMap<String, String>();
		if (question >= 0) {
			for (String pair : target.substring(question + 1).split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		String body = answer(question >= 0 ? target.substring(0, question) : target, query);
		byte[] bytes = (body == null ? "Not found" : body).getBytes(StandardCharsets.UTF_8);
		OutputStream out = connection.getOutputStream();
		out.write(("HTTP/1.1 " + (body == null ? "404 Not Found" : "200 OK") + "\r\nContent-Type: "
				+ (target.endsWith(".html") ? "text/html" : "text/plain") + "; charset=utf-8\r\nContent-Length: "
				+ bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		out.write(bytes);
		out.flush();
		connection.close();
	}

	/** The body for path, or null when there is no such page. */
	static String answer(String path, Map<String, String> query) {
		switch (path) {
		case "/iptocountry/getgeoip.php":
			return field(query.get("ip"), 0);
		case "/iptocountry/getinfo.php":
			String record = field(query.get("ip"), 1);
			return record.isEmpty() ? "" : ipNumber(query.get("ip")) + ";" + record;
		case "/iptocountry/getiprangeinfo.php":
			StringBuilder found = new StringBuilder();
			int count = 0;
			for (Map.Entry<Long, String[]> ip : ips.subMap(ipNumber(query.get("ipfrom")), true,
					ipNumber(query.get("ipto")), true).entrySet()) {
				if (!ip.getValue()[1].isEmpty()) {
					found.append('+').append(ip.getKey()).append(';').append(ip.getValue()[1]);
					count++;
				}
			}
			return count == 0 ? "" : count + found.toString();
		case "/iptocountry/whoischeck.php":
			return "0";
		case "/privacy.html":
			return PRIVACY;
		default:
			return null;
		}
	}

	/** Field index (0 location, 1 record) of a dotted IP; "" when the IP is unknown. */
	private static String field(String ip, int index) {
		try {
			String[] fields = ips.get(ipNumber(ip));
			return fields == null ? "" : fields[index];
		} catch (RuntimeException e) {
			return "";
		}
	}

	/** One whois query: its last word is the domain ("-T dn example.de" asks for example.de). */
	private static void whois(Socket socket) throws IOException {
		String query = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
		String domain = query.substring(query.lastIndexOf(' ') + 1).toLowerCase();
		String text = whois.get(socket.getLocalAddress().getHostAddress() + " " + domain);
		OutputStream out = socket.getOutputStream();
		out.write((text != null ? text : "No match for \"" + domain.toUpperCase() + "\".\r\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}
}
