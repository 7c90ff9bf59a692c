/*
 * Shows a web page full-screen in a WebView, set up from the launching Intent's extras: the URL,
 * the two page-fit flags, and whether a like button appears. PDF links are wrapped in an online
 * document-viewer URL. Downloads and .mp4 links are handed to other apps through ACTION_VIEW. A
 * progress bar shows while resources load, until the first page finishes or a 15-second timer
 * fires. With the right menu on, a like tap calls the server on a worker thread, then updates the
 * icon and shows a dialog on the UI thread; _Ilike holds the state between taps.
 */
package com.fenvebex.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.fenvebex.common.BaseActivity;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.common.ParamizedRunnable;
import com.fenvebex.fragments.CommonDialogFragment;
import com.fenvebex.views.R;

public class WebViewer extends BaseActivity  {
	
	/**
	 * Same object as this; the anonymous classes below use this and the outer members directly.
	 */
	private Activity ActivityInstance = null;
	private ProgressBar pgr = null;
	private static boolean LoadingProgress = true;
	private String _Identifier = null;
	private boolean _Ilike = false;

	private boolean _RightMenu = false;
	
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.webviewer);
        ActivityInstance = this;
        CommonBase.CheckRestart(this);
        
        pgr = (ProgressBar) findViewById(R.id.progressBar1);
        pgr.setVisibility(View.GONE);
        
        // Loaded only when no "url" extra is given; the extras cannot change the two page-fit
        // flags without a url.
        String url = "http://www.portal.example";
		boolean widemode = true;
		boolean overviewmode = true;
        
        Bundle extras = getIntent().getExtras(); 
        if (extras != null && extras.containsKey("url")) {
        	url = extras.getString("url");
        	if(!url.toLowerCase().startsWith("http")){ url = "http://" + url; }
        	if(extras.containsKey("loading")){ LoadingProgress = extras.getString("loading").equals("Y"); }
        	
        	if(extras.containsKey("widemode")){ widemode = extras.getBoolean("widemode"); }
        	if(extras.containsKey("overviewmode")){ overviewmode = extras.getBoolean("overviewmode"); }
        	if(extras.containsKey("right_menu")){ _RightMenu = true; }
        	// Only the exact string "true" sets the liked state; "True" or "yes" leave it false.
        	if(extras.containsKey("ilike")){ _Ilike = extras.getString("ilike").toString().equals("true"); }
        	if(extras.containsKey("identifier")){ _Identifier = extras.getString("identifier").toString(); }
        }
        
        if(url.toLowerCase().endsWith(".pdf"))
        {
        	url = "http://docs.google.com/viewer?url=" + url;
        }
        
    	final WebView webView = (WebView) findViewById(R.id.webView1);
    	webView.getSettings().setLoadWithOverviewMode(overviewmode);
    	webView.getSettings().setUseWideViewPort(widemode);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setAllowFileAccess(true);
        
        webView.setWebChromeClient(new WebChromeClient()); 
        
        webView.setDownloadListener(new DownloadListener() {

        	@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				
				// If no app can open the MIME type, startActivity throws before finish(), so the
				// viewer stays open and the error is only logged.
				try{
					Intent i = new Intent(Intent.ACTION_VIEW);
			    	i.setDataAndType(Uri.parse(url), mimetype);
			    	startActivity(i);
			    	finish();
				}catch(Exception e){
					CommonBase.DebugLog("WebViewer", e);
				}
			}
			
        });
        
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				boolean processed = false;
				// Returning true stops the WebView from loading the link. It is returned even when
				// no player was found, so .mp4 links never load inline. Every other URL returns
				// false and loads here.
				if(url.toLowerCase().endsWith(".mp4"))
				{
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					try{
						startActivity(i);
					}catch(ActivityNotFoundException e){
						CommonBase.DebugLog("WebViewer", e);
					}
					processed = true;
				}
				return processed;
			}
			
    		@Override
    		public void onLoadResource(WebView view, String url) {
    			
    			// Once set, nothing here clears the flag, so the bar stays hidden for all later
    			// resources and pages.
    			if(_BlockProgress){ return; }
    			
    			pgr.setVisibility(View.VISIBLE);
    			
    			// Every resource load before the flag is set posts its own 15-second timer. Each
    			// one sets the flag and hides the bar; extra timers only repeat that.
    			handler.postDelayed(new Runnable() {
    				@Override
    				public void run(){ _BlockProgress = true; pgr.setVisibility(View.GONE); }
    			}, 15000);
    		}
    		
    		public void onPageFinished(WebView view, String url) {
    			// Marks the first finished page, which ends all further progress display.
    			_BlockProgress = true;
    			pgr.setVisibility(View.GONE);
    			
    		}
    		
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				CommonBase.DebugLog("WebViewer", String.valueOf(errorCode) + " / " + description + " / " + failingUrl);
			}
    		
		});

    	webView.loadUrl(url);
   
    	ImageView img_goback = (ImageView)findViewById(R.id.img_goback);	
    	img_goback.setOnClickListener(new View.OnClickListener() {

 			@Override
 			public void onClick(View v) {
 				// Closes the viewer with a slide-down exit animation instead of the default
 				// transition.
 				finish();
 				overridePendingTransition(R.anim.slide_down, R.anim.dim_in);
 			}
 			
 		});
    	
    	
    	
    	if(_RightMenu)
    	{
    		ImageView imv_like = (ImageView)findViewById(R.id.imv_like);
    		if(_Ilike)
    		{
    			imv_like.setImageResource(R.drawable.publicwall_like_active);
    		}
    		else
    		{
    			imv_like.setImageResource(R.drawable.publicwall_like);
    		}
    		
    		LinearLayout llo_like = (LinearLayout)findViewById(R.id.llo_like);
    		llo_like.setOnClickListener(new View.OnClickListener() {

    			@Override
    			public void onClick(View v) {
    				
    				// The server call runs off the UI thread. If it returns false, the thread
    				// exits with the icon and _Ilike unchanged.
    				Thread t_likechange = new Thread(new Runnable() { @Override public void run() {
    					
    					final String Type = "top";
    					
    					int actiontype = 0;
						if(_Ilike)
						{
							if(!ObderixApi.DeleteFlagMessage(_Identifier, Type)){ return; }
							// 2 means the like was removed, 1 means it was added; _Ilike becomes
							// true only for 1.
							actiontype = 2;
						}
						else
						{
							if(!ObderixApi.FlagMessage(_Identifier, Type, null)){ return; }
							actiontype = 1;
						}

						_Ilike = (actiontype == 1);
						final int ResId = actiontype;
						
    					// ResId is passed in and read back as Argument, and its text "1" picks the
    					// active icon and the "liked" message. The UI is touched only inside
    					// runOnUiThread.
    					runOnUiThread(new ParamizedRunnable(ResId) { 
    						@Override
    						public void run() { 
	    						((ImageView)findViewById(R.id.imv_like)).setImageResource(Argument.toString().equals("1") ? R.drawable.publicwall_like_active : R.drawable.publicwall_like);
	    						if(Argument.toString().equals("1"))
	    						{
			    		    		final FragmentManager fm = getSupportFragmentManager();
			    		    		CommonDialogFragment cdf = new CommonDialogFragment("", 0, getResources().getString(R.string.public_wall_like_text), false, 5000);
			    		    		cdf.show(fm, "fragment_common");
	    						}
	    						else
	    						{
			    		    		final FragmentManager fm = getSupportFragmentManager();
			    		    		CommonDialogFragment cdf = new CommonDialogFragment("", 0, getResources().getString(R.string.public_wall_like_removed_text), false, 5000);
			    		    		cdf.show(fm, "fragment_common");	    							
	    						}
    						}
    					});
    					
    				}});
    				t_likechange.start();

    			}
     			
    		});
    		
    	}
    	else
    	{
    		// Without the right-menu extra, the like area and its separator are hidden, so no like
    		// handler is attached.
    		LinearLayout llo_like = (LinearLayout)findViewById(R.id.llo_like);
    		llo_like.setVisibility(View.GONE);
    		
    		ImageView imv_more_sep = (ImageView)findViewById(R.id.imv_more_sep);
    		imv_more_sep.setVisibility(View.GONE);
    	}
    }
	
    /**
     * The CommonBase hooks run before super in resume and in pause.
     */
    protected void onResume() { CommonBase.HandleResume(this); super.onResume(); }
	protected void onPause() { CommonBase.HandlePause(this); super.onPause(); }
	
	
	
	/**
	 * Read by the WebViewClient and its timers; set to true by the first finished page or by the
	 * first timer that fires.
	 */
	private boolean _BlockProgress = false;
    /**
     * Created with the activity object, so the delayed runnables run on that thread's looper,
     * which is the thread that may change pgr.
     */
    private final Handler handler = new Handler();
}
