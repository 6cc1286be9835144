/*
 * Hosts the game in a WebView. onCreate loads GameProperties before anything else, so later
 * no-argument getInstance calls elsewhere do not return null. It then starts tracking, GCM and
 * IAP, and builds a hidden WebView. GameLoadTask then registers the user, and its listener either
 * loads game.url or shows a network error dialog. Each lifecycle method is forwarded to IAPManager
 * and GCMManager, and sound is paused and resumed around onPause and onResume.
 */
package com.pelnedor.android.monsterparadise;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.pelnedor.android.gcm.GCMManager;
import com.pelnedor.android.iap.IAPManager;
import com.pelnedor.android.util.GameProperties;

/**
 * The game screen: a WebView over the game's web server, loaded once the user is registered.
 */
public class MainActivity extends Activity {
	private static final String TAG = "MainActivity";

	private WebView mWebView = null;
	private GameWebViewClient mWebViewClient = null;
	/**
	 * Set by onPause and cleared by onResume, so the player is restarted only after a pause.
	 */
	private boolean mIsPaused = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");

		// Must come first; the no-argument getInstance returns null until this call has run.
		GameProperties.getInstance(this);
		EventTracker.initialize(this);
		EventTracker.getInstance().trackStart();
		GCMManager.getInstance().onCreate(this);
		IAPManager.getInstance().init(this);

		// The view stays hidden until the client's onPageFinished shows the first page.
		mWebView = new WebView(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setVisibility(View.INVISIBLE);
		mWebViewClient = new GameWebViewClient(this);
		mWebView.setWebViewClient(mWebViewClient);
		// Page JavaScript reaches JscriptHandler as the global "Android".
		mWebView.addJavascriptInterface(new JscriptHandler(this), "Android");
		setContentView(mWebView);

		// final so the listener can query the task's registration result and layout XML.
		final GameLoadTask task = new GameLoadTask(this);
		task.addListener(new GameLoadTask.GameloadListener() {
			public void onComplete() {
				// When registration fails, only the error dialog appears and no page is loaded.
				if (task.isRegistrationSuccessful()) {
					Sound.getInstance().initialize(MainActivity.this, task.getLayoutXml());
					try {
						// Any exception here is logged rather than thrown out of the listener.
						mWebViewClient.processURL(mWebView, GameProperties.getInstance().getProperty("game.url"));
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
					}
				} else {
					new ErrorDialog(MainActivity.this, R.string.error_network_title,
							R.string.error_network_message).showDialog();
				}
			}
		});
		task.execute();
	}

	@Override
	protected void onStart() {
		super.onStart();
		IAPManager.getInstance().onStart();
		GCMManager.getInstance().onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		IAPManager.getInstance().onResume();
		GCMManager.getInstance().onResume();
		// Only a player that onPause paused is started again.
		if (mIsPaused) {
			mIsPaused = false;
			Sound.getInstance().startPlayer();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		IAPManager.getInstance().onPause();
		GCMManager.getInstance().onPause();
		mIsPaused = true;
		Sound.getInstance().pausePlayer();
	}

	@Override
	protected void onStop() {
		super.onStop();
		IAPManager.getInstance().onStop();
		GCMManager.getInstance().onStop();
	}

	@Override
	protected void onDestroy() {
		// Helpers are released before super.onDestroy. The finish event is tracked before flush is
		// called.
		IAPManager.getInstance().onDestroy();
		GCMManager.getInstance().onDestroy();
		Sound.getInstance().onDestroy();
		mWebViewClient.onDestroy();
		EventTracker.getInstance().trackFinish();
		EventTracker.getInstance().flush();
		super.onDestroy();
	}
}
