/*
 * EULA onboarding slide that shows the text of the bundled "EULA" asset next to an accept
 * checkbox. The checkbox is restored from, and saved to, a boolean preference under the "appeula"
 * key in the default shared preferences. IntroActivity and IntroActivityAdd read that same key.
 * The slide allows moving on only while the box is checked.
 */
package com.bravotro.ipinfodetective.library.onboard;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.bravotro.ipinfodetective.library.R;

import io.github.dreierf.materialintroscreen.SlideFragment;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

public class EulaSlide extends SlideFragment {
    /**
     * Equals the "appeula" key used by IntroActivity, so both classes read and write one
     * preference.
     */
    final String eulaKey;
    String EULA_PREFIX = "appeula";
    private static final String ASSET_EULA = "EULA";
    private CheckBox checkBox;
    private TextView tvEula;

    // Blank constructor required by the SDK.
    public EulaSlide() {
        eulaKey = EULA_PREFIX;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_custom_slide, container, false);

        checkBox = view.findViewById(R.id.checkBox);
        tvEula = view.findViewById(R.id.tvEula);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Context context = getContext();
        final Activity activity = getActivity();

        if (context != null && activity != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean isEulaAccepted = prefs.getBoolean(eulaKey, false);

            // The stored state is restored before the listener is attached, so restoring it does
            // not trigger a write.
            checkBox.setChecked(isEulaAccepted);
            checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    SharedPreferences.Editor editor =
                            PreferenceManager.getDefaultSharedPreferences(context).edit();

                    // Saves on every toggle, so unchecking after accepting clears the acceptance
                    // again.
                    editor.putBoolean(eulaKey, checkBox.isChecked());
                    editor.apply();

                }
            });

            // If the asset cannot be read, the text view is given an empty string.
            CharSequence text = readEula(activity);
            tvEula.setText(text.toString());
        }
    }

    @Override
    public int backgroundColor() {
        return R.color.first_slide_background;
    }

    @Override
    public int buttonsColor() {
        return R.color.first_slide_buttons;
    }

    /**
     * Saves the checkbox state once more before returning it. A false result makes the intro
     * library show cantMoveFurtherErrorMessage instead of advancing.
     */
    @Override
    public boolean canMoveFurther() {

        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        if (checkBox.isChecked()) {
            editor.putBoolean(eulaKey, true);
        } else {
            editor.putBoolean(eulaKey, false);
        }
        editor.apply();

        return checkBox.isChecked();
    }

    @Override
    public String cantMoveFurtherErrorMessage() {
        return getString(R.string.error_message_eula);
    }

    /**
     * Reads the asset line by line, ending each line with '\n'. An IOException at open or during
     * reading returns "" and drops any text already read.
     */
    private CharSequence readEula(Activity activity) {
        BufferedReader in = null;
        String line;
        StringBuilder buffer = new StringBuilder();
        try {
            in = new BufferedReader(new InputStreamReader(activity.getAssets().open(
                    ASSET_EULA)));
            while ((line = in.readLine()) != null) {
                buffer.append(line).append('\n');
            }
        } catch (IOException e) {
            return "";
        } finally {
            // Runs on both the success and the exception path; in is null if opening the asset
            // failed.
            closeStream(in);
        }
        return buffer;

    }

    private void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {}
        }
    }
}
