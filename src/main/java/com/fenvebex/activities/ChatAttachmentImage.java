/*
 * Shows one message picture full screen and closes it once its expiry passes, whether that happens
 * before the screen opens or while the picture is shown. onCreate checks for a message id and
 * computes the time left with ExpiresIn. It then either expires at once, schedules Expire on the
 * shared Handler, or does neither when there is no expiry. Only after that does AsyncImageLoad
 * fetch and decode the attachment. onDestroy clears the Handler so a pending Expire cannot run
 * after the screen is gone.
 */
package com.fenvebex.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fenvebex.common.BaseActivity;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.DownloadResult;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.views.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Shows the picture of a message ("message_id") full screen. A received picture may carry an
 * "expiration_date" ("" or 0001-01-01T00:00:00Z = never): once it has passed, the message is marked
 * expired locally and the screen closes with result 9, which makes Chat reload and explain it.
 */
public class ChatAttachmentImage extends BaseActivity {

	public static final int RESULT_EXPIRED = 9;

	private String _MessageId = null;
	private FrameLayout _floProgress = null;
	private final Handler _Handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.chatattachmentimage);
		CommonBase.CheckRestart(this);

		_floProgress = (FrameLayout)findViewById(R.id.flo_progress);
		ImageView imv_image = (ImageView)findViewById(R.id.imv_image);
		imv_image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ImageView img_goback = (ImageView)findViewById(R.id.img_goback);
		img_goback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Bundle extras = getIntent().getExtras();
		// Without a message id nothing can be loaded, so the spinner is hidden and an empty screen
		// stays until it is closed.
		if (extras == null || extras.getString("message_id") == null) {
			_floProgress.setVisibility(View.GONE);
			return;
		}
		_MessageId = extras.getString("message_id");

		long expiresIn = ExpiresIn(extras.getString("expiration_date"));
		// An expiry that has already passed (0 or negative ms) ends the screen before any download
		// starts.
		if (expiresIn <= 0) {
			Expire();
			return;
		}
		// A picture that expires while it is shown closes then.
		if (expiresIn < Long.MAX_VALUE) {
			_Handler.postDelayed(new Runnable() {
				public void run() {
					Expire();
				}
			}, expiresIn);
		}
		new AsyncImageLoad().execute(_MessageId);
	}

	/**
	 * Milliseconds until the date given (UTC, yyyy-MM-dd'T'HH:mm:ss with or without Z); Long.MAX_VALUE
	 * when there is none.
	 */
	private long ExpiresIn(String expirationDate) {
		if (expirationDate == null || expirationDate.equals("") || expirationDate.startsWith("0001-01-01"))
			return Long.MAX_VALUE;
		try {
			// Parsing stops after the seconds, so a trailing Z is ignored and the UTC zone makes
			// the text read as UTC; an expiry 90 seconds from now returns about 90000.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date expires = format.parse(expirationDate);
			return expires.getTime() - System.currentTimeMillis();
		} catch (Exception ex) {
			CommonBase.DebugLog("ChatAttachmentImage", ex);
		}
		// An unparseable date is treated like no expiry, so the picture stays visible.
		return Long.MAX_VALUE;
	}

	private void Expire() {
		// KillMessage runs on the UI thread before finish, so the local change is already stored
		// when the caller handles the result.
		CommonBase.CurrentSync.KillMessage(_MessageId);
		setResult(RESULT_EXPIRED);
		finish();
	}

	public class AsyncImageLoad extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			try {
				DownloadResult response = ObderixApi.GetMessageAttachment(params[0].toString(), "image");
				// Only a 200 response is decoded; any other code, or data that does not decode,
				// leaves the result null and the view empty.
				if (response.ResponseCode == 200)
					return BitmapFactory.decodeByteArray(response.Data, 0, response.Data.length);
			} catch (Exception e) {
				CommonBase.DebugLog("ChatAttachmentImage", e);
			}
			return null;
		}

		protected void onPostExecute(Object result) {
			_floProgress.setVisibility(View.GONE);
			if (result != null)
				((ImageView)findViewById(R.id.imv_image)).setImageBitmap((Bitmap)result);
		}
	}

	@Override
	protected void onDestroy() {
		// Passing null removes every pending callback, including a scheduled Expire.
		_Handler.removeCallbacksAndMessages(null);
		super.onDestroy();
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
