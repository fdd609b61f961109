/*
 * Checks the ads build's first-run onboarding under Robolectric. A first launch must pass the EULA
 * and consent slides, with a detour to the privacy-policy page, before reaching the main screen.
 * Later launches ask only for what the default preferences lack ("appeula" and
 * "firebaseConsentGiven"), and leaving early opens nothing. SlideList records which slides
 * IntroActivityAdd adds, so slidesFor can compare them for each stored combination.
 */
package com.bravotro.android.ipinfodetective;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;

import com.bravotro.ipinfodetective.library.IPInfoDetectiveActivity;
import com.bravotro.ipinfodetective.library.MyWebView;

import io.github.dreierf.materialintroscreen.SlideFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.AppRunner;
import standin.Device;

@RunWith(AppRunner.class)
public class OnboardingTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Starts the package's launcher intent through Device.start and returns the activity it
	 * yields.
	 */
	private Activity launch() {
		return Device.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/**
	 * True when some text in the top window's view tree equals the given string resource.
	 */
	private boolean shows(int string) {
		return Device.texts(Device.top().getWindow().getDecorView()).contains(app.getString(string));
	}

	@Test
	public void firstStartGoesThroughTheSlidesToTheMainScreen() {
		launch();
		Device.user("tap Next");
		Device.user("tap Next");
		// Pressing Next on the EULA slide without accepting is refused with a toast, and the box
		// still reads "[ ] " unchecked.
		assertEquals(app.getString(R.string.error_message_eula), ShadowToast.getTextOfLatestToast());
		assertTrue(Device.texts(Device.top().getWindow().getDecorView()).contains("[ ] " + app.getString(R.string.eula_agree)));

		Device.user("tap " + app.getString(R.string.eula_agree));
		Device.user("tap Next");
		assertTrue(shows(R.string.please_express_consent));
		Device.user("tap Next");
		// Next on the consent slide is refused until consent is given or denied.
		assertEquals(app.getString(R.string.please_deny_or_give_consent), ShadowToast.getTextOfLatestToast());

		Device.user("tap Privacy Policy");
		WebView page = Device.top().findViewById(com.bravotro.ipinfodetective.library.R.id.webview);
		// The privacy link opens the library's web view on the privacy-policy URL; back returns to
		// the consent slide.
		assertEquals(app.getString(R.string.privacy_policy_url), shadowOf(page).getLastLoadedUrl());
		Device.user("back");

		Device.user("tap " + app.getString(R.string.give_consent));
		assertTrue(shows(R.string.you_give_your_consent));
		assertEquals(app.getString(R.string.consent_given), ShadowToast.getTextOfLatestToast());
		// Giving consent is stored as true under the consent key read by isConsentGiven.
		assertTrue(IPInfoDetectiveActivity.isConsentGiven(app));
		Device.user("tap Next");
		assertTrue(shows(R.string.done_thankyou));
		Device.user("tap Next");
		assertTrue(Device.top() instanceof IPInfoDetectiveAdsActivity);
	}

	@Test
	public void laterStartsAskOnlyWhatIsMissing() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("appeula", true).apply();
		IPInfoDetectiveActivity.setFirebaseConsentGivenStatus(app, false);
		// With the EULA accepted and consent stored as false, launch goes straight to the main
		// screen, so a stored refusal counts as answered.
		assertTrue(launch() instanceof IPInfoDetectiveAdsActivity);

		// Removing only the consent key brings back the consent part, opened by the "a couple
		// more" slide.
		PreferenceManager.getDefaultSharedPreferences(app).edit().remove("firebaseConsentGiven").apply();
		launch();
		assertTrue(shows(R.string.a_couple_more));
		Device.user("tap Next");
		Device.user("tap " + app.getString(R.string.deny_consent));
		assertEquals(app.getString(R.string.consent_denied), ShadowToast.getTextOfLatestToast());
		Device.user("tap Next");
		Device.user("tap Next");
		assertTrue(Device.top() instanceof IPInfoDetectiveAdsActivity);
	}

	@Test
	public void leavingBeforeTheEulaIsAcceptedOpensNothing() {
		// Backing out before the EULA is accepted shows the missed-steps toast and leaves no
		// activity on top.
		launch();
		Device.user("back");

		assertEquals(app.getString(R.string.missed_steps), ShadowToast.getTextOfLatestToast());
		assertNull(Device.top());
	}

	/** IntroActivityAdd that keeps a list of the slides it is given. */
	public static class SlideList extends IntroActivityAdd {
		final List<String> slides = new ArrayList<String>();

		@Override
		public void addSlide(SlideFragment slide) {
			slides.add(slide.getClass().getSimpleName());
			super.addSlide(slide);
		}
	}

	/**
	 * Clears the default preferences, stores the EULA flag and, when consent is not null, the
	 * consent choice, then creates a SlideList. The activity must be finishing exactly when no
	 * slide was added.
	 */
	private List<String> slidesFor(boolean eulaAccepted, Boolean consent) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().putBoolean("appeula", eulaAccepted).apply();
		if (consent != null)
			IPInfoDetectiveActivity.setFirebaseConsentGivenStatus(app, consent);
		SlideList intro = Robolectric.buildActivity(SlideList.class, new Intent()).create().get();
		assertEquals(intro.slides.isEmpty(), intro.isFinishing());
		return intro.slides;
	}

	@Test
	public void onlyTheSlidesStillNeededAreShown() {
		// Without EULA or consent there are four slides; an accepted EULA drops EulaSlide, a
		// stored consent drops ConsentSlide, and both together leave none.
		assertEquals("[SlideFragment, EulaSlide, ConsentSlide, SlideFragment]", slidesFor(false, null).toString());
		assertEquals("[SlideFragment, ConsentSlide, SlideFragment]", slidesFor(true, null).toString());
		assertEquals("[SlideFragment, EulaSlide, SlideFragment]", slidesFor(false, true).toString());
		assertEquals("[]", slidesFor(true, false).toString());
		// The last call stored consent as false, and a stored value of either kind means consent
		// is no longer required.
		assertFalse(IPInfoDetectiveActivity.isConsentRequired(app));
	}
}
