package com.bravotro.utils;

import android.content.Context;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Client for the app's server over HTTPS, trusting the certificates the platform trusts.
 */
public class MyHttpClient extends DefaultHttpClient {

	/**
	 * Made anew for each call of getClientSSL, with the application context.
	 */
	public MyHttpClient(Context context) {
		super();
	}
}
