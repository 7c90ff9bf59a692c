/*
 * Sign-in screen that checks the typed email and password, then logs in on a background thread
 * through ObderixApi.SessionInit. On success it puts a new ObderixSession and the extended profile
 * into CommonBase statics and writes the account values to CommonBase.AppSettings. Demo-mode users
 * are then sent on to the App activity, and everyone else returns RESULT_OK to the caller.
 * Failures go through OnRegisterError, which picks a message from the returned code and shows it
 * in a dialog. The static ActivityInstance set in onCreate is how worker-thread code posts back to
 * the UI thread, so it must be set before any click can start a login.
 */
package com.fenvebex.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.fenvebex.common.BaseActivity;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.common.ObderixSession;
import com.fenvebex.controls.CommonDialog;
import com.fenvebex.controls.CommonDialogButton;
import com.fenvebex.controls.TTFEditText;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.views.R;

public class Logon extends BaseActivity {

	/**
	 * Set in onCreate and used by OnRegisterError and the login thread to reach the UI thread.
	 */
	private static Activity ActivityInstance = null;
	private static ProgressDialog dialog = null;
		
	/** 
	 * Handles the registration error
	 * @param code Error code
	 */
	public void OnRegisterError(final int code)
	{	
		// Callers include the background login thread, so the dialog work is posted to the UI
		// thread, where views and dialogs may be touched.
		ActivityInstance.runOnUiThread(new Runnable() {
     	    public void run() {
     	    	
     	    	dismissProgressDialog();
     	    	
     	    	String errorHeading = getResources().getString(R.string.register_server_error);
     	    	// Both texts start as the generic server error, so any code not in the switch
     	    	// keeps that message, including -1 from a caught exception.
     	    	String errorMessage = getResources().getString(R.string.register_server_error);
				
				// For example, 421 shows the wrong email/password text, while 401 and 416 both
				// show the confirmed-email error.
				switch (code)				
				{
				case 404:
					errorMessage = getResources().getString(R.string.register_server_error);
					break;
				case 421:
					errorMessage = getResources().getString(R.string.login_wrong_email_password);
					break;
				case 401:
					errorMessage = getResources().getString(R.string.register_confirmed_email_error);
					break;
				case 416:
					errorMessage = getResources().getString(R.string.register_confirmed_email_error);
					break;
				case 414:
					errorMessage = getResources().getString(R.string.register_nick_invalid);
					break;
				case 409:
					errorMessage = getResources().getString(R.string.register_nick_taken);
					break;
				case 415:
					errorMessage = getResources().getString(R.string.register_email_used);
					break;
				}
				
				CommonDialog cdi = new CommonDialog(Logon.this, 
		        		getResources().getString(R.string.error),
						errorMessage);
				
				// Only the centre slot gets a button, a single OK; the other two slots stay empty.
				cdi.SetButtons(null, null, new CommonDialogButton(Logon.this, CommonDialogButton.DialogButton.OKAY, CommonDialogButton.DialogButtonPosition.CENTER));
				
				cdi.Show();
     	    }
		});
	}
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logon);
        
        // Stored before the click handlers are attached, so later callbacks can post to this
        // instance.
        ActivityInstance = Logon.this;
        
        CommonBase.CheckRestart(Logon.this);
        
        // A caller can prefill the email field by passing an "email" extra.
        Bundle extras = getIntent().getExtras(); 
		if(extras != null){
			if (extras.containsKey("email"))
			{
				TTFEditText etx_email = (TTFEditText)findViewById(R.id.etx_email);
		        etx_email.setText(extras.getString("email"));
			}
			
		}
		
		// The keyboard is shown as soon as the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        
        TTFTextView ttx = (TTFTextView)findViewById(R.id.txv_titel);
        ttx.setTextSize(25f);
	
        ttx = (TTFTextView)findViewById(R.id.txv_email_forgot_password_suffix);
        ttx.setText("?");
        
        TTFTextView txv_email_forgot_password = (TTFTextView)findViewById(R.id.txv_email_forgot_password);
        // Hides the keyboard and opens the Password screen with whatever email is currently typed;
        // this screen stays on the stack.
        txv_email_forgot_password.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View v) {
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		    	InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		    	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		    			    	
		    	EditText txt_email = (TTFEditText)findViewById(R.id.etx_email);
		    	
		    	Intent intent = new Intent(Logon.this, Password.class);
		    	intent.putExtra("email", txt_email.getText().toString());
		    	startActivity(intent);
			}        	
        });
        
        ImageView img_goback = (ImageView)findViewById(R.id.img_goback);
		img_goback.setOnClickListener(new OnClickListener()
		{		
			@Override
			public void onClick(View v) {
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		    	InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		    	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		    	// -2 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell
		    	// that the back image was used.
		    	setResult(-2);
				finish();			
			}		
		});
        
        FrameLayout btn_logon = (FrameLayout)findViewById(R.id.btn_logon);
        btn_logon.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View arg0) {			
		        // The event is sent before validation, so every tap is counted, including taps
		        // with invalid input.
		        EasyTracker easyTracker = EasyTracker.getInstance(Logon.this);		        
		        easyTracker.send(MapBuilder.createEvent("actions",     // Event category (required)
		            "Logon account",  // Event action (required)
		            null,   // Event label
		            null)            // Event value
		            .build()
		        );		        
				
				EditText etx_password = (TTFEditText)findViewById(R.id.etx_password);
				EditText etx_email = (TTFEditText)findViewById(R.id.etx_email);
				if (
					(etx_email.getText().length() > 5) && 
					(etx_email.getText().toString().contains("@")) && 
					(etx_email.getText().toString().contains(".")) &&
					(etx_password.getText().length() > 3)
					)
				{
					showProgressDialog();
						
					// The network calls run off the UI thread, and every result is posted back
					// through ActivityInstance.
					new Thread(new Runnable(){
					    public void run() { 
					    	try
							{
					    		TTFEditText txt_password = (TTFEditText)findViewById(R.id.etx_password);
					    		TTFEditText txt_email = (TTFEditText)findViewById(R.id.etx_email);
					    		
								String session = ObderixApi.SessionInit(txt_email.getText().toString(), txt_password.getText().toString());
								
								// A result longer than 3 characters is taken as a session string;
								// a shorter one is parsed as an error code. For example, "421"
								// becomes OnRegisterError(421), and a non-numeric short result
								// throws, which ends in OnRegisterError(-1).
								if (session.length() > 3) 
								{							
									// Read before the editor below sets the flag to false, so the
									// branch further down still sees the old value.
									boolean inDemoMode = CommonBase.AppSettings.getBoolean("obderixDemoMode", false);
									
									// set the apps session 
									CommonBase.CurrentSession = new ObderixSession();
									CommonBase.CurrentSession.Initialise(session);

									// now read the extended Profile
									CommonBase.MyProfile = ObderixApi.ExtendedProfile(null).get(0);
									
									// Stores the email, password, nickname and identifier, and
									// clears the demo and activation-wait flags; commit writes
									// them synchronously.
									SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
									editor.putBoolean("obderixAccountConfirmed", true);																		
									editor.putString("obderixNickname", CommonBase.MyProfile.nickname);
									editor.putString("obderixEmail", txt_email.getText().toString());							
									editor.putString("obderixPassword", txt_password.getText().toString());
									editor.putString("obderixIdentifier", CommonBase.MyProfile.identifier);
									editor.putBoolean("obderixDemoMode", false);
									editor.putBoolean("waitingForActivation", false);
									editor.commit();	
									
									if (inDemoMode)
									{
										// Demo users are sent to the App activity, which is
										// addressed by a component name built from the CommonBase
										// namespaces, instead of returning a result.
										final Intent intent = new Intent().setComponent(new ComponentName(CommonBase.APPNAMESPACE, (CommonBase.ACTIVITIESNAMESPACE + 
											      		".App")));
												
										ActivityInstance.runOnUiThread(new Runnable() {
											public void run() {
												dismissProgressDialog();
												startActivity(intent);
												finish();
											}
										});
									}	
									else
									{										
										// Normal sign-in hides the keyboard and returns RESULT_OK
										// to whichever screen started this one.
										ActivityInstance.runOnUiThread(new Runnable() {
									     	    public void run() {
									     	    	dismissProgressDialog();
									     	    	
									     	    	EditText etx_password = (TTFEditText)findViewById(R.id.etx_password);
									     	    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
											    	InputMethodManager imm = (InputMethodManager)etx_password.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
											    	imm.hideSoftInputFromWindow(etx_password.getWindowToken(), 0);
											    	
											    	setResult(RESULT_OK);
											    	finish();	
									     	    }
										});
									}
								}
								else
									OnRegisterError(Integer.parseInt(session));
							}
							catch (Exception ex)
							{	
								// Any failure in the login, profile or settings steps is logged
								// and shown as the generic server error.
								CommonBase.DebugLog(null, ex);
								OnRegisterError(-1);
							}
					    }
					  }).start();	
				}
				else
				{
					Toast msg = Toast.makeText(Logon.this, getResources().getString(R.string.login_wrong_email_password),Toast.LENGTH_LONG);
					// Halving the default offsets pulls the toast toward the exact centre.
					msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
					msg.show();
				}
			}
        });
    }
    
    @Override
	protected void onResume() {
		// The CommonBase hook runs before the framework's own resume.
		CommonBase.HandleResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		CommonBase.HandlePause(this);
		super.onPause();
	}
    
}
