// Stand-in for the Android host's part, played in Robolectric for the start and the tests: the
// launcher, the media player's knowledge of the sound files, the stores (Amazon catalogue, the bound
// Google Play billing service), running the GCM service that GCM started, the WebView engine's page
// callbacks, a new app process for each test, and a device with the game server.
package com.pelnedor.android.monsterparadise;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.MarketBillingService;
import com.google.android.gcm.GCMRegistrar;
import com.pelnedor.android.util.GameProperties;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import stubs.server.GameServer;

public final class Host {
	public static final String[] SOUNDS = {"bgm1.wav", "bgm2.wav", "se1.wav", "se2.wav"};

	private Host() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The app's singletons, which a new process starts without (Robolectric keeps them between tests). */
	private static final String[][] SINGLETONS = {{"com.pelnedor.android.util.GameProperties", "mInstance"},
			{"com.pelnedor.android.monsterparadise.EventTracker", "sInstance"},
			{"com.pelnedor.android.monsterparadise.Sound", "sSound"},
			{"com.pelnedor.android.gcm.GCMManager", "instance"}, {"com.pelnedor.android.iap.IAPManager", "mInstance"}};

	/** Starts the game server and a new app process; game.url points at the server. */
	public static GameServer prepare() throws Exception {
		for (String[] singleton : SINGLETONS) {
			Field f = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
			f.setAccessible(true);
			f.set(null, null);
		}
		GameServer server = GameServer.start(0);
		Application app = app();
		GameProperties prop = GameProperties.getInstance(app);
		prop.setProperty("game.url", "http://127.0.0.1:" + server.port() + "/");
		// Background work runs on the caller; its results are delivered when the main looper idles.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		for (String name : SOUNDS) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(prop.getProperty("game.resource.path") + name),
					new ShadowMediaPlayer.MediaInfo(200, 0));
		}
		PurchasingManager.addItem("crystal_100", "100 Crystals", "$0.99");
		PurchasingManager.addItem("crystal_500", "500 Crystals", "$4.99");
		PurchasingManager.addItem("crystal_1200", "1200 Crystals", "$9.99");
		MarketBillingService billing = Robolectric.setupService(MarketBillingService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", MarketBillingService.class.getName()), billing.onBind(null));
		return server;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Launches the app as the launcher does. */
	public static SplashActivity launch() throws Exception {
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return (SplashActivity) Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Plays both intro clips to their end, as the VideoView would, and opens the activity that follows. */
	public static MainActivity playIntro(SplashActivity splash) {
		VideoView video = (VideoView) splash.findViewById(R.id.videoView);
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		return follow(splash);
	}

	/** Opens the activity that the given one started. */
	public static MainActivity follow(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		idle();
		return main;
	}

	public static WebView webView(Activity main) {
		return (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The WebView engine's part: the page that was asked for starts and finishes loading. */
	public static void pageLoaded(WebView view) {
		String url = shadowOf(view).getLastLoadedUrl();
		shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
		shadowOf(view).getWebViewClient().onPageFinished(view, url);
		idle();
	}

	/** The next intent that GCM started for the app's GCM service (other started services are passed over). */
	public static Intent nextGcmIntent() {
		Intent i;
		do {
			i = shadowOf(app()).getNextStartedService();
		} while (i != null && !GCMRegistrar.ACTION_REGISTRATION.equals(i.getAction()));
		return i;
	}

	/** Runs the app's GCM service on an intent, as the host runs a started service. */
	public static void runGcm(Intent intent) {
		Robolectric.buildService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);
	}

	/** The player that Sound plays the BGM on. */
	public static MediaPlayer bgmPlayer() throws Exception {
		return (MediaPlayer) soundField("mPlayer");
	}

	/** The file of the BGM that Sound last asked the player for. */
	public static String bgmFile() throws Exception {
		return ((java.util.Map<?, ?>) soundField("mBgmPool")).get(String.valueOf(soundField("mCurrent"))).toString();
	}

	private static Object soundField(String name) throws Exception {
		Field f = Sound.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(Sound.getInstance());
	}
}
