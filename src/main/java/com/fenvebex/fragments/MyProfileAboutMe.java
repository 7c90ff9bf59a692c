/*
 * Lets me edit the additionalinfo text of my profile. onCreateView fills the edit field from
 * CommonBase.MyProfile, and the action bar's back button runs ExitMe instead of leaving directly.
 * ExitMe compares the trimmed text with the stored one and leaves at once when they are equal.
 * Otherwise it posts the text on a worker thread, updates MyProfile only on success, and returns
 * to the UI thread to either finish the control or keep the page open with an error toast.
 */
package com.fenvebex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

/**
 * Edits the "about me" text of my profile (the additionalinfo field that ProfileNew shows). Like
 * MyProfileInterests it saves when the page is left.
 */
public class MyProfileAboutMe extends BaseFragment {
	private View _View;

	@Override
	public void onShow() {
	}

	@Override
	public void onHide() {
	}

	@Override
	public void onFirstShow() {
	}

	@Override
	public ActionBarSettings GetActionBarSettings() {
		ActionBarSettings abs = new ActionBarSettings(ActionBarSettings.ActionBarSetting.BACK, getResources().getString(R.string.myprofile_aboutme));
		// With this listener, BACK saves first, and FinishControl is then called only from ExitMe.
		abs.setActionBarButtonPressListener(new ActionBarSettings.ActionBarButtonPressListener() {
			@Override
			public void onActionBarButtonPressed(ActionBarSettings.ActionBarButton button) {
				if (button == ActionBarSettings.ActionBarButton.BACK)
					ExitMe();
			}
		});
		return abs;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_View = inflater.inflate(R.layout.myprofileaboutme, container, false);
		((EditText) _View.findViewById(R.id.etx_aboutme)).setText(CommonBase.MyProfile.additionalinfo);
		return _View;
	}

	/**
	 * Posts the text when it changed, then finishes the control on the UI thread.
	 */
	private void ExitMe() {
		final SlidingWrapper wrapper = (SlidingWrapper) getActivity();
		final String text = ((EditText) _View.findViewById(R.id.etx_aboutme)).getText().toString().trim();
		// A null stored text counts as "", so an empty field with no stored text leaves without a
		// request. Because of the trim, added spaces alone also count as unchanged.
		if (text.equals(CommonBase.MyProfile.additionalinfo == null ? "" : CommonBase.MyProfile.additionalinfo)) {
			wrapper.FinishControl();
			return;
		}
		wrapper.ShowProgressBar();
		new Thread(new Runnable() {
			public void run() {
				boolean ok = false;
				try {
					if (ObderixApi.PostCustomerProperty("additionalinfo", text)) {
						// MyProfile changes only after the server accepts the text, so a failed
						// post leaves the old text for the next comparison.
						CommonBase.MyProfile.additionalinfo = text;
						ok = true;
					}
				} catch (Exception ex) {
					CommonBase.DebugLog("MyProfileAboutMe", ex);
				}
				final boolean saved = ok;
				// The progress bar, the toast and FinishControl touch the UI, so this part goes
				// back through runOnUiThread.
				wrapper.runOnUiThread(new Runnable() {
					public void run() {
						wrapper.HideProgressBar();
						if (saved)
							wrapper.FinishControl();
						else
							Toast.makeText(wrapper, R.string.register_server_error, Toast.LENGTH_LONG).show();
					}
				});
			}
		}).start();
	}
}
