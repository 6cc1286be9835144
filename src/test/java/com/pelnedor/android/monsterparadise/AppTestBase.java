package com.pelnedor.android.monsterparadise;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.GameServer;

/** Each test runs in a new app process with the game server up. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected GameServer server;

	@Before
	public void setUp() throws Exception {
		server = Host.prepare();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Opens the game screen directly, past the intro. */
	protected static MainActivity start() {
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.idle();
		return m;
	}
}
