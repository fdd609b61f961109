package org.neverfear.whois;

import java.io.IOException;

/**
 * Stand-in for the whois client library (not served): a query sent to the default server of its
 * domain's top-level domain, named &lt;tld&gt;.whois-servers.net. The domain is the query's last
 * word, so "-T dn example.de" goes to de.whois-servers.net.
 */
public class WhoisQuery {

	private final String query;

	public WhoisQuery(String query) {
		this.query = query;
	}

	public WhoisResponse getResponse() throws IOException {
		String domain = query.substring(query.lastIndexOf(' ') + 1);
		String tld = domain.substring(domain.lastIndexOf('.') + 1);
		return new WhoisServer(new ResolveDefault(tld + ".whois-servers.net")).query(query);
	}
}
