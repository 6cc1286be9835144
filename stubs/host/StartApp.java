// The start: runs the app in Robolectric, its Android host, against the game-server stand-in, as its
// user starts it, and prints what the screen shows. Run it with the README's start command.
package com.pelnedor.android.monsterparadise;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		GameServer server = Host.prepare();
		System.out.println("game server: http://127.0.0.1:" + server.port() + "/");
		SplashActivity splash = Host.launch();
		System.out.println("intro: " + shadowOf((android.widget.VideoView) splash.findViewById(R.id.videoView)).getVideoURIString());
		MainActivity main = Host.playIntro(splash);
		Host.runGcm(Host.nextGcmIntent());
		System.out.println("push: " + (server.pushId(com.pelnedor.android.util.UserID.getUUID(main)) != null ? "registered" : "off"));
		WebView view = Host.webView(main);
		Host.pageLoaded(view);
		System.out.println("page: " + shadowOf(view).getLastLoadedUrl());
		System.out.println("headers: " + shadowOf(view).getLastAdditionalHttpHeaders());
		System.out.println("visible: " + view.isShown());
		Dialog dialog = ShadowDialog.getLatestDialog();
		System.out.println("dialog: " + (dialog != null && dialog.isShowing() ? dialog : "none"));
		MediaPlayer player = Host.bgmPlayer();
		System.out.println("BGM: " + Host.bgmFile() + (player.isPlaying() ? " playing" : " stopped")
				+ (player.isLooping() ? ", looping" : ""));
		server.stop();
	}
}
