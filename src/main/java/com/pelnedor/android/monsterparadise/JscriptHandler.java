package com.pelnedor.android.monsterparadise;

import android.content.Context;
import android.util.Log;

/**
 * Handler to be used in Javascript interface to allow Javascript to call native methods.
 */
public class JscriptHandler
{
    private static final String TAG = "JscriptHandler";
    
    /**
     * The context given at creation
     */
    private Context mContext = null;
    
    public JscriptHandler(Context context)
    {
    	Log.i( TAG, "javascript handler created!" );  			
        
        this.mContext = context;
    }
    
    /**
     * Log a simple message from the javascript.
     * 
     * @param message The message string to log.
     */
    public void log( final String message )
    {
    	Log.i( TAG, message );  	        	
    }
    
    public void tutorialCompleted()
    {
    	log("Tutorial Completed!");
    	
    	// track this marketing event
    	MarketingTracker.getInstance().trackTutorialCompletion();
    }        
}
