package com.fenvebex.activities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fenvebex.common.BaseActivity;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.common.ProfileCache;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.views.R;

import java.util.HashMap;

/**
 * Where a profile ("profileId") is: its position and mine drawn on a PositionView (no map tiles
 * here), with the distance. The zoom buttons show only with "allowzoom".
 */
public class ProfileMap extends BaseActivity {

	private String _ProfileId = null;
	private PositionView _PositionView = null;

	/**
	 * Draws a position at its centre and, where known, my own position, on a grid of 50 dp cells at
	 * a map zoom level (web-mercator metres per pixel). A position off the view sits at its edge, in
	 * its direction.
	 */
	public static class PositionView extends View {
		private double _Lat = 0, _Lng = 0, _MyLat = 0, _MyLng = 0;
		private boolean _HasPosition = false, _HasMyPosition = false;
		private int _Zoom = 14;
		private final Paint _Paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		public PositionView(Context context) {
			super(context);
		}

		public void SetPosition(double lat, double lng) {
			_Lat = lat; _Lng = lng; _HasPosition = true;
			invalidate();
		}

		public void SetMyPosition(double lat, double lng) {
			_MyLat = lat; _MyLng = lng; _HasMyPosition = true;
			invalidate();
		}

		public void Zoom(int step) {
			_Zoom = Math.max(3, Math.min(18, _Zoom + step));
			invalidate();
		}

		public int GetZoom() {
			return _Zoom;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int w = getWidth(), h = getHeight();
			canvas.drawColor(Color.rgb(0xee, 0xf2, 0xe6));
			_Paint.setColor(Color.rgb(0xc8, 0xd0, 0xc0));
			int cell = CommonBase.DisplayPixel(50);
			for (int x = w / 2 % cell; x < w; x += cell)
				canvas.drawLine(x, 0, x, h, _Paint);
			for (int y = h / 2 % cell; y < h; y += cell)
				canvas.drawLine(0, y, w, y, _Paint);
			if (!_HasPosition)
				return;
			float radius = CommonBase.DisplayPixel(8);
			if (_HasMyPosition) {
				double metresPerPixel = 156543.03 * Math.cos(Math.toRadians(_Lat)) / Math.pow(2, _Zoom);
				double dx = (_MyLng - _Lng) * 111320 * Math.cos(Math.toRadians(_Lat)) / metresPerPixel;
				double dy = -(_MyLat - _Lat) * 110540 / metresPerPixel;
				float x = (float)Math.max(radius, Math.min(w - radius, w / 2 + dx));
				float y = (float)Math.max(radius, Math.min(h - radius, h / 2 + dy));
				_Paint.setColor(Color.rgb(0x1e, 0x5a, 0xc8));
				canvas.drawCircle(x, y, radius, _Paint);
			}
			_Paint.setColor(Color.rgb(0xd8, 0x05, 0x56));
			canvas.drawCircle(w / 2, h / 2, radius, _Paint);
		}
	}

	public class AsyncProfileLoad extends AsyncTask<Object, Object, Object> {
		private HashMap<String, String> _MyLocation = null;

		@Override
		protected Object doInBackground(Object... params) {
			try {
				_MyLocation = CommonBase.GetLocation(true);
				return ProfileCache.GetProfile(_ProfileId);
			} catch (Exception ex) {
				CommonBase.DebugLog("ProfileMap", ex);
			}
			return null;
		}

		protected void onPostExecute(Object result) {
			TTFTextView txv_position = (TTFTextView)findViewById(R.id.txv_position);
			try {
				FenvebexCustomer profile = (FenvebexCustomer)result;
				((TTFTextView)findViewById(R.id.txv_title)).setText(profile.nickname);
				double lat = Double.parseDouble(profile.geo_lat);
				double lng = Double.parseDouble(profile.geo_lng);
				if (lat == 0 && lng == 0) {
					txv_position.setText(getResources().getString(R.string.no_position));
					return;
				}
				_PositionView.SetPosition(lat, lng);
				String text = profile.city != null ? profile.city : "";
				if (_MyLocation != null) {
					double myLat = Double.parseDouble(_MyLocation.get("geo_lat"));
					double myLng = Double.parseDouble(_MyLocation.get("geo_lng"));
					_PositionView.SetMyPosition(myLat, myLng);
					float[] metres = new float[1];
					Location.distanceBetween(myLat, myLng, lat, lng, metres);
					text += " (" + CommonBase.GetCountryDistance(String.valueOf(metres[0])) + ")";
				}
				txv_position.setText(text);
			} catch (Exception ex) {
				CommonBase.DebugLog("ProfileMap", ex);
				txv_position.setText(getResources().getString(R.string.no_position));
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profilemap);
		CommonBase.CheckRestart(this);

		_PositionView = new PositionView(this);
		((FrameLayout)findViewById(R.id.flo_map)).addView(_PositionView, -1, -1);

		Bundle extras = getIntent().getExtras();
		boolean allowZoom = false;
		if (extras != null) {
			_ProfileId = extras.getString("profileId");
			allowZoom = extras.getBoolean("allowzoom", false);
		}

		findViewById(R.id.llo_zoom).setVisibility(allowZoom ? View.VISIBLE : View.GONE);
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

		if (_ProfileId != null)
			new AsyncProfileLoad().execute();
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
