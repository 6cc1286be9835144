/*
 * Plays two bundled intro videos one after the other, then opens MainActivity. The first video's
 * completion listener loads the second video with a new listener, and that listener's completion
 * calls jumpMain. Touching the video skips straight to MainActivity, back-key presses are
 * swallowed, and coming back to this screen after a pause also skips ahead. If setting up playback
 * throws, MainActivity opens at once.
 */
package com.pelnedor.android.monsterparadise;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.pelnedor.android.util.Util;

/**
 * Activity for intro video
 */
public class SplashActivity extends Activity {
    private static final String TAG = "SplashActivity";

    /**
     * Raw-resource URIs for the two intro videos, built in splashPlayer.
     */
    public Uri aeriaVideo = null;
    public Uri pokelaboVideo = null;
    private VideoView videoView = null;

    /**
     * Set in onPause so that onResume can tell a return from the first start.
     */
    private boolean mIsPaused = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mIsPaused = false;

        Log.i(TAG, "onCreate");
        
        // Any failure while building the layout or starting the video opens the main screen
        // directly instead.
        try {

            splashPlayer();

        } catch (Exception e) {

            jumpMain();
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        mIsPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mIsPaused) {
            mIsPaused = false;
            // pauseから復帰した場合、SplashActivityの画面を飛ばしてMainActivityを開く
            jumpMain();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.i(TAG, "onStart");
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        // Finishing as soon as the screen is covered keeps the splash screen out of the back
        // stack.
        finish();
    }
    
    /** 
     * バックキーが効かないようにする
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Reporting back-key presses as unhandled keeps them from reaching the default handling
        // that would close the screen.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch(event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK: return false;
            }
        }
        return super.dispatchKeyEvent(event);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are handled by the video view's own listener instead.
        return false;
    }
    
    public void splashPlayer() {

        setContentView(R.layout.splash);

        videoView = (VideoView) findViewById(R.id.videoView);

        // The android.resource scheme lets VideoView play a file from res/raw by its resource id.
        aeriaVideo =  Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.intro_aeria);
        pokelaboVideo =  Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.intro_pokelabo);

        videoView.setVideoURI(aeriaVideo);
        videoView.setOnCompletionListener(new AeriaIntroCompletionListener());
        videoView.start();

        videoView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // A tap sends a press, moves and a release: only the press skips the intro.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Log.i(TAG, "skip intro!");
                    ((VideoView) v).stopPlayback();
                    jumpMain();
                }

                return true;
            }
        });
    }
    
    /**
     * Runs Util.changeScreenDensity before MainActivity starts, and finish keeps the back key from
     * returning to this screen.
     */
    public void jumpMain() {

        Util.changeScreenDensity(this);

        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }
    
    private class AeriaIntroCompletionListener implements MediaPlayer.OnCompletionListener{

        public void onCompletion(MediaPlayer mp) {

            Log.i(TAG, "aeria intro completed!");
            // The completion listener is replaced so that the end of the second video leads to
            // jumpMain instead of restarting the second video.
            videoView.stopPlayback();
            videoView.setVideoURI(pokelaboVideo);
            videoView.setOnCompletionListener(new PokelaboIntroCompletionListener());
            videoView.start();        
        }
    }
    
    private class PokelaboIntroCompletionListener implements MediaPlayer.OnCompletionListener{
        
        public void onCompletion(MediaPlayer mp) {

            Log.i(TAG, "pokelabo intro completed!");
            videoView.stopPlayback();
            videoView.destroyDrawingCache();
            jumpMain();
        }
    }
}
