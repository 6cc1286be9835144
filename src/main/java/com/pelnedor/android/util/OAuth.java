/*
 * Builds an OAuth 1.0 Authorization header signed with HMAC-SHA1. The signed parameters are the
 * oauth_* values plus the URL's decoded query parameters, each re-encoded and then sorted by name
 * and value. A normalized base URI combines with them into "METHOD&enc(uri)&enc(params)". That
 * string is signed with the key "enc(secret)&", since there is no token secret. The Base64
 * signature is inserted among the oauth_* pairs, which are written into the header with encoded
 * values. Any exception, including GameProperties not yet being loaded, gives null.
 */
package com.pelnedor.android.util;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * OAuth 1.0 (RFC 5849) Authorization header signed with HMAC-SHA1, using the consumer key and
 * secret from GameProperties and no token.
 */
public class OAuth {
	private static final String TAG = "OAuth";

	/**
	 * method is upper-cased for signing, so "get" and "GET" give the same signature.
	 */
	public static String oAuthorizationHeader(String url, String method) {
		try {
			GameProperties prop = GameProperties.getInstance();
			String consumerKey = prop.getProperty("oauth.consumer.key");
			String consumerSecret = prop.getProperty("oauth.consumer.secret");

			List<String[]> oauth = new ArrayList<String[]>();
			oauth.add(new String[] { "oauth_consumer_key", consumerKey });
			// The nonce is 32 hex characters: a random UUID with its four dashes removed.
			oauth.add(new String[] { "oauth_nonce", UUID.randomUUID().toString().replace("-", "") });
			oauth.add(new String[] { "oauth_signature_method", "HMAC-SHA1" });
			// Seconds since the epoch, as OAuth requires.
			oauth.add(new String[] { "oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000) });
			oauth.add(new String[] { "oauth_version", "1.0" });

			// Signed parameters: the oauth_* ones and the decoded query parameters, all encoded.
			URL u = new URL(url);
			List<String[]> params = new ArrayList<String[]>();
			for (String[] p : oauth)
				params.add(new String[] { encode(p[0]), encode(p[1]) });
			String query = u.getQuery();
			if (query != null) {
				for (String s : query.split("&")) {
					// Empty segments, such as the middle of "a=1&&b=2", are skipped.
					if (s.length() == 0)
						continue;
					// A segment with no '=' is a name with an empty value, so "flag" gives name
					// "flag" and value "".
					int i = s.indexOf('=');
					String name = i < 0 ? s : s.substring(0, i);
					String value = i < 0 ? "" : s.substring(i + 1);
					params.add(new String[] { encode(URLDecoder.decode(name, "UTF-8")),
							encode(URLDecoder.decode(value, "UTF-8")) });
				}
			}
			// Sorts by name, then by value for repeated names, using plain String order.
			Collections.sort(params, new Comparator<String[]>() {
				public int compare(String[] a, String[] b) {
					int c = a[0].compareTo(b[0]);
					return c != 0 ? c : a[1].compareTo(b[1]);
				}
			});
			StringBuilder normalized = new StringBuilder();
			for (String[] p : params) {
				if (normalized.length() > 0)
					normalized.append('&');
				normalized.append(p[0]).append('=').append(p[1]);
			}

			// Scheme and host are lower-cased and the query is dropped. The port is kept only when
			// it is not the scheme's default, so 8080 over http stays while 80 is dropped. An
			// empty path becomes "/".
			String baseUri = u.getProtocol().toLowerCase() + "://" + u.getHost().toLowerCase();
			if (u.getPort() != -1 && u.getPort() != u.getDefaultPort())
				baseUri += ":" + u.getPort();
			baseUri += u.getPath().length() == 0 ? "/" : u.getPath();

			String baseString = method.toUpperCase() + "&" + encode(baseUri) + "&" + encode(normalized.toString());
			Mac mac = Mac.getInstance("HmacSHA1");
			// No token is used, so the key is the encoded consumer secret followed by a bare '&'.
			mac.init(new SecretKeySpec((encode(consumerSecret) + "&").getBytes("UTF-8"), "HmacSHA1"));
			// NO_WRAP keeps a trailing newline out of the signature.
			String signature = Base64.encodeToString(mac.doFinal(baseString.getBytes("UTF-8")), Base64.NO_WRAP);

			// Index 2 places the signature after the nonce. Header order does not affect the
			// signature.
			oauth.add(2, new String[] { "oauth_signature", signature });
			StringBuilder header = new StringBuilder("OAuth ");
			for (String[] p : oauth) {
				// 6 is the length of "OAuth ", so a comma goes only before the second and later
				// pairs.
				if (header.length() > 6)
					header.append(", ");
				// Values are percent-encoded again here, so '+', '/' and '=' in the signature
				// become %2B, %2F and %3D.
				header.append(p[0]).append("=\"").append(encode(p[1])).append('"');
			}
			return header.toString();
		} catch (Exception e) {
			Log.e(TAG, "Cannot make the OAuth header", e);
			return null;
		}
	}

	/** RFC 3986 percent-encoding: all but ALPHA, DIGIT, '-', '.', '_' and '~'. */
	private static String encode(String s) throws UnsupportedEncodingException {
		// URLEncoder form-encodes its input, and the replaces turn that into RFC 3986 encoding.
		// For example, "a b*~" becomes "a+b*%7E" from URLEncoder and then "a%20b%2A~".
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}
}
