package com.fenvebex.common;

import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * Base of the app's activities: one reused busy dialog, shown and dismissed by the subclasses.
 */
public class BaseActivity extends FragmentActivity {
	private Dialog mLoadingDialog;

	protected void showProgressDialog() {
		try {
			if (mLoadingDialog == null) {
				// TODO(core): com.fenvebex.controls.LoadingDialog once it is on main
				mLoadingDialog = new Dialog(this);
				mLoadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mLoadingDialog.setCancelable(false);
				mLoadingDialog.setContentView(new ProgressBar(this));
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
