/*
 * Makes blocking HTTP calls, so callers must stay off the UI thread. get, post and fileDownload
 * all go through open, which sends the request and turns a non-2xx status into an IOException.
 * request reads the whole body as a UTF-8 string, and fileDownload streams it to a private file.
 * Every connection is disconnected in a finally block.
 */
package com.pelnedor.android.util;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET / POST / download over HttpURLConnection. Failures (I/O error or non-2xx status)
 * give null or false.
 */
public class HTTPRequest {
	private static final String TAG = "HTTPRequest";
	/**
	 * In milliseconds, used for both the connect and the read timeout. It bounds each wait, not
	 * the whole request.
	 */
	private static final int TIMEOUT = 15000;

	/**
	 * Used by fileDownload to open files in the app's files folder.
	 */
	private Context mContext;

	public HTTPRequest(Context context) {
		mContext = context;
	}

	public String get(String url) {
		return request(url, null);
	}

	/** body is already "k=v&k2=v2", sent as application/x-www-form-urlencoded. */
	public String post(String url, String body) {
		return request(url, body);
	}

	/** Saves the response body as fileName in the app's files folder. */
	public boolean fileDownload(String url, String fileName) {
		HttpURLConnection conn = null;
		try {
			conn = open(url, null);
			// MODE_PRIVATE replaces any existing file of that name.
			OutputStream out = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				copy(conn.getInputStream(), out);
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			Log.e(TAG, "Download failed: " + url, e);
			return false;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * A null body makes open send a GET.
	 */
	private String request(String url, String body) {
		HttpURLConnection conn = null;
		try {
			conn = open(url, body);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(conn.getInputStream(), out);
			// Decoded as UTF-8 whatever charset the response declares.
			return out.toString("UTF-8");
		} catch (IOException e) {
			Log.e(TAG, "Request failed: " + url, e);
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/** Sends the request (POST when body is not null) and checks for a 2xx status. */
	private HttpURLConnection open(String url, String body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		// Only a non-null body makes the request a POST; an empty string still sends a POST with
		// no bytes.
		if (body != null) {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			try {
				out.write(body.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		}
		// Blocks until the status line arrives. For example, 204 passes while 304 or 404 throws.
		int status = conn.getResponseCode();
		if (status < 200 || status > 299) {
			// Disconnects here because the caller's conn is still null when open throws, so its
			// finally cannot.
			conn.disconnect();
			throw new IOException("HTTP status " + status);
		}
		return conn;
	}

	/**
	 * Closes only the input stream; the caller owns out and closes it.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
		} finally {
			in.close();
		}
	}
}
