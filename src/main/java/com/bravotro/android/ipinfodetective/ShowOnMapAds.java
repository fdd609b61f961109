/*
 * Ad-supported map screen: it writes the build's shared constants again in onCreate, onStart and
 * onResume. Only when Constants.enableAdd is set does it show the banner layout and load an ad.
 * With analytics on, it sets up the tracker at creation and reports "/ShowOnMap" on every start.
 * The banner is paused, resumed and destroyed along with the activity.
 */
package com.bravotro.android.ipinfodetective;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.bravotro.ipinfodetective.library.ShowOnMap;
import com.bravotro.utils.Constants;

/**
 * Ad-supported map screen: sets the free-build constants, shows a banner and reports a page view
 * on each start.
 */
public class ShowOnMapAds extends ShowOnMap
{
	@Override
	protected void onStart()
	{
		super.onStart();
		// Constants are static fields shared by every screen, so they are written again before
		// enableGoogleAnalytics is read.
		IPInfoDetectiveAdsActivity.initConstants();

		if (Constants.enableGoogleAnalytics)
			IPInfoDetectiveAdsActivity.myPageView("/ShowOnMap", this);
	}

	/**
	 * Stays null unless onCreate ran with ads enabled, which is why each lifecycle override checks
	 * it for null.
	 */
	private AdView adView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		IPInfoDetectiveAdsActivity.initConstants();

		// With ads off, the banner layout is left as the superclass inflated it and adView stays
		// null.
		if (Constants.enableAdd)
		{
			LinearLayout adLayout = findViewById(R.id.LinearLayoutAdd);
			adLayout.setVisibility(View.VISIBLE);
			adView = findViewById(R.id.adView);
			requestAd();
		}

		if (Constants.enableGoogleAnalytics)
			IPInfoDetectiveAdsActivity.initTracker(this);
	}

	/**
	 * Checks enableAdd again because adView is only assigned when that flag was on; the emulator
	 * is registered as a test device.
	 */
	@Override public void requestAd()
	{
		if (Constants.enableAdd)
			adView.loadAd(new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build());
	}

	/**
	 * Does nothing, so this screen sends no events through this hook.
	 */
	@Override public void flurryOnEvent(String msg)
	{
	}

	@Override protected void onDestroy()
	{
		// The banner is destroyed before the activity's own teardown runs.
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
		// The constants are written again before the banner resumes, since another screen may have
		// run in between.
		super.onResume();
		IPInfoDetectiveAdsActivity.initConstants();

		if (adView != null) adView.resume();
	}
}
