/*
 * A launcher activity that sets the intro screen configuration from VersionInfo.version, then at
 * once starts Puzzle and finishes itself. MM builds get four intro entries and others three, and
 * NUM_INTRO_SCREENS is kept equal to the array length. The splash method shows logos for three
 * seconds through LogoActivity and then sends MM builds to ShowLogoActivity2 and the rest to
 * Puzzle.
 */
package com.talvatra.puzzle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import cn.weltalin.asxhl2007.uiframework.splash.LogoActivity;
import cn.weltalin.asxhl2007.uiframework.splash.LogoListener;

import com.mirerio.sdk.GHView;

public class ShowLogoActivity extends Activity {
	private int backgroundColor;
	private int[] logoResid;
	private View convertView;
	private LayoutInflater mInflater;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(VersionInfo.version == VersionInfo.Version.MM) {
			Config.introCfg = new int[]{6,5,0,4};
		} else {
			Config.introCfg = new int[]{5,0,4};
		}
		// introCfg must be assigned first, since the count is read from its length: 4 for MM, 3
		// otherwise.
		Config.NUM_INTRO_SCREENS = Config.introCfg.length;
		backgroundColor=Color.WHITE;
		Intent intent = new Intent();
      	// Puzzle is started and this activity finished within onCreate, so no layout is ever shown
      	// here.
      	intent.setClass(ShowLogoActivity.this,Puzzle.class);
      	startActivity(intent);
		finish();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	String appid="4";
	private boolean use9CLOGO=false;
	static GHView gv1;
 	
 	LinearLayout linearLayout;


	private void splash() {
		// The logos stay up for 3 * 1000 = 3000 ms before onLogoEnd runs.
		LogoActivity.showLogo(this, logoResid, 3 * 1000, true, backgroundColor,
				new LogoListener() {

					@Override
					public void onLogoEnd(Context context) {
						// The context is cast to Activity in order to finish it, so the listener
						// expects an Activity context.
						if(VersionInfo.version == VersionInfo.Version.MM) {
							Intent intent = new Intent();
					      	intent.setClass(context,ShowLogoActivity2.class);
					      	context.startActivity(intent);
					      	((Activity)context).finish();
						} else {
							Intent intent = new Intent();
					      	intent.setClass(context,Puzzle.class);
					      	context.startActivity(intent);
					      	((Activity)context).finish();
						}
					}

					@Override
					public void onShow(Context context,int index) {

					}

					@Override
					public void onInterrupt(Context context,int index) {
						
					}
				},true);
	}
	
}
