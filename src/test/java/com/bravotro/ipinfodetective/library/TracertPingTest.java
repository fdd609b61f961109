package com.bravotro.ipinfodetective.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.bravotro.android.ipinfodetective.ShowOnMapAds;
import com.bravotro.android.ipinfodetective.TracertPingAds;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.AppRunner;
import standin.Device;

@RunWith(AppRunner.class)
public class TracertPingTest {

	private TracertPing screen;

	@Before
	public void openForLoopback() {
		screen = (TracertPing) Device.start(new Intent(RuntimeEnvironment.getApplication(), TracertPingAds.class)
				.putExtra("ip", "127.0.0.1"));
	}

	private String output() {
		return ((TextView) screen.findViewById(R.id.textViewOutput)).getText().toString();
	}

	@Test
	public void routeToTheHostIsTracedAndShownOnTheMap() throws Exception {
		Device.user("tap Traceroute");
		// Loopback is reached in a single hop.
		assertEquals("Traceroute to 127.0.0.1\n1  127.0.0.1\n", output());

		Device.user("tap Map");
		// The map screen gets the hops in its jsonArray extra, each with its IP, location fields
		// and city, and it draws one overlay per hop.
		JSONObject hop = new JSONArray(Device.top().getIntent().getStringExtra("jsonArray")).getJSONObject(0);
		assertEquals("127.0.0.1", hop.getString("ip"));
		assertEquals(51.5072, hop.getDouble("latitude"), 0.001);
		assertEquals("London", hop.getString("city"));
		assertEquals(1, ((ShowOnMap) Device.top()).myOverlayList.size());
		Device.user("back");
		// Coming back to the screen keeps the earlier output.
		assertEquals("Traceroute to 127.0.0.1\n1  127.0.0.1\n", output());
	}

	@Test
	public void pingAndWhatPingCannotDo() {
		Device.user("tap Ping");
		assertTrue(output().contains("4 packets transmitted, 4 received"));

		// A name that cannot be resolved leaves ping's own error in the output and no hops.
		Device.user("type editTextHost nosuchhost.invalid");
		Device.user("tap Traceroute");
		assertTrue(output().startsWith("Traceroute to nosuchhost.invalid\nping: nosuchhost.invalid: "));
		assertTrue(screen.hops.isEmpty());

		Device.user("type editTextHost ");
		Device.user("tap Ping");
		// An empty host is refused with a toast.
		assertEquals("Please enter a host or IP address", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void hopsFromPingOutput() throws Exception {
		// A reply from the target gives the target's address, a "Time to live exceeded" line gives
		// the router that sent it, and no reply at all gives "*".
		assertEquals("127.0.0.1", TracertPing.hopOf("PING 127.0.0.1 (127.0.0.1) 56(84) bytes of data.\n"
				+ "64 bytes from 127.0.0.1: icmp_seq=1 ttl=64 time=0.039 ms\n"));
		assertEquals("192.0.2.1", TracertPing.hopOf("PING 8.8.8.8 (8.8.8.8) 56(84) bytes of data.\n"
				+ "From 192.0.2.1 icmp_seq=1 Time to live exceeded\n"));
		assertEquals("*", TracertPing.hopOf("PING 8.8.8.8 (8.8.8.8) 56(84) bytes of data.\n\n"
				+ "--- 8.8.8.8 ping statistics ---\n1 packets transmitted, 0 received, 100% packet loss, time 0ms\n"));

		// For "*" the geo data stays empty, so the hop's coordinates are JSON null and its country
		// is an empty string.
		GeoIPData unknown = new GeoIPData();
		unknown.getGeoIPData("*");
		JSONObject hop = TracertPing.hopToJson("*", unknown);
		assertTrue(hop.isNull("longitude") && hop.isNull("latitude"));
		assertEquals("", hop.getString("country_name"));
	}
}
