package com.fenvebex.activities;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.fenvebex.common.BaseActivity;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.views.R;

import java.util.ArrayList;

/**
 * Waits for the e-mail confirmation of an account made with Register. It asks the server whether
 * the own profile is confirmed (on opening and on the check button); once it is, the account counts
 * as confirmed (obderixAccountConfirmed), which removes the Register row from the menu.
 */
public class RegisterConfirm extends BaseActivity {

	private boolean _UserAsked = false;

	public class AsyncConfirmCheck extends AsyncTask<Object, Void, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			try {
				ArrayList<FenvebexCustomer> profiles = ObderixApi.ExtendedProfile(null);
				if (profiles != null && profiles.size() > 0 && "true".equals(profiles.get(0).emailConfirmed)) {
					CommonBase.MyProfile = profiles.get(0);
					SharedPreferences.Editor e = CommonBase.AppSettings.edit();
					e.putBoolean("obderixAccountConfirmed", true);
					e.putBoolean("obderixDemoMode", false);
					e.putBoolean("waitingForActivation", false);
					e.commit();
					return true;
				}
			} catch (Exception ex) {
				CommonBase.DebugLog("RegisterConfirm", ex);
			}
			return false;
		}

		protected void onPreExecute() {
			if (_UserAsked)
				showProgressDialog();
		}

		protected void onPostExecute(Object result) {
			dismissProgressDialog();
			if ((Boolean)result) {
				Toast.makeText(RegisterConfirm.this, getResources().getString(R.string.registerconfirm_done), Toast.LENGTH_LONG).show();
				setResult(RESULT_OK);
				finish();
			} else if (_UserAsked) {
				Toast.makeText(RegisterConfirm.this, getResources().getString(R.string.registerconfirm_pending), Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registerconfirm);
		CommonBase.CheckRestart(this);

		TTFTextView txv_email = (TTFTextView)findViewById(R.id.txv_email);
		if (CommonBase.AppSettings != null)
			txv_email.setText(CommonBase.AppSettings.getString("obderixEmail", ""));

		FrameLayout flo_check = (FrameLayout)findViewById(R.id.flo_check);
		flo_check.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_UserAsked = true;
				new AsyncConfirmCheck().execute();
			}
		});

		ImageView img_goback = (ImageView)findViewById(R.id.img_goback);
		img_goback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		new AsyncConfirmCheck().execute();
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
}
