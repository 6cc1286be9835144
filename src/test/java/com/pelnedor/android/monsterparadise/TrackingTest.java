/*
 * Tests Mixpanel tracking. A first start queues App_First_Start with the install date, the UUID,
 * the game name and the Android ID. Destroy sends the queued events, including App_Finish with the
 * elapsed seconds, and a later start in a new process queues App_Start for the same UUID. It also
 * checks that the JavaScript bridge tracks tutorial completion, and that game.billing decides the
 * shop URL and billing support.
 */
package com.pelnedor.android.monsterparadise;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.webkit.WebView;

import com.mixpanel.android.mpmetrics.MPMetrics;
import com.pelnedor.android.iap.IAPManager;
import com.pelnedor.android.util.GameProperties;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class TrackingTest extends AppTestBase {
	private final MPMetrics mp = MPMetrics.getInstance(null, "YOUR_MIXPANEL_TOKEN");

	/** A new process. */
	private void restart() throws Exception {
		// Preparing again clears the app's singletons and starts a new server; the shared
		// preferences, and the UUID stored in them, are kept.
		server.stop();
		server = Host.prepare();
	}

	private static String uuid() {
		return Host.app().getSharedPreferences(GameProperties.getInstance().getProperty("user.pref.key"), 0).getString("uuid", null);
	}

	/** Properties of the last event of that name. */
	private static JSONObject last(List<JSONObject> l, String event) throws Exception {
		// Stays null when no event of that name is in the list.
		JSONObject p = null;
		for (JSONObject e : l)
			if (e.getString("event").equals(event)) p = e.getJSONObject("properties");
		return p;
	}

	@Test
	public void startsAndFinishAreTracked() throws Exception {
		// Taken before launch, so that elapsed time bounds App_Finish's value from above.
		long t = System.currentTimeMillis();
		// device_id is read from this ANDROID_ID.
		Settings.Secure.putString(Host.app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		Host.idle();
		String uuid = uuid();
		JSONObject p = last(mp.getQueuedEvents(), "App_First_Start");
		assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), p.getString("date_install"));
		assertEquals(uuid, p.getString("distinct_id"));
		assertEquals("Monster Paradise", p.getString("game_name"));
		assertEquals("a1b2c3", p.getString("device_id"));

		c.pause().stop().destroy();
		// Destroy moves every queued event to the sent list.
		assertTrue(mp.getQueuedEvents().isEmpty());
		long s = Long.parseLong(last(mp.getSentEvents(), "App_Finish").getString("Time_Elapsed"));
		// Time_Elapsed is in whole seconds, between 0 and the seconds since t.
		assertTrue(s >= 0 && s <= (System.currentTimeMillis() - t) / 1000);

		restart();
		Host.playIntro(Host.launch());
		// The UUID is already stored, so this start is not a first start.
		assertNull(last(mp.getQueuedEvents(), "App_First_Start"));
		assertEquals(uuid, last(mp.getQueuedEvents(), "App_Start").getString("distinct_id"));
	}

	@Test
	public void bridgeTracksTutorialCompletion() throws Exception {
		// The bridge object is registered on the WebView under the name Android.
		WebView view = Host.webView(Host.playIntro(Host.launch()));
		((JscriptHandler) shadowOf(view).getJavascriptInterface("Android")).tutorialCompleted();
		assertEquals(uuid(), last(mp.getQueuedEvents(), "Tutorial_Completed").getString("distinct_id"));
	}

	@Test
	public void billingTypePicksObserver() throws Exception {
		GameProperties prop = GameProperties.getInstance();
		// The surrounding spaces and the capital letter still select Google.
		prop.setProperty("game.billing", " Google ");
		Host.playIntro(Host.launch());
		IAPManager iap = IAPManager.getInstance();
		assertEquals(prop.getProperty("game.url") + "purchase/google/crystals?bgm=1&app_version=1.0", iap.getShopURL());
		assertTrue(iap.isBillingSupported());

		restart();
		prop = GameProperties.getInstance();
		prop.setProperty("game.billing", "paypal");
		Host.playIntro(Host.launch());
		iap = IAPManager.getInstance();
		// For any other billing type, the shop URL is game.url itself, billing is unsupported and
		// purchase returns null.
		assertEquals(prop.getProperty("game.url"), iap.getShopURL());
		assertFalse(iap.isBillingSupported());
		assertNull(iap.purchase("crystal_100", "inapp", ""));
	}
}
