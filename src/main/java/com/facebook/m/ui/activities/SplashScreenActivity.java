package com.facebook.m.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.prohd.movies.R;

/**
 * The launcher screen, which the download notifications open: it shows the app's name.
 */
public class SplashScreenActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView name = new TextView(this);
		name.setText(R.string.app_name);
		setContentView(name);
	}
}
