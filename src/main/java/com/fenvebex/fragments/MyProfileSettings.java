/*
 * Lets me edit the height and weight of my profile and posts them when back is pressed. Through
 * Shown, the fields appear empty for a stored null or "0", and ExitMe sends an empty field as "0".
 * On a worker thread, each field is posted only if it differs from the shown stored value, and
 * MyProfile is updated only on success. The page then finishes when both fields match the stored
 * values, and otherwise stays open with an error toast.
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
 * Edits the general data of my profile: height (cm) and weight (kg), "0" or empty meaning
 * unknown, as the profile grid shows them. Saved when the page is left.
 */
public class MyProfileSettings extends BaseFragment {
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
		ActionBarSettings abs = new ActionBarSettings(ActionBarSettings.ActionBarSetting.BACK, getResources().getString(R.string.myprofile_settings));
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
		_View = inflater.inflate(R.layout.myprofilesettings, container, false);
		((EditText) _View.findViewById(R.id.etx_height)).setText(Shown(CommonBase.MyProfile.height));
		((EditText) _View.findViewById(R.id.etx_weight)).setText(Shown(CommonBase.MyProfile.weight));
		return _View;
	}

	/**
	 * Maps the stored form to the field form: null and "0" become "", while for example "180"
	 * stays "180".
	 */
	private static String Shown(String value) {
		return value == null || value.equals("0") ? "" : value;
	}

	/**
	 * Posts each value that changed, then finishes the control on the UI thread.
	 */
	private void ExitMe() {
		final SlidingWrapper wrapper = (SlidingWrapper) getActivity();
		final String height = ((EditText) _View.findViewById(R.id.etx_height)).getText().toString().trim();
		final String weight = ((EditText) _View.findViewById(R.id.etx_weight)).getText().toString().trim();
		// The progress bar and the thread start even when nothing changed. Both posts are then
		// skipped and the final check passes.
		wrapper.ShowProgressBar();
		new Thread(new Runnable() {
			public void run() {
				try {
					// Example: an empty field with stored "180" posts "0" and stores "0", while a
					// field of "180" with stored "180" posts nothing.
					if (!height.equals(Shown(CommonBase.MyProfile.height)) && ObderixApi.PostCustomerProperty("height", height.equals("") ? "0" : height))
						CommonBase.MyProfile.height = height.equals("") ? "0" : height;
					if (!weight.equals(Shown(CommonBase.MyProfile.weight)) && ObderixApi.PostCustomerProperty("weight", weight.equals("") ? "0" : weight))
						CommonBase.MyProfile.weight = weight.equals("") ? "0" : weight;
				} catch (Exception ex) {
					// An exception in the first post skips the second one; the check below then
					// reports failure for any value left unsaved.
					CommonBase.DebugLog("MyProfileSettings", ex);
				}
				// Compares both sides in shown form, so "" and "0" count as equal; each field
				// passes if it was unchanged or saved.
				final boolean saved = Shown(height).equals(Shown(CommonBase.MyProfile.height)) && Shown(weight).equals(Shown(CommonBase.MyProfile.weight));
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
