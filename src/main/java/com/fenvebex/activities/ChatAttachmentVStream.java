/*
 * Plays a chat message's video as a stream in a fullscreen VideoView. With a "message_id" extra,
 * AsyncVideoStreamLoad asks the server for the stream URL on a worker thread, then attaches a
 * MediaController and starts playback in onPostExecute. With a "url" extra instead, the same
 * player setup runs directly in onCreate. On both paths the query parameter androidhls=true is
 * appended to the URL before it is parsed.
 */
package com.fenvebex.activities;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.fenvebex.common.BaseActivity;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.DownloadResult;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.controls.MessageTimeView;
import com.fenvebex.views.R;

public class ChatAttachmentVStream extends BaseActivity {
	private MessageTimeView drawView;
	private String _MessageId = null;
	private VideoView _videoView;
	private FrameLayout _floProgress = null;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The fullscreen flag is set before setContentView so the layout is laid out without the
        // status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.chatattachmentvideo);
        CommonBase.CheckRestart(this);
        
        _floProgress = (FrameLayout) findViewById(R.id.flo_progress);
        _videoView = (VideoView)findViewById(R.id.videoview);
        
        _floProgress.setVisibility(View.VISIBLE);
        
        Bundle extras = getIntent().getExtras();
        // If both extras are present, message_id wins. With neither, the progress overlay stays
        // visible and nothing plays.
        if (extras != null && extras.containsKey("message_id")) {
        	_MessageId = extras.getString("message_id");
        	
        	AsyncVideoStreamLoad asyncTask = new AsyncVideoStreamLoad();        	
    		asyncTask.execute(extras.getString("message_id"));
    		
        }
        else if (extras != null && extras.containsKey("url")) {
        	_floProgress.setVisibility(View.GONE);
        	
        	String url = extras.getString("url");        	
        	// A URL ending in "stream" becomes "stream?androidhls=true", while "stream?t=1"
        	// becomes "stream?t=1&androidhls=true".
        	url += (url.contains("?") ? "&" : "?") + "androidhls=true";
        	
        	MediaController mediaController = new MediaController(this);
        	// Anchoring to the video view places the playback controls over the video.
        	mediaController.setAnchorView(_videoView);

        	_videoView.setMediaController(mediaController);
        	_videoView.setVideoURI(Uri.parse(url));
        	_videoView.start();
        }
    }
    
    @Override
    protected void onResume() {
    	CommonBase.HandleResume(this);
        super.onResume();
    }

    @Override    
    protected void onPause() {
    	CommonBase.HandlePause(this);
        super.onPause();
    }
    
    
    public class AsyncVideoStreamLoad extends AsyncTask<Object, Object, Object> {
    
        @Override
        protected Object doInBackground(Object... params) {
        	try {
        		String messageId = params[0].toString();
        		
	        	// The "vstream" attachment body is the stream URL, decoded with the platform
	        	// default charset. Any code other than 200, or an exception, yields null.
	        	DownloadResult response = ObderixApi.GetMessageAttachment(messageId, "vstream");
	        	if (response.ResponseCode == 200) {
	        		return new String(response.Data);
	        	}
        	}
        	catch (Exception e) {
        		CommonBase.DebugLog(null, e);
        	}

            return null;
        }

        protected void onPreExecute() {
        }

        protected void onPostExecute(Object result) {
            try {
            	// The overlay is hidden before the null check, so a failed lookup leaves an empty
            	// player instead of a spinner that never stops.
            	_floProgress.setVisibility(View.GONE);
            	
            	if (result != null) {
            		String url = result.toString();
            		// Same parameter rule as the direct URL path in onCreate.
            		url += (url.contains("?") ? "&" : "?") + "androidhls=true";
            		
            		MediaController mediaController = new MediaController(ChatAttachmentVStream.this);
                	mediaController.setAnchorView(_videoView);

                	_videoView.setMediaController(mediaController);
                	_videoView.setVideoURI(Uri.parse(url));
                	_videoView.start();
            	}
            }
        	catch (Exception e) {
        		CommonBase.DebugLog(null, e);
        	}
        }
    }
}
