/*
 * Tests GCM push. At start the app registers with GCM and sends the id to the game server, and a
 * pushed message shows a notification and a toast. GCMManager retries a failed server
 * registration, counted by its "Attempt #" log lines, leaves GCM when a background registration
 * also fails, registers an id that is stored but not on the server, and unregisters when push is
 * turned off. GCM intents are taken from started services and run by hand.
 */
package com.pelnedor.android.monsterparadise;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.pelnedor.android.gcm.GCMManager;
import com.pelnedor.android.util.GameProperties;
import com.pelnedor.android.util.UserID;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.GameServer;

public class PushTest extends AppTestBase {

	private static long attempts() {
		// Counts every matching line logged so far in the test, so the totals below are
		// cumulative.
		return ShadowLog.getLogsForTag("GCMManager").stream().filter(l -> l.msg.startsWith("Attempt #")).count();
	}

	@Test
	public void startRegistersAndPushedMessageNotifies() throws Exception {
		MainActivity m = start();
		// The registration intent that starting MainActivity caused.
		Intent i = Host.nextGcmIntent();
		Host.runGcm(i);
		// The registration_id from the intent is stored on the server under the device UUID.
		assertEquals(i.getStringExtra("registration_id"), server.pushId(UserID.getUUID(m)));
		assertTrue(GCMRegistrar.isRegisteredOnServer(m));
		Host.runGcm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "Raid").putExtra("message", "Boss is here"));
		Host.idle();
		Notification n = shadowOf((NotificationManager) m.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("Raid", shadowOf(n).getContentTitle());
		assertEquals("Boss is here", shadowOf(n).getContentText());
		assertEquals("Boss is here", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedRegistrationRetriesThenBackgroundTaskRegistersDisableUnregisters() throws Exception {
		MainActivity m = start();
		String uuid = UserID.getUUID(m);
		GameProperties prop = GameProperties.getInstance();
		String url = prop.getProperty("game.url");
		// Starting and then stopping a server yields a port where nothing listens.
		GameServer closed = GameServer.start(0);
		closed.stop();
		prop.setProperty("game.url", "http://127.0.0.1:" + closed.port() + "/");
		Host.runGcm(Host.nextGcmIntent());
		// One failed server registration makes five attempts.
		assertEquals(5, attempts());
		// the background registration fails too: the device leaves GCM, then registers anew
		GCMManager.getInstance().register();
		// The background registration fails too, adding five more attempts before the stored id is
		// cleared.
		assertEquals(10, attempts());
		assertEquals("", GCMRegistrar.getRegistrationId(m));
		// The unregistration intent is taken off the queue so that the next call finds the new
		// registration.
		Host.nextGcmIntent(); // the unregistration
		GCMManager.getInstance().register();
		Intent i = Host.nextGcmIntent();
		Host.runGcm(i);
		String id = i.getStringExtra("registration_id");
		prop.setProperty("game.url", url);
		// the server answers an error_code for the missing register_id
		assertFalse(GCMManager.getInstance().register(m, ""));
		// The run against the closed port and the empty-id call together bring the total to 20.
		assertEquals(20, attempts());
		assertFalse(GCMRegistrar.isRegisteredOnServer(m));
		assertNull(server.pushId(uuid));

		// id stored but not on the server: registered in the background
		GCMManager.getInstance().register();
		// The id is stored but not on the server, so the background registration sends it.
		Host.idle();
		assertEquals(id, server.pushId(uuid));
		assertTrue(GCMRegistrar.isRegisteredOnServer(m));
		GCMManager.getInstance().register();
		// Once the id is both stored and on the server, no GCM intent is started.
		assertNull(Host.nextGcmIntent());

		// push disabled while on the server: unregistered from GCM, then from the server
		Host.app().getSharedPreferences(prop.getProperty("user.pref.key"), 0).edit().putBoolean("push_enable", false).commit();
		// push_enable was just set to false, so this call starts a GCM unregistration; running it
		// also removes the id from the server.
		GCMManager.getInstance().register();
		Host.runGcm(Host.nextGcmIntent());
		assertNull(server.pushId(uuid));
		assertFalse(GCMRegistrar.isRegisteredOnServer(m));
	}
}
