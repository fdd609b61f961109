/*
 * Adds the banner ad and analytics to the IP range screen, using the static constants and tracker
 * helpers of the main ads activity so all screens share one configuration and one session.
 */
package com.bravotro.android.ipinfodetective;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.bravotro.ipinfodetective.library.IPRangeInfo;
import com.bravotro.utils.Constants;

public class IPRangeInfoAds extends IPRangeInfo
{	
	@Override
	protected void onStart() 
	{
		super.onStart();
		// Reapplies the shared constants before testing the analytics flag, so the check sees this
		// variant's values even when this screen starts first.
		IPInfoDetectiveAdsActivity.initConstants();
		
		if (Constants.enableGoogleAnalytics)
			IPInfoDetectiveAdsActivity.myPageView("/IPRangeInfo", this);		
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
        IPInfoDetectiveAdsActivity.initConstants();
        
        // adView is only assigned when ads are enabled; the pause, resume and destroy methods
        // below test it for null.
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
       * Needs adView from onCreate; the emulator and the listed ids are marked as test devices so
       * those devices receive test ads.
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
     
      @Override public void flurryOnEvent(String msg) 
      {
      }
      
      @Override protected void onDestroy() 
      {
    	// The ad view is destroyed before the base class tears the activity down.
    	if (adView != null) adView.destroy();

    	super.onDestroy();	    	    	
      }
      
      @Override protected void onPause() 
      {
      	if (adView != null) 
      		adView.pause();

      	super.onPause();	    	    	
      }
      
      @Override protected void onResume() 
      {
    	super.onResume();
    	IPInfoDetectiveAdsActivity.initConstants();
        
      	if (adView != null) 
      		adView.resume();

 	    	    	
      }
}
