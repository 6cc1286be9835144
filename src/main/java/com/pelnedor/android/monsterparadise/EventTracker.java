/*
 * Wraps Mixpanel's MPMetrics in a single app-wide analytics tracker. initialize creates the
 * instance once. The constructor identifies the user by UUID and uses a stored preference to
 * decide whether this is a first start. It also records the start time and registers super
 * properties that describe the game and device. trackStart, trackFinish and trackPurchase build
 * property maps and pass them to track(event, properties), which copies each non-null value into
 * JSON before sending. getInstance returns null until initialize has run.
 */
package com.pelnedor.android.monsterparadise;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.pelnedor.android.util.DeviceId;
import com.pelnedor.android.util.GameProperties;
import com.pelnedor.android.util.UserID;
import com.mixpanel.android.mpmetrics.MPMetrics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class EventTracker {
    private static final String TAG = "EventTracker";

    private static final String TRACK_APP_FIRST_START = "App_First_Start";
    private static final String TRACK_APP_START = "App_Start";
    private static final String TRACK_APP_FINISH = "App_Finish";
    private static final String TRACK_APP_PURCHASE = "App_Purchase";

    private static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";

    private static EventTracker sInstance = null;

    private String mMPToken = null;
    private MPMetrics mMPMetrics = null;
    private boolean mFirstStart = true;
    private long mStartTime = 0;

    private EventTracker(Context context, String mpToken) {
        super();

        mMPToken = mpToken;
        mMPMetrics = MPMetrics.getInstance(context, mMPToken);
        mStartTime = System.currentTimeMillis();
        GameProperties prop = GameProperties.getInstance(context);
        String pref_key = prop.getProperty("user.pref.key");
        // The preferences file name comes from the "user.pref.key" property.
        SharedPreferences settings = context.getSharedPreferences(pref_key, Context.MODE_PRIVATE);
        String uuid;
        uuid = settings.getString("uuid", "");
        if (uuid != "") mFirstStart = false;
        // The identity sent to identify comes from UserID; the preference read above only decides
        // mFirstStart.
        uuid = UserID.getUUID(context);
        mMPMetrics.identify(uuid);

        setSuperProps(context);
    }

    public static void initialize(Context context) {
        // This method is not synchronized, and the first call wins: later contexts are ignored and
        // the token is always MIXPANEL_TOKEN.
        if (sInstance == null) {
            sInstance = new EventTracker(context, MIXPANEL_TOKEN);
        }
    }

    public static EventTracker getInstance() {
        return sInstance;
    }

    /**
     * Forwards to flushAll so queued events are sent now rather than on the library's own
     * schedule.
     */
    public void flush() {
        mMPMetrics.flushAll();
    }

    public synchronized void trackStart() {
        // A first start adds "date_install" as day/month/four-digit year with leading zeros; later
        // starts send a bare App_Start.
        if (mFirstStart) {
            Map<String, String> properties = new HashMap<String, String>();
            Date now = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            String date_install = sdf.format(now);
            properties.put("date_install", date_install);
            track(TRACK_APP_FIRST_START, properties);
        }
        else {
            track(TRACK_APP_START);
        }
    }

    public synchronized void trackFinish() {
        long elapse_time = 0;

        // The start time is set only in the constructor and is reset to 0 below, so only the first
        // trackFinish reports a duration and later ones report 0. Integer division truncates, so
        // 90,500 ms becomes "90".
        if (mStartTime != 0) {
            elapse_time = (System.currentTimeMillis() - mStartTime) / 1000;
        }

        Map<String, String> properties = new HashMap<String, String>();
        properties.put("Time_Elapsed", String.valueOf(elapse_time));
        track(TRACK_APP_FINISH, properties);

        mStartTime = 0;
    }

    public void trackPurchase(String name, String id, String cost) {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("Item_Name", name);
        properties.put("Item_ID", id);
        properties.put("Item_Cost", cost);
        track(TRACK_APP_PURCHASE, properties);
    }

    public void track(String event) {
        track(event, null);
    }

    public void track(String event, Map<String, String> properties) {
        Log.d(TAG, "Track event " + event);
        JSONObject props = new JSONObject();

        if (properties != null) {

            Set<String> keys = properties.keySet();
            Iterator<String> iter = keys.iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                String value = properties.get(key);
                // Null values are skipped, so the key is absent rather than JSON null;
                // trackPurchase with a null cost sends only the name and id.
                if (value != null) {
                    try {
                        Log.d(TAG, "Track property " + key + ": " + value);
                        props.put(key, value);
                    }
                    catch (JSONException e) {
                        Log.e(TAG, "Cannot add property: " + key, e);
                    }
                }
            }
        }
        mMPMetrics.track(event, props);
    }

    private void setSuperProps(Context context) {
        DeviceId deviceId = DeviceId.getInstance(context);
        String gameName = "Monster Paradise";
        String gameVersion = "unknown";
        String pkgName = context.getPackageName();
        // If the package lookup fails, "unknown" is kept as the version.
        try {
            gameVersion = context.getPackageManager().getPackageInfo(pkgName, 0).versionName;
        }catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Cannot get app version info", e);
        }

        JSONObject props = new JSONObject();
        try {
            props.put("game_name", gameName);
            props.put("game_version", gameVersion);
            props.put("device_id", deviceId.getDeviceId());
            props.put("device_type", android.os.Build.MODEL);
            props.put("device_os", "Android " + android.os.Build.VERSION.RELEASE);
            props.put("device_carrier", android.os.Build.BRAND);

            Log.d(TAG, "Super properties: " + props.toString());
        }
        catch (JSONException e) {
            Log.e(TAG, "Cannot add super properties", e);
        }
        mMPMetrics.registerSuperProperties(props);
    }
}
