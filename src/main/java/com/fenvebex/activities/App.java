package com.fenvebex.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.fenvebex.common.BaseActivity;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.common.ObderixSession;
import com.fenvebex.service.AppService;
import com.fenvebex.slider.SlidingWrapper;

/**
 * The launcher: initialises the app, lets a new device register (RegisterDemo) or reopens the
 * session of the stored account, syncs, starts the background service and then SlidingWrapper.
 */
public class App extends BaseActivity {

	private static final int ACTION_REGISTER = 1;
	private static final int ACTION_LOGON = 9;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CommonBase.Init(App.this);
		CommonBase.CheckRestart(App.this);

		if (savedInstanceState != null)
			return;
		// every sign-up and log-on path stores the nickname
		if (CommonBase.AppSettings.getString("obderixNickname", null) == null)
			startActivityForResult(new Intent(App.this, RegisterDemo.class), ACTION_REGISTER);
		else
			new AsyncStart().execute(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		CommonBase.HandleResume(App.this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		CommonBase.HandlePause(App.this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK)
			new AsyncStart().execute(false);
		else
			finish();
	}

	/**
	 * Reopens the session (param true) and syncs; the result is the refused session's code, or
	 * null when SlidingWrapper can start.
	 */
	public class AsyncStart extends AsyncTask<Boolean, Void, String> {

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected String doInBackground(Boolean... params) {
			try {
				if (params[0]) {
					String session;
					if (CommonBase.AppSettings.getBoolean("fb_account", false))
						session = ObderixApi.SessionInit_Facebook(CommonBase.AppSettings.getString("obderixFacebookId", ""), CommonBase.AppSettings.getString("obderixFacebookToken", ""));
					else if (CommonBase.AppSettings.getBoolean("obderixDemoMode", false))
						session = ObderixApi.SessionInit();
					else
						session = ObderixApi.SessionInit(CommonBase.AppSettings.getString("obderixEmail", ""), CommonBase.AppSettings.getString("obderixPassword", ""));
					if (session == null || session.length() <= 3)
						return session == null ? "404" : session;
					CommonBase.CurrentSession = new ObderixSession();
					CommonBase.CurrentSession.Initialise(session);
				}
				CommonBase.CurrentSync.Sync(false, false);
			} catch (Exception ex) {
				CommonBase.DebugLog("App", ex);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			dismissProgressDialog();
			if (result != null) {
				// the stored account was refused: log on again (e-mail) or register anew
				if (CommonBase.AppSettings.getBoolean("fb_account", false) || CommonBase.AppSettings.getBoolean("obderixDemoMode", false))
					startActivityForResult(new Intent(App.this, RegisterDemo.class), ACTION_REGISTER);
				else
					startActivityForResult(new Intent(App.this, Logon.class).putExtra("email", CommonBase.AppSettings.getString("obderixEmail", "")), ACTION_LOGON);
				return;
			}
			startService(new Intent(App.this, AppService.class));
			startActivity(new Intent(App.this, SlidingWrapper.class));
			finish();
		}
	}
}
