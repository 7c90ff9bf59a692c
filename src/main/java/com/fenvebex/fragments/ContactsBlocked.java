/*
 * Every onShow reloads the list: AsyncLoadBlocked fetches the blocked profiles in the background
 * and, on success, replaces all rows of the adapter that onCreateView builds. A row's unblock text
 * starts AsyncUnblock for the profile bound to that row, and that task removes the row once the
 * server call returns. Both tasks show SlidingWrapper's progress bar while they run and touch
 * _Adapter only in onPostExecute, on the main thread.
 */
package com.fenvebex.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.util.ArrayList;

/**
 * The profiles I block (list type "blocked" of ObderixApi.ProximityProfiles), each with an
 * unblock button that removes my "block" flag.
 */
public class ContactsBlocked extends BaseFragment {
	private View _View;
	private ArrayAdapter<FenvebexCustomer> _Adapter;

	@Override
	public void onShow() {
		new AsyncLoadBlocked().execute();
	}

	@Override
	public void onHide() {
	}

	@Override
	public void onFirstShow() {
	}

	@Override
	public ActionBarSettings GetActionBarSettings() {
		return new ActionBarSettings(ActionBarSettings.ActionBarSetting.BACK, getResources().getString(R.string.myprofile_blocked));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_View = inflater.inflate(R.layout.contactsblocked, container, false);
		// Resource 0 is never inflated, because getView is overridden and inflates
		// contactsblocked_row itself; rows come back through convertView, so the nick, picture and
		// click listener are all set again for each position.
		_Adapter = new ArrayAdapter<FenvebexCustomer>(getActivity(), 0) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.contactsblocked_row, parent, false);
				final FenvebexCustomer profile = getItem(position);
				((TextView) row.findViewById(R.id.txv_nick)).setText(profile.nickname);
				CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(profile.identifier, profile.payload, 0, "imagethumb"), (ImageView) row.findViewById(R.id.imv_picture));
				TextView txv_unblock = (TextView) row.findViewById(R.id.txv_unblock);
				txv_unblock.setText(R.string.chat_profile_unblock);
				// The listener is replaced on every bind and captures this position's profile, so
				// a reused row never unblocks the profile it showed before.
				txv_unblock.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new AsyncUnblock().execute(profile);
					}
				});
				return row;
			}
		};
		ListView lst_blocked = (ListView) _View.findViewById(R.id.lst_blocked);
		lst_blocked.setEmptyView(_View.findViewById(R.id.txv_empty));
		lst_blocked.setAdapter(_Adapter);
		return _View;
	}

	private void ShowProgress(boolean show) {
		// Only a SlidingWrapper host has these progress bars; with no activity attached or another
		// host this does nothing.
		if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class) {
			if (show)
				((SlidingWrapper) getActivity()).ShowProgressBar();
			else
				((SlidingWrapper) getActivity()).HideProgressBar();
		}
	}

	public class AsyncLoadBlocked extends AsyncTask<Object, Void, ArrayList<FenvebexCustomer>> {
		@Override
		protected void onPreExecute() {
			ShowProgress(true);
		}

		@Override
		protected ArrayList<FenvebexCustomer> doInBackground(Object... params) {
			try {
				return ObderixApi.ProximityProfiles(100, 0, "blocked", null, null, true);
			} catch (Exception ex) {
				// Any failure is logged and becomes null, which onPostExecute reads as "keep the
				// current rows".
				CommonBase.DebugLog("ContactsBlocked", ex);
				return null;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<FenvebexCustomer> result) {
			ShowProgress(false);
			// A failed load leaves the old list on screen; a successful one replaces it whole, so
			// the list always matches the last answer that arrived.
			if (result != null) {
				_Adapter.clear();
				for (FenvebexCustomer profile : result)
					_Adapter.add(profile);
			}
		}
	}

	/**
	 * Removes my block flag; the row goes only when the server call did not throw.
	 */
	public class AsyncUnblock extends AsyncTask<FenvebexCustomer, Void, FenvebexCustomer> {
		@Override
		protected void onPreExecute() {
			ShowProgress(true);
		}

		@Override
		protected FenvebexCustomer doInBackground(FenvebexCustomer... params) {
			try {
				ObderixApi.DeleteFlagProfile(params[0].identifier, "block");
				return params[0];
			} catch (Exception ex) {
				CommonBase.DebugLog("ContactsBlocked", ex);
				// Returning null keeps the row, so a failed unblock stays visible and can be tried
				// again.
				return null;
			}
		}

		@Override
		protected void onPostExecute(FenvebexCustomer unblocked) {
			ShowProgress(false);
			// The object passed back is the one the row was bound to, so ArrayAdapter.remove finds
			// it in the list.
			if (unblocked != null)
				_Adapter.remove(unblocked);
		}
	}
}
