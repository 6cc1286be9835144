package com.pelnedor.android.monsterparadise;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.SoundPool;
import android.text.ClipboardManager;
import android.util.Base64;
import android.webkit.WebView;

import com.pelnedor.android.util.GameProperties;
import com.pelnedor.android.util.UserID;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;

public class LinksTest extends AppTestBase {
	private MainActivity main;
	private WebView view;
	private String top;

	@Before
	public void top() {
		top = GameProperties.getInstance().getProperty("game.url");
	}

	/**
	 * Launches the app on first use, so a test can change host state before it. Returns true if
	 * the client took the link over and false if it left the link to the WebView.
	 */
	private boolean click(String url) throws Exception {
		if (main == null) {
			main = Host.playIntro(Host.launch());
			view = Host.webView(main);
		}
		return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
	}

	private String loaded() {
		return shadowOf(view).getLastLoadedUrl();
	}

	private ShadowSoundPool se() throws Exception {
		// Sound keeps its SoundPool in a private field, which is read by reflection to see which
		// effect files were played.
		Field f = Sound.class.getDeclaredField("mSoundPool");
		f.setAccessible(true);
		return shadowOf((SoundPool) f.get(Sound.getInstance()));
	}

	private static String enc(String s) throws Exception {
		// URLEncoder does form encoding; the replacements turn it into the percent encoding OAuth
		// uses, so "a b*~" becomes "a%20b%2A~" instead of "a+b*%7E".
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	@Test
	public void httpLinksGetIdPathOAuthAndSound() throws Exception {
		assertTrue(click(top + "quest?se=2"));
		String sid = UserID.getUUID(main);
		// The path after game.url, quest, becomes urlpara, and se=2 picks se2.wav.
		assertEquals(top + "quest?se=2&social_id=" + sid + "&urlpara=quest", loaded());
		String p = Host.app().getFilesDir() + "/";
		assertTrue(se().wasPathPlayed(p + "se2.wav"));
		assertFalse(se().wasPathPlayed(p + "se1.wav"));

		// This link already carries its own social_id and an encoded paste value.
		String url = top + "friends/a%20b?paste=hi%20you%2B&social_id=x";
		assertTrue(click(url));
		// Because social_id is present, no second one is added; urlpara holds the decoded path
		// "friends/a b", form-encoded as friends%2Fa+b.
		assertEquals(url + "&urlpara=friends%2Fa+b", loaded());
		assertTrue(se().wasPathPlayed(p + "se1.wav"));
		// The paste value reaches the clipboard decoded: hi%20you%2B becomes "hi you+".
		assertEquals("hi you+", ((ClipboardManager) main.getSystemService("clipboard")).getText().toString());

		// oauth_signature against RFC 5849 computed here
		Map<String, String> h = shadowOf(view).getLastAdditionalHttpHeaders();
		// Parameter strings are collected already percent-encoded as name=value, so sorting them
		// orders the pairs.
		List<String> params = new ArrayList<String>();
		String sig = null;
		// Picks each name="value" pair out of the Authorization header.
		Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(h.get("Authorization"));
		while (m.find()) {
			String v = URLDecoder.decode(m.group(2), "UTF-8");
			// The signature itself is kept aside; every other header parameter goes into the base
			// string.
			if (m.group(1).equals("oauth_signature")) sig = v;
			else params.add(enc(m.group(1)) + "=" + enc(v));
		}
		// u[0] is the URL without its query and u[1] is the query whose parameters are signed too.
		String[] u = loaded().split("\\?");
		for (String kv : u[1].split("&")) {
			String[] a = kv.split("=", 2);
			params.add(enc(URLDecoder.decode(a[0], "UTF-8")) + "=" + enc(URLDecoder.decode(a[1], "UTF-8")));
		}
		Collections.sort(params);
		// The base string is the method, the encoded base URL and the encoded, sorted parameter
		// list, joined by &.
		String base = "GET&" + enc(u[0]) + "&" + enc(String.join("&", params));
		Mac mac = Mac.getInstance("HmacSHA1");
		// The key is the consumer secret followed by & and an empty token secret.
		mac.init(new SecretKeySpec("YOUR_OAUTH_CONSUMER_SECRET&".getBytes("UTF-8"), "HmacSHA1"));
		assertEquals(Base64.encodeToString(mac.doFinal(base.getBytes("UTF-8")), Base64.NO_WRAP), sig);
	}

	@Test
	public void specialLinks() throws Exception {
		// loop=1 loads bgm2.wav without the looping flag.
		click(top + "battle?bgm=2&loop=1");
		assertTrue(Host.bgmFile().endsWith("/bgm2.wav"));
		assertFalse(Host.bgmPlayer().isLooping());

		// Kept to show that the links below which load nothing leave the last loaded URL
		// unchanged.
		String u = loaded();
		assertTrue(click(top + "config:audio"));
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.chkAudio));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// The url parameter carries its own query, which is passed whole into the intent's data.
		assertTrue(click("browser://open?url=" + top + "news?a=1"));
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(top + "news?a=1", i.getDataString());
		assertTrue(click("mailto:support@example.com"));
		i = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, i.getAction());
		assertEquals("mailto:support@example.com", i.getDataString());
		// an outside host loads as it is: no user id, no OAuth header
		assertFalse(click("http://example.com/news"));
		// click returned false above, so the WebView loads the outside page itself and the client
		// loaded nothing new.
		assertEquals(u, loaded());

		// The shop link loads the Google shop URL; its bgm=1 switches the music back to bgm1.wav.
		assertTrue(click("asdk://loadshop"));
		assertEquals(top + "purchase/google/crystals?bgm=1&app_version=1.0&social_id=" + UserID.getUUID(main)
				+ "&urlpara=purchase%2Fgoogle%2Fcrystals", loaded());
		assertTrue(Host.bgmFile().endsWith("/bgm1.wav"));
	}

	@Test
	public void purchaseWithoutBillingShowsDialogs() throws Exception {
		// Binding to the billing service fails, so billing is unavailable when the click below
		// starts the app.
		shadowOf(Host.app()).declareActionUnbindable("com.android.vending.billing.MarketBillingService.BIND");
		assertTrue(click("asdk://purchaseproduct/crystal_100"));
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btnBillingOK));

		((GameWebViewClient) shadowOf(view).getWebViewClient()).startPurchase("crystal_100");
		// Calling startPurchase directly shows the billing-not-available alert.
		assertEquals(main.getString(R.string.dialog_billing_not_available_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
