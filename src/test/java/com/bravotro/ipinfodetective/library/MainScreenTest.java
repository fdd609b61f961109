/*
 * Drives the main lookup screen, IPInfoDetectiveActivity, which takes an IP or host name and shows
 * its record, a coloured warning light and its location, keeping the looked-up IPs as
 * auto-complete offers. Before each test a fresh screen is started through Device after the
 * database-copied flag is reset. Most steps go through Device.user, which acts and then runs the
 * app until it is idle. Some steps click views or call methods directly instead, so that nothing
 * settles and queued intents or a running lookup can still be inspected.
 */
package com.bravotro.ipinfodetective.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bravotro.android.ipinfodetective.IPInfoDetectiveAdsActivity;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AppRunner;
import standin.Device;

@RunWith(AppRunner.class)
public class MainScreenTest {

	private IPInfoDetectiveActivity main;

	@Before
	public void startMainScreen() throws Exception {
		// DbAdapter remembers for the process that the database was copied; each test has new files.
		Field copied = DbAdapter.class.getDeclaredField("sbDatabaseExists");
		copied.setAccessible(true);
		// The field is static, so the null receiver sets it for the whole class.
		copied.setBoolean(null, false);
		main = (IPInfoDetectiveActivity) Device.start(new Intent(RuntimeEnvironment.getApplication(), IPInfoDetectiveAdsActivity.class));
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the resource the warning light's drawable was made from, or 0 when the light is not
	 * visible, so a hidden light never compares equal to a stale picture.
	 */
	private int light() {
		ImageView light = main.findViewById(R.id.imageViewWarning);
		return light.getVisibility() == View.VISIBLE ? shadowOf(light.getDrawable()).getCreatedFromResId() : 0;
	}

	/**
	 * Device finds the field by its id name and the button by its text.
	 */
	private void lookUp(String query) {
		Device.user("type editTextIP " + query);
		Device.user("tap Look up");
	}

	/**
	 * Joins the adapter's offers with single spaces in adapter order; an empty adapter gives "".
	 */
	private String history() {
		ListAdapter offers = ((AutoCompleteTextView) main.findViewById(R.id.editTextIP)).getAdapter();
		StringBuilder ips = new StringBuilder();
		for (int i = 0; i < offers.getCount(); i++) {
			ips.append(offers.getItem(i)).append(' ');
		}
		return ips.toString().trim();
	}

	@Test
	public void lookupShowsRecordLightAndLocationAndKeepsHistory() {
		lookUp("203.0.113.20");
		assertEquals("203.0.113.20", text(R.id.textViewIP));
		assertEquals(R.drawable.yellow_light, light());
		assertTrue(text(R.id.textViewResult).startsWith("Open proxy\nOwner: Example Cloud Inc\nNote: Proxies"));
		assertTrue(text(R.id.textViewLocation).startsWith("Location: Sydney, New South Wales, Australia"));

		// A host name is resolved first, and ipInQuestion ends up holding its address, not the
		// name.
		lookUp("mail.example.net");
		assertEquals("198.51.100.7", IPInfoDetectiveActivity.ipInQuestion);
		assertEquals(R.drawable.red_light, light());
		assertTrue(text(R.id.textViewLocation).contains("Berlin"));

		// An address with no record hides the light, so light() gives 0.
		lookUp("192.0.2.99");
		assertEquals("Nothing known about 192.0.2.99", text(R.id.textViewResult));
		assertEquals(0, light());
		assertEquals("Location unknown", text(R.id.textViewLocation));

		lookUp("203.0.113.20");
		Device.user("type editTextIP ");
		assertEquals("203.0.113.20 192.0.2.99 198.51.100.7", history());
		Device.user("tap Clear history");
		assertEquals("", history());
	}

	@Test
	public void emptyFieldSendsNothing() {
		// With the field empty no lookup task is created and nothing goes into the history; only a
		// toast is shown.
		Device.user("tap Look up");

		assertEquals("Please enter an IP address or host name", ShadowToast.getTextOfLatestToast());
		assertNull(main.myAsyncLookUp);
		assertEquals("", history());
	}

	@Test
	public void turningTheScreenEndsTheLookupStillRunning() {
		Device.user("type editTextIP 203.0.113.20");
		// Blocks the single worker thread so that the lookup started next stays running.
		CountDownLatch slowServer = Device.holdBackground();
		// Clicked directly rather than through Device.user, which would settle and keep the test
		// waiting on the held worker.
		main.findViewById(R.id.buttonLookup).performClick();
		IPInfoDetectiveActivity.LookUpAsync lookup = (IPInfoDetectiveActivity.LookUpAsync) main.myAsyncLookUp;
		Device.rotate();
		// Read while the worker is held, and the latch is released before asserting, so a failed
		// check never leaves the worker blocked.
		boolean ended = lookup.isCancelled() && !lookup.progressDialog.isShowing();
		slowServer.countDown();
		assertTrue(ended);
	}

	@Test
	public void recordsThatAreNotRecordsSayWhy() {
		IPInfoDetectiveActivity.isInternetConnection = true;
		// A null result, or one that is not a record, reads as a server error when the connection
		// flag is set and as a missing connection when it is not.
		main.showRecord("192.0.2.1", null);
		assertEquals("Server error. Please try again later", text(R.id.textViewResult));
		main.showRecord("192.0.2.1", "<html>busy</html>;x");
		assertEquals("Server error. Please try again later", text(R.id.textViewResult));
		IPInfoDetectiveActivity.isInternetConnection = false;
		main.showRecord("192.0.2.1", null);
		assertEquals("No internet connection", text(R.id.textViewResult));

		main.showRecord("192.0.2.1", "3232235777;Title");
		assertEquals("192.168.1.1", text(R.id.textViewIP));
		assertEquals(R.drawable.green_light, light());
		assertEquals("Title\nOwner: \nNote: \nObs: ", text(R.id.textViewResult));
	}

	@Test
	public void numbersAndAddresses() {
		// intToIp takes a long, so the top value 4294967295 (2^32 - 1) fits and gives 255 in all
		// four octets.
		assertEquals("192.168.1.1", IPInfoDetectiveActivity.intToIp(3232235777L));
		assertEquals("0.0.0.0", IPInfoDetectiveActivity.intToIp(0));
		assertEquals("255.255.255.255", IPInfoDetectiveActivity.intToIp(4294967295L));
		// isNumeric accepts a leading minus sign and rejects the empty string and a trailing
		// letter.
		assertTrue(IPInfoDetectiveActivity.isNumeric("-12"));
		assertFalse(IPInfoDetectiveActivity.isNumeric(""));
		assertFalse(IPInfoDetectiveActivity.isNumeric("12a"));
	}

	@Test
	public void otherScreensOpenForTheIpInQuestion() {
		lookUp("203.0.113.20");
		// performClick does not settle, so each started intent is still queued and can be read
		// with getNextStartedActivity.
		main.findViewById(R.id.buttonRange).performClick();
		Intent range = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.bravotro.android.ipinfodetective.IPRangeInfoAds", range.getComponent().getClassName());
		// The range covers the last octet of the IP in question, from .0 to .255.
		assertEquals("203.0.113.0", range.getStringExtra("ipFrom"));
		assertEquals("203.0.113.255", range.getStringExtra("ipTo"));

		main.findViewById(R.id.buttonTracert).performClick();
		assertEquals("203.0.113.20", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("ip"));

		main.findViewById(R.id.buttonMap).performClick();
		Intent map = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The map gets the looked-up IP's coordinates and city, plus its light colour as a word.
		assertEquals(151.21f, map.getFloatExtra("longitude", 0), 0.001);
		assertEquals(-33.87f, map.getFloatExtra("latitude", 0), 0.001);
		assertEquals("Sydney", map.getStringExtra("city"));
		assertEquals("203.0.113.20", map.getStringExtra("IP"));
		assertEquals("yellow", map.getStringExtra("warningIP"));
	}

	@Test
	public void backFromTheSeventhExitOnAsksForARating() {
		// onKeyDown is called directly with only a key-down event, so the count in preferences
		// alone decides whether the rating dialog shows.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// exitNrs counts exits: from 5, this back press is the sixth and just finishes, and the
		// next one is the seventh, which asks for a rating and keeps the screen open.
		main.preferences.edit().putInt("exitNrs", 5).apply();
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(main.isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// The second screen reads the same preferences, so the count carries over to 7.
		IPInfoDetectiveActivity next = (IPInfoDetectiveActivity) Device.start(new Intent(main, IPInfoDetectiveAdsActivity.class));
		next.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rate this program", shadowOf(rate).getTitle().toString());
		assertFalse(next.isFinishing());
		assertEquals(7, next.preferences.getInt("exitNrs", 0));
	}
}
