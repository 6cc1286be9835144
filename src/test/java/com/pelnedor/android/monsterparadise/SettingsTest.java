/*
 * Tests the audio and push settings. The dialog opened by a config:audio link mutes and restores
 * the music volume and toggles push, which writes push_enable and unregisters from or registers
 * with GCM and the game server. PushPrefsActivity edits the same push_enable preference, and
 * MainActivity follows it at start.
 */
package com.pelnedor.android.monsterparadise;

import static android.media.AudioManager.STREAM_MUSIC;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.CheckBoxPreference;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.google.android.gcm.GCMRegistrar;
import com.pelnedor.android.gcm.GCMManager;
import com.pelnedor.android.gcm.PushPrefsActivity;
import com.pelnedor.android.util.GameProperties;
import com.pelnedor.android.util.UserID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends AppTestBase {

	private static Dialog open(MainActivity m) {
		WebView v = Host.webView(m);
		// A config:audio link on the game host opens the settings dialog instead of loading a
		// page.
		shadowOf(v).getWebViewClient().shouldOverrideUrlLoading(v, GameProperties.getInstance().getProperty("game.url") + "config:audio");
		return ShadowDialog.getLatestDialog();
	}

	private static SharedPreferences prefs() {
		// The user preferences, where push_enable is kept.
		return Host.app().getSharedPreferences(GameProperties.getInstance().getProperty("user.pref.key"), 0);
	}

	@Test
	public void dialogSetsMusicVolumeAndPush() throws Exception {
		MainActivity m = start();
		// Push is registered first so that turning it off has something to remove.
		Host.runGcm(Host.nextGcmIntent());
		String uuid = UserID.getUUID(m);
		assertNotNull(server.pushId(uuid));
		AudioManager am = (AudioManager) m.getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(STREAM_MUSIC, 5, 0);
		Dialog d = open(m);
		assertTrue(d.isShowing());
		CheckBox audio = d.findViewById(R.id.chkAudio), push = d.findViewById(R.id.chkPush);
		// Unchecking audio mutes the music stream.
		audio.performClick();
		assertEquals(0, am.getStreamVolume(STREAM_MUSIC));
		// Checking it again restores the volume from before the mute, 5.
		audio.performClick();
		assertEquals(5, am.getStreamVolume(STREAM_MUSIC));
		// turned on from silence: half the maximum
		am.setStreamVolume(STREAM_MUSIC, 0, 0);
		audio.performClick();
		audio.performClick();
		// The saved volume was 0, so turning audio on sets half the maximum, by integer division:
		// a maximum of 15 would give 7.
		assertEquals(am.getStreamMaxVolume(STREAM_MUSIC) / 2, am.getStreamVolume(STREAM_MUSIC));

		assertTrue(push.isChecked());
		push.performClick();
		// The default is the opposite of the expected value, so the check passes only if false was
		// stored.
		assertFalse(prefs().getBoolean("push_enable", true));
		// Turning push off started a GCM intent; running it removes the id from the server.
		Host.runGcm(Host.nextGcmIntent());
		assertNull(server.pushId(uuid));
		assertFalse(GCMRegistrar.isRegisteredOnServer(m));
		push.performClick();
		assertTrue(prefs().getBoolean("push_enable", false));
		// Turning push on started a registration; running it puts an id back on the server.
		Host.runGcm(Host.nextGcmIntent());
		assertNotNull(server.pushId(uuid));
		d.findViewById(R.id.btnCancel).performClick();
		assertFalse(d.isShowing());
	}

	@Test
	public void pushPrefsScreenSharesPushEnable() throws Exception {
		PushPrefsActivity p = Robolectric.buildActivity(PushPrefsActivity.class).setup().get();
		Host.idle();
		// The screen holds one preference, push_enable, which is checked while nothing is stored.
		assertEquals(1, p.getPreferenceScreen().getPreferenceCount());
		assertTrue(((CheckBoxPreference) p.findPreference("push_enable")).isChecked());
		// Clicking row 0 toggles push_enable off.
		p.getListView().performItemClick(null, 0, 0);
		assertFalse(prefs().getBoolean("push_enable", true));
		MainActivity m = start();
		assertFalse(GCMManager.getInstance().isPushEnabled());
		// With push disabled, starting MainActivity starts no GCM intent.
		assertNull(Host.nextGcmIntent());
		assertFalse(((CheckBox) open(m).findViewById(R.id.chkPush)).isChecked());
	}
}
