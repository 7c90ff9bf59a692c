package com.fenvebex.activities;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.fenvebex.common.BaseActivity;
import com.fenvebex.common.CommonBase;
import com.fenvebex.views.R;

/**
 * Shown by ProfileHost instead of a profile that was deleted.
 */
public class ProfileDeleted extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profiledeleted);
		CommonBase.CheckRestart(this);

		OnClickListener close = new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
		((ImageView)findViewById(R.id.img_goback)).setOnClickListener(close);
		findViewById(R.id.flo_ok).setOnClickListener(close);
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
