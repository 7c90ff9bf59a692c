/*
 * Builds the hub page of my profile. onCreateView inflates one row per sub-page into a vertical
 * list, tags each row with the name of the fragment it opens, and fills in the interests count
 * from the comma-separated interests string. ShowProfile runs on first show and on every later
 * show: it reads nickname, status, picture, picture count and follower count from the shared
 * CommonBase.MyProfile and writes them into the rows, which SetValue finds by tag. The interests
 * row is refreshed instead by onActivityResult when MyProfileInterests returns its count under
 * REQUEST_INTERESTS.
 */
package com.fenvebex.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

/**
 * Hub of my own pages (main menu row "MyProfile"; SystemSettings goes back to it). It shows my
 * picture, nick and status from CommonBase.MyProfile and opens one page per row.
 */
public class MyProfile extends BaseFragment {
	/**
	 * Request code for MyProfileInterests, which reports its interest count through
	 * SlidingWrapper.SetControlResult; FinishControl hands it to onActivityResult.
	 */
	private static final int REQUEST_INTERESTS = 1;

	/**
	 * Inflated root of the page. ShowProfile and SetValue look up their views in it, so both need
	 * onCreateView to have run first.
	 */
	private View _View;
	/**
	 * Value text of the interests row, kept so onActivityResult can update it without a tag
	 * lookup.
	 */
	private TextView _InterestsValue;

	@Override
	public void onShow() {
		// Re-reads the profile each time the page comes back, so changes made on the sub-pages
		// appear here.
		ShowProfile();
	}

	@Override
	public void onHide() {
	}

	@Override
	public void onFirstShow() {
		ShowProfile();
	}

	@Override
	public ActionBarSettings GetActionBarSettings() {
		return new ActionBarSettings(ActionBarSettings.ActionBarSetting.DEFAULT, getResources().getString(R.string.spring_board_profile));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_View = inflater.inflate(R.layout.myprofile, container, false);
		try {
			LinearLayout llo_rows = (LinearLayout) _View.findViewById(R.id.llo_myprofile_rows);
			AddRow(inflater, llo_rows, R.string.myprofile_pictures, "MyProfileImagesGrid");
			AddRow(inflater, llo_rows, R.string.myprofile_aboutme, "MyProfileAboutMe");
			// Only the interests row keeps its value view. The other rows get their values by tag
			// through SetValue.
			_InterestsValue = AddRow(inflater, llo_rows, R.string.settings_interests_header, "MyProfileInterests");
			AddRow(inflater, llo_rows, R.string.settings_status, "MyStatus");
			AddRow(inflater, llo_rows, R.string.nearby_my_locations, "MyProfilePositions");
			AddRow(inflater, llo_rows, R.string.profile_followers, "ProfileFollowers");
			AddRow(inflater, llo_rows, R.string.myprofile_settings, "MyProfileSettings");
			AddRow(inflater, llo_rows, R.string.myprofile_access, "MyProfileAccess");
			AddRow(inflater, llo_rows, R.string.myprofile_account, "MyProfileAccount");
			AddRow(inflater, llo_rows, R.string.myprofile_blocked, "ContactsBlocked");
			AddRow(inflater, llo_rows, R.string.settings_system, "SystemSettings");
			AddRow(inflater, llo_rows, R.string.spring_board_help, "Help");
			AddRow(inflater, llo_rows, R.string.myprofile_debug, "Debug");

			// The same count as MyProfileInterests reports on its way back.
			String interests = CommonBase.MyProfile.interests;
			// Example: "a,b,c" gives 3. A null or empty string gives 0, where split alone would
			// give 1, because splitting "" returns one empty element.
			_InterestsValue.setText(String.valueOf(interests == null || interests.equals("") ? 0 : interests.split(",").length));
		} catch (Exception ex) {
			// A failure while building the rows is logged, and the partly filled view is still
			// returned.
			CommonBase.DebugLog("MyProfile", ex);
		}
		return _View;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_OK (-1) means the interests page closed without reporting a count.
		if (requestCode == REQUEST_INTERESTS && resultCode >= 0 && _InterestsValue != null) {
			// Any non-negative resultCode is taken as the count, so 0 is a valid count and 4 shows
			// "4".
			_InterestsValue.setText(String.valueOf(resultCode));
		}
	}

	/**
	 * Adds one row that opens the fragment of that name and returns the row's value text.
	 */
	private TextView AddRow(LayoutInflater inflater, LinearLayout parent, int title, final String fragment) {
		View row = inflater.inflate(R.layout.myprofile_row, parent, false);
		((TextView) row.findViewById(R.id.txv_row_title)).setText(title);
		// The tag is the fragment name, and SetValue finds the row by this tag. If two rows shared
		// a name, only the first would be reached.
		row.setTag(fragment);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks are ignored unless the host's class is exactly SlidingWrapper, since
				// LoadContent is called on it.
				if (getActivity() == null || getActivity().getClass() != SlidingWrapper.class)
					return;
				SlidingWrapper wrapper = (SlidingWrapper) getActivity();
				if (fragment.equals("MyProfileInterests")) {
					// Passes the request code so the interests count comes back through
					// onActivityResult.
					wrapper.LoadContent(fragment, null, REQUEST_INTERESTS);
				} else if (fragment.equals("MyProfilePositions")) {
					// Its back button returns to the page named by REFERENCE.
					wrapper.LoadContent(fragment, CommonBase.GetSimpleArguments("REFERENCE", "MyProfile"));
				} else {
					wrapper.LoadContent(fragment);
				}
			}
		});
		parent.addView(row);
		// Returns the value view so a caller can keep it; most calls discard it.
		return (TextView) row.findViewById(R.id.txv_row_value);
	}

	private void ShowProfile() {
		try {
			TextView txv_nick = (TextView) _View.findViewById(R.id.txv_myprofile_nick);
			txv_nick.setText(CommonBase.MyProfile.nickname);

			// Looks up the status text by status_id in the Statuse map. It stays null when the map
			// is not loaded or has no entry, and then shows as empty.
			String status = CommonBase.Statuse != null ? CommonBase.Statuse.get(CommonBase.MyProfile.status_id) : null;
			TextView txv_status = (TextView) _View.findViewById(R.id.txv_myprofile_status);
			txv_status.setText(status != null ? status : "");

			ImageView imv_picture = (ImageView) _View.findViewById(R.id.imv_myprofile_picture);
			// Thumbnail URL built with position argument 0 and the kind "imagethumb".
			CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(CommonBase.MyProfile.identifier, CommonBase.MyProfile.payload, 0, "imagethumb"), imv_picture);

			// Count of "imagefull" entries in the payload; for example, two such entries show "2".
			SetValue("MyProfileImagesGrid", String.valueOf(MyProfileImagesGrid.GetPositions(CommonBase.MyProfile.payload).size()));
			SetValue("MyStatus", status);
			SetValue("ProfileFollowers", CommonBase.MyProfile.followCount);
		} catch (Exception ex) {
			CommonBase.DebugLog("MyProfile", ex);
		}
	}

	/**
	 * Does nothing when no row has the tag, and shows a null value as empty.
	 */
	private void SetValue(String fragment, String value) {
		View row = _View.findViewWithTag(fragment);
		if (row != null)
			((TextView) row.findViewById(R.id.txv_row_value)).setText(value != null ? value : "");
	}
}
