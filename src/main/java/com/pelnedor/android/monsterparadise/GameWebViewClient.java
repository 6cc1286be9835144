package com.pelnedor.android.monsterparadise;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.pelnedor.android.gcm.GCMManager;
import com.pelnedor.android.iap.IAPManager;
import com.pelnedor.android.util.GameProperties;
import com.pelnedor.android.util.OAuth;
import com.pelnedor.android.util.UserID;
import com.pelnedor.android.util.Util;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Game WebView client
 */
public class GameWebViewClient extends WebViewClient
{
	private static final String TAG = "GameWebView";
	
	private MainActivity mActivity = null;
	private String mCookie = null;
	private Context mApplicationContext = null;
	private ProgressDialog mLoadDialog = null;
	private long mLoadTime = 0;
	
	// Audio Controller
	public static int iCurrentVolume = 0;
	
	public static boolean bJSInterfaceBroken = false;

	/**
	 * GameWebViewClient constructor
	 */
	public GameWebViewClient(MainActivity context)
    {
		mActivity = context;		
		mApplicationContext = mActivity.getApplicationContext();

		mLoadDialog = new ProgressDialog(mActivity);
		mLoadDialog.setIndeterminate(true);
		mLoadDialog.setCancelable(false);
		mLoadDialog.setMessage(mApplicationContext.getString(R.string.dialog_load_message));
	}
	
	@Override
	public void onLoadResource(WebView view, String url) {
		Log.d(TAG, "onLoadResource: " + url);
	}
	
	/**
	 *  Shows the loading dialog and reads the cookie of the page being loaded
	 */
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		Log.d(TAG, "onPageStarted: " + url);
		
		// record the start time of page load, for performance measuring purpose
		mLoadTime = System.currentTimeMillis();
		
		if (mLoadDialog != null && !mLoadDialog.isShowing())
		{
			mLoadDialog.show();
		}	
		
