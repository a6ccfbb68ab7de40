/*
 * Runs the game as a full-screen activity whose layout holds a GameCanvas. It links the canvas
 * back to itself, pauses the canvas in onPause, resumes it when the window regains focus and
 * passes every key press and release to it. An options menu offers resume, which only closes the
 * menu, and exit; changeLang and openBrowser let the game switch the app locale or open a web
 * page.
 */
package com.talvatra.puzzle;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import java.util.Locale;

public class Puzzle extends Activity {

	public static final String KEY_RUNNING = "KEY_RUNNING";

	private GameCanvas mGameCanvas;

	private Handler mHandlerOnMainThread;

	private Menu mApplicationMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Remove title and notification bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Window features must be requested before setContentView adds content, which is why the
		// two calls above come first.
		setContentView(R.layout.main);

		mGameCanvas = (GameCanvas) findViewById(R.id.game_canvas);
		// Gives the canvas a reference back to this activity.
		mGameCanvas.setParent(this);

		mGameCanvas.setDefaultScreenOrientation();

		// Handler used to run stuff on main thread
		mHandlerOnMainThread = new Handler();
	}

	public void quitApp(){
		finish();
	}

	@Override
	protected void onPause() {
		// The canvas is paused before the activity's own pause handling.
		mGameCanvas.hideNotify();

		super.onPause();
	}

	// Resume the game canvas once the window regains focus
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			mGameCanvas.showNotify();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	// Forward key presses to the game canvas; the back key is consumed
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		mGameCanvas.handleKeyEvent(keyCode, event);
		// The canvas has already seen the back key; returning true stops the system from finishing
		// the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// Forward key releases to the game canvas
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		mGameCanvas.handleKeyEvent(keyCode, event);
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);

		// Kept so that changeLang can clear and re-inflate it for the new language.
		mApplicationMenu = menu;

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.menu_resume:
				// Resume needs no action: picking it simply closes the menu.
				handled = true;
			break;
			case R.id.menu_exit:
				quitApp();
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	/**
	 * Codes 1 to 4 pick German, Spanish, French or Italian, and any other value falls back to
	 * English. The locale is set as the default and applied to the base context's resources, so
	 * strings loaded afterwards use it.
	 */
	public void changeLang(int langCode) {
		String langStr = "en";
		switch(langCode){
		case 1: langStr = "de"; break;
		case 2: langStr = "es"; break;
		case 3: langStr = "fr"; break;
		case 4: langStr = "it"; break;
		}
		
		  Locale locale = new Locale(langStr); 
		  Locale.setDefault(locale);
		  Configuration config = new Configuration();
		  config.locale = locale;
		  getBaseContext().getResources().updateConfiguration(config, null);

		// Rebuild the menu on the main thread
		mHandlerOnMainThread.post(new Runnable() {
			public void run() {
				// The menu is null until the options menu has first been created.
				if (mApplicationMenu != null) {
					mApplicationMenu.clear();
					getMenuInflater().inflate(R.menu.main_menu, mApplicationMenu);
				}
			}
		});
	}
	
	public void openBrowser(String URL){
		// Marks the canvas as not running before the browser activity is started.
		mGameCanvas.setRunning(false);
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(URL));
		startActivity(i);
	}

}
