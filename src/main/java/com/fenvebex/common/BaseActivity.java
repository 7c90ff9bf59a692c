package com.fenvebex.common;

import android.support.v4.app.FragmentActivity;

import com.fenvebex.controls.LoadingDialog;

/**
 * Base of the app's activities: one reused busy dialog, shown and dismissed by the subclasses.
 */
public class BaseActivity extends FragmentActivity {
	private LoadingDialog mLoadingDialog;

	protected void showProgressDialog() {
		try {
			if (mLoadingDialog == null) {
				mLoadingDialog = new LoadingDialog(this);
			}
			if (!mLoadingDialog.isShowing()) {
				mLoadingDialog.show();
			}
		} catch (Exception ex) {
			CommonBase.DebugLog(null, ex);
		}
	}

	protected void dismissProgressDialog() {
		try {
			if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
				mLoadingDialog.dismiss();
			}
		} catch (Exception ex) {
			CommonBase.DebugLog(null, ex);
		}
	}
}
