/*
 * Base splash activity that only forwards onCreate and must not set a layout. Subclasses do their
 * routing in their own lifecycle methods.
 */
package com.bravotro.ipinfodetective.library;

import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public abstract class SplashInit extends AppCompatActivity {

	private ProgressDialog pd = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// DO NOT SET THE LAYOUT !!!
	}

}
