/*
 * Geocodes a typed city name into a stored home position and reports it to the server. Both the
 * keyboard Done action and the save button start AsyncHomebaseSave with the current text. The task
 * runs the geocoding, the settings writes and the server update off the UI thread, and returns the
 * stored city name or null. onPostExecute shows a no-results dialog when the result is null and
 * otherwise finishes with RESULT_OK. The field is prefilled with the stored city when settings are
 * available.
 */
package com.fenvebex.activities;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.fenvebex.common.BaseActivity;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.MyLocationManager;
import com.fenvebex.controls.CommonDialog;
import com.fenvebex.controls.CommonDialogButton;
import com.fenvebex.controls.TTFEditText;
import com.fenvebex.views.R;

import java.util.HashMap;

/**
 * Lets the user set a home city when no location is known. The city is geocoded and stored as
 * obderixCity / obderixCityLat / obderixCityLng, the home base that CommonBase.GetLocation falls
 * back to. Returns RESULT_OK once it is set, and -2 from the back arrow.
 */
public class Homebase extends BaseActivity {

	public class AsyncHomebaseSave extends AsyncTask<Object, Void, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			try {
				// Blank or whitespace-only input is rejected without a network call and ends in
				// the no-results dialog.
				if (params[0].toString().trim().equals(""))
					return null;
				HashMap<String, Object> pos = CommonBase.Geocode(params[0].toString().trim());
				// A result without both coordinates counts as no match, so nothing is written.
				if (pos == null || pos.get("lat") == null || pos.get("lng") == null)
					return null;
				// When the geocoder returns a locality, that name is stored even if the user typed
				// something else; otherwise the trimmed input is kept.
				String city = pos.get("locality") != null ? pos.get("locality").toString() : params[0].toString().trim();
				SharedPreferences.Editor e = CommonBase.AppSettings.edit();
				e.putString("obderixCity", city);
				e.putString("obderixCityLat", pos.get("lat").toString().trim());
				e.putString("obderixCityLng", pos.get("lng").toString().trim());
				// The country code is written only when the geocoder returns one; otherwise any
				// earlier value stays.
				if (pos.get("countryIso") != null)
					e.putString("obderixCountry", pos.get("countryIso").toString());
				// commit writes synchronously on this background thread, so the values are saved
				// before RESULT_OK reaches the caller.
				e.commit();
				// The server searches around my position, so it learns the home base as RegisterDemo does.
				try {
					// A failure in this block is only logged; the settings are already saved and
					// the city is still returned.
					Location loc = new Location("HOMEBASE");
					loc.setLatitude(Double.parseDouble(pos.get("lat").toString()));
					loc.setLongitude(Double.parseDouble(pos.get("lng").toString()));
					MyLocationManager.updateServerPosition(loc);
				} catch (Exception ex) {
					CommonBase.DebugLog("Homebase", ex);
				}
				return city;
			} catch (Exception ex) {
				CommonBase.DebugLog("Homebase", ex);
			}
			return null;
		}

		protected void onPreExecute() {
			showProgressDialog();
		}

		protected void onPostExecute(Object result) {
			dismissProgressDialog();
			if (result == null) {
				// A null result covers blank input, a failed geocoding match and any exception
				// alike.
				CommonDialog dialog = new CommonDialog(Homebase.this,
						getResources().getString(R.string.error),
						getResources().getString(R.string.register_city_no_results));
				dialog.SetButtons(null, null, new CommonDialogButton(Homebase.this, CommonDialogButton.DialogButton.OKAY, CommonDialogButton.DialogButtonPosition.CENTER));
				dialog.Show();
				return;
			}
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homebase);
		CommonBase.CheckRestart(this);

		final TTFEditText etx_city = (TTFEditText)findViewById(R.id.etx_city);
		if (CommonBase.AppSettings != null)
			etx_city.setText(CommonBase.AppSettings.getString("obderixCity", ""));
		etx_city.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE)
					new AsyncHomebaseSave().execute(etx_city.getText().toString());
				// Returning false lets the keyboard's default Done handling run as well.
				return false;
			}
		});

		FrameLayout flo_save = (FrameLayout)findViewById(R.id.flo_save);
		flo_save.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new AsyncHomebaseSave().execute(etx_city.getText().toString());
			}
		});

		ImageView img_goback = (ImageView)findViewById(R.id.img_goback);
		img_goback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(-2);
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
