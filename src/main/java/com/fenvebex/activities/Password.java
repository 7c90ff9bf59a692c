/*
 * Sends a password reset request for an e-mail address and reports the outcome in a dialog. The
 * address is prefilled from the extras and checked with a simple format test when send is pressed.
 * It is then passed to AsyncPasswordReset, whose status code picks the dialog title and text. Only
 * a successful request closes the screen, once the dialog is confirmed; an error leaves the screen
 * open for another try.
 */
package com.fenvebex.activities;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.fenvebex.common.BaseActivity;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.controls.CommonDialog;
import com.fenvebex.controls.CommonDialogButton;
import com.fenvebex.controls.TTFEditText;
import com.fenvebex.views.R;

/**
 * Forgot password: asks the server to send a new password to the e-mail address that Logon hands
 * over in the extra "email".
 */
public class Password extends BaseActivity {

	public class AsyncPasswordReset extends AsyncTask<Object, Void, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			try {
				// The call's status code is the result; onPostExecute casts it to Integer.
				return ObderixApi.PostPasswordReset(params[0].toString());
			} catch (Exception ex) {
				CommonBase.DebugLog("Password", ex);
			}
			// Any exception is reported as 404 and is therefore shown as a server error.
			return 404;
		}

		protected void onPreExecute() {
			showProgressDialog();
		}

		protected void onPostExecute(Object result) {
			dismissProgressDialog();
			int code = (Integer)result;
			String message = getResources().getString(R.string.register_server_error);
			// 200 means sent and 421 means an unknown address; every other code keeps the generic
			// server-error text.
			if (code == 200)
				message = getResources().getString(R.string.password_sent);
			else if (code == 421)
				message = getResources().getString(R.string.password_unknown_email);
			CommonDialog cdi = new CommonDialog(Password.this,
					getResources().getString(code == 200 ? R.string.password_title : R.string.error), message);
			cdi.SetButtons(null, null, new CommonDialogButton(Password.this, CommonDialogButton.DialogButton.OKAY, CommonDialogButton.DialogButtonPosition.CENTER));
			if (code == 200) {
				// Only the success dialog gets a listener that also closes the activity.
				cdi.setOnButtonListener(new CommonDialog.ButtonListener() {
					@Override
					public void onClicked(Dialog d, CommonDialogButton b) {
						d.dismiss();
						finish();
					}
				});
			}
			cdi.Show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password);
		CommonBase.CheckRestart(this);

		final TTFEditText etx_email = (TTFEditText)findViewById(R.id.etx_email);
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("email"))
			etx_email.setText(extras.getString("email"));

		FrameLayout flo_send = (FrameLayout)findViewById(R.id.flo_send);
		flo_send.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String email = etx_email.getText().toString().trim();
				// The same address check as Logon.
				if (email.length() > 5 && email.contains("@") && email.contains(".")) {
					new AsyncPasswordReset().execute(email);
				} else {
					Toast msg = Toast.makeText(Password.this, getResources().getString(R.string.password_email_invalid), Toast.LENGTH_LONG);
					// Centers the toast and halves its default offsets.
					msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
					msg.show();
				}
			}
		});

		ImageView img_goback = (ImageView)findViewById(R.id.img_goback);
		img_goback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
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
