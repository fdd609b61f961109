package com.bravotro.utils;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Finds the public suffix of a domain name by the rules of the public suffix list: a plain rule
 * ("co.uk"), a wildcard ("*.ck": every name directly under ck) and an exception ("!www.ck": not a
 * suffix itself, so its parent is). Of the rules that match, an exception wins, else the longest.
 */
public class TopLevelDomainChecker {

	private final Set<String> rules = new HashSet<String>();
	private final Set<String> wildcards = new HashSet<String>();
	private final Set<String> exceptions = new HashSet<String>();

	public void addRule(String rule) {
		// Rules are kept in lower case; publicSuffix lowers the domain to match.
		rule = rule.toLowerCase(Locale.ENGLISH);
		if (rule.startsWith("!"))
			exceptions.add(rule.substring(1));
		else if (rule.startsWith("*."))
			wildcards.add(rule.substring(2));
		else
			rules.add(rule);
	}

	/** The public suffix of domain, or null when no rule matches it. */
	private String publicSuffix(String domain) {
		String candidate = domain.toLowerCase(Locale.ENGLISH);
		while (true) {
			int dot = candidate.indexOf('.');
			// Checked before the plain and wildcard rules, so an exception beats a wildcard at the
			// same name.
			if (exceptions.contains(candidate))
				return candidate.substring(dot + 1);
			// dot > 0 keeps a name with an empty first label from matching a wildcard.
			if (rules.contains(candidate) || (dot > 0 && wildcards.contains(candidate.substring(dot + 1))))
				return candidate;
			if (dot < 0)
				return null;
			candidate = candidate.substring(dot + 1);
		}
	}

	/** True when domain is itself a public suffix, such as "com" or "co.uk". */
	public boolean isTLD(String domain) {
		String suffix = publicSuffix(domain);
		return suffix != null && suffix.equalsIgnoreCase(domain);
	}

	/**
	 * The registrable domain: the public suffix and one label before it, so "www.example.co.uk"
	 * gives "example.co.uk". "" when domain is a suffix itself, null when no rule matches.
	 */
	public String extractSLD(String domain) {
		String suffix = publicSuffix(domain);
		if (suffix == null)
			return null;
		String name = domain.toLowerCase(Locale.ENGLISH);
		if (name.length() <= suffix.length())
			return "";
		String rest = name.substring(0, name.length() - suffix.length() - 1);
		return rest.substring(rest.lastIndexOf('.') + 1) + "." + suffix;
	}
}
