/*
 * Builds a map screen around a ProfileMap.PositionView and picks one of three setups in onCreate,
 * based on the intent extras and the current location: a received position on display, a bare
 * no-position notice, or my own position with a send button. The device location is read once up
 * front so that both the display path and the send path can use it. In display mode the
 * coordinates are first shown as raw text. AsyncAddressLoader then reverse-geocodes them in the
 * background and puts the address line in their place when one is found. The zoom and back buttons
 * work the same in every mode.
 */
package com.fenvebex.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fenvebex.common.BaseActivity;
import com.fenvebex.common.CommonBase;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.views.R;

import java.util.HashMap;

/**
 * Position of a chat message. Started without extras it shows my position with a send button that
 * returns result 2 (Chat then sends a message with gps=true). With "mode"="display" it shows the
 * message's "geo_lat"/"geo_lng" and where I am.
 */
public class ChatAttachmentGPS extends BaseActivity {

	public static final int RESULT_SEND_POSITION = 2;

	private ProfileMap.PositionView _PositionView = null;

	public class AsyncAddressLoader extends AsyncTask<Object, Void, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			try {
				// Coordinates go in as strings, latitude first; any failure is logged and yields
				// null, which leaves the raw coordinate text in place.
				return CommonBase.Geocode(params[0].toString(), params[1].toString());
			} catch (Exception ex) {
				CommonBase.DebugLog("ChatAttachmentGPS", ex);
			}
			return null;
		}

		protected void onPostExecute(Object result) {
			// Only the "addressLine" key is read; a result without it keeps the "lat, lng" text
			// set in onCreate.
			HashMap<String, Object> address = (HashMap<String, Object>)result;
			if (address != null && address.get("addressLine") != null)
				((TTFTextView)findViewById(R.id.txv_position)).setText(address.get("addressLine").toString());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatattachmentgps);
		CommonBase.CheckRestart(this);

		_PositionView = new ProfileMap.PositionView(this);
		((FrameLayout)findViewById(R.id.flo_map)).addView(_PositionView, -1, -1);
		TTFTextView txv_position = (TTFTextView)findViewById(R.id.txv_position);
		FrameLayout flo_send = (FrameLayout)findViewById(R.id.flo_send);

		HashMap<String, String> myLocation = null;
		try {
			myLocation = CommonBase.GetLocation(false);
		} catch (Exception ex) {
			CommonBase.DebugLog("ChatAttachmentGPS", ex);
		}

		Bundle extras = getIntent().getExtras();
		if (extras != null && "display".equals(extras.getString("mode"))) {
			flo_send.setVisibility(View.GONE);
			try {
				String lat = extras.getString("geo_lat");
				String lng = extras.getString("geo_lng");
				// A missing geo_lat or geo_lng makes parseDouble throw, and the catch below turns
				// that into the no-position text.
				_PositionView.SetPosition(Double.parseDouble(lat), Double.parseDouble(lng));
				txv_position.setText(lat + ", " + lng);
				new AsyncAddressLoader().execute(lat, lng);
				// My own position is added only when the location lookup succeeded; without it the
				// map shows the message's position alone.
				if (myLocation != null)
					_PositionView.SetMyPosition(Double.parseDouble(myLocation.get("geo_lat")), Double.parseDouble(myLocation.get("geo_lng")));
			} catch (Exception ex) {
				CommonBase.DebugLog("ChatAttachmentGPS", ex);
				txv_position.setText(getResources().getString(R.string.no_position));
			}
		} else if (myLocation == null) {
			// Nothing to send without a position.
			flo_send.setVisibility(View.GONE);
			txv_position.setText(getResources().getString(R.string.no_position));
		} else {
			_PositionView.SetPosition(Double.parseDouble(myLocation.get("geo_lat")), Double.parseDouble(myLocation.get("geo_lng")));
			String city = myLocation.get("city") != null ? myLocation.get("city") : "";
			String street = myLocation.get("street") != null ? myLocation.get("street") : "";
			// For example, street "Main St" and city "Springfield" give "Main St, Springfield"; an
			// empty street shows the city only.
			txv_position.setText(street.equals("") ? city : street + ", " + city);
			flo_send.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The result carries no data; the caller only learns that the user chose to
					// send.
					setResult(RESULT_SEND_POSITION);
					finish();
				}
			});
		}

		findViewById(R.id.flo_zoomin).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_PositionView.Zoom(1);
			}
		});
		findViewById(R.id.flo_zoomout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_PositionView.Zoom(-1);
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
