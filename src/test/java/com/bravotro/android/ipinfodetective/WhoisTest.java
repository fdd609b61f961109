/*
 * Tests whois through the ads build's main screen and the public-suffix rules behind it. Each test
 * starts a fresh IPInfoDetectiveAdsActivity. Whois is driven both through the Whois button and
 * through myWhois directly, whose array holds the title, the text and the referral server that
 * showWhois reads.
 */
package com.bravotro.android.ipinfodetective;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.bravotro.utils.TopLevelDomainChecker;
import com.bravotro.utils.TopLevelDomainParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.AppRunner;
import standin.Device;

@RunWith(AppRunner.class)
public class WhoisTest {

	private IPInfoDetectiveAdsActivity main;

	@Before
	public void startMainScreen() {
		main = (IPInfoDetectiveAdsActivity) Device.start(new Intent(RuntimeEnvironment.getApplication(), IPInfoDetectiveAdsActivity.class));
	}

	@Test
	public void whoisOfAHostNameAndOfTheServerItNames() {
		// The host is typed into the IP field; Whois then asks the default server, and the title
		// names the registrable domain example.com rather than the typed host.
		Device.user("type editTextIP www.example.com");
		Device.user("tap Whois");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getTitle().toString().startsWith("This feature is in trial mode\n"));
		assertTrue(shadowOf(dialog).getTitle().toString().endsWith("Whois information for\nexample.com"));
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Registrar: Example Registrar, Inc."));

		// The positive button, labelled with the referral server from whois[2], asks that server
		// for the same domain.
		Device.user("tap Ask whois.registrar.example");
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.contains("Registrant Organization: Example Organisation"));
	}

	@Test
	public void typedServerAndLongerSuffixes() {
		assertTrue(main.myWhois("whois.registrar.example", "example.net", main)[1].contains("Example Networks"));
		// A server of "whois." or "" means the default server. A public suffix gets a "is TLD"
		// text, while an IP address or an unmatched suffix gets "Unknown domain name!".
		assertTrue(main.myWhois("whois.", "example.de", main)[1].startsWith("Domain: example.de"));
		assertEquals("co.uk is TLD", main.myWhois("whois.", "co.uk", main)[1]);
		assertEquals("Unknown domain name!", main.myWhois("whois.", "203.0.113.5", main)[1]);
		assertEquals("Unknown domain name!", main.myWhois("", "example.nosuchtld", main)[1]);
	}

	@Test
	public void noQueryOnceTheTrialIsUsedUp() {
		// With trialNrs at 0, the reply is the free-version notice and carries no referral server.
		main.preferences.edit().putInt("trialNrs", 0).apply();

		String[] whois = main.myWhois("whois.", "example.com", main);
		assertEquals("Whois information not available in free version", whois[0]);
		assertEquals("", whois[2]);
	}

	@Test
	public void publicSuffixRules() throws IOException {
		TopLevelDomainChecker checker = new TopLevelDomainChecker();
		new TopLevelDomainParser(checker).parse(new BufferedReader(new StringReader(
				"// comment\n\ncom\nuk\nco.uk  trailing words\n*.ck\n!www.ck\n")));

		assertEquals("example.co.uk", checker.extractSLD("www.Example.co.uk"));
		assertEquals("example.com", checker.extractSLD("a.b.example.com"));
		assertEquals("shop.foo.ck", checker.extractSLD("www.shop.foo.ck"));
		assertEquals("www.ck", checker.extractSLD("a.www.ck"));
		assertTrue(checker.isTLD("co.uk"));
		assertTrue(!checker.isTLD("example.com") && !checker.isTLD("www.ck"));
		assertEquals("", checker.extractSLD("co.uk"));
		assertNull(checker.extractSLD("example.invalid"));
		// "comment" came only from a skipped comment line, so no rule matches and the result is
		// null.
		assertNull(checker.extractSLD("comment"));
	}
}
