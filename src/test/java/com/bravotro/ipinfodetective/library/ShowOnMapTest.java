/*
 * Checks the map screen, ShowOnMap, and its MyOverlay, reached either from a lookup on the main
 * screen or started directly with coordinate or route extras. Tapping the marker toggles a details
 * panel whose text comes from a background geocoding task, and the options menu offers street
 * view, centring and the same details. A Robolectric shadow replaces the platform Geocoder in one
 * test, so that the details path runs once with no result and once with a failure. The remaining
 * tests call the overlay's locator, distance and zoom helpers with known places.
 */
package com.bravotro.ipinfodetective.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;

import com.bravotro.android.ipinfodetective.IPInfoDetectiveAdsActivity;
import com.bravotro.android.ipinfodetective.ShowOnMapAds;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.AppRunner;
import standin.Device;

@RunWith(AppRunner.class)
public class ShowOnMapTest {

	/**
	 * All texts shown in the top activity's window, one entry per view, as Device describes them.
	 */
	private List<String> shown() {
		return Device.texts(Device.top().getWindow().getDecorView());
	}

	@Test
	public void mapOfTheIpInQuestionWithItsDetails() {
		Device.start(new Intent(RuntimeEnvironment.getApplication(), IPInfoDetectiveAdsActivity.class));
		Device.user("type editTextIP 203.0.113.5");
		Device.user("tap Look up");
		Device.user("tap Map");
		ShowOnMap map = (ShowOnMap) Device.top();
		assertEquals(Color.argb(15, 255, 0, 0), map.myOverlay.circleOptions.fillColor);
		assertEquals(-33.8688, map.myOverlay.marker.getPosition().latitude, 0.0001);

		Device.user("tap marker");
		assertTrue(shown().contains("Location Details for 203.0.113.5"));
		// The details text is the view that comes right after its heading.
		String details = shown().get(shown().indexOf("Location Details for 203.0.113.5") + 1);
		// A latitude is shown as its absolute value with a hemisphere letter: -33.8688 becomes
		// 33.8688° [S ].
		assertTrue(details, details.startsWith("Country: Australia\nRegion: New South Wales\nCity: Sydney\nPostal Code: 2000\n"
				+ "Area Code: 2\nLatitude: 33.8688° [S ]\nLongitude: 151.2093° [E ]\nMaidenhead: QF56OD\n\nAccuracy: "));
		// A second tap on the marker hides the details again.
		Device.user("tap marker");
		assertFalse(shown().contains("Location Details for 203.0.113.5"));

		Device.user("menu Street view");
		Device.user("menu Center");
		Device.user("menu Info");
		// Info brings the details panel back after the other two menu items.
		assertTrue(shown().contains("Location Details for 203.0.113.5"));
		Device.user("back");
		Device.user("tap Map");
		ShowOnMap turned = (ShowOnMap) Device.top();
		// Back leads to the main screen, and the new map screen starts with satellite view off.
		assertFalse(turned.isSatelliteView);

		// The geocoding task started by the marker tap waits on this latch; onMarkerClick is
		// called directly, so nothing settles and the task stays running through the rotation.
		CountDownLatch slowGeocoder = Device.holdBackground();
		turned.onMarkerClick(turned.myOverlay.marker);
		MyOverlay.ShowInfoAsync lookup = (MyOverlay.ShowInfoAsync) turned.myOverlay.myAsyncShowInfo;
		Device.rotate();
		// Read while the worker is held, and the latch is released before asserting, so a failed
		// check never leaves the worker blocked.
		boolean ended = lookup.isCancelled() && !lookup.progressDialog.isShowing();
		slowGeocoder.countDown();
		assertTrue(ended);
	}

	/** The platform's geocoder, finding nothing (null) or, when failing, with no backend. */
	@Implements(Geocoder.class)
	public static class ShadowEmptyGeocoder {
		/**
		 * Static, so the test can switch every Geocoder the app creates between finding nothing
		 * and failing.
		 */
		static boolean failing = false;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
			if (failing)
				throw new IOException("no geocoder");
			// Returns null rather than an empty list.
			return null;
		}
	}

	@Test
	@Config(shadows = ShadowEmptyGeocoder.class)
	public void detailsWhenTheGeocoderFindsNothingOrFails() {
		IPInfoDetectiveActivity.cacheIPs.clear();
		Device.start(new Intent(RuntimeEnvironment.getApplication(), IPInfoDetectiveAdsActivity.class));
		Device.user("type editTextIP 203.0.113.5");
		Device.user("tap Look up");
		Device.user("tap Map");
		// When the geocoder finds nothing the details still show; when it fails, an error dialog
		// appears instead.
		ShadowEmptyGeocoder.failing = false;
		Device.user("tap marker");
		assertTrue(shown().contains("Location Details for 203.0.113.5"));

		// the web geocoder's host is not known here either
		IPInfoDetectiveActivity.cacheIPs.clear();
		ShadowEmptyGeocoder.failing = true;
		Device.user("tap marker");
		assertEquals("Error while retrieving geo data", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void aRouteWithNoKnownPlaceSaysSo() {
		// Every hop lacks a longitude or a latitude, either null or absent, so no point can be
		// placed and a dialog says so.
		Device.start(new Intent(RuntimeEnvironment.getApplication(), ShowOnMapAds.class)
				.putExtra("jsonArray", "[{\"ip\":\"*\",\"longitude\":null,\"latitude\":null},{\"ip\":\"*\"},"
						+ "{\"ip\":\"192.0.2.1\",\"longitude\":151.2,\"latitude\":null},{\"ip\":\"192.0.2.2\",\"longitude\":151.2}]"));

		assertEquals("No points found to place on map.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void locatorDistanceAndZoom() {
		MyOverlay overlay = ((ShowOnMap) Device.start(new Intent(RuntimeEnvironment.getApplication(), ShowOnMapAds.class)
				.putExtra("longitude", 13.405f).putExtra("latitude", 52.52f).putExtra("warningIP", "yellow"))).myOverlay;
		// getMaidenHead takes the latitude first, and in these cases east longitudes are passed
		// negated: 52.52 N 13.405 E gives JO62QM, and 33.8688 S 151.2093 E gives QF56OD.
		assertEquals("JO62QM", overlay.getMaidenHead(52.52, -13.405));
		assertEquals("QF56OD", overlay.getMaidenHead(-33.8688, -151.2093));
		// Half a degree of latitude and 0.8 degrees of longitude near 45.75 N come to about 83.3
		// km, so distFrom returns metres, within 10 either way.
		assertEquals(83312, MyOverlay.distFrom(45.5f, 9.2f, 46f, 10f), 10);
		// A yellow warning gives a yellow stroke with alpha 100.
		assertEquals(Color.argb(100, 255, 255, 0), overlay.circleOptions.strokeColor);

		ShowOnMap map = (ShowOnMap) Device.top();
		// With no circle the zoom level is 2, and a larger radius gives a lower level: 16 for 500
		// and 13 for 4000.
		assertEquals(2, map.getZoomLevel(null));
		assertEquals(16, map.getZoomLevel(new Circle(new CircleOptions().radius(500))));
		assertEquals(13, map.getZoomLevel(new Circle(new CircleOptions().radius(4000))));
	}
}
