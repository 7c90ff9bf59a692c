package com.fenvebex.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.fenvebex.common.BaseActivity;
import com.fenvebex.common.CommonBase;
import com.fenvebex.controls.ProfileImagesViewPagerAdapter;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.views.R;

/**
 * A profile's pictures full screen ("profileId", "payload", optional "profileNick" and "offset"),
 * with a strip of previews below. Both pagers use ProfileImagesViewPagerAdapter; a tap on a preview
 * comes back as SetActivePage, a tap on the picture closes the screen.
 */
public class ProfileImages extends BaseActivity {

	private ViewPager _Pager = null;
	private ViewPager _PreviewPager = null;
	private ProfileImagesViewPagerAdapter _Adapter = null;
	private ProfileImagesViewPagerAdapter _PreviewAdapter = null;
	private ProgressBar _Spinner = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.profileimages);
		CommonBase.CheckRestart(this);

		_Pager = (ViewPager)findViewById(R.id.vpg_images);
		_PreviewPager = (ViewPager)findViewById(R.id.vpg_preview);
		_Spinner = (ProgressBar)findViewById(R.id.pgr_loading);

		Bundle extras = getIntent().getExtras();
		String profileId = null;
		String payload = "";
		int offset = 0;
		if (extras != null) {
			profileId = extras.getString("profileId");
			if (extras.getString("payload") != null)
				payload = extras.getString("payload");
			if (extras.getString("profileNick") != null)
				((TTFTextView)findViewById(R.id.txv_title)).setText(extras.getString("profileNick"));
			try {
				if (extras.getString("offset") != null)
					offset = Integer.parseInt(extras.getString("offset"));
			} catch (Exception ex) {
				CommonBase.DebugLog("ProfileImages", ex);
			}
		}

		_Adapter = new ProfileImagesViewPagerAdapter(false, this, profileId, payload);
		_PreviewAdapter = new ProfileImagesViewPagerAdapter(true, this, profileId, payload);
		_Adapter._Active = offset;
		_PreviewAdapter._Active = offset;
		_Pager.setAdapter(_Adapter);
		_PreviewPager.setAdapter(_PreviewAdapter);
		_Pager.setCurrentItem(offset);

		_Pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				_Adapter._Active = position;
				_Adapter.LoadHighResolution(position);
				// The neighbours get the middle size, so a swipe does not start from the thumbnail.
				if (position > 0)
					_Adapter.LoadMidResolution(position - 1);
				if (position + 1 < _Adapter.getCount())
					_Adapter.LoadMidResolution(position + 1);
				_PreviewAdapter.SetActive(position);
				_PreviewPager.setCurrentItem(position);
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

	/**
	 * A tap on a preview shows that picture.
	 */
	public void SetActivePage(int page) {
		_Pager.setCurrentItem(page);
	}

	/**
	 * Shown while a full picture loads.
	 */
	public void SetSpinner(final boolean on) {
		runOnUiThread(new Runnable() {
			public void run() {
				_Spinner.setVisibility(on ? View.VISIBLE : View.GONE);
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
