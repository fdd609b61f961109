/*
 * Runs the ad-supported main screen: it sets the shared Constants for this variant, shows a banner
 * ad, records page views through one static analytics tracker, and gates whois lookups behind a
 * stored trial counter. The static helpers initConstants, initTracker and myPageView are also
 * called by the range and traceroute activities, so every screen shares the same tracker and
 * flags. Pressing back goes through voteIt, which counts exits and may ask for a rating before
 * finishing. myWhois resolves the registrable domain from a bundled suffix list, queries a whois
 * server, then refreshes the trial count from the app's own server.
 */
package com.bravotro.android.ipinfodetective;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.bravotro.ipinfodetective.library.IPInfoDetectiveActivity;
import com.bravotro.utils.Constants;
import com.bravotro.utils.TopLevelDomainChecker;
import com.bravotro.utils.TopLevelDomainParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.neverfear.whois.ResolveDefault;
import org.neverfear.whois.WhoisQuery;
import org.neverfear.whois.WhoisResponse;
import org.neverfear.whois.WhoisServer;

public class IPInfoDetectiveAdsActivity extends IPInfoDetectiveActivity
{
	/**
	 * Preference key for the remaining whois queries; when the key is missing, myWhois reads it as
	 * maxTries, so the first lookup is always allowed.
	 */
	private static final String PREFERENCES_WHOIS_TRIAL = "trialNrs";
	public static final String PREFERENCES_WHOIS_TRIAL_NAME = "ipinfodetective_preferences";
		
	/**
	 * One tracker shared by every activity through the static helpers; it is null until
	 * initTracker runs and is cleared again by stopTracker.
	 */
	private static GoogleAnalyticsTracker tracker = null;

	/** Reset by the splash on each cold start; the ad SDK is not started in this build. */
	public static boolean wasAdincubeSDKIniti = false;
	/** The "EA" preference, read by the splash. */
	public static boolean testAds = false;

	/** The ad consent follows the stored consent choice: needed until the user chose. */
	public static boolean isOguryConsentRequired(Context context)
	{
		return isConsentRequired(context);
	}
		
	/**
	 * Starts the tracker lazily if no activity has started it yet, then records the view and
	 * dispatches at once, so each call sends its hit immediately rather than batching.
	 */
	static void myPageView(String pageView, Context context)
	{
		if (tracker == null)
		{
			initTracker(context);
		}		
		tracker.trackPageView(pageView);
		tracker.dispatch();
	}
	
	/**
	 * Calling this a second time while a session is open does nothing, so the three activities
	 * reuse one session instead of opening one each.
	 */
	static void initTracker(Context context) {
		if (tracker == null)
		{
			tracker= GoogleAnalyticsTracker.getInstance();
			tracker.startNewSession("UA-XXXXXXX-X", context);
		}
	}
	
	/**
	 * Clearing the field lets a later myPageView or initTracker start a fresh session instead of
	 * using the stopped one.
	 */
	private static void stopTracker() 
	{
		if (tracker != null)
		{
			tracker.stopSession();
			tracker = null;
		}
	}
	
	/**
	 * Writes the ad variant's flags and activity class names into the static Constants; the
	 * activities here call it from onCreate, onStart and (in most of them) onResume, so the values
	 * are in place whichever screen runs first.
	 */
	public static void initConstants()
	{
		Constants.enableFlurry = true;
		Constants.enableAdd = true;
		Constants.enableGoogleAnalytics = true;		
		Constants.version = "free";
		Constants.PACKAGE_NAME = "com.bravotro.android.ipinfodetective";
		Constants.ipInfoDetectiveActivity = Constants.PACKAGE_NAME + ".IPInfoDetectiveAdsActivity";
		Constants.ShowOnMap = Constants.PACKAGE_NAME + ".ShowOnMapAds";
		Constants.IPRangeInfo = Constants.PACKAGE_NAME + ".IPRangeInfoAds";
		Constants.TracertPing = Constants.PACKAGE_NAME + ".TracertPingAds";
	}
	
	
	
