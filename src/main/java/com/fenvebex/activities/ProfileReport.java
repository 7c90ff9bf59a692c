/*
 * Collects a written reason and sends it as a report on either a message or a profile. onCreate
 * reads the target ids from the intent extras and wires the cancel and save buttons. The save
 * button checks the reason length, then starts AsyncSaveReport, which calls ObderixApi off the UI
 * thread. On a true result the activity finishes; otherwise it shows an error toast. The back key
 * is swallowed, so the screen closes only through cancel or a successful save.
 */
package com.fenvebex.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.fenvebex.common.BaseActivity;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.controls.CommonDialog;
import com.fenvebex.controls.CommonDialogButton;
import com.fenvebex.controls.TTFEditText;
import com.fenvebex.views.R;

/**
 * 
 * Activity that let the user add a report reason when reporting something 
 *
 */
public class ProfileReport extends BaseActivity {
	
	private ProgressDialog dialog = null;
	private Activity ActivityInstance = null;
	
	private String _MessageId = null;
	private String _ProfileId = null;
	 
	/**
	 * Runs one report submission, with the reason text passed as the first execute argument. Any
	 * exception or non-true result ends in the error toast and leaves the screen open for a retry.
	 */
	public class AsyncSaveReport extends AsyncTask<Object, String, Object> {					
			        
		@Override
		protected Object doInBackground(Object... arg0) {										
			
			try
			{
				// A profile ("profileId") is reported with the reason as the flag value.
				if (_MessageId == null && _ProfileId != null) {
					return ObderixApi.FlagProfile(_ProfileId, "report", arg0[0].toString());
				}
				return ObderixApi.FlagMessage(_MessageId, "report", "", arg0[0].toString());
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog(null, ex);
			}	        
			
			// The exception has already been logged here, and false makes onPostExecute show the
			// error toast.
			return false;
		}
		
		@Override
		protected void onPreExecute() {
		  showProgressDialog();
		}
		
		@Override
		protected void onPostExecute(Object result) {
			dismissProgressDialog();	
			// Boolean.TRUE.equals treats a null or non-Boolean result as failure without needing a
			// cast.
			if (Boolean.TRUE.equals(result)) {
				finish();
			} else {
				Toast.makeText(ProfileReport.this, getResources().getString(R.string.register_server_error), Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.postingreport);
        
        ActivityInstance = this;
        
        CommonBase.CheckRestart(this);
        
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        
        try
        {
        	// Both ids are optional, and a missing key leaves its id null. Which ids are null
        	// decides the branch taken in doInBackground.
        	Bundle extras = getIntent().getExtras(); 
			if(extras != null)
			{			
				if (extras.containsKey("messageId"))
				{				
					_MessageId = extras.getString("messageId");
				}			
				if (extras.containsKey("profileId"))
				{
					_ProfileId = extras.getString("profileId");
				}
			}				
        }
        catch (Exception ex)
        {
        	CommonBase.DebugLog(null, ex);
        }
                
        FrameLayout flo_cancel = (FrameLayout)findViewById(R.id.flo_cancel);		
        flo_cancel.setOnClickListener(new FrameLayout.OnClickListener() { 
			  
    		@Override
			public void onClick(View v) {
    			finish();
    		}
    	});
        
        FrameLayout flo_save = (FrameLayout)findViewById(R.id.flo_save);		
        flo_save.setOnClickListener(new FrameLayout.OnClickListener() { 
			  
    		@Override
			public void onClick(View v) {
    			EditText etx_report = (TTFEditText)findViewById(R.id.etx_report);
    			// The check counts characters of the raw text, whitespace included. For example,
    			// 49 characters shows the error dialog and 50 submits the report.
    			if (etx_report.getText().toString().length() < 50)
    			{
    				CommonDialog cdi = new CommonDialog(ProfileReport.this, 
    						getResources().getString(R.string.error),
    						getResources().getString(R.string.profile_report_need_reason));
    				
    				cdi.SetButtons(null, null, new CommonDialogButton(ProfileReport.this, CommonDialogButton.DialogButton.OKAY, CommonDialogButton.DialogButtonPosition.CENTER));    				
					cdi.Show();
    			}
    			else
    			{
    				AsyncSaveReport a = new AsyncSaveReport();
    				a.execute(etx_report.getText().toString());
    			}
    		}
    	});
    }
	
	
	/**
     * Disable back button
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
          if ((keyCode == KeyEvent.KEYCODE_BACK))
          {
              return true; //because I handled the event
          }

          // Only the back key is consumed; every other key keeps its default handling.
          return super.onKeyDown(keyCode, event);
    }
    
    @Override
	protected void onResume() {
		// Both lifecycle hooks run the CommonBase handler before the superclass call.
		CommonBase.HandleResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		CommonBase.HandlePause(this);
		super.onPause();
	}
	
}
