/*
 * Launches the main ads screen once onboarding is done. The shared onboarding activity builds
 * whichever intro slides are still needed. It then calls startMainActivity, either right away when
 * no slide is needed or when the slides finish. This subclass opens the main ads screen only if
 * the EULA preference is set, and shows a short toast otherwise.
 */
package com.bravotro.android.ipinfodetective;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.bravotro.ipinfodetective.library.onboard.IntroActivity;
import com.bravotro.utils.Constants;

public class IntroActivityAdd extends IntroActivity {

    static boolean askForGDPR = true;

    public static int GDPR_STATUS_UNKNOWN = -1;
    public static int GDPR_STATUS_ACCEPTED = 1;
    public static int GDPR_STATUS_DECLINED = 0;
    public static String GDPR_STATUS_KEY  = "gdpr_status_key";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the shared version flag before initAndCreateAll runs, because that call may jump
        // straight to the main screen.
        Constants.version = "free";
        initAndCreateAll(this);
    }

    @Override
    public void startMainActivity() {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
        }

        // The EULA slide writes this key whenever its checkbox changes, so it reflects the user's
        // last choice.
        boolean didUserAccepEulaAndContent = prefs.getBoolean(eulaKey, false);

        // Calls the ads activity's consent helper on every path before branching; its return value
        // is not used here.
        IPInfoDetectiveAdsActivity.isOguryConsentRequired(IntroActivityAdd.this);
        if (!didUserAccepEulaAndContent ) {
                Toast.makeText(IntroActivityAdd.this, getString(R.string.missed_steps), Toast.LENGTH_SHORT).show();
        } else {
            Intent mainIntent = new Intent(IntroActivityAdd.this, IPInfoDetectiveAdsActivity.class);
            startActivity(mainIntent);
        }
    }
}
