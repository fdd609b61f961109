/*
 * Exercises the range screen, IPRangeInfo, which is opened with ipFrom and ipTo extras and lists
 * the flagged addresses of that range, each with a light and a note. Each test starts it through
 * Device, which runs the app's background tasks and main looper until they are idle, so the list
 * or the error text is already in place when open returns. The rows helper turns the adapter's
 * rows back into text so that a whole listing can be compared at once. The static fields of
 * IPInfoDetectiveActivity that the screen reads are set before the steps that depend on them.
 */
package com.bravotro.ipinfodetective.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.bravotro.android.ipinfodetective.IPRangeInfoAds;
import com.bravotro.utils.Constants;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.AppRunner;
import standin.Device;

@RunWith(AppRunner.class)
public class IPRangeTest {

	/**
	 * Device.start clears its activity stack, so each call leaves the new range screen as the only
	 * activity.
	 */
	private IPRangeInfo open(String from, String to) {
		return (IPRangeInfo) Device.start(new Intent(RuntimeEnvironment.getApplication(), IPRangeInfoAds.class)
				.putExtra("ipFrom", from).putExtra("ipTo", to));
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Light, IP and note of each row, the IP in question in brackets. */
	private static String rows(IPRangeInfo range) {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < range.adapter.getCount(); i++) {
			View row = range.adapter.getView(i, null, null);
			String ip = text(row, R.id.txtIP);
			// Only the row of ipInQuestion is expected to carry this background colour, as the
			// first test shows.
			boolean highlighted = ((ColorDrawable) row.findViewById(R.id.txtIP).getBackground()).getColor() == 0xffECECEC;
			rows.append(range.getResources().getResourceEntryName(range.adapter.getItem(i).icon)).append(' ')
					.append(highlighted ? "[" + ip + "]" : ip).append(' ').append(text(row, R.id.txtNote)).append('\n');
		}
		return rows.toString();
	}

	@Test
	public void flaggedIpsOfTheRangeAreListedAndOpen() {
		// Set before opening, since the screen picks the bracketed row while it builds its list.
		IPInfoDetectiveActivity.ipInQuestion = "203.0.113.20";
		IPRangeInfo range = open("203.0.113.0", "203.0.113.255");
		assertEquals("Found 3 IPs", text(range.getWindow().getDecorView(), R.id.txtHeader));
		// The expected order is green, yellow, red, so the rows are compared in the adapter's
		// order, not by address.
		assertEquals("green_light 203.0.113.77 No abuse found\n"
				+ "yellow_light [203.0.113.20] Proxies anyone's traffic\n"
				+ "red_light 203.0.113.5 Sends mail spam\n", rows(range));

		// A long tap shows a dialog over the range screen rather than opening another screen; its
		// title is the row's note and its message the report count.
		Device.user("hold 203.0.113.5");
		assertTrue(Device.top() instanceof IPRangeInfo);
		assertEquals("Sends mail spam", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals("Reported 12 times", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Device.user("tap OK");

		// From here the single worker thread is blocked, so any lookup started next stays in
		// progress.
		CountDownLatch slowServer = Device.holdBackground();
		Device.rotate();
		// The first rotation recreated the screen, which started a new lookup; the second rotation
		// must cancel it and hide its progress dialog.
		IPRangeInfo.IpRangeAsync lookup = (IPRangeInfo.IpRangeAsync) ((IPRangeInfo) Device.top()).myAsyncIpRangeInfo;
		Device.rotate();
		// Read while the worker is still held, and the latch is released before asserting, so a
		// failed check never leaves the worker blocked.
		boolean ended = lookup.isCancelled() && !lookup.progressDialog.isShowing();
		slowServer.countDown();
		assertTrue(ended);
		// The list of three survives both rotations even though its refetch was cancelled.
		assertEquals(3, ((IPRangeInfo) Device.top()).adapter.getCount());
		// Lets the released task and the main looper finish before the next tap.
		Device.settle();

		// A plain tap on a row opens the lookup for that IP, marked as not the first run; a result
		// starting with "Checked" shows that the lookup ran.
		Device.user("tap 203.0.113.77");
		assertEquals("203.0.113.77", Device.top().getIntent().getStringExtra("ip"));
		assertFalse(Device.top().getIntent().getBooleanExtra("isFirstTime", true));
		assertTrue(text(Device.top().getWindow().getDecorView(), R.id.textViewResult).startsWith("Checked"));
	}

	@Test
	public void emptyRangeAndServerDown() {
		// This range is expected to hold no flagged IPs.
		IPRangeInfo range = open("198.51.100.8", "198.51.100.255");
		assertEquals("Nothing suspicious found", text(range.getWindow().getDecorView(), R.id.textViewIPRangeInfo));

		// With the host set to localhost:1 the lookup fails, as the expected error text shows; the
		// finally block restores the host so later tests reach the servers even if open throws.
		String host = Constants.host;
		Constants.host = "localhost:1";
		try {
			range = open("203.0.113.0", "203.0.113.255");
		} finally {
			Constants.host = host;
		}
		assertEquals("No internet connection or server error", text(range.getWindow().getDecorView(), R.id.textViewIPRangeInfo));
	}

	@Test
	public void populateListReadsEachRecordOnItsOwn() {
		// The screen only hosts populateList here; its own result is overwritten by the strings
		// below.
		IPRangeInfo range = open("198.51.100.8", "198.51.100.8");
		// An empty ipInQuestion brackets no row, and isInternetConnection picks which message a
		// failed parse shows.
		IPInfoDetectiveActivity.ipInQuestion = "";
		IPInfoDetectiveActivity.isInternetConnection = true;

		range.result = "2+3405803796;Short+3405803781;Spam;note one;Owner;obs one;red";
		assertTrue(range.populateList());
		assertEquals("red_light 203.0.113.5 note one\ngreen_light 203.0.113.20 \n", rows(range));

		// An IP that is not a number makes populateList return false, and with a connection the
		// screen says "Server error".
		range.result = "1+oops;x";
		assertFalse(range.populateList());
		assertEquals("Server error", text(range.getWindow().getDecorView(), R.id.textViewIPRangeInfo));
		// An empty result with the connection flag cleared shows the connection message.
		range.result = "+";
		IPInfoDetectiveActivity.isInternetConnection = false;
		assertFalse(range.populateList());
		assertEquals("No internet connection", text(range.getWindow().getDecorView(), R.id.textViewIPRangeInfo));
		// The result "error" with no connection gets the combined message instead.
		range.result = "error";
		assertFalse(range.populateList());
		assertEquals("No internet connection or server error", text(range.getWindow().getDecorView(), R.id.textViewIPRangeInfo));
	}
}
