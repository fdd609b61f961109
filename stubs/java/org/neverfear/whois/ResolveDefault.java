package org.neverfear.whois;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Stand-in for the whois client library (not served): finds a whois server's address by its name,
 * through the system's resolver (which -Djdk.net.hosts.file can point at this machine).
 */
public class ResolveDefault {

	private final String host;

	public ResolveDefault(String host) {
		this.host = host;
	}

	InetAddress resolve() throws UnknownHostException {
		return InetAddress.getByName(host);
	}
}
