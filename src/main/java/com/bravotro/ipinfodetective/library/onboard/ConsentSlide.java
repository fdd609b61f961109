/*
 * Onboarding slide where the user gives or denies data consent. onCreateView binds the views, and
 * onActivityCreated then fills in the status text and attaches listeners. A radio change writes
 * the choice through the main activity's static consent setter and updates the status line. The
 * slide blocks moving on until one option is checked. A Privacy Policy link opens the policy URL
 * in MyWebView.
 */
package com.bravotro.ipinfodetective.library.onboard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bravotro.ipinfodetective.library.IPInfoDetectiveActivity;
import com.bravotro.ipinfodetective.library.MyWebView;
import com.bravotro.ipinfodetective.library.R;

import io.github.dreierf.materialintroscreen.SlideFragment;

public class ConsentSlide extends SlideFragment {


    TextView txtConsentTitle;
    TextView txtConsentStatus;
    TextView txtConsentDescriptionLink;
    RadioButton rbDenyConsent;
    RadioButton rbGiveConsent;
    RadioGroup rgConsent;

    TextView txtConsentDescription1;
    TextView txtConsentDescription2;


    // Blank constructor required by the SDK.
    public ConsentSlide() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are bound here but filled in only later in initData, since that needs a non-null
        // context.
        View view = inflater.inflate(R.layout.consentdialogonboard, container, false);

        txtConsentTitle = view.findViewById(R.id.txtConsentTitle);
        txtConsentStatus = view.findViewById(R.id.txtConsentStatus);
        txtConsentDescriptionLink = view.findViewById(R.id.txtConsentDescriptionLink);
        rbDenyConsent = view.findViewById(R.id.rbDenyConsent);
        rbGiveConsent = view.findViewById(R.id.rbGiveConsent);
        rgConsent = view.findViewById(R.id.rgConsent);


        return view;
    }

    /**
     * Must run after onCreateView, because every view field it uses is assigned there.
     */
    private void initData(final Context context) {
        SpannableString underlinedLink = new SpannableString("Privacy Policy");
        underlinedLink.setSpan(new UnderlineSpan(), 0, underlinedLink.length(), 0);
        txtConsentDescriptionLink.setText(underlinedLink);

        boolean isConsentRequired = IPInfoDetectiveActivity.isConsentRequired(context);
        boolean isConestGiven = IPInfoDetectiveActivity.isConsentGiven(context);

        // There are three texts: consent still required, consent given, and consent not given.
        // Required takes priority over the given flag.
        if (isConsentRequired) {
            txtConsentStatus.setText(getString(R.string.please_express_consent));
        } else {
            if (isConestGiven) {
                txtConsentStatus.setText(getString(R.string.you_give_your_consent));
            } else {
                txtConsentStatus.setText(getString(R.string.currently_not_consent));
            }
        }

        txtConsentDescriptionLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String privacyUrl = getString(R.string.privacy_policy_url);
                Intent myIntent = new Intent(ConsentSlide.this.getContext(), MyWebView.class);
                myIntent.putExtra(MyWebView.EXTRA_MESSAGE, privacyUrl);

                startActivity(myIntent);
            }
        });

        // Only the two known radio ids trigger a write; any other checkedId leaves the stored
        // consent unchanged.
        rgConsent.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rbDenyConsent) {
                    IPInfoDetectiveActivity.setFirebaseConsentGivenStatus(context, false);
                    txtConsentStatus.setText(getString(R.string.currently_not_consent));
                    Toast.makeText(getContext(),getString(R.string.consent_denied), Toast.LENGTH_LONG).show();
                } else if (checkedId == R.id.rbGiveConsent) {
                    IPInfoDetectiveActivity.setFirebaseConsentGivenStatus(context, true);
                    txtConsentStatus.setText(getString(R.string.you_give_your_consent));
                    Toast.makeText(getContext(),getString(R.string.consent_given), Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * initData is skipped when the fragment has no context, leaving the views unfilled and without
     * listeners.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Context context = getContext();

        if (context != null) {
            initData(context);
        }
    }

    @Override
    public int backgroundColor() {
        return R.color.third_slide_background;
    }

    @Override
    public int buttonsColor() {
        return R.color.third_slide_buttons;
    }

    /**
     * The radios are never checked from stored consent, so each time this slide is built the user
     * must pick one again before continuing.
     */
    @Override
    public boolean canMoveFurther() {
        if (rbDenyConsent.isChecked() || rbGiveConsent.isChecked())
            return true;
        else
            return false;
    }

    @Override
    public String cantMoveFurtherErrorMessage() {
        return getString(R.string.please_deny_or_give_consent);
    }
}
