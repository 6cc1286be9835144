/*
 * Tests the splash screen. It plays two intro clips in turn and ignores Back; after the second
 * clip it sets the display density from the screen width and starts MainActivity. A touch on the
 * video, or a resume after a pause, skips straight to MainActivity.
 */
package com.pelnedor.android.monsterparadise;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * With these qualifiers the display is 360dp wide at density 2, so it is 720 pixels wide.
 */
@Config(qualifiers = "w360dp-xhdpi")
public class IntroTest extends AppTestBase {

	private static void assertMainStarted(Activity a) {
		// getNextStartedActivity takes the intent off the queue, so each call checks for one new
		// start.
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void playsBothClipsThenScalesDensityAndStartsMain() throws Exception {
		SplashActivity splash = Host.launch();
		VideoView video = (VideoView) splash.findViewById(R.id.videoView);
		assertTrue(shadowOf(video).getVideoURIString().endsWith("/" + R.raw.intro_aeria));
		// Back is not handled while the first clip plays, and the splash keeps running.
		assertFalse(splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(splash.isFinishing());

		// Calls the completion listener as the VideoView would at the end of a clip.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertTrue(shadowOf(video).getVideoURIString().endsWith("/" + R.raw.intro_pokelabo));
		assertNull(shadowOf(splash).getNextStartedActivity());
		DisplayMetrics dm = Host.app().getResources().getDisplayMetrics();
		assertEquals(2f, dm.density, 0);

		shadowOf(video).getOnCompletionListener().onCompletion(null);
		// After the second clip the density becomes width / 320: 720 / 320 = 2.25.
		assertEquals(dm.widthPixels / 320f, dm.density, 0);
		assertMainStarted(splash);
	}

	@Test
	public void touchOrResumeAfterPauseSkipsToMain() throws Exception {
		SplashActivity splash = Host.launch();
		// A full tap gesture: down, move, up.
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
			splash.findViewById(R.id.videoView).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
		}
		// one tap, one start
		assertMainStarted(splash);
		// The whole gesture started MainActivity only once.
		assertNull(shadowOf(splash).getNextStartedActivity());

		ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
		assertNull(shadowOf(c.get()).getNextStartedActivity());
		// A pause followed by a resume counts as a skip.
		c.pause().resume();
		assertMainStarted(c.get());
	}
}
