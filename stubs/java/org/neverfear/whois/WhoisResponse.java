package org.neverfear.whois;

/**
 * Stand-in for the whois client library (not served): a server's reply.
 */
public class WhoisResponse {

	private final String data;

	public WhoisResponse(String data) {
		this.data = data;
	}

	public String getData() {
		return data;
	}
}
