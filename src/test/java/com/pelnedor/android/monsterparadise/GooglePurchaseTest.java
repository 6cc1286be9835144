/*
 * Drives Google Play purchases through the bound billing service. An unpaid purchase is logged as
 * cancelled and grants nothing, while a paid one is verified with the game server and adds the
 * crystals. When the server refuses the user or is gone, the store still reports OK, but no
 * purchase state change follows.
 */
package com.pelnedor.android.monsterparadise;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.android.vending.billing.MarketBillingService;
import com.pelnedor.android.iap.IAPManager;
import com.pelnedor.android.util.GameProperties;
import com.pelnedor.android.util.UserID;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class GooglePurchaseTest extends AppTestBase {
	private WebView view;
	private String uuid;

	@Before
	public void launch() throws Exception {
		view = Host.webView(Host.playIntro(Host.launch()));
		uuid = UserID.getUUID(Host.app());
	}

	/** Follows the purchase link; returns the observer's log so far. */
	private String buy(String sku) {
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "asdk://purchaseproduct/" + sku);
		Host.idle();
		// Collects everything logged under the tag so far in the test, not just this purchase's
		// lines.
		String s = "";
		for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("GooglePurchaseObserver"))
			s += i.msg + "\n";
		return s;
	}

	@Test
	public void unpaidIsCancelledPaidIsVerifiedAndGranted() throws Exception {
		assertTrue(IAPManager.getInstance().isBillingSupported());
		assertTrue(buy("crystal_500").contains("crystal_500: RESULT_USER_CANCELED"));
		assertEquals(0, server.crystals(uuid));

		MarketBillingService.markPaid("crystal_500");
		assertTrue(buy("crystal_500").contains("onPurchaseStateChange() itemId: crystal_500 PURCHASED"));
		assertEquals(500, server.crystals(uuid));
	}

	@Test
	public void serverRefusalOrNoAnswerReportsNothing() throws Exception {
		// a user the server does not know (error_code 4), then no server at all
		Host.app().getSharedPreferences(GameProperties.getInstance().getProperty("user.pref.key"), 0).edit().clear().commit();
		// The preferences were just cleared, dropping the stored UUID, so this paid purchase is
		// checked against a user the server does not know.
		MarketBillingService.markPaid("crystal_500");
		buy("crystal_500");
		server.stop();
		MarketBillingService.markPaid("crystal_500");
		String log = buy("crystal_500");
		// split yields one more part than there are matches: "aXbXc" split on X gives 3 parts, so
		// 2 means both purchases came back OK.
		assertEquals(2, log.split("crystal_500: RESULT_OK").length - 1);
		assertFalse(log.contains("onPurchaseStateChange"));
		// uuid still holds the id read at launch, which neither purchase credited.
		assertEquals(0, server.crystals(uuid));
	}
}