		CookieManager cookieManager = CookieManager.getInstance();
		mCookie = cookieManager.getCookie(url);
		Log.d(TAG, "COOKIE WEBVIEW ONPAGE : " + (mCookie != null ? "present" : "none"));		
	}
	
	/**
	 * If page is loaded successfully then dismiss progress bar and show view
	 */
	@Override
	public void onPageFinished(WebView view, String url)
	{
		Log.d(TAG, "onPageFinished: " + url);
		
		super.onPageFinished(view, url);	
	    if (mLoadDialog != null && mLoadDialog.isShowing())
	    {
	    	mLoadDialog.dismiss();
	    }
	    
	    if (!view.isShown())
	    {
	    	view.setVisibility(View.VISIBLE);
	    }		
	    
	    if (url.indexOf("/crystals") >= 0)
	    {
	    	// init product data info from market, for the sake of faster retrieval
	    	IAPManager.getInstance().initiateProductDataRequest(view);
	    }
	    
	    // track this page view
	    String page = url;
	    int pos = url.indexOf("?");
	    if (pos > 0)
	    {
	    	page = url.substring(0, pos);
	    }
	    EasyTracker.getTracker().trackView(page);
	    
	    // track the performance as well	    
	    long duration = System.currentTimeMillis() - mLoadTime;
	    EasyTracker.getTracker().trackTiming("Web View", duration, "Page Load", page);
	    Log.d(TAG, "Page load took (ms): " + duration);			
	}

	/**
	 * For every UrL clicked call this function
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{	
		boolean bIsValid = false;		
		Log.d(TAG, "shouldOverrideUrlLoading: " + url);
		try
	    {
			/*		    	
			 * url format is [protocol]://[function]/[parameter]. The asdk protocol is used to call a specific
			 * 	native function (i.e. asdk://purchaseproduct/[product id])
			 */
	    	Pattern patt = Pattern.compile("^([a-zA-Z]+)://([a-zA-Z0-9-_\\.]+)(/?.*)$");
	    	Matcher regexMatcher = patt.matcher(url);
	    	if( regexMatcher.find(0) )
	    	{
	    		String protocol = regexMatcher.group(1);
	    		if (protocol.equalsIgnoreCase("asdk"))
	    		{
		    		String function = regexMatcher.group(2);
		    		Log.d(TAG, "function name: " + function);
		    		
		    		if (function.equals("loadshop"))
		    		{
		    			return processURL(view, IAPManager.getInstance().getShopURL());
		    		}
		    		
		    		// parse the subdir field to get product id (if any)
		    		String query = regexMatcher.group(3);
		    		StringTokenizer st = new StringTokenizer(query, "/");		    			
		    		
			    	if (function.equals("purchaseproduct"))
			    	{	
						// always stop loading the purchase link
						view.stopLoading();
							
			    		if (IAPManager.getInstance().isBillingSupported())
			    		{
			    			// only 1 parameter allowed : product Id
			    			String productId = "";
			    			if (st.hasMoreTokens())
			    			{
			    				productId = st.nextToken();
			    				// proceed the purchase
			    				startPurchase(productId);
			    			}
			    				
			    			Log.d(TAG, "product Id: " + productId);
			    		}
			    		else
			    		{
			    			createBillingServiceDialog();
			    		}
			    		return true;
			    	}
	    		}	    		
	    	}		
	    	
	    	bIsValid = processURL(view, url);
	    }
	    catch( Exception e )
	    {
	    	Log.e(TAG, e.getMessage(), e);
	    }
		
		return bIsValid;
	}

	/**
	 * Process the url and load with credential information needed by game server (OAuth)
	 * @param view the WebView that triggered this method
	 * @param url the url to load
	 * @return true if the app handled the url (loaded with the extra headers, a dialog or another app), false to let the WebView load it
	 * @throws Exception
	 */
	public boolean processURL( WebView view, String url) throws Exception
	{
		boolean bHandled = false;
    	    			
    	Uri aURL = Uri.parse(url);
    	String scheme = aURL.getScheme();
    	String host = aURL.getHost();
    	String path = Util.trim(aURL.getPath(), '/');
    	String query = aURL.getEncodedQuery();
    	
    	Log.i(TAG, "scheme: " + scheme);
    	Log.i(TAG, "host: " + host);
    	Log.i(TAG, "path: " + path);
    	Log.i(TAG, "query: " + query);

    	Integer bgm = 0;
		Integer se = 0;
		Integer numberOfLoop = -1;
		String accessURL = null;
    	if (query != null && !query.equals(""))
    	{
    		String[] params = query.split("&");
    		for (String s: params)
    		{
    			String[] val = s.split("=");
    			
    			if (val[0].equals("se"))
    			{
    				se = Integer.valueOf(val[1]);
    			}
    			
    			if (val[0].equals("bgm"))
    			{
    				bgm = Integer.valueOf(val[1]);
    			}
    			
    			if( val[0].equals("after") )
    			{
    				Sound.getInstance().setAfterBGM( Integer.valueOf( val[1] ) );
    			}
    			
    			if( val[0].equals("loop") )
    			{
    				numberOfLoop = Integer.valueOf( val[1] );
    			}

    			if( val[0].equals("paste") )
    			{
    				// copy the paste value to the clipboard
    				String pasteText = Uri.decode(val[1]);
    				((ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE)).setText(pasteText);
    			}

    			if (val[0].equals("url"))
    			{
    				// concat HTTP get parameter
    				String tmp = "";
    				for (int i = 1; i < val.length; i++)
    				{
    					if (i == 1)
    						tmp = val[i];
    					else
    						tmp += "=" + val[i];
    				}
    				accessURL = tmp;
    			}
    		}
    	}

    	if (se > 0)
    	{
    		Sound.getInstance().playSE(se);
    	}
    	
    	if (bgm > 0)
    	{
    		Sound.getInstance().playBGM(bgm,numberOfLoop);
    	}
    	
    	// CONFIG AUDIO URL MUST HAS HIDDEN CONFIG PARAMETER
    	if (path != null && (path.indexOf("config:") >= 0))
		{
    		Log.d(TAG, "config audio");

    		view.stopLoading();
    		
    		// Create custom dialog view
        	createAudioDialog();
        	bHandled = true;
    	}
    	else if (url.indexOf("twitter") >= 0)
    	{
    		bHandled = false;
		}
    	else if (url.startsWith("browser://"))
    	{
    		Log.d(TAG, "BROWSER LINK : " + accessURL);
    		
    		view.stopLoading();
    		
    		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(accessURL));
            mActivity.startActivity(intent);
    		
            bHandled = true;
    	}
    	else if (url.startsWith("mailto:"))
    	{
    		view.stopLoading();
    		
    		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            mActivity.startActivity(intent);
            
            bHandled = true;
    	}
    	else if (!Uri.parse(GameProperties.getInstance(mApplicationContext).getProperty("game.url")).getHost().equalsIgnoreCase(host))
    	{
    		// outside hosts load as they are, without the user's id and the OAuth header
    		bHandled = false;
    	}
    	else
    	{
    		if (se == 0)
    		{
    			// play the default click sound when no sound effect was given
    			se = 1;
    			Sound.getInstance().playSE(se);
    		}
    		
    		if (query == null || query.equals(""))
    		{
    			url += "?social_id=" + getSocialId();
    		}
    		else
    		{
    			// add social_id parameter if it's not already added
    			if (query.indexOf("social_id") < 0)
    			{
    				url += "&social_id=" + getSocialId();
    			}
    		} 
    		
    		// add the path as URL parameter
    		url += "&urlpara=" + Util.urlEncode(path);
    		
    		Log.d(TAG, "Overridden url: " + url);

    		String charset = "UTF-8";
    		Map<String, String> extraHeaders = new HashMap<String, String>();
    		extraHeaders.put("Accept-Charset", charset);
			extraHeaders.put("Content-Type", "application/x-www-form-urlencoded" + ";charset=" + charset);
    		
    		String authorization = OAuth.oAuthorizationHeader(url, "GET");
    		extraHeaders.put("Authorization", authorization);
    		extraHeaders.put("Connection", "Keep-Alive");
    		
    		view.loadUrl(url, extraHeaders);
    		
    		bHandled = true;
    	}
    	
    	return bHandled;
	}
	
	/**
	 * If there's a network error while loading the page show message and give option
	 * to user to retry or quit
	 */
	@Override
	public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl)
	{	
		Log.e(TAG, "Got error: " + description + ", URL=" + failingUrl);
		
		if (mLoadDialog.isShowing())
		{
			mLoadDialog.dismiss();
		}
		
		view.setVisibility(View.VISIBLE);
		
		String html = "<!DOCTYPE html><html><head><title>webview error</title></head><body></body></html>";
		view.loadData(html, "text/html", "UTF-8");
		
    	// also show error dialog to user
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
    	alertDialogBuilder.setTitle(R.string.error_network_title);
    	alertDialogBuilder.setMessage(R.string.error_network_message);
    	alertDialogBuilder.setPositiveButton(R.string.error_retry_button, new DialogInterface.OnClickListener()
    	{
    		public void onClick(DialogInterface dialog, int id)
    		{
    			// if this button is clicked, retry loading the URL
    			view.loadUrl(failingUrl);
    		}
    	});
    	
    	alertDialogBuilder.setNegativeButton(R.string.error_quit_button, new DialogInterface.OnClickListener()
    	{
    		public void onClick(DialogInterface dialog,int id)
    		{
    			mActivity.finish();
    		}
    	});

    	alertDialogBuilder.setCancelable(false);
    	
    	AlertDialog alertDialog = alertDialogBuilder.create();
    	alertDialog.setOwnerActivity(mActivity); // link the dialog with the parent activity
    	
    	// show it
    	alertDialog.show();
	}
	
	public void onDestroy()
	{
		if (mLoadDialog != null && mLoadDialog.isShowing())
		{
	    	mLoadDialog.dismiss();
	    }
	}
	
	/*
	 * FOR URL LOADING WITH TOKEN PURPOSE
	 */
	public String getSocialId()
	{
		String socialId = UserID.getUUID(mApplicationContext);
		try
		{
			socialId = URLEncoder.encode(socialId, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e(TAG, e.getMessage(), e);
		}
		
		return socialId;
	}
	
	public void startPurchase(String productId)
	{
		Log.d(TAG, "Buying product Id: " + productId);

    	if (IAPManager.getInstance().purchase(productId, "inapp", "") == null)
    	{
    		// if purchase function returns null then show dialog
			AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
		    dialog.setMessage(R.string.dialog_billing_not_available_message).setPositiveButton(android.R.string.ok, null);
		    dialog.setCancelable(false);
		    dialog.create().show();
    	}		
	}
	
	/*
	 * Audio Dialog Menu
	 */
	public void createAudioDialog()
	{
		final Dialog dialog = new Dialog ( mActivity );
        dialog.setContentView(R.layout.settingsdialog);
        dialog.setTitle( R.string.dialog_settings );
        dialog.setCancelable( true );
        
        String propKey = GameProperties.getInstance( mApplicationContext ).getProperty("user.pref.key");
		SharedPreferences sharedPref = mApplicationContext.getSharedPreferences( propKey, Context.MODE_PRIVATE);	
        
		final CheckBox chkboxAudio = (CheckBox) dialog.findViewById(R.id.chkAudio);
		chkboxAudio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		    {
		    	AudioManager audioManager = (AudioManager) mApplicationContext.getSystemService(Context.AUDIO_SERVICE);
		    	if( isChecked )
		    	{
		    		if( iCurrentVolume <= 0 )
		    		{
		    			int iMax = audioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC );
		    			iCurrentVolume = iMax >> 1;
		    		}
		    		audioManager.setStreamVolume( AudioManager.STREAM_MUSIC, iCurrentVolume, 0 );
		    	}
		    	else
		    	{
		    		iCurrentVolume = audioManager.getStreamVolume( AudioManager.STREAM_MUSIC );
		    		audioManager.setStreamVolume( AudioManager.STREAM_MUSIC, 0, 0 );
		    	}
		    }
		});
		
		boolean bCheck = sharedPref.getBoolean( GCMManager.PUSH_SETTING_KEY, true );
		CheckBox chkboxPush = (CheckBox) dialog.findViewById(R.id.chkPush);
		chkboxPush.setChecked( bCheck );
		chkboxPush.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		    {		    
		    	String propKey = GameProperties.getInstance(mApplicationContext).getProperty("user.pref.key");
				SharedPreferences sharedPref = mApplicationContext.getSharedPreferences( propKey,Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();	
				
		    	if (isChecked)
		    	{					
		    		// when preference is enabled, re-register to server
		    		editor.putBoolean(GCMManager.PUSH_SETTING_KEY, true);
		    		editor.commit();
		    		
		    		GCMManager.getInstance().register();
		    	}
		    	else
		    	{
		    		editor.putBoolean(GCMManager.PUSH_SETTING_KEY, false);
		    		editor.commit();
		    		
		    		// when disabled, unregister from server as well
		    		GCMManager.getInstance().unregister();
		    	}
		    }
		});
		
        Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener( new View.OnClickListener()
        {
			@Override
			public void onClick( View v )
			{
				dialog.dismiss();
			}
        	
        });
        
        dialog.show();
	}
	
	/*
	 * Billing Dialog Menu
	 */
	public void createBillingServiceDialog()
	{
		final Dialog dialog = new Dialog ( mActivity );
        dialog.setContentView(R.layout.billingservicedialog);
        dialog.setTitle( R.string.dialog_billing );
        dialog.setCancelable( true );
                
        Button btnCancel = (Button) dialog.findViewById(R.id.btnBillingOK);
        btnCancel.setOnClickListener( new View.OnClickListener()
        {
			@Override
			public void onClick( View v )
			{
				dialog.dismiss();
			}
        	
        });
        
        dialog.show(); 
	}
}
