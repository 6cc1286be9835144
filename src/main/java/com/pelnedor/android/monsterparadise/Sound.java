/*
 * Manages the game's background music and sound effects through one shared instance. initialize
 * parses an XML sound descriptor. If the descriptor's version is newer than the stored
 * game.sound.version, SoundDownloadTask fetches the listed files from game.url in the background
 * and then calls loadSound; otherwise loadSound runs at once. loadSound maps each sound id to a
 * local file path or an asset name, loading effects into a SoundPool and recording music locations
 * for playBGM. Music plays on a single MediaPlayer whose completion callback handles finite repeat
 * counts and a follow-up track queued by setAfterBGM.
 */
package com.pelnedor.android.monsterparadise;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import com.pelnedor.android.util.GameProperties;
import com.pelnedor.android.util.HTTPRequest;
import com.pelnedor.android.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;

final class Sound implements MediaPlayer.OnCompletionListener {

    private static final String TAG = "Sound";
    /**
     * Created lazily by getInstance and cleared by releasePlayer, so the next getInstance after a
     * release builds a fresh instance.
     */
    private static Sound sSound;

    private MediaPlayer mPlayer = null;
    private SoundPool mSoundPool = null;
    /**
     * Extra plays still owed to the current track; a negative value means none. For example,
     * playBGM with loop 3 stores 2, and onCompletion then restarts the track for counts 2, 1 and 0
     * before the count drops to -1, so the track plays four times in all.
     */
    private Integer mNumberOfLoop = -1;
    /**
     * Id of the track last requested from playBGM, with 0 meaning none; a repeated request for the
     * same id is ignored.
     */
    private Integer mCurrent = 0;
    /**
     * Track to start when the current one ends, with 0 meaning nothing is queued.
     */
    private Integer mAfter = 0;
    /**
     * Music and effect switches, keyed by the same preference names that are read from
     * GameProperties.
     */
    private Map<String,Boolean> mConfig = new HashMap<String,Boolean>();
    /**
     * Maps a descriptor effect id to the sample id that SoundPool.load returned.
     */
    private Map<String,Integer> mSePool = new HashMap<String,Integer>();
    /**
     * Maps a music id to either a full path under game.resource.path or a bare asset name; playBGM
     * tells the two apart by checking whether the file exists.
     */
    private Map<String,String> mBgmPool = new HashMap<String,String>();

    private AssetManager mAssetManager = null;
    /**
     * Kept so onDestroy can cancel a running download; onPostExecute clears it.
     */
    private SoundDownloadTask mSoundDownload = null;

    /**
     * Synchronized so that two concurrent first calls still create only one instance.
     */
    public static synchronized Sound getInstance() {
        if(sSound == null) {
            sSound = new Sound();
        }
        return sSound;
    }
    
    private Sound() {

        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
            mPlayer.setOnCompletionListener(this);
            mPlayer.reset();
        }

        // Boolean.valueOf returns true only for "true" in any letter case, so any other stored
        // value turns the sound off; a missing preference counts as on.
        Boolean bgm = Boolean.valueOf(GameProperties.getInstance().getProperty("user.pref.sound.bgm", "true"));
        Boolean se = Boolean.valueOf(GameProperties.getInstance().getProperty("user.pref.sound.eff", "true"));
        mConfig.put("user.pref.sound.bgm", bgm);
        mConfig.put("user.pref.sound.eff", se);

