/*
 * Shows a one-time license dialog for the running app version and records acceptance in the
 * default shared preferences. show() reads the version code to build a per-version preference key
 * and returns at once if that key is already true. Otherwise it inflates a layout with two scroll
 * areas, fills the second with the EULA text read from assets by readEula(), and opens a dialog
 * that can't be cancelled. Accepting stores the key, and declining finishes the hosting activity,
 * so later calls skip or repeat the dialog depending on that stored flag.
 */
package com.bravotro.ipinfodetective.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

public class AppEULA {

    /**
     * Asset file name opened by readEula(); the whole file becomes the dialog body.
     */
    private static final String ASSET_EULA = "EULA";

    private Activity mContext;

    public AppEULA(final Activity context) {
        mContext = context;
    }

    /**
     * Looks up this package's own info; returns null if the package manager reports the name as
     * not found.
     */
    private PackageInfo getPackageInfo() {
        PackageInfo pi = null;
        try {
            pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pi;
    }

    public void show() {
        PackageInfo versionInfo = getPackageInfo();

        final String EULA_PREFIX = "appeula";
        // Acceptance is stored per version code, e.g. versionCode 7 gives key "appeula7", so
        // installing a build with a new code shows the dialog again.
        final String eulaKey = EULA_PREFIX + versionInfo.versionCode;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean bAlreadyAccepted = prefs.getBoolean(eulaKey, false);

        if (!bAlreadyAccepted) {
            String title = mContext.getString(R.string.app_name) + " v" + versionInfo.versionName;
            String message = readEula(mContext).toString();

            LayoutInflater inflater = mContext.getLayoutInflater();
            View dialoglayout = inflater.inflate(R.layout.eulafriend, null);

            // The layout starts with the short "nice" view visible and the full EULA hidden; the
            // terms link below swaps them.
            final ScrollView srollEula = (ScrollView) dialoglayout.findViewById(R.id.scrollViewEula);
            srollEula.setVisibility(View.GONE);

            final ScrollView srollNice = (ScrollView) dialoglayout.findViewById(R.id.scrollViewNice);
            srollNice.setVisibility(View.VISIBLE);

            TextView tvTermsLink = (TextView)dialoglayout.findViewById(R.id.textViewTermsLink);
            // ORs in the underline flag so the link text looks clickable while keeping its other
            // paint flags.
            tvTermsLink.setPaintFlags(tvTermsLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            TextView tvEula = (TextView)dialoglayout.findViewById(R.id.textViewEula);
            tvEula.setText(message);

            // One-way swap: once the full EULA is shown there is no handler here that switches
            // back.
            tvTermsLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    srollEula.setVisibility(View.VISIBLE);
                    srollNice.setVisibility(View.GONE);
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                    .setTitle(title)
                    .setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The flag is written only on accept, so dismissing by any other route
                            // leaves the dialog to appear again on the next show().
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean(eulaKey, true);
                            // apply() writes asynchronously; the in-memory preferences already
                            // hold true when the dialog closes.
                            editor.apply();

                            dialogInterface.dismiss();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        // Declining ends the activity but stores nothing, so the next launch asks
                        // again.
                        public void onClick(DialogInterface dialog, int which) {
                            // Close the activity as they have declined the EULA
                            mContext.finish();
                        }
                    });
            builder.setView(dialoglayout);
            // Consume every key except HOME
            builder.setOnKeyListener(new AlertDialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialoginterface, int keyCode, KeyEvent event) {
                    // Returning true marks the key as handled, so BACK and the rest never reach
                    // the dialog; only HOME gets through.
                    return keyCode != KeyEvent.KEYCODE_HOME;
                }
            });
            // With setCancelable(false) and the key listener, the buttons are the only way to
            // close the dialog.
            builder.setCancelable(false);
            builder.create().show();
        }
    }

    /**
     * Reads the EULA asset line by line and rebuilds it with '\n' after every line, including the
     * last; any IOException yields an empty body instead of failing the dialog.
     */
    private static CharSequence readEula(Activity activity) {
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(activity.getAssets().open(ASSET_EULA)));
            String line;
            StringBuilder buffer = new StringBuilder();
            while ((line = in.readLine()) != null) buffer.append(line).append('\n');
            return buffer;
        } catch (IOException e) {
            return "";
        } finally {
            // Runs on both the success and the error path, so the reader is closed even when
            // open() or readLine() throws.
            closeStream(in);
        }
    }

    /**
     * Null-tolerant close used from finally blocks; a close failure is swallowed so it can't
     * replace the method's result.
     */
    private static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }
}
