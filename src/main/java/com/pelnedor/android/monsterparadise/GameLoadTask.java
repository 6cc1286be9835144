/*
 * Loads the game at startup as an AsyncTask. A non-cancelable spinner shows on the UI thread while
 * the background thread registers the user with the game server and then fetches the layout XML.
 * On completion the spinner is dismissed and the single listener is notified. Both requests use
 * "game.url" and the URL-encoded UUID as social_id. The caller should read
 * isRegistrationSuccessful and getLayoutXml only after onComplete, since the background thread
 * writes them.
 */
package com.pelnedor.android.monsterparadise;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.pelnedor.android.util.GameProperties;
import com.pelnedor.android.util.HTTPRequest;
import com.pelnedor.android.util.UserID;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class GameLoadTask extends AsyncTask<Void, Void, Void > {
	private static final String TAG = "GameLoadTask";

	private Activity mActivity = null;
	private ProgressDialog mProgressDialog = null;
	/**
	 * True only when registration returned a response and the layout request also returned
	 * non-null XML.
	 */
	private boolean mSuccess = false;
	private String mLayoutXml = null;

	private GameloadListener mListener;

	public interface GameloadListener {
		void onComplete();
	}

	public GameLoadTask(Activity activity) {
		mActivity = activity;
	}
	
	public boolean isRegistrationSuccessful() {
		return mSuccess;
	}
	
	public String getLayoutXml() {
		return mLayoutXml;
	}

	/**
	 * Holds one listener; a second call replaces the first.
	 */
	public void addListener(GameloadListener l) {
		mListener = l;
	}
	
	@Override
	protected void onPreExecute() {
		mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(mActivity.getString(R.string.dialog_load_message));
        mProgressDialog.show();
	}
	
	@Override
	protected Void doInBackground(Void... arg0) {		
		//Get unique id for registering user.
		String id = UserID.getUUID(mActivity.getApplicationContext());
        try {
			// If encoding fails, the raw id is sent as is.
			id = URLEncoder.encode(id, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, e.getMessage(), e);
		}
        Log.d(TAG, "UserID : " + id);
		//Register user and get user information from web service.
		String infoResponse = register(id);
		Log.i(TAG, "register response: " + infoResponse);
		// A null response means the request threw or returned null; the layout is then not
		// requested, so mLayoutXml stays null.
		if (infoResponse == null) {
			Log.e(TAG, "Failed game registration");
			mSuccess = false;	
		} else {
			//Load the layout XML for the registered user
			mLayoutXml = loadLayout(id);
			if (mLayoutXml != null) {
				mSuccess = true;
			}
		}
		return null;
	}
	
	private String register(String initData) {
		String response = null;
		GameProperties prop = GameProperties.getInstance();
		String gameURL = prop.getProperty("game.url");
		String appVersion = prop.getProperty("game.app.version");
		Log.d(TAG, "gameURL: " + gameURL);
		Log.d(TAG, "appVersion: " + appVersion);
		try {
			HTTPRequest r = new HTTPRequest(mActivity);
			// URLEncoder turns "/" into "%2F", so urlpara is sent as "login%2Fregister".
			String urlpara = URLEncoder.encode("login/register", "UTF-8");			
			// Paths are appended directly to gameURL, so it must end with a slash.
			String url = gameURL + "login/register/?social_id=" + initData 
					 + "&urlpara=" + urlpara
					 + "&app_version=" + prop.getProperty("game.app.version");
			Log.d(TAG, "Register URL: " + url);
			Log.d(TAG, "Registering & login user " + initData);
			response = r.get(url);   
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}

		return response;
	}

	private String loadLayout(String initData) {
		String layoutXml = null;
		GameProperties prop = GameProperties.getInstance();	     
		String gameURL = prop.getProperty("game.url");
		try {			
			HTTPRequest r = new HTTPRequest(mActivity);
			String urlparalayout = URLEncoder.encode("layout/android", "UTF-8");
			String layoutUrl = gameURL + "layout/android/?social_id=" + initData + "&urlpara=" + urlparalayout;
			layoutXml = r.get(layoutUrl);
			Log.d(TAG, "layout URL: " + layoutUrl);
			Log.d(TAG, "Layout XML: " + layoutXml);
		} catch (Exception e) {
			Log.e(TAG, "Cannot load Layout XML", e);
		}

		return layoutXml;
	}
	
	@Override
	protected void onProgressUpdate(Void... values) {
	}

	@Override
	protected void onPostExecute(Void result) {	
		Log.i(TAG, "onPostExecute");
		// Clearing the reference after dismissing keeps a repeated call from touching a closed
		// dialog.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		// The listener fires on success and failure alike; it must check isRegistrationSuccessful.
		if (mListener != null)  mListener.onComplete();
	}
}