	@Override 
	protected void onResume() {
		super.onResume();
		initConstants();
		
		// adView stays null when ads were disabled at onCreate, hence the check before resuming
		// it.
		if (adView != null)
			adView.resume();
	}
	
	@Override protected void onPause() {
		if (adView != null)
			adView.pause();
		
		super.onPause();				
	 }
	
	@Override 
	protected void onStart() 
	{
		super.onStart();
				
		// onStart runs each time the screen becomes visible again, so returning from another
		// screen logs /MainPage again.
		if (Constants.enableGoogleAnalytics)
			pageView("/MainPage");
		
		initConstants();
	
	}
	
	@Override
	protected void onStop() 
	{		
		super.onStop();
	}
	
	private LinearLayout adLayout;
	private AdView adView;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
    {    	
        super.onCreate(savedInstanceState);
        
        initConstants();
        if (Constants.enableGoogleAnalytics)
        	initTracker(this);
        
          // The ad layout is hidden unless ads are on; adView is only assigned here, which is why
          // later lifecycle methods test it for null.
          if (Constants.enableAdd) 
          {                                
              adLayout = findViewById(R.id.LinearLayoutAdd);
              adLayout.setVisibility(View.VISIBLE);
              adView = findViewById(R.id.adView);
              
              requestAd();
           }     
    }
    
	  @Override public void checkValidity()
	    {
	    	
	    }
	    
	    /**
	     * Marks the emulator and the listed device ids as test devices so those devices receive
	     * test ads; it needs adView to be set, which only onCreate with ads enabled does.
	     */
	    @Override public void requestAd()
	    {
	    	if (Constants.enableAdd)
	    	{
	    		AdRequest adRequest = new AdRequest.Builder()
	    				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
	    				.addTestDevice("78059543052541A02EBC7E55710533A3") // Nexus 7
	    				.addTestDevice("156C2B4BDD12D3A2AAA6E0C885B00D28") // Nexus One
	    				.addTestDevice("BC6BCC510B1399F1719697AE656AC6CB")
	    				.addTestDevice("79311C323849146C58AB87933519CD7A") // Asus Transformer Prime
	    				.build();
	        	adView.loadAd(adRequest);
	    	}
	    }
	     
	    @Override public void flurryOnEvent(String msg) {
	    }	    
	    
	    @Override protected void onDestroy() 
	    {
	    	super.onDestroy();	    	
	    	// The exit view is logged and the shared session stopped only after the base class is
	    	// destroyed; another screen that logs a view later reopens a session through
	    	// myPageView.
	    	if (adView != null) adView.destroy();
	      
	    	if (Constants.enableGoogleAnalytics)
	    	{
	    		pageView("/ExitProgram");
	    		stopTracker();
	    	}	      
	    }
	    
	    // for rating the program
	    
		void displayInterstitial() {
	    }
			
