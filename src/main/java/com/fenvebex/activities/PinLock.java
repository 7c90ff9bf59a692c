/*
 * Runs a two-step PIN entry on one field and one OK button. _FirstPin holds the first entry
 * between taps: while it is null the next tap is a first entry, and once it holds a value the next
 * tap is the confirmation. A matching confirmation saves the PIN to settings and finishes. A
 * mismatch resets both the field and _FirstPin and shows an error dialog.
 */
package com.fenvebex.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.fenvebex.common.BaseActivity;
import com.fenvebex.common.CommonBase;
import com.fenvebex.controls.CommonDialog;
import com.fenvebex.controls.CommonDialogButton;
import com.fenvebex.controls.TTFEditText;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.views.R;

/**
 * Sets the PIN of the PIN protection (started by SystemSettings with "INITPIN"): the new PIN is
 * entered twice; when both agree it is stored (pref obderixPinCode) and the screen returns RESULT_OK.
 */
public class PinLock extends BaseActivity {

	/**
	 * Null until a first entry of at least four characters is accepted, and cleared again on a
	 * mismatch.
	 */
	private String _FirstPin = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pinlock);
		CommonBase.CheckRestart(this);

		final TTFEditText etx_pin = (TTFEditText)findViewById(R.id.etx_pin);
		final TTFTextView txv_hint = (TTFTextView)findViewById(R.id.txv_hint);

		FrameLayout flo_ok = (FrameLayout)findViewById(R.id.flo_ok);
		flo_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String pin = etx_pin.getText().toString();
				if (_FirstPin == null) {
					// Only the first entry is length-checked and the confirmation just has to
					// equal it: "1234" then "1234" saves, while "1234" then "1243" starts over.
					if (pin.length() < 4) {
						Toast msg = Toast.makeText(PinLock.this, getResources().getString(R.string.pinlock_too_short), Toast.LENGTH_LONG);
						msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
						msg.show();
						return;
					}
					_FirstPin = pin;
					etx_pin.setText("");
					txv_hint.setText(getResources().getString(R.string.pinlock_confirm));
				} else if (pin.equals(_FirstPin)) {
					SharedPreferences.Editor e = CommonBase.AppSettings.edit();
					// The PIN is stored as typed, and commit writes it before RESULT_OK is set.
					e.putString("obderixPinCode", pin);
					e.commit();
					setResult(RESULT_OK);
					finish();
				} else {
					// Start again with a new first entry.
					_FirstPin = null;
					etx_pin.setText("");
					txv_hint.setText(getResources().getString(R.string.pinlock_enter));
					CommonDialog cdi = new CommonDialog(PinLock.this, getResources().getString(R.string.error), getResources().getString(R.string.pinlock_mismatch));
					cdi.SetButtons(null, null, new CommonDialogButton(PinLock.this, CommonDialogButton.DialogButton.OKAY, CommonDialogButton.DialogButtonPosition.CENTER));
					cdi.Show();
				}
			}
		});

		ImageView img_goback = (ImageView)findViewById(R.id.img_goback);
		img_goback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaving by the back arrow stores nothing and reports RESULT_CANCELED.
				setResult(RESULT_CANCELED);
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
