package com.fenvebex.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.fenvebex.common.BaseActivity;
import com.fenvebex.common.CommonBase;
import com.fenvebex.views.R;

public class MotdWebViewer extends BaseActivity {
	
	private Activity ActivityInstance = null;
	
	private ProgressBar pgr = null;
	/**
	 * Static, so it is shared by all instances; onCreate resets it to true each time so a previous
	 * instance's setting does not carry over.
	 */
	private static boolean LoadingProgress = true;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.motdwebviewer);                
        ActivityInstance = this;
        
        CommonBase.CheckRestart(this);
		
        pgr = (ProgressBar)findViewById(R.id.progressBar1);
        // The progress bar starts hidden; onPageFinished only ever hides it.
        pgr.setVisibility(ProgressBar.INVISIBLE);
                
        String url = "http://www.motd-site.example";
        
        Boolean transparency = false;
        LoadingProgress = true;
        
        Bundle extras = getIntent().getExtras(); 
		if (extras != null)
		{
			if (extras.containsKey("url"))
			{
				// "loading" and "transparency" are read only when "url" is present; otherwise they
				// stay true and false. The "loading" value must be exactly "Y" to stay on, so "y"
				// turns it off.
				url = extras.getString("url");
				if (extras.containsKey("loading"))
					LoadingProgress = extras.getString("loading").equals("Y");
				
				if(extras.containsKey("transparency"))
					transparency = extras.getBoolean("transparency");
			}
		}
		
		FrameLayout flo_header = (FrameLayout)findViewById(R.id.flo_header);
		FrameLayout flo_close = (FrameLayout)findViewById(R.id.flo_close);
		// In transparency mode the header is dropped and only the floating close control is shown.
		if (transparency)
		{
			flo_header.setVisibility(View.GONE);
			flo_close.setVisibility(View.VISIBLE);
		}
		else
		{
			flo_header.setVisibility(View.VISIBLE);
			flo_close.setVisibility(View.GONE);
		}
		
		// The like row and its separator are always hidden on this screen.
		LinearLayout llo_like = (LinearLayout)findViewById(R.id.llo_like);
		llo_like.setVisibility(View.GONE);
		
		ImageView imv_more_sep = (ImageView)findViewById(R.id.imv_more_sep);
		imv_more_sep.setVisibility(View.GONE);
		
		WebView webView1 = (WebView)this.findViewById(R.id.webView1);
		
		webView1.getSettings().setLoadWithOverviewMode(true);
		webView1.getSettings().setUseWideViewPort(true);
		webView1.getSettings().setJavaScriptEnabled(true);
		// A fully transparent background (alpha 0) lets the layout behind show through the page.
		webView1.setBackgroundColor(0x00000000);			
		
		/*
		*
		*    Handle downloads for the URL, such as by passing the URL to another application.
		*    url: The full url to the content that should be downloaded
		*    userAgent: The user agent to be used for the download.
		*    contentDisposition: Content-disposition http header, if present.
		*    mimetype: The mimetype of the content reported by the server
		*    contentLength: The file size reported by the server 
		*    Note that it is necessary for the client to subscribe to downloads by calling setDownloadListener(android.webkit.DownloadListener).
		*    
		*/		
		webView1.setDownloadListener(new DownloadListener() {
			
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimeType,
					long contentLength) {
				
				// The download URL and the server-reported mime type go to another app, and the
				// viewer then closes.
				Intent viewIntent = new Intent(Intent.ACTION_VIEW);
				viewIntent.setDataAndType(Uri.parse(url), mimeType);
				startActivity(viewIntent);
				
				finish();
			}		
		});
		
		webView1.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				boolean done = false;
				// Lower-casing makes the check case-insensitive, so "CLIP.MP4" also matches;
				// returning true stops the WebView from loading it itself.
				if(url.toLowerCase().endsWith(".mp4"))
				{
				    Intent i = new Intent(Intent.ACTION_VIEW);
				    i.setData(Uri.parse(url));
				    try{
				    	startActivity(i);
				    }catch(ActivityNotFoundException e){
				    	CommonBase.DebugLog("MotdWebViewer", e);
				    }
				    
				    done = true;
				}
				else
				{
					if(url.startsWith("obderix://"))
					{				    	
						Log.i("WebView", "Obderix Url call: " + url);
		    			
						if (url.substring(10).startsWith("Close"))
						{
							finish();
							done = true;
						}
						else
							view.loadUrl(url);
				    }
					else
						view.loadUrl(url);
				}
				
				
				return done;
			}
			
			@Override
			public void onLoadResource(WebView view, String url) {
				if (LoadingProgress)
				{
					if (pgr.getVisibility() == ProgressBar.INVISIBLE)
					{
					}
				}
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {				
				if (LoadingProgress)
				{
					// When progress handling is on, the bar is hidden once a page finishes, but
					// only if it is showing.
					if (pgr.getVisibility() == ProgressBar.VISIBLE)
					{
						pgr.setVisibility(ProgressBar.INVISIBLE);
					}
				}				
			}			
		});
		
		webView1.loadUrl(url);
		
		flo_close.setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View arg0) {
		    	finish();
		    }
		});
		
		ImageView img_goback = (ImageView)findViewById(R.id.img_goback);
		img_goback.setOnClickListener(new View.OnClickListener()
		{		
			@Override
			public void onClick(View v) {
				finish();			
			}		
		});
    } 
    
    @Override
	protected void onResume() {    	
		super.onResume();
	}

	@Override
	protected void onPause() {
		// The CommonBase pause hook runs before the framework's own pause.
		CommonBase.HandlePause(this);
		super.onPause();
	}	
}
