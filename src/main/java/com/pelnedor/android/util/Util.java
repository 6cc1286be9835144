package com.pelnedor.android.util;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Small string and screen helpers.
 */
public class Util {
	private static final String TAG = "Util";

	/** Strips c from both ends of s; null stays null. */
	public static String trim(String s, char c) {
		if (s == null)
			return null;
		int begin = 0;
		int end = s.length();
		while (begin < end && s.charAt(begin) == c)
			begin++;
		while (end > begin && s.charAt(end - 1) == c)
			end--;
		return s.substring(begin, end);
	}

	/** Form-encodes s as UTF-8. */
	public static String urlEncode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, e.getMessage(), e);
			return s;
		}
	}

	/** The part of path after its last '/'. */
	public static String getFileNameFromPath(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** Sets the display density so that the screen's width in pixels spans 320 dp. */
	public static void changeScreenDensity(Activity activity) {
		DisplayMetrics screen = activity.getResources().getDisplayMetrics();
		float density = screen.widthPixels / 320f;
		setDensity(activity.getApplicationContext().getResources().getDisplayMetrics(), density);
		setDensity(screen, density);
		Log.d(TAG, "density: " + density);
	}

	private static void setDensity(DisplayMetrics metrics, float density) {
		metrics.density = density;
		metrics.densityDpi = (int) (density * 160);
		metrics.scaledDensity = density;
	}
}
