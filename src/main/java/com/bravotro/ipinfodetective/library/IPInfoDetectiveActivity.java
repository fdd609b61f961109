package com.bravotro.ipinfodetective.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.bravotro.utils.Constants;
import com.bravotro.utils.MyHttpClient;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Main screen: looks an IP address or host name up on the server and shows its record, warning
 * light and location; keeps each lookup in history and opens the whois, map, range and traceroute
 * views of the IP in question. Subclasses supply the analytics, ad, server and whois hooks.
 */
public abstract class IPInfoDetectiveActivity extends Activity implements View.OnClickListener {

	/** Dotted IP of the last lookup; the range list highlights it. */
	public static String ipInQuestion = "";
	/** Location details text per IP, filled in by MyOverlay. */
	public static Map<String, String> cacheIPs = new HashMap<String, String>();
	/**
	 * Written by each IP lookup before the host name is resolved; showRecord reads it to tell a
	 * missing connection from a server error.
	 */
	public static boolean isInternetConnection = true;
	/** Consent status in the default preferences: absent until the user chose, then given or not. */
	private static final String CONSENT_KEY = "firebaseConsentGiven";

	/**
	 * Opened in onCreate as ipinfodetective_preferences, apart from the default preferences that
	 * hold the consent status.
	 */
	public SharedPreferences preferences;
	public boolean isVoted = false;
	public int exitNrs = 0;

	private AutoCompleteTextView editIP;
	private EditText editWhoisServer;
	private ImageView warningLight;
	private TextView ipText;
	private TextView resultText;
	private TextView locationText;
	/** Location of the IP in question; null until a lookup ends. */
	GeoIPData geoIPData = null;
	String warning = "";
	/**
	 * The running or last lookup; a new lookup cancels it, and so does closing the screen.
	 */
	public AsyncTask<Void, Void, Void> myAsyncLookUp = null;

	public abstract void checkValidity();
	public abstract void requestAd();
	public abstract void flurryOnEvent(String key);
	public abstract void pageView(String pageView);
	public abstract void initConstantsGlob();
	/** The server's reply for the dotted IP, or null when there is none. */
	public abstract HttpResponse getPageHttp(String ip);
	/** Title, text and referral whois server ("" when none) for domain. */
	public abstract String[] myWhois(String server, String domain, Activity mContext);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		initConstantsGlob();
		checkValidity();
		preferences = getSharedPreferences("ipinfodetective_preferences", MODE_PRIVATE);

		editIP = findViewById(R.id.editTextIP);
		editWhoisServer = findViewById(R.id.editTextWhoisServer);
		warningLight = findViewById(R.id.imageViewWarning);
		ipText = findViewById(R.id.textViewIP);
		resultText = findViewById(R.id.textViewResult);
		locationText = findViewById(R.id.textViewLocation);
		for (int id : new int[] {R.id.buttonLookup, R.id.buttonClearHistory, R.id.buttonWhois, R.id.buttonMap,
				R.id.buttonRange, R.id.buttonTracert}) {
			findViewById(id).setOnClickListener(this);
		}
		loadHistory();