		/**
		 * Handles leaving the app: until the user has answered the rating prompt, each exit
		 * increments a stored counter, and from the seventh exit on a dialog replaces the plain
		 * finish.
		 */
		boolean voteIt() 	
		{	
	    	isVoted = preferences.getBoolean("isVoted", false);

	    	if (!isVoted) 
	    	{
	    		exitNrs= preferences.getInt("exitNrs", 0);
	    		// Saved before the threshold test, so the count grows even when the dialog is
	    		// shown; e.g. a stored 6 becomes 7 and triggers the prompt.
	    		exitNrs++;
		    	
		    	preferences.edit().putInt("exitNrs", exitNrs).apply();		    		    	
		    	
		    	if ( exitNrs >= 7) 
		    	{
		    		AlertDialog.Builder alert = new AlertDialog.Builder(this);
				    alert.setTitle("Rate this program");
				    alert.setMessage("If you like the program, please rate it!");
				    
				    // "Later" finishes without setting isVoted, and since the count stays at 7 or
				    // more, the prompt appears again on every following exit.
				    alert.setNeutralButton("Later",new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int whichButton) 
						{
							finish();
						}

					}
				    );
				    
				    alert.setPositiveButton("Okay!", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int whichButton){
				        	preferences.edit().putBoolean("isVoted", true).apply();
			    			
			    			// The market URI uses the running package name, so it opens this app's
			    			// own store page.
			    			Intent goToMarket = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id="+getPackageName()));		    	
			    			startActivity(goToMarket);
				            finish();				            
				        }
				    });
				    
				    alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int whichButton) {
				        	   // Canceled.	
				        	preferences.edit().putBoolean("isVoted", true).apply();
				        	finish();
				           }
				    });	    		
		    		
		    		// The dialog is only shown while the activity is not already finishing.
		    		if (!isFinishing())
		    			alert.create().show();
		    		
		    	}	
		    	
		    	else 
		    	{
		    		displayInterstitial();
		    		finish();
		    	}
		    	
			}
			
			else 
			{
				displayInterstitial();
				finish();
			}
			
			// Always true, so the back key is consumed here; each branch above finishes the
			// activity itself or leaves it to the dialog buttons.
			return true;
			
		} //voteIt
		
		
    	@Override public boolean onKeyDown(int keyCode, KeyEvent event) 
    	{
    	  // Only the key-down of back is routed to voteIt; every other key and action keeps the
    	  // default handling.
    	  if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) 
    	  {	    		  
    		  return voteIt();
    	  }
    	  
    	  return super.onKeyDown(keyCode, event);
    	}
    	
    	@Override
    	public void pageView(String pageView)
    	{    		
    		myPageView(pageView, this);
    	}
    	
    	@Override 
    	public void initConstantsGlob()
    	{
    		initConstants();
    	}
    	
	    /**
	     * Posts the entered address with the app's version code and Constants.version to the
	     * lookup script and returns the raw response; the result is null when Constants.isSSL is
	     * false (no client is built) or when execute throws.
	     */
	    @Override
	    public HttpResponse getPageHttp(String strEditIp)
	    {	    	
	    	HttpPost post = null;
	    	
	    	HttpResponse rp = null;

			HttpClient hc = null;
	    	
	    	PackageInfo pinfo = null;
			try {
				pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
	    	// versionCode stays 0 when the package lookup fails, and the request is still sent
	    	// with that value.
	    	int versionNumber = 0;
	    	if(pinfo != null)
	    		versionNumber = pinfo.versionCode;

			 
			if (Constants.isSSL)
			{
				hc = getClientSSL();
				post = new HttpPost("https://"+Constants.host+"/iptocountry/getinfo.php?versionCode=" +versionNumber +"&version=" +Constants.version + "&ip="+ strEditIp);
			}
					
	    	try {
	    		if (hc != null)
	    		{
	    			rp = hc.execute(post);			      	      
	    			return rp;
	    		}	    		
			} catch (IOException e) {
				e.printStackTrace();
			}
	    	
			return rp;
	    }    	
    	
    	
    	
    	/**
    	 * Builds a device fingerprint from build properties and ANDROID_ID, hashed with MD5 into a
    	 * 32-character uppercase hex string used as the id for the whois trial check.
    	 */
    	@SuppressLint("DefaultLocale")
		String getUniqueID()
    	{
    		// "35" followed by the last digit of the length of each of 13 build fields, 15
    		// characters in all; e.g. a BOARD value of 12 characters adds the digit 2.
    		String m_szDevIDShort = "35" +
    		  Build.BOARD.length()%10 + Build.BRAND.length()%10 +
    		  Build.CPU_ABI.length()%10 + Build.DEVICE.length()%10 +
    		  Build.DISPLAY.length()%10 + Build.HOST.length()%10 +
    		  Build.ID.length()%10 + Build.MANUFACTURER.length()%10 +
    		  Build.MODEL.length()%10 + Build.PRODUCT.length()%10 +
    		  Build.TAGS.length()%10 + Build.TYPE.length()%10 +
    		  Build.USER.length()%10; //13 digits
    		
    		String m_szAndroidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    		String m_szLongID = m_szDevIDShort + m_szAndroidID;
    		
    		// compute md5
    		MessageDigest m = null;
			try {
				m = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
    		if (m != null)
    			m.update(m_szLongID.getBytes(),0,m_szLongID.length());

    		// get md5 bytes
    		byte p_md5Data[] = new byte[0];
    		if (m != null)
    			p_md5Data = m.digest();
    		
    		// create a hex string
    		String m_szUniqueID = "";
    		for (int i=0;i<p_md5Data.length;i++) {
    			// Masking turns the signed byte into 0..255; e.g. byte 0x0A gives b = 10, which is
    			// padded to "0a" and later uppercased to "0A".
    			int b =  (0xFF & p_md5Data[i]);
    			// if it is a single digit, make sure it have 0 in front (proper padding)
    			if (b <= 0xF)
    				m_szUniqueID+="0";
    			// add number to string
    			m_szUniqueID+=Integer.toHexString(b);
    		}				
    			
    		// make it upper case
    		m_szUniqueID = m_szUniqueID.toUpperCase();			
    		
    		return m_szUniqueID;
    	}
		
		/**
		 * Asks the server how many whois tries this device id has; the scheme follows
		 * Constants.isSSL, and the body is only read on status 200.
		 */
		int getHTTPWhoisCheck()
	    {	    	  		
    		String response="";
    	    String url = Constants.host + "/iptocountry/whoischeck.php?id="+getUniqueID();
    		
    	    int tries = 0;
    		
    	    HttpPost post = null;
    		HttpClient hc = null;
    		if (Constants.isSSL)
    		{
    			hc = getClientSSL();
    			post = new HttpPost("https://"+url);
    		}
    		else
    		{
    			hc = getClient();
    			post = new HttpPost("http://"+url);
    		}

			HttpResponse rp = null;
	    	try {
	    		rp = hc.execute(post);	
	    		
	    		if (rp.getStatusLine().getStatusCode() == 200)
	    	      {
	    	        HttpEntity entity = rp.getEntity();
	    	        response = EntityUtils.toString(entity);   	        	    	        
	    	      }	    		        	
			} catch (IOException e) {				
				e.printStackTrace();
			}			
			
	    	// An empty or non-numeric reply, including any failed request, leaves tries at 0.
	    	if (isNumeric(response))
	    	{
	    		tries = Integer.parseInt(response);
	    	}
	    	
	    	return tries;
	    }
		
		/**
		 * Returns three strings: a title, the whois text or an error message, and a second whois
		 * server found in the reply (empty when none). Lookups run only while the stored trial
		 * count is at least 1.
		 */
		@Override
		public String[] myWhois(String server, String domain, Activity mContext)
		{
			if (Constants.enableGoogleAnalytics)
				pageView("/WhoisSearch");
			
			String[] strarr = null;
			int maxTries = 1;
			int whoisTries = preferences.getInt(PREFERENCES_WHOIS_TRIAL, maxTries);
			if (whoisTries >= 1) 
			{												
				// An empty server or the bare "whois." prefix means no custom server, so the
				// default WhoisQuery resolution is used.
				boolean isCustomServer = false;
				if (!server.equals(""))
					isCustomServer = true;
				if (server.equals("whois."))
					isCustomServer = false;		
				
		    	strarr = new String[3];
		    	strarr[2] = "";
				String whoisDomain = "";
				String errorMessage = "Unknown domain name!";
				BufferedReader br = null;
				try {
					// effective_tld_names.txt is read from the app assets; if it cannot be opened,
					// the early return below reports an unknown domain.
					br = new BufferedReader(new InputStreamReader(mContext.getAssets().open("effective_tld_names.txt")));					
				} catch (IOException e) {				
					e.printStackTrace();
				}		
				// create domain checker
				TopLevelDomainChecker checker = new TopLevelDomainChecker();

				// create parser to process the file of TLDs and register domain
				// checker as a listener	     
				TopLevelDomainParser parser = new TopLevelDomainParser(checker);
				try {
					if (br == null)
					{
						strarr = new String[3];
				    	strarr[0] = "Whois information error";
				    	strarr[1] = errorMessage;
				    	strarr[2] = "";
						return strarr;
					}
					parser.parse(br);
					br.close();
				} catch (IOException e2) {				
					e2.printStackTrace();
				}

				// A name that is itself a listed suffix has no registrable part to look up.
				if (checker.isTLD(domain)) {				
					strarr[0]="Whois information error";				
					strarr[1] = domain + " is TLD" ;
				} else {
					whoisDomain = checker.extractSLD(domain);
					if (whoisDomain == null)
					{
						strarr[0]="Whois information error";
						strarr[1]=errorMessage;
					}
					
					else if (whoisDomain.equals(""))
					{
						strarr[0]="Whois information error";
						strarr[1]=errorMessage;
					}
					
					else {
						// Takes the text after the last dot; for "example.de" lastIndex is 7 and
						// tld is "de".
						int lastIndex = whoisDomain.lastIndexOf(".");
						int lenght = whoisDomain.length();
						String tld = whoisDomain.substring(lastIndex+1, lenght);
						boolean needsQuot = tld.equals("de");
						
					    String strQuery = whoisDomain;
					    // For .de names the query gets the "-T dn " prefix, e.g. "-T dn
					    // example.de".
					    if (needsQuot)
					    	strQuery = "-T dn " + strQuery;
					    
					    WhoisResponse response = null;					    					   
					    if (isCustomServer)
					    {
					    	try {
								// Any other server text is resolved as given and queried directly.
								WhoisServer custom = new WhoisServer(new ResolveDefault(server));
								response = custom.query(strQuery);
							} catch (IOException e) {							
								e.printStackTrace();
							}
							catch (UnsupportedOperationException e)
							{
								response = null;
								e.printStackTrace();
							}
					    }
					    
					    else
					    {					    
						    try {
								response = new WhoisQuery(strQuery).getResponse();
							} catch (IOException e) {							
								e.printStackTrace();
							}
							catch (UnsupportedOperationException e)
							{
								response = null;
								e.printStackTrace();
							}
					    }
					    
					    if (response != null)
					    {			    		
						    String strWhois = response.getData();
						    
						    // get nr trials
						    whoisTries = getHTTPWhoisCheck();
						    // The stored count is the server's number plus maxTries plus 1; a
						    // reply of "3" stores 5, and a failed or non-numeric check stores 2.
						    whoisTries = whoisTries + maxTries + 1;
								
						    preferences.edit().putInt(PREFERENCES_WHOIS_TRIAL, whoisTries).apply();
							
					    	strarr = new String[3];
					    	strarr[0]="This feature is in trial mode\n" + whoisTries + " queries left\nWhois information for\n" + whoisDomain;
						    strarr[1]=strWhois;					    	
						    strarr[2]="";
							
							// A line like "Whois Server: whois.example.net" yields
							// "whois.example.net", with all spaces and the line's end (CRLF or LF)
							// removed, as a second server to query. The last line may have no end.
							String whoisNeedle = "Whois Server:";
							if (strWhois.contains(whoisNeedle))
							{
								int whereBegin = strWhois.indexOf(whoisNeedle);
								// The search starts at the needle, so it finds the end of that
								// same line.
								int whereEnds = strWhois.indexOf("\n", whereBegin);
								if (whereEnds < 0)
									whereEnds = strWhois.length();
								String extract = strWhois.substring(whereBegin,whereEnds);								
								String secondWhois = extract.substring(extract.indexOf(":")+1);
								secondWhois = secondWhois.replace(" ", "").trim();
								strarr[2]=secondWhois;
							}
					    }
					    
					    else
					    {
					    	strarr[0]="Whois information error";
					    	strarr[1]=errorMessage;					    	
					    }
					}
				}
		
			}
			
			else
			{													
		    	// Reached when the stored count is below 1; the title and message then tell the
		    	// user the feature is only in the paid version.
		    	strarr = new String[3];
		        strarr[0]="Whois information not available in free version";
		        strarr[1] =	"Due to some constraints this feature is only available in Pro version."
		        + " Thank you for your understanding.\n";	        
		        strarr[2] = "";
			}													
			
	        return strarr;

		}
}
