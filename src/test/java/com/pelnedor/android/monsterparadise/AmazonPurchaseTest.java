package com.pelnedor.android.monsterparadise;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.mixpanel.android.mpmetrics.MPMetrics;
import com.pelnedor.android.iap.IAPManager;
import com.pelnedor.android.util.GameProperties;
import com.pelnedor.android.util.UserID;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AmazonPurchaseTest extends AppTestBase {
	private WebView view;

	/**
	 * Feeds the URL to the app's WebView client as if the page had followed the link; the idle
	 * delivers work posted to the main looper.
	 */
	private void go(String url) {
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
		Host.idle();
	}

	@Test
	public void shopShowsCataloguePaidPurchaseIsPostedAndTracked() throws Exception {
		// Set before launch so that the app, once started, uses the Amazon store.
		GameProperties.getInstance(Host.app()).setProperty("game.billing", "amazon");
		view = Host.webView(Host.playIntro(Host.launch()));
		String uuid = UserID.getUUID(Host.app());
		assertTrue(IAPManager.getInstance().isBillingSupported());

		go("asdk://loadshop");
		Host.pageLoaded(view);
		String js = shadowOf(view).getLastLoadedUrl();
		assertTrue(js.startsWith("javascript:updateCrystalInfos('"));
		// 31 is the length of the prefix javascript:updateCrystalInfos(' so the JSON argument
		// starts right after the opening quote; the last three characters, the call's closing
		// part, are cut off.
		JSONObject d = new JSONObject(js.substring(31, js.length() - 3));
		// Three items, one for each catalogue entry that Host.prepare adds.
		assertEquals(3, d.length());
		assertEquals("500 Crystals", d.getJSONObject("crystal_500").getString("localizedTitle"));
		assertEquals("$9.99", d.getJSONObject("crystal_1200").getString("localizedPrice"));

		MPMetrics mp = MPMetrics.getInstance(Host.app(), "YOUR_MIXPANEL_TOKEN");
		// Events queued before the purchase are counted so that the checks below see only what the
		// purchase adds.
		int n = mp.getQueuedEvents().size();
		// Makes the store answer the next crystal_100 purchase as paid.
		PurchasingManager.markPaid("crystal_100");
		go("asdk://purchaseproduct/crystal_100");
		assertEquals(100, server.crystals(uuid));
		List<JSONObject> ev = mp.getQueuedEvents();
		// Exactly two events are added: the marketing purchase first, then the app purchase.
		assertEquals(n + 2, ev.size());
		assertEquals("Marketing_Purchase", ev.get(n).getString("event"));
		JSONObject p = ev.get(n).getJSONObject("properties");
		// The price and currency come from the crystal_100 catalogue entry, so the joined string
		// must read package, sku, $0.99 and USD.
		assertEquals(Host.app().getPackageName() + " crystal_100 $0.99 USD", p.getString("package_name") + " "
				+ p.getString("sku") + " " + p.getString("price") + " " + p.getString("currency"));
		assertEquals("App_Purchase", ev.get(n + 1).getString("event"));
		String log = "";
		for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("AmazonPurchaseObserver"))
			log += i.msg + "\n";
		// the order id is the store's request id; the user id came from the store before any purchase
		assertTrue(log.contains("encoded request id: " + p.getString("order_id") + "\n"));
		assertTrue(log.contains("encoded amazon user id: user-"));

		// unpaid, then an unknown sku: nothing granted, nothing tracked
		go("asdk://purchaseproduct/crystal_100");
		// The crystal_100 link just above was followed without a new markPaid; crystal_999 is
		// marked paid but is not in the catalogue.
		PurchasingManager.markPaid("crystal_999");
		go("asdk://purchaseproduct/crystal_999");
		// Still the 100 from the first purchase, so neither of the later links granted anything.
		assertEquals(100, server.crystals(uuid));
		assertEquals(n + 2, mp.getQueuedEvents().size());
	}
}
