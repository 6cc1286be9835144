package com.pelnedor.android.util;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The game's settings, loaded once from assets/game.properties. "game.resource.path" is set to the
 * app's files folder + "/".
 */
public class GameProperties extends Properties {
	private static final String TAG = "GameProperties";
	private static final String PROPERTIES_FILE = "game.properties";

	private static GameProperties mInstance = null;

	private GameProperties() {
	}

	public static synchronized GameProperties getInstance(Context context) {
		if (mInstance == null) {
			GameProperties prop = new GameProperties();
			try {
				InputStream in = context.getAssets().open(PROPERTIES_FILE);
				try {
					prop.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "Cannot load " + PROPERTIES_FILE, e);
			}
			prop.setProperty("game.resource.path", context.getFilesDir().getAbsolutePath() + "/");
			mInstance = prop;
		}
		return mInstance;
	}

	/** Returns the loaded instance, or null before getInstance(Context) was called. */
	public static synchronized GameProperties getInstance() {
		return mInstance;
	}
}
