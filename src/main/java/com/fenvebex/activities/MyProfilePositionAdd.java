/*
 * Turns a name and an address typed by the user into a stored profile position. The save button
 * hands both texts to AsyncPositionSave. That task geocodes the address, builds the position map,
 * asks the sync layer to add it, and returns the new id or null. An error shows a no-results
 * dialog and keeps the screen open; a success, the back arrow and the system back key all leave
 * through Finish.
 */
package com.fenvebex.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fenvebex.common.BaseActivity;
import com.fenvebex.common.CommonBase;
import com.fenvebex.controls.CommonDialog;
import com.fenvebex.controls.CommonDialogButton;
import com.fenvebex.controls.TTFEditText;
import com.fenvebex.views.R;

import java.util.HashMap;

/**
 * Adds a position to MyProfilePositions: the address typed is geocoded and stored with
 * ObderixSync.AddPosition. SlidingWrapper reads "Id" from the result for request 4321 whatever the
 * result code, so every way out returns an Intent with "Id" (the new row, or "" when none).
 */
public class MyProfilePositionAdd extends BaseActivity {

	public class AsyncPositionSave extends AsyncTask<Object, Void, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			try {
				// params[0] is the name and params[1] the address; only a blank address is
				// rejected.
				if (params[1].toString().trim().equals(""))
					return null;
				HashMap<String, Object> pos = CommonBase.Geocode(params[1].toString().trim());
				if (pos == null || pos.get("lat") == null || pos.get("lng") == null)
					return null;
				String city = pos.get("locality") != null ? pos.get("locality").toString() : params[1].toString().trim();
				HashMap<String, Object> position = new HashMap<String, Object>();
				// An empty name falls back to the city, so a blank name with locality
				// "Springfield" stores the name "Springfield".
				position.put("name", params[0].toString().trim().equals("") ? city : params[0].toString().trim());
				position.put("geo_lat", pos.get("lat").toString().trim());
				position.put("geo_lng", pos.get("lng").toString().trim());
				position.put("city", city);
				// The street is the full address line when the geocoder supplies one, and empty
				// otherwise.
				position.put("street", pos.get("addressLine") != null ? pos.get("addressLine").toString() : "");
				// Whatever AddPosition returns becomes the id; a null return shows the error
				// dialog, the same as a failed lookup.
				return CommonBase.CurrentSync.AddPosition(position);
			} catch (Exception ex) {
				CommonBase.DebugLog("MyProfilePositionAdd", ex);
			}
			return null;
		}

		protected void onPreExecute() {
			showProgressDialog();
		}

		protected void onPostExecute(Object result) {
			dismissProgressDialog();
			if (result == null) {
				CommonDialog dialog = new CommonDialog(MyProfilePositionAdd.this,
						getResources().getString(R.string.error),
						getResources().getString(R.string.register_city_no_results));
				dialog.SetButtons(null, null, new CommonDialogButton(MyProfilePositionAdd.this, CommonDialogButton.DialogButton.OKAY, CommonDialogButton.DialogButtonPosition.CENTER));
				dialog.Show();
				return;
			}
			// The toString of the returned id becomes the "Id" extra.
			Finish(RESULT_OK, result.toString());
		}
	}

	/**
	 * Sets the result and finishes in one step; resultCode tells a save from a cancel, while the
	 * data Intent has the same shape in both cases.
	 */
	private void Finish(int resultCode, String id) {
		Intent data = new Intent();
		data.putExtra("Id", id);
		setResult(resultCode, data);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myprofilepositionadd);
		CommonBase.CheckRestart(this);

		final TTFEditText etx_name = (TTFEditText)findViewById(R.id.etx_name);
		final TTFEditText etx_address = (TTFEditText)findViewById(R.id.etx_address);

		FrameLayout flo_save = (FrameLayout)findViewById(R.id.flo_save);
		flo_save.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new AsyncPositionSave().execute(etx_name.getText().toString(), etx_address.getText().toString());
			}
		});

		ImageView img_goback = (ImageView)findViewById(R.id.img_goback);
		img_goback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Finish(RESULT_CANCELED, "");
			}
		});
	}

	/**
	 * The system back key would otherwise finish without a result Intent, so it is routed through
	 * Finish as well.
	 */
	@Override
	public void onBackPressed() {
		Finish(RESULT_CANCELED, "");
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
