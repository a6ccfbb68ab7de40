package com.talvatra.puzzle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * MM builds' step after the logo screen: goes on to Puzzle as ShowLogoActivity does.
 */
public class ShowLogoActivity2 extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent();
		intent.setClass(ShowLogoActivity2.this, Puzzle.class);
		startActivity(intent);
		finish();
	}
}
