/*
 * Entry splash screen that resets shared ad and consent flags on create. On start it copies the
 * stored "EA" preference into the ads activity's testAds flag and opens the intro activity. It
 * then finishes itself.
 */
package com.bravotro.android.ipinfodetective;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import com.bravotro.ipinfodetective.library.SplashInit;
import com.bravotro.utils.Constants;

public class SplashInitAd extends SplashInit {

    public SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Constants.version = "free";
        // These static flags live for the whole process, so they are reset here on each splash
        // creation.
        IPInfoDetectiveAdsActivity.wasAdincubeSDKIniti= false;
        Constants.WAS_GDPR_SHOWN = false;

    }
    @Override
    protected void onStart() {
        super.onStart();
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
        }

        // The "EA" preference defaults to false when it has never been written.
        IPInfoDetectiveAdsActivity.testAds = prefs.getBoolean("EA", false);
        Intent mainIntent = new Intent(SplashInitAd.this, IntroActivityAdd.class);
        startActivity(mainIntent);

        // Finishing removes the splash from the back stack, so Back from the intro does not return
        // here.
        finish();
    }

}
