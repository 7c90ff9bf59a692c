/*
 * Downloads a chat message's video attachment into the local cache and plays it from the saved
 * file. onCreate shows the progress overlay and, if a "message_id" extra is present, starts
 * AsyncVideoLoad with it. On a worker thread the task fetches the "video" attachment, writes it
 * through CommonBase.CurrentCache.WriteCachedFile, records the file in the cache_common table and
 * returns the local path. onPostExecute then hides the overlay and plays that path in a fullscreen
 * VideoView with a MediaController.
 */
package com.fenvebex.activities;

import android.database.sqlite.SQLiteDatabase;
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

import java.io.File;

public class ChatAttachmentVideo extends BaseActivity {
	private MessageTimeView drawView;
	private String _MessageId = null;
	private VideoView _videoView;
	private FrameLayout _floProgress = null;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.chatattachmentvideo);
        CommonBase.CheckRestart(this);
        
        _floProgress = (FrameLayout) findViewById(R.id.flo_progress);
        _videoView = (VideoView)findViewById(R.id.videoview);
        
        _floProgress.setVisibility(View.VISIBLE);
        
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("message_id")) {
        	_MessageId = extras.getString("message_id");
        	
        	AsyncVideoLoad asyncTask = new AsyncVideoLoad();        	
    		asyncTask.execute(extras.getString("message_id"));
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
    
    
    public class AsyncVideoLoad extends AsyncTask<Object, Object, Object> {
    	/**
    	 * Holds the downloaded bytes; it is set only when the server answers 200.
    	 */
    	private byte[] imageData = null;
    	
        @Override
        protected Object doInBackground(Object... params) {
        	String path = null;
            try {
            	String messageId = params[0].toString();
        		SQLiteDatabase cacheDb = CommonBase.DatabaseHelper.getWritableDatabase();	
        		cacheDb.rawQuery("SELECT id, localuri FROM cache_common WHERE picUrl=?;", new String[] { "message_video_" + messageId + ".mp4" }).close();
        		
	        	DownloadResult response = ObderixApi.GetMessageAttachment(messageId, "video");
	        	if (response.ResponseCode == 200) {
	        		imageData = response.Data;
	        		
	        		// For message id 42 the file is named "message_video_42.mp4". The same name is
	        		// stored as the picUrl key of the cache row.
	        		String filename = "message_video_" + messageId + ".mp4";
		        	File f = CommonBase.CurrentCache.WriteCachedFile(imageData, filename, true);
	        		
	                // Each successful download inserts a new row holding SQLite's current UTC
	                // time, the file's absolute path as localuri and the file name as picUrl.
	                cacheDb.execSQL("INSERT INTO cache_common (created, localuri, picUrl) VALUES (DATETIME('now'), ?, ?);", new String[] { f.getAbsolutePath(), filename });
	                // The path is returned only after both the file write and the insert succeed.
	                // An exception in either step is logged and leaves path null, so nothing
	                // plays.
	                path = f.getPath();
	        	}
        	}
        	catch (Exception e) {
        		CommonBase.DebugLog(null, e);
        	}
        	
            return path;
        }

        protected void onPreExecute() {
        }

        protected void onPostExecute(Object result) {
            try {
            	// The overlay is hidden before the null check, so it is cleared even when the
            	// download failed.
            	_floProgress.setVisibility(View.GONE);
            	
            	if (result != null) {
            		MediaController mediaController = new MediaController(ChatAttachmentVideo.this);
		        	mediaController.setAnchorView(_videoView);
		
		        	_videoView.setMediaController(mediaController);
		        	// Plays from the local file written in doInBackground rather than streaming
		        	// from the server.
		        	_videoView.setVideoPath(result.toString());
		        	_videoView.start();
            	}
            }
        	catch (Exception e) {
        		CommonBase.DebugLog(null, e);
        	}
        }
    }
}
