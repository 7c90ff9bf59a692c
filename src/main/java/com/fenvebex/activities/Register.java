package com.fenvebex.activities;

import android.content.Intent;
import android.content.SharedPreferences;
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
 * Turns the demo account into an e-mail account. The server keeps the account waiting until the
 * address is confirmed; the e-mail and password a later start logs on with are stored, and
 * waitingForActivation makes the menu and the chat open RegisterConfirm from now on.
 */
public class Register extends BaseActivity {

	public class AsyncRegister extends AsyncTask<Object, Void, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			try {
				// The server refuses an address only when another account has it (415).
				if (!ObderixApi.PostCustomerProperty("email", params[0].toString()))
					return 415;
				if (!ObderixApi.PostCustomerProperty("password", params[1].toString()))
					return 404;
				SharedPreferences.Editor e = CommonBase.AppSettings.edit();
				e.putString("obderixEmail", params[0].toString());
				e.putString("obderixPassword", params[1].toString());
				e.putBoolean("waitingForActivation", true);
				e.commit();
				return 200;
			} catch (Exception ex) {
				CommonBase.DebugLog("Register", ex);
			}
			return 404;
		}

		protected void onPreExecute() {
			showProgressDialog();
		}

		protected void onPostExecute(Object result) {
			dismissProgressDialog();
			int code = (Integer)result;
			if (code == 200) {
				startActivity(new Intent(Register.this, RegisterConfirm.class));
				finish();
				return;
			}
			String errorMessage = getResources().getString(code == 415 ? R.string.register_email_used : R.string.register_server_error);
			CommonDialog cdi = new CommonDialog(Register.this, getResources().getString(R.string.error), errorMessage);
			cdi.SetButtons(null, null, new CommonDialogButton(Register.this, CommonDialogButton.DialogButton.OKAY, CommonDialogButton.DialogButtonPosition.CENTER));
			cdi.Show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		CommonBase.CheckRestart(this);

		FrameLayout flo_register = (FrameLayout)findViewById(R.id.flo_register);
		flo_register.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String email = ((TTFEditText)findViewById(R.id.etx_email)).getText().toString().trim();
				String password = ((TTFEditText)findViewById(R.id.etx_password)).getText().toString();
				// The same checks as Logon.
				if (email.length() > 5 && email.contains("@") && email.contains(".") && password.length() > 3) {
					new AsyncRegister().execute(email, password);
				} else {
					Toast msg = Toast.makeText(Register.this, getResources().getString(R.string.register_account_invalid), Toast.LENGTH_LONG);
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
