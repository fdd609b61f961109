package com.bravotro.utils;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Reads the public suffix list (effective_tld_names) and hands each rule to the checker; comment
 * lines ("//") and blank lines are skipped, and a rule ends at the first white space.
 */
public class TopLevelDomainParser {

	private final TopLevelDomainChecker checker;

	public TopLevelDomainParser(TopLevelDomainChecker checker) {
		this.checker = checker;
	}

	/**
	 * Reads to the end of the input; the reader is not closed here.
	 */
	public void parse(BufferedReader reader) throws IOException {
		String line;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			if (line.length() > 0 && !line.startsWith("//"))
				checker.addRule(line.split("\\s")[0]);
		}
	}
}
