/*
 * Covers app start with the game server up and with it down. After the intro, the main activity
 * registers the device's UUID, loads the top page with social_id and an OAuth header, and starts
 * looping BGM. With no server it shows the network error dialog instead: its negative button
 * finishes the activity and its positive button runs the load again.
 */
package com.pelnedor.android.monsterparadise;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import com.pelnedor.android.util.GameProperties;
import com.pelnedor.android.util.UserID;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.GameServer;

public class GameStartTest extends AppTestBase {

	@Test
	public void startRegistersLoadsSoundAndShowsTopPage() throws Exception {
		MainActivity main = Host.playIntro(Host.launch());
		String uuid = UserID.getUUID(main);
		assertTrue(server.hasUser(uuid));

		WebView view = Host.webView(main);
		String top = GameProperties.getInstance().getProperty("game.url");
		// For the top page the path after game.url is empty, so urlpara carries no value.
		assertEquals(top + "?social_id=" + uuid + "&urlpara=", shadowOf(view).getLastLoadedUrl());
		Map<String, String> headers = shadowOf(view).getLastAdditionalHttpHeaders();
		assertTrue(headers.get("Authorization").startsWith("OAuth oauth_consumer_key=\"YOUR_OAUTH_CONSUMER_KEY\""));
		// the layout's sound part was downloaded and the default BGM loops
		assertTrue(Host.bgmFile().endsWith("/bgm1.wav"));
		assertTrue(Host.bgmPlayer().isPlaying());
		assertTrue(Host.bgmPlayer().isLooping());
	}

	@Test
	public void serverDownShowsErrorDialogWhoseButtonsRetryAndQuit() throws Exception {
		// Stopping the server from setUp before launch makes the start-up requests fail.
		server.stop();
		MainActivity main = Host.playIntro(Host.launch());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(main.getString(R.string.error_network_message), shadowOf(dialog).getMessage().toString());
		// Nothing is loaded into the WebView while the error dialog is shown.
		assertNull(shadowOf(Host.webView(main)).getLastLoadedUrl());

		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle();
		assertTrue(main.isFinishing());

		// Retry runs the load again, this time against a server that answers
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The activity just built also found no server, so its own error dialog is now the latest
		// one, the one clicked below.
		Host.idle();
		// Port 0 lets the system pick a free port; assigning the field lets tearDown stop this
		// server.
		server = GameServer.start(0);
		GameProperties.getInstance().setProperty("game.url", "http://127.0.0.1:" + server.port() + "/");
		// Retry is pressed only after the new server and game.url are in place.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(server.hasUser(UserID.getUUID(main)));
	}
}
