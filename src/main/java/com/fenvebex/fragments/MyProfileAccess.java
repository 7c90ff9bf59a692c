/*
 * Shows two toggles for profile visibility settings and saves each tap on the server and locally.
 * SetUp tags each toggle with its setting key and sets its state from CommonBase.Settings_2, where
 * "true" means on. Every click starts an AsyncSettingsUpdate with the key and "1" or "0". The task
 * posts the value, then writes "true" or "false" to Settings_2 and a boolean to the app
 * preferences. On failure it resets the toggle from Settings_2, which still holds the old value.
 */
package com.fenvebex.fragments;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

/**
 * Who may see what of my profile: my visits in the visitor lists (settingShowVisitors) and my
 * current location (settingShowCurrentLocation). Each toggle is stored as SystemSettings stores
 * its toggles: on the server, in Settings_2 and as a boolean preference.
 */
public class MyProfileAccess extends BaseFragment {
	private View _View;

	/**
	 * Shared by both toggles. The key comes from the tag set in SetUp, so a toggle must go through
	 * SetUp before it is clicked.
	 */
	private View.OnClickListener toggleClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			new AsyncSettingsUpdate().execute(v.getTag().toString(), ((ToggleButton) v).isChecked() ? "1" : "0");
		}
	};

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
		return new ActionBarSettings(ActionBarSettings.ActionBarSetting.BACK, getResources().getString(R.string.myprofile_access));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_View = inflater.inflate(R.layout.myprofileaccess, container, false);
		SetUp(R.id.tgl_access_visitors, "settingShowVisitors");
		SetUp(R.id.tgl_access_location, "settingShowCurrentLocation");
		return _View;
	}

	private void SetUp(int id, String key) {
		ToggleButton toggle = (ToggleButton) _View.findViewById(id);
		toggle.setTag(key);
		// String.valueOf turns a missing entry into "null", which is not "true", so an unknown key
		// shows as off, as does a null map.
		toggle.setChecked(CommonBase.Settings_2 != null && "true".equals(String.valueOf(CommonBase.Settings_2.get(key))));
		toggle.setOnClickListener(toggleClick);
	}

	public class AsyncSettingsUpdate extends AsyncTask<String, Void, Boolean> {
		/**
		 * Kept from doInBackground so onPostExecute knows which toggle to restore.
		 */
		private String _Key;

		@Override
		protected void onPreExecute() {
			if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
				((SlidingWrapper) getActivity()).ShowProgressBar();
		}

		@Override
		protected Boolean doInBackground(String... args) {
			_Key = args[0];
			try {
				// The local stores change only after the server accepts, so they never get ahead
				// of it.
				if (!ObderixApi.PostSettings(args[0], args[1]))
					return false;
				CommonBase.Settings_2.put(args[0], args[1].equals("1") ? "true" : "false");
				SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
				editor.putBoolean(args[0], args[1].equals("1"));
				editor.commit();
				return true;
			} catch (Exception ex) {
				CommonBase.DebugLog("MyProfileAccess", ex);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
				((SlidingWrapper) getActivity()).HideProgressBar();
			// The click has already flipped the toggle. On failure it is set back from Settings_2;
			// on success it is left as the user set it.
			if (!result && _View != null) {
				ToggleButton toggle = (ToggleButton) _View.findViewWithTag(_Key);
				if (toggle != null)
					toggle.setChecked(CommonBase.Settings_2 != null && "true".equals(String.valueOf(CommonBase.Settings_2.get(_Key))));
			}
		}
	}
}
