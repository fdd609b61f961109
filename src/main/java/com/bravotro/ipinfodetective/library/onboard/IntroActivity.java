/*
 * Base onboarding activity that decides which slides to show from the stored EULA flag and the
 * consent requirement. initAndCreateAll counts the needed steps in howMany and adds slides in
 * order. Each add method clears the static canWeFinish flag. If no slide was added, it calls the
 * subclass's startMainActivity at once and finishes. Otherwise onFinish calls it when the user
 * completes the slides, unless startOnFinish was cleared.
 */
package com.bravotro.ipinfodetective.library.onboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.bravotro.ipinfodetective.library.IPInfoDetectiveActivity;
import com.bravotro.ipinfodetective.library.R;

import io.github.dreierf.materialintroscreen.MaterialIntroActivity;
import io.github.dreierf.materialintroscreen.SlideFragmentBuilder;
import io.github.dreierf.materialintroscreen.animations.IViewTranslation;

public abstract class IntroActivity extends MaterialIntroActivity {


    public SharedPreferences prefs;
    public int howMany=0;
    public final String eulaKey;
    public String EULA_PREFIX = "appeula";

    /**
     * Both flags are static, so they are shared by all instances and reset at the start of each
     * initAndCreateAll.
     */
    public static boolean startOnFinish = true;
    public static boolean canWeFinish = true;

    public IntroActivity() {
        eulaKey = EULA_PREFIX;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    /**
     * Worked cases: EULA not accepted and consent required gives howMany 3 and shows intro, EULA,
     * consent, final. Only consent required gives howMany 1, then the "a couple more" slide raises
     * it to 2, and consent and final are shown. Neither gives 0, adds no slide, and skips straight
     * to the main screen.
     */
    public void initAndCreateAll(final Context context) {
        howMany = 0;

        getBackButtonTranslationWrapper()
                .setEnterTranslation(new IViewTranslation() {
                    @Override
                    public void translate(View view, float percentage) {
                        view.setAlpha(percentage);
                    }
                });

        boolean showEula = false;
        boolean showIntro = false;
        boolean showConsent = false;
        canWeFinish = true;
        startOnFinish = true;
        // see which one we need from Eula, firebase consent, intro
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        boolean isEulaAccepted = prefs.getBoolean(eulaKey, false);
        if (!isEulaAccepted) { // if not accepted yet intro and eula
            showIntro = true; showEula = true; howMany++; howMany++;
        }
        boolean isConsentRequired = IPInfoDetectiveActivity.isConsentRequired(IntroActivity.this);
        if (isConsentRequired ) { // consent still has to be asked
            showConsent = true; howMany++;
        }

        if (showIntro) {
            addSlied1Intro();
            // as well as Eula
            if (showEula) {
                addSlied2Eula();
            }
            if (showConsent) {
                addSlideConsent();
            }
        } else { if (howMany >=1) {
                    addSlied1IntroMore();
                    howMany++;
                    if (showConsent) {
                        addSlideConsent();
                    }
            }
        }
        boolean showFinal = false;
        // After the branches above, howMany is either 0 or at least 2, so a final slide is added
        // whenever any other slide was added.
        if (howMany < 2) {
            showFinal = false;
        } else {
            showFinal = true;
        }

        if (showFinal) {
            addSliedFinal();
        }

        if (canWeFinish) {
            // Clearing this stops onFinish from starting the main screen a second time when
            // finish() is called.
            startOnFinish = false; // so we dont start it
            startMainActivity();
            finish(); // we are done nothing to add on
        }
    }


    @Override
    public void onFinish() {
        super.onFinish();
        if (startOnFinish)
            startMainActivity();
    }

    /**
     * Subclasses decide what happens after onboarding; it may run from initAndCreateAll or from
     * onFinish.
     */
    public abstract void startMainActivity();

    /**
     * Like every add method, it clears canWeFinish so initAndCreateAll does not skip the slides.
     */
    public void addSlied1Intro() {
        canWeFinish = false;
        addSlide(new SlideFragmentBuilder()
                .backgroundColor(R.color.first_slide_background)
                .buttonsColor(R.color.first_slide_buttons)
                .image(R.drawable.titlescript)
                .title(getString (R.string.eq_info_at_fingertips))
                .description(getString( R.string.first_time_setup))
                .build());
    }
    public void addSliedFinal() {
        canWeFinish = false;
        addSlide(new SlideFragmentBuilder()
                .backgroundColor(R.color.first_slide_background)
                .buttonsColor(R.color.first_slide_buttons)
                .image(R.drawable.titlescript)
                .title(getString( R.string.done_thankyou))
                .description(getString( R.string.the_app_is_now_configured))
                .build());
    }
    public void addSlied1IntroMore() {
        canWeFinish = false;
        addSlide(new SlideFragmentBuilder()
                .backgroundColor(R.color.first_slide_background)
                .buttonsColor(R.color.first_slide_buttons)
                .image(R.drawable.titlescript)
                .title(getString (R.string.eq_info_at_fingertips))
                .description(getString( R.string.a_couple_more))
                .build());
    }

    public void addSlied2Eula() {
        canWeFinish = false;
        addSlide(new EulaSlide());
    }

    public void addSlideConsent() {
        canWeFinish = false;
        addSlide(new ConsentSlide());
    }


}
