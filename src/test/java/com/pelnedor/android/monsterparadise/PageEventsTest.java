/*
 * Drives the WebView client's page callbacks by hand. A page start shows a loading dialog, and a
 * finish hides it, shows the WebView and sends a page view and a load timing to the tracker. A
 * load error blanks the page and shows the network error dialog, whose buttons retry or quit. The
 * second test checks that the Amazon shop page receives the item data once it has loaded.
 */
package com.pelnedor.android.monsterparadise;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.analytics.tracking.android.EasyTracker;
import com.pelnedor.android.util.GameProperties;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class PageEventsTest extends AppTestBase {

	@Test
	public void pageLoadDialogTrackingAndErrorRetryQuit() throws Exception {
		MainActivity main = Host.playIntro(Host.launch());
		WebView view = Host.webView(main);
		WebViewClient client = shadowOf(view).getWebViewClient();
		String top = GameProperties.getInstance().getProperty("game.url");
		String url = shadowOf(view).getLastLoadedUrl();
		// The WebView stays hidden until its first page finishes loading.
		assertEquals(View.INVISIBLE, view.getVisibility());
		client.onPageStarted(view, url, null);
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		client.onPageFinished(view, url);
		assertFalse(loading.isShowing());
		assertEquals(View.VISIBLE, view.getVisibility());
		List<String> hits = EasyTracker.getTracker().getHits();
		// The page view is the second-to-last hit and the load timing is the last.
		assertEquals("view " + top, hits.get(hits.size() - 2));
		assertTrue(hits.get(hits.size() - 1).matches("timing Web View \\d+ Page Load " + top));

		String bad = top + "quest";
		// Positive runs first, because negative finishes the activity.
		for (int b : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
			// The failing URL is a page on the game host.
			client.onReceivedError(view, -2, "down", bad);
			// The error page is replaced with an empty body.
			assertTrue(shadowOf(view).getLastLoadData().data.contains("<body></body>"));
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(main.getString(R.string.error_network_message), shadowOf(d).getMessage().toString());
			d.getButton(b).performClick();
			Host.idle();
			// Only the negative button finishes the activity.
			assertEquals(b == DialogInterface.BUTTON_NEGATIVE, main.isFinishing());
		}
		// The positive button reloaded the URL that had failed.
		assertEquals(bad, shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void amazonCrystalsPageGetsItemData() throws Exception {
		GameProperties.getInstance(Host.app()).setProperty("game.billing", "amazon");
		WebView view = Host.webView(Host.playIntro(Host.launch()));
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "asdk://loadshop");
		Host.pageLoaded(view);
		Host.idle();
		String js = shadowOf(view).getLastLoadedUrl();
		assertTrue(js, js.startsWith("javascript:updateCrystalInfos('"));
		// The JSON runs from just after the opening quote, at index 31, up to the last quote.
		JSONObject items = new JSONObject(js.substring(31, js.lastIndexOf('\'')));
		assertEquals(3, items.length());
		assertEquals("500 Crystals", items.getJSONObject("crystal_500").getString("localizedTitle"));
		assertEquals("$9.99", items.getJSONObject("crystal_1200").getString("localizedPrice"));
	}
}
