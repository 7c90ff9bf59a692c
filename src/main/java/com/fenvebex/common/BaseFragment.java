package com.fenvebex.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Base of the screens that SlidingWrapper swaps in its content frame. SlidingWrapper calls Show()
 * when a screen comes in and Hide() when it goes; the first Show() runs onFirstShow(), and every
 * Show(), the first included, then runs onShow(). NotifyMe hands the screen a message from the wrapper or the background service.
 */
public abstract class BaseFragment extends Fragment {
	public boolean Visible = false;
	private boolean _Shown = false;

	public abstract void onShow();

	public abstract void onHide();

	public abstract void onFirstShow();

	public abstract ActionBarSettings GetActionBarSettings();

	public void NotifyMe(int what, Bundle data) {
	}

	public void Show() {
		Visible = true;
		if (!_Shown) {
			_Shown = true;
			onFirstShow();
		}
		onShow();
	}

	public void Hide() {
		Visible = false;
		onHide();
	}
}
