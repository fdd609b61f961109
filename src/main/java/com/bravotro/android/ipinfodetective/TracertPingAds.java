/*
 * Adds the banner ad and analytics to the traceroute and ping screen; it uses the main ads
 * activity's static initConstants, initTracker and myPageView, so all screens share one tracker
 * session and one set of flags.
 */
package com.bravotro.android.ipinfodetective;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.bravotro.ipinfodetective.library.TracertPing;
import com.bravotro.utils.Constants;

public class TracertPingAds extends TracertPing 
{    	
	private LinearLayout adLayout;
	private AdView adView;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
    {    	
        super.onCreate(savedInstanceState);
        
        // Sets the shared constants before the ad flag is read, so the ad layout is shown even if
        // this is the first screen to run.
        IPInfoDetectiveAdsActivity.initConstants();
                
        if (Constants.enableAdd) 
          {                                
              adLayout = findViewById(R.id.LinearLayoutAdd);
              adLayout.setVisibility(View.VISIBLE);
              adView = findViewById(R.id.adView);                            
              requestAd();
           }
        
        if (Constants.enableGoogleAnalytics)
        	IPInfoDetectiveAdsActivity.initTracker(this);
    }

      /**
       * Only valid after onCreate assigned adView with ads enabled; the emulator and the listed
       * device ids are marked as test devices.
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
      
      @Override protected void onStart() 
  	  {
  		super.onStart();
  		// Reapplied on each start before the analytics flag is tested, then the /Traceroute view
  		// is logged.
  		IPInfoDetectiveAdsActivity.initConstants();
  		
  		if (Constants.enableGoogleAnalytics)
  			IPInfoDetectiveAdsActivity.myPageView("/Traceroute", this);
  	  }
     
      
      @Override protected void onDestroy() 
      {
    	// Releases the ad view before the base class destroys the activity; adView is null when
    	// ads were off.
    	if (adView != null) adView.destroy();

    	super.onDestroy();	    	    	
      }
      
      @Override protected void onPause() 
      {
      	if (adView != null) adView.pause();

      	super.onPause();	    	    	
      }
      
      @Override protected void onResume() 
      {
      	super.onResume();

      	if (adView != null) adView.resume();

 	    	    	
      }
}