		// An IP sent by the range list is looked up at once.
		Bundle extras = getIntent().getExtras();
		String ip = extras != null ? extras.getString("ip") : null;
		if (ip != null) {
			editIP.setText(ip);
			startLookUpAsync(null);
		}
	}

	/** A lookup still running ends with this screen, and its progress dialog with it. */
	@Override
	protected void onDestroy() {
		if (myAsyncLookUp != null) {
			myAsyncLookUp.cancel(true);
			((LookUpAsync) myAsyncLookUp).progressDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Lookup, whois and clearing history work without an earlier lookup; range and traceroute need
	 * one, and the map also needs a known location.
	 */
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.buttonLookup) {
			startLookUpAsync(null);
		} else if (id == R.id.buttonWhois) {
			startLookUpAsync(editWhoisServer.getText().toString().trim());
		} else if (id == R.id.buttonClearHistory) {
			DbAdapter db = new DbAdapter(this).open();
			db.clearHistory();
			db.close();
			loadHistory();
		} else if (ipInQuestion.equals("")) {
			message("Please look an IP up first");
		} else if (id == R.id.buttonRange) {
			String prefix = ipInQuestion.substring(0, ipInQuestion.lastIndexOf('.') + 1);
			Intent i = new Intent();
			i.setClassName(Constants.PACKAGE_NAME, Constants.IPRangeInfo);
			i.putExtra("ipFrom", prefix + "0");
			i.putExtra("ipTo", prefix + "255");
			startActivity(i);
		} else if (id == R.id.buttonTracert) {
			Intent i = new Intent();
			i.setClassName(Constants.PACKAGE_NAME, Constants.TracertPing);
			i.putExtra("ip", ipInQuestion);
			startActivity(i);
		} else if (geoIPData == null || geoIPData.result.equals("")) {
			message("No location known for " + ipInQuestion);
		} else {
			Intent i = new Intent();
			i.setClassName(Constants.PACKAGE_NAME, Constants.ShowOnMap);
			// Sent as floats, so the map screen has to read them as float extras.
			i.putExtra("longitude", (float) geoIPData.longitude);
			i.putExtra("latitude", (float) geoIPData.latitude);
			i.putExtra("country_name", geoIPData.country_name);
			i.putExtra("region", geoIPData.region);
			i.putExtra("city", geoIPData.city);
			i.putExtra("postal_code", geoIPData.postal_code);
			i.putExtra("area_code", geoIPData.area_code);
			i.putExtra("dma_code", geoIPData.dma_code);
			i.putExtra("IP", ipInQuestion);
			i.putExtra("warningIP", warning);
			startActivity(i);
		}
	}

	public void message(String theMsg) {
		Toast.makeText(this, theMsg, Toast.LENGTH_SHORT).show();
	}

	/** Offers the IPs of earlier lookups in the IP field, newest first. */
	private void loadHistory() {
		List<String> ips = new ArrayList<String>();
		DbAdapter db = new DbAdapter(this).open();
		Cursor c = db.queryDb("select " + DbAdapter.HYSTORY_IP + " from " + DbAdapter.DATABASE_TABLE_HISTORY
				+ " order by " + DbAdapter.HYSTORY_DATE + " desc");
		if (c != null) {
			for (; !c.isAfterLast(); c.moveToNext()) {
				ips.add(c.getString(0));
			}
			c.close();
		}
		db.close();
		editIP.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, ips));
	}

	/**
	 * Shows the server's record "ipnumber;title;note;belong;obs;warning" for ip. No reply is an
	 * error; an empty one means the server knows nothing of the IP; a first field that is not a
	 * number is a server error. Missing trailing fields are left empty.
	 */
	void showRecord(String ip, String record) {
		ipText.setText(ip);
		warningLight.setVisibility(View.GONE);
		warning = "";
		// The first field is tested only in a non-empty record, since an empty record is the valid
		// "nothing known" answer.
		if (record == null || (!record.equals("") && !isNumeric(record.split(";")[0]))) {
			resultText.setText(isInternetConnection ? "Server error. Please try again later" : "No internet connection");
			return;
		}
		if (record.equals("")) {
			resultText.setText("Nothing known about " + ip);
			return;
		}
		String[] parts = record.split(";");
		// The server's own number replaces the IP shown above; 3232235777 shows as 192.168.1.1.
		ipText.setText(intToIp(Long.parseLong(parts[0])));
		warning = GeoIPData.part(parts, 5);
		// Any warning other than red or yellow, empty included, shows the green light.
		warningLight.setImageResource(warning.equals("red") ? R.drawable.red_light
				: warning.equals("yellow") ? R.drawable.yellow_light : R.drawable.green_light);
		warningLight.setVisibility(View.VISIBLE);
		resultText.setText(GeoIPData.part(parts, 1) + "\nOwner: " + GeoIPData.part(parts, 3) + "\nNote: "
				+ GeoIPData.part(parts, 2) + "\nObs: " + GeoIPData.part(parts, 4));
	}

	void showLocation(GeoIPData geo) {
		if (geo.result.equals("")) {
			locationText.setText("Location unknown");
		} else {
			locationText.setText("Location: " + geo.city + ", " + geo.region + ", " + geo.country_name + "\nLatitude "
					+ geo.latitude + ", longitude " + geo.longitude);
		}
	}

	/**
	 * Shows a whois result: title and text, and, when the reply named another whois server, a
	 * button that asks that server for the same domain.
	 */
	void showWhois(final String domain, String[] whois) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(whois[0]);
		alert.setMessage(whois[1]);
		alert.setNegativeButton(android.R.string.ok, null);
		// whois[2] must not be null; "" means no referral and hides the button.
		final String referral = whois[2];
		if (!referral.equals("")) {
			alert.setPositiveButton("Ask " + referral, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					editWhoisServer.setText(referral);
					// The referral goes into the server field too, so a later Whois tap asks it
					// again.
					startLookUpAsync(referral);
				}
			});
		}
		alert.show();
	}

	/**
	 * Looks the IP field up, or, with a whois server ("" or "whois." for the default one), asks
	 * whois about it. Any lookup still running is cancelled first.
	 */
	private void startLookUpAsync(String whoisServer) {
		String query = editIP.getText().toString().trim();
		if (query.equals("")) {
			message("Please enter an IP address or host name");
			return;
		}
		// The old task's onCancelled dismisses its own dialog, since onCancelled runs in place of
		// onPostExecute.
		if (myAsyncLookUp != null) {
			myAsyncLookUp.cancel(true);
		}
		myAsyncLookUp = new LookUpAsync(query, whoisServer);
		myAsyncLookUp.execute();
	}

	private boolean checkInternetConnection() {
		NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public DefaultHttpClient getClientSSL() {
		return new MyHttpClient(getApplicationContext());
	}

	public DefaultHttpClient getClient() {
		return new DefaultHttpClient();
	}

	/** Dotted form of an IPv4 address held in a number, most significant byte first. */
	public static String intToIp(long ip) {
		return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
	}

	/** An optional minus and one or more digits. */
	public static boolean isNumeric(String str) {
		// matches needs the whole string, so "" and "12a" are not numeric.
		return str.matches("-?\\d+");
	}

	/**
	 * True until the user chose either way; a denial also counts as chosen.
	 */
	public static boolean isConsentRequired(Context context) {
		return !PreferenceManager.getDefaultSharedPreferences(context).contains(CONSENT_KEY);
	}

	/**
	 * False both when consent was denied and when it was never asked.
	 */
	public static boolean isConsentGiven(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(CONSENT_KEY, false);
	}

	public static void setFirebaseConsentGivenStatus(Context context, boolean isGiven) {
		// apply writes to disk later, but reads made right after already see the new value.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(CONSENT_KEY, isGiven).apply();
	}

	class LookUpAsync extends AsyncTask<Void, Void, Void> {
		protected ProgressDialog progressDialog = new ProgressDialog(IPInfoDetectiveActivity.this);
		final String query;
		/** null for an IP lookup. */
		final String whoisServer;
		String ip = "";
		String record = null;
		String[] whois = null;
		final GeoIPData geo = new GeoIPData();

		LookUpAsync(String query, String whoisServer) {
			this.query = query;
			this.whoisServer = whoisServer;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			flurryOnEvent(whoisServer == null ? "Look up" : "Whois");
			progressDialog.setTitle("Private I");
			progressDialog.setMessage("Investigating...");
			progressDialog.show();
			// Cancelling the dialog, as with the back key, cancels the task.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					LookUpAsync.this.cancel(true);
				}
			});
		}

		@Override
		protected Void doInBackground(Void... params) {
			// A whois query skips the connection check, the resolution and the history.
			if (whoisServer != null) {
				whois = myWhois(whoisServer, query, IPInfoDetectiveActivity.this);
				return null;
			}
			isInternetConnection = checkInternetConnection();
			try {
				// Resolves host names too; an unknown host is an IOException and leaves ip empty,
				// which onPostExecute reports.
				ip = InetAddress.getByName(query).getHostAddress();
			} catch (IOException e) {
				return null;
			}
			HttpResponse rp = getPageHttp(ip);
			try {
				// A missing or non-200 reply leaves record null, which is shown as an error.
				if (rp != null && rp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					record = EntityUtils.toString(rp.getEntity());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			geo.getGeoIPData(ip);
			// The IP is saved even when the server gave no record.
			DbAdapter db = new DbAdapter(IPInfoDetectiveActivity.this).open();
			db.saveIPHistory(ip);
			db.close();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The views of a closing screen are left alone.
			if (isFinishing()) {
				return;
			}
			progressDialog.cancel();
			requestAd();
			if (whois != null) {
				showWhois(query, whois);
			} else if (ip.equals("")) {
				message("Unknown host " + query);
			} else {
				ipInQuestion = ip;
				geoIPData = geo;
				showRecord(ip, record);
				showLocation(geo);
				// Reloaded so the IP just saved shows up in the suggestions.
				loadHistory();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			progressDialog.dismiss();
		}
	}
}
