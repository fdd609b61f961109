package org.neverfear.whois;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Scanner;

/**
 * Stand-in for the whois client library (not served): one whois server, asked on port 43 as
 * RFC 3912 has it (the query and CRLF out, the whole reply back).
 */
public class WhoisServer {

	private static final int PORT = 43;
	private static final int TIMEOUT = 10000;

	private final ResolveDefault resolver;

	public WhoisServer(ResolveDefault resolver) {
		this.resolver = resolver;
	}

	public WhoisResponse query(String query) throws IOException {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(resolver.resolve(), PORT), TIMEOUT);
			socket.setSoTimeout(TIMEOUT);
			OutputStream out = socket.getOutputStream();
			out.write((query + "\r\n").getBytes("UTF-8"));
			out.flush();
			Scanner reply = new Scanner(socket.getInputStream(), "UTF-8").useDelimiter("\\A");
			return new WhoisResponse(reply.hasNext() ? reply.next() : "");
		} finally {
			socket.close();
		}
	}
}