        Log.d(TAG, "BGM" + bgm);
        Log.d(TAG, "SE" + se);
    }

    /**
     * Must run before playBGM or playSE can produce sound. A null or unparsable descriptor leaves
     * nothing loaded. For example, a stored version of 1.0 with a descriptor version of 1.1 starts
     * a download, while equal versions load straight from files already on disk or from assets.
     */
    public void initialize(Activity context, String descXml) {
        
        float currentVersion = 0.0f;
        String ver = GameProperties.getInstance().getProperty("game.sound.version");
        if (ver != null) {
            // With no stored version the value stays 0.0, so any descriptor with a positive
            // version triggers a download.
            currentVersion = Float.valueOf(ver);
        } 
        
        SoundDescriptor sd = new SoundDescriptor(descXml);
        
        if (sd.isSuccessful()) {

            Resources res = context.getResources();
            // Set only when the descriptor parses; loadSound and playBGM use it to open bundled
            // assets.
            mAssetManager = res.getAssets();

            float sv = sd.getVersion();

            if(sv > currentVersion) {

                try {
                    mSoundDownload = new SoundDownloadTask(context, sd);
                    // Downloads run off the main thread, and loading follows in onPostExecute.
                    mSoundDownload.execute();
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    if (mSoundDownload != null) {
                        mSoundDownload.cancel(true);
                        mSoundDownload = null;
                    }
                }
            } else {

                loadSound(sd);
            }
        } else {

            Log.e(TAG, "Cannot read sound descriptor.  No sound loaded");
        }
    }
    
    /**
     * A cancelled task skips onPostExecute, so loadSound never runs after the players below are
     * released.
     */
    public void onDestroy() {

        Log.i(TAG, "onDestroy");
        if (mSoundDownload != null) {
            mSoundDownload.cancel(true);
            // A cancelled task skips onPostExecute, so its progress dialog is dismissed here.
            mSoundDownload.mProgressDialog.dismiss();
        }
        releasePlayer();
    }

    /**
     * mCurrent is updated before the preference check, so a request made while music is off still
     * blocks a later request for the same id. A negative loop makes MediaPlayer loop endlessly; a
     * loop of zero or more plays the track loop + 1 times. Errors, such as an id missing from
     * mBgmPool or an asset that cannot be opened, are logged and swallowed.
     */
    public void playBGM(int bgmId, Integer loop) {

        try {
            
            if (mCurrent != bgmId) {
                
                mCurrent = bgmId;
                String bgmFile = mBgmPool.get(String.valueOf(bgmId));
                File f = new File(bgmFile);

                if (mConfig.get("user.pref.sound.bgm")) {

                    // reset returns the player to the idle state, which setDataSource requires
                    // before new data can be set.
                    mPlayer.reset();
                    
                    // Paths that loadSound found on disk are opened directly; anything else is
                    // treated as an asset name.
                    if (f.exists()) {
                        
                        Log.d(TAG,"Play BGM: " + bgmFile);
                        mPlayer.setDataSource(bgmFile);

                    } else {

                        Log.d(TAG,"Play BGM: " + bgmFile);

                        AssetFileDescriptor assetFd = mAssetManager.openFd(bgmFile);
                        mPlayer.setDataSource(assetFd.getFileDescriptor(),assetFd.getStartOffset(), assetFd.getLength());
                        // MediaPlayer leaves closing the descriptor to the caller, and closing it
                        // once setDataSource has returned is allowed.
                        assetFd.close();
                    }
                    
                    if (loop < 0) {
                        mPlayer.setLooping(true);
                    } else if (loop >= 0) {
                        mNumberOfLoop = loop - 1;
                        mPlayer.setLooping(false);
                    } else {
                        mPlayer.setLooping(false);
                    }

                    // prepare is synchronous, so start runs only after the data is ready.
                    mPlayer.prepare();
                    mPlayer.setVolume(0.9f, 0.9f);
                    mPlayer.start();
                }
            }
        } catch (Exception e) {

            Log.e(TAG, e.getMessage(), e);
        }
    }
    
    /**
     * Plays an effect once at full volume on both channels. Unknown ids are ignored, and so is
     * every id while effects are turned off.
     */
    public void playSE(int seId) {

        String id = String.valueOf(seId);
        
        if (mConfig.get("user.pref.sound.eff")) {
            
            if (mSePool.containsKey(id)) {
                
                int soundId = mSePool.get(id);
                mSoundPool.play(soundId, 1, 1, 0, 0, 1f);
            }
        }
    }
    
    /**
     * The queued track only starts when a non-looping track ends with no repeats left, so it never
     * fires while a track loops endlessly.
     */
    public void setAfterBGM(Integer bgmId) {
        
        mAfter = bgmId;
    }
    
    /**
     * Called only when a non-looping track ends. With no repeats left, it either clears mCurrent
     * so that the same id can be played again, or starts the queued track. Otherwise it restarts
     * the same data and uses up one repeat.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        
        if (mNumberOfLoop < 0 && mAfter == 0) {

            mCurrent = 0;

        } else if (mNumberOfLoop < 0 && mAfter > 0) {
            
            // The current track has ended, so the queued one plays even when it has the same id.
            // This passes 0, so the queued track plays exactly once and does not chain further.
            mCurrent = 0;
            playBGM(mAfter, 0);
            mAfter = 0;

        } else if (mNumberOfLoop >= 0) {
            
            if (!mPlayer.isPlaying() && mPlayer != null ) {
                mPlayer.start();
            }
            mNumberOfLoop--;
        }
    }
    
    /**
     * ポーズ処理
     */
    public void pausePlayer() {
        // The null check covers calls made after releasePlayer.
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
            }
        }
    }
    
    /**
     * リスタート処理
     */
    public void startPlayer() {
        // Calling start after pause resumes from the paused position.
        if (mPlayer != null) {
            if (!mPlayer.isPlaying()) {
                mPlayer.start();
            }
        }
    }
    
    /**
     * プレイヤーのリリース
     */
    public void releasePlayer() {
        // Both players are unusable after this call. Clearing sSound makes the next getInstance
        // build a new instance that re-reads the preferences and has empty pools until initialize
        // runs again.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }
        if (sSound != null) {
            sSound = null;
        }
    }

    /**
     * Builds both lookup tables, preferring files under game.resource.path over bundled assets. It
     * then starts the track named by game.sound.bgm (id 1 if unset) and loops it endlessly. Only
     * the file-name part of each source is used, which matches how the download task names the
     * files it saves.
     */
    private void loadSound(SoundDescriptor sd) {
        
        Map<String,String> bgm = sd.getBgm();
        Map<String,String> se = sd.getSe();

        if (mSoundPool != null) {
            
            mSoundPool.release();
        }
        
        // Allows one stream per listed effect so that every effect can overlap.
        mSoundPool = new SoundPool(se.size(), AudioManager.STREAM_MUSIC, 0);

        /** 効果音, SoundPoolに読み込み */
        Log.d(TAG,"SE Files : " + se.size());
        Set<String> keys = se.keySet();
        Iterator<String> iter = keys.iterator();
        while (iter.hasNext()) {
            String k = iter.next();

            String resPath = GameProperties.getInstance().getProperty("game.resource.path");
            String fname = Util.getFileNameFromPath(se.get(k));
            // The file name is appended directly, so game.resource.path must end with a separator
            // for the existence check to find downloaded files.
            String path = resPath + fname;
            
            File f = new File(path);
            if (f.exists()) {
                
                // SoundPool loads samples asynchronously, so an effect played before its load
                // finishes may be silent.
                int soundId = mSoundPool.load(path,1);
                mSePool.put(k, soundId);
                Log.d(TAG,"Loaded " + path + " as " + soundId);
                
            } else {
                
                try {
                    AssetFileDescriptor assetFd = mAssetManager.openFd(fname);
                    int soundId = mSoundPool.load(assetFd,1);
                    mSePool.put(k, soundId);
                    assetFd.close();
                    Log.d(TAG,"Loaded " + fname + " as " + soundId);
                } catch (IOException e) {
                    Log.d(TAG,"Cannot load " + fname);
                }
            }
        }

        /** BGM */
        Log.d(TAG,"BGM Files : " + bgm.size());
        keys = bgm.keySet();
        iter = keys.iterator();
        while (iter.hasNext()) {
            String k = iter.next();

            String resPath = GameProperties.getInstance().getProperty("game.resource.path");
            String fname = Util.getFileNameFromPath(bgm.get(k));
            String path = resPath + fname;

            File f = new File(path);
            if (f.exists()) {

                mBgmPool.put(k,path);
                Log.d(TAG,"Founded : " + path);

            } else {
                
                // Stored as a bare name; playBGM falls back to the asset manager when no file with
                // this path exists.
                mBgmPool.put(k,fname);
                Log.d(TAG,"Founded : " + fname);
            }
        }

        String soundBgmProp = GameProperties.getInstance().getProperty("game.sound.bgm", null);
        int bgmId = soundBgmProp != null ?  
                Integer.valueOf(soundBgmProp) : 1;
        
        // A loop of -1 keeps this opening track looping until another playBGM call replaces it.
        playBGM(bgmId, -1);
    }
    
    private class SoundDownloadTask extends AsyncTask<String, Void, Void> {

        private static final String TAG = "SoundDownloadTask";
        private Activity mActivityContext = null;
        private ProgressDialog mProgressDialog = null;
        private SoundDescriptor mSoundDescriptor = null;

        public SoundDownloadTask(Activity context, SoundDescriptor sd) {

            mActivityContext = context;
            mSoundDescriptor = sd;
        }

        @Override
        protected void onPreExecute() {

            // The dialog is indeterminate and cannot be cancelled, so it stays up until
            // onPostExecute or onDestroy dismisses it.
            mProgressDialog = ProgressDialog.show(this.mActivityContext, 
                    this.mActivityContext.getString(R.string.dialog_in_progress), 
                    this.mActivityContext.getString(R.string.dialog_load_message), true, false);
        }

        @Override
        protected Void doInBackground(String... xml) {
            
            Log.i(TAG,"Loading Sounds...");
            String gameUrl = GameProperties.getInstance().getProperty("game.url");
            
            try {
                Map<String,String> bgm = mSoundDescriptor.getBgm();
                Map<String,String> se = mSoundDescriptor.getSe();
                
                HTTPRequest http = new HTTPRequest(mActivityContext);

                Set<String> keys = bgm.keySet();
                Iterator<String> iter = keys.iterator();
                while (iter.hasNext()) {
                    String k = iter.next();
                    String src = bgm.get(k); 
                    String filename = Util.getFileNameFromPath(src);
                    Log.d(TAG,"Saving " + filename);
                    http.fileDownload(gameUrl + src, filename);
                }

                keys = se.keySet();
                iter = keys.iterator();
                while (iter.hasNext()) {
                    String k = iter.next();
                    String src = se.get(k); 
                    String filename = Util.getFileNameFromPath(src);
                    Log.d(TAG,"Saving " + filename);
                    http.fileDownload(gameUrl + src, filename);
                }

                /** debug log */
                String[] files = mActivityContext.fileList();
                for (int i = 0; i < files.length; i++) {
                    Log.d(TAG,"Saved file: " + files[i]);
                }
                
            } catch (Exception e) {
                Log.d(TAG, e.getMessage(), e);
            }
            
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (mProgressDialog != null) {

                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            // Cleared before loading so that a later onDestroy no longer treats this finished task
            // as pending.
            mSoundDownload = null;
            loadSound(mSoundDescriptor);
        }
    }

    /**
     * Parses the descriptor once, at construction; the getters return the field maps themselves.
     */
    private class SoundDescriptor {
        
        private float mVersion = 0.0f;
        private Map<String,String> mBgm = new HashMap<String,String>();
        private Map<String,String> mSe = new HashMap<String,String>();
        private boolean mSuccess = false;
        
        public SoundDescriptor(String xmlDesc) {
            
            mSuccess = parseXmlDesc(xmlDesc);
        }
        
        public boolean isSuccessful() {
            return mSuccess;
        }
        
        public float getVersion() {
            return mVersion;
        }
        
        public Map<String,String> getBgm() {
            return mBgm;
        }
        
        public Map<String,String> getSe() {
            return mSe;
        }
        
        /**
         * Reads the version from the sound element and the id and source attributes from each bgm
         * and se element, ignoring all other elements. For example, <sound version="1.2"><bgm
         * id="1" source="bgm/title.ogg"/></sound> gives version 1.2 and the bgm map {"1":
         * "bgm/title.ogg"}. A repeated id replaces the earlier entry. Malformed XML, or a sound
         * element with no numeric version, returns false, but entries read before the error stay
         * in the maps.
         */
        private boolean parseXmlDesc(String xmlDesc) {

            boolean ret = false;

            if (xmlDesc != null) {

                XmlPullParser parser = Xml.newPullParser();
                try {
                    parser.setInput(new StringReader(xmlDesc));
                    for (int eventType = parser.getEventType();
                            eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                            
                            // Text and document events have no name, and the START_TAG check then
                            // skips end tags.
                            if (parser.getName() != null) {
                                
                                if (eventType == XmlPullParser.START_TAG) {
                                    
                                    if (parser.getName().equals("bgm")) {
                                        mBgm.put(parser.getAttributeValue(null, "id"), 
                                                parser.getAttributeValue(null, "source"));
                                    } else if (parser.getName().equals("se")) {
                                        mSe.put(parser.getAttributeValue(null, "id"), 
                                                parser.getAttributeValue(null, "source"));
                                    } else if (parser.getName().equals("sound")) {
                                        mVersion = Float.parseFloat(parser.getAttributeValue(null, "version"));
                                    }
                                }
                            }
                    }
                    ret = true;
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            return ret;
        }
        
    }

}
