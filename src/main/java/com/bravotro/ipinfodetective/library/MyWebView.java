/*
 * Activity that shows the URL passed in its EXTRA_MESSAGE extra inside a WebView. If loadUrl
 * throws, it shows an error dialog. A custom client keeps every later link navigation inside the
 * same WebView.
 */
package com.bravotro.ipinfodetective.library;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

public class MyWebView extends Activity{
    private WebView webView;

    public static final String EXTRA_MESSAGE = "myUrl";
    public String url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // This is null when the starting intent carries no "myUrl" extra.
        url = intent.getStringExtra(EXTRA_MESSAGE);

        setContentView(R.layout.webview);
        webView = findViewById(R.id.webview);
        webView.setWebViewClient(new MyBrowser());
        // Any exception from loadUrl is caught here and replaced by an "Error loading page"
        // dialog, leaving the activity open with an empty view.
        try {
            webView.loadUrl(url);
        }catch(Exception e) {
            e.printStackTrace();
            AlertDialog.Builder builder = new AlertDialog.Builder(MyWebView.this);
            builder.setTitle("Error loading page")
                    .setMessage("Please try again later!")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        // The empty handler is enough, because the dialog dismisses itself when
                        // its button is pressed.
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
        }
    }

    /**
     * Reloads each clicked URL in the same WebView and returns true, so navigation never leaves
     * this activity.
     */
    private class MyBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}
