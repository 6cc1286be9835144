/*
 * Tests Sound. At start it downloads the sound files, loops BGM 1, pauses and resumes with the
 * activity, and releases its player on destroy. A bgm link with loop and after plays one track a
 * set number of times and then another. When the descriptor's version is not newer than the stored
 * one, the files on disk are loaded at once, and without a version nothing plays.
 */
package com.pelnedor.android.monsterparadise;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.webkit.WebView;

import com.pelnedor.android.util.GameProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

public class SoundTest extends AppTestBase {

	private static String res(String name) {
		return GameProperties.getInstance().getProperty("game.resource.path") + name;
	}

	@Test
	public void startDownloadsLoopsPlaysCountedAndAfterPausesAndReleases() throws Exception {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		Host.idle();
		// Each file was downloaded, with more than 44 bytes.
		for (String s : Host.SOUNDS) assertTrue(s, new File(res(s)).length() > 44);
		MediaPlayer p = Host.bgmPlayer();
		assertEquals(res("bgm1.wav"), Host.bgmFile());
		assertTrue(p.isPlaying() && p.isLooping());
		// Pausing the activity stops the player and resuming starts it again.
		c.pause();
		assertFalse(p.isPlaying());
		c.resume();
		assertTrue(p.isPlaying());
		// bgm 2 plays twice (loop 1), then bgm 1 once
		WebView v = Host.webView(c.get());
		// loop=1 means one repeat, so bgm2 plays twice; after=1 then plays BGM 1 once.
		shadowOf(v).getWebViewClient().shouldOverrideUrlLoading(v, GameProperties.getInstance().getProperty("game.url") + "battle?bgm=2&loop=1&after=1");
		for (String f : new String[] {"bgm2.wav", "bgm2.wav", "bgm1.wav"}) {
			assertEquals(res(f), Host.bgmFile());
			assertTrue(p.isPlaying() && !p.isLooping());
			// Ends the current play as the player would, which moves on to the next one.
			shadowOf(p).invokeCompletionListener();
		}
		// Once the after track ends, nothing plays.
		assertFalse(p.isPlaying());
		c.pause().stop().destroy();
		// Destroy releases the player; the next lookup finds a different player.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(p).getState());
		MediaPlayer q = Host.bgmPlayer();
		assertTrue(q != null && q != p);
	}

	@Test
	public void descriptorNotNewerLoadsAtOnceWithoutVersionNothing() throws Exception {
		// A plain Activity, so MainActivity's start-up does not run.
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// The files are left empty, so any download would show as a nonzero length.
		for (String s : Host.SOUNDS) new FileOutputStream(res(s)).close();
		String sounds = "><bgm id=\"1\" source=\"sound/bgm1.wav\"/><bgm id=\"2\" source=\"sound/bgm2.wav\"/><se id=\"1\" source=\"sound/se1.wav\"/></sound>";
		Sound s = Sound.getInstance();
		// The descriptor has no version attribute.
		s.initialize(a, "<sound" + sounds);
		Host.idle();
		assertFalse(Host.bgmPlayer().isPlaying());
		GameProperties.getInstance().setProperty("game.sound.version", "1.0");
		GameProperties.getInstance().setProperty("game.sound.bgm", "2");
		// The same version as the stored one, so it is not newer.
		s.initialize(a, "<sound version=\"1.0\"" + sounds);
		Host.idle();
		// bgm2.wav is still empty, so nothing was downloaded.
		assertEquals(0, new File(res("bgm2.wav")).length());
		// game.sound.bgm picks track 2 to play first.
		assertEquals(res("bgm2.wav"), Host.bgmFile());
		assertTrue(Host.bgmPlayer().isPlaying() && Host.bgmPlayer().isLooping());
		s.playSE(1);
		Field f = Sound.class.getDeclaredField("mSoundPool");
		f.setAccessible(true);
		assertTrue(shadowOf((SoundPool) f.get(s)).wasPathPlayed(res("se1.wav")));
	}
}
