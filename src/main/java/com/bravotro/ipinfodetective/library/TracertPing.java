package com.bravotro.ipinfodetective.library;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bravotro.utils.Constants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Traces the route to a host with the system ping and a rising TTL, pings the host, and shows the
 * route's hops on the map. Subclasses supply the ad hook.
 */
public abstract class TracertPing extends Activity implements View.OnClickListener {

	/**
	 * At most this many one-second probes per trace.
	 */
	private static final int MAX_HOPS = 30;
	/** The address that answered: the host itself ("bytes from") or a router on the way ("From"). */
	private static final Pattern HOP = Pattern.compile("(?:bytes from|From) ([0-9.]+)");

	private EditText editHost;
	private TextView outputText;
	/** Hops of the last trace, "*" for one that did not answer. */
	List<String> hops = new ArrayList<String>();
	String tracedHost = "";
	public AsyncTask<Void, String, Void> myAsyncTracert = null;

	public abstract void requestAd();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tracertping);

		editHost = findViewById(R.id.editTextHost);
		outputText = findViewById(R.id.textViewOutput);
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.getString("ip") != null) {
			editHost.setText(extras.getString("ip"));
		}
		findViewById(R.id.buttonTracert).setOnClickListener(this);
		findViewById(R.id.buttonPing).setOnClickListener(this);
		findViewById(R.id.buttonMap).setOnClickListener(this);
	}

	public void onClick(View v) {
		String host = editHost.getText().toString().trim();
		if (host.equals("")) {
			Toast.makeText(this, "Please enter a host or IP address", Toast.LENGTH_SHORT).show();
			return;
		}
		if (myAsyncTracert != null) {
			myAsyncTracert.cancel(true);
		}
		// The trace output is kept when Map is pressed for the host just traced.
		if (v.getId() != R.id.buttonMap || !host.equals(tracedHost)) {
			outputText.setText("");
		}
		myAsyncTracert = new PingAsync(host, v.getId());
		myAsyncTracert.execute();
	}

	/** Output and error output of the system ping run with args. */
	static String ping(String args) throws IOException {
		// -n keeps hops numeric for the HOP pattern; args are split on spaces into separate
		// arguments with no shell, and errors join the output so trace can see "ping:".
		Process process = new ProcessBuilder(("ping -n " + args).split(" ")).redirectErrorStream(true).start();
		// \A makes the whole output one token; no output at all gives "".
		Scanner scanner = new Scanner(process.getInputStream()).useDelimiter("\\A");
		return scanner.hasNext() ? scanner.next() : "";
	}

	/** The hop that answered a one-packet ping, "*" when none did. */
	static String hopOf(String pingOutput) {
		Matcher m = HOP.matcher(pingOutput);
		// Output with neither phrase, as on a timeout, gives "*".
		return m.find() ? m.group(1) : "*";
	}

	/** One object a hop, for ShowOnMap; longitude and latitude are null where the hop's location is unknown. */
	static JSONObject hopToJson(String ip, GeoIPData geo) throws JSONException {
		// An empty result means no location was found.
		boolean located = !geo.result.equals("");
		return new JSONObject().put("ip", ip)
				.put("longitude", located ? (Object) geo.longitude : JSONObject.NULL)
				.put("latitude", located ? (Object) geo.latitude : JSONObject.NULL)
				.put("country_name", geo.country_name).put("region", geo.region).put("city", geo.city)
				.put("postal_code", geo.postal_code).put("area_code", geo.area_code).put("dma_code", geo.dma_code);
	}

	class PingAsync extends AsyncTask<Void, String, Void> {
		final String host;
		/** The button pressed: traceroute, ping or map. */
		final int action;
		String jsonArray = null;

		PingAsync(String host, int action) {
			this.host = host;
			this.action = action;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (action == R.id.buttonPing) {
					publishProgress(ping("-c 4 " + host));
					return null;
				}
				// Map reuses the hops of the last trace when it was for the same host; otherwise
				// it traces first.
				if (action == R.id.buttonTracert || !host.equals(tracedHost)) {
					trace();
				}
				if (action == R.id.buttonMap) {
					JSONArray route = new JSONArray();
					for (String hop : hops) {
						GeoIPData geo = new GeoIPData();
						// One location lookup per hop, in route order, "*" hops included.
						geo.getGeoIPData(hop);
						route.put(hopToJson(hop, geo));
					}
					jsonArray = route.toString();
				}
			} catch (IOException | JSONException e) {
				publishProgress("Error: " + e.getMessage() + "\n");
			}
			return null;
		}

		/** Pings with TTL 1, 2, ... until the host answers, ping fails or MAX_HOPS is reached. */
		private void trace() throws IOException {
			hops.clear();
			tracedHost = host;
			publishProgress("Traceroute to " + host + "\n");
			// Cancelling stops the loop between probes; the hops found so far are kept.
			for (int ttl = 1; ttl <= MAX_HOPS && !isCancelled(); ttl++) {
				String output = ping("-c 1 -W 1 -t " + ttl + " " + host);
				// Output starting "ping:" is taken as ping failing, and ends the trace.
				if (output.startsWith("ping:")) {
					publishProgress(output);
					return;
				}
				String hop = hopOf(output);
				hops.add(hop);
				publishProgress(ttl + "  " + hop + "\n");
				// "bytes from" means the host itself answered, so the route is complete.
				if (output.contains("bytes from")) {
					return;
				}
			}
		}

		@Override
		protected void onProgressUpdate(String... lines) {
			outputText.append(lines[0]);
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isFinishing()) {
				return;
			}
			requestAd();
			if (jsonArray != null) {
				Intent i = new Intent();
				i.setClassName(Constants.PACKAGE_NAME, Constants.ShowOnMap);
				i.putExtra("jsonArray", jsonArray);
				startActivity(i);
			}
		}
	}
}
