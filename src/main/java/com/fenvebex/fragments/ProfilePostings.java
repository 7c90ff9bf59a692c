/*
 * Reuses MyWall's paging, scroll trigger and empty view, but changes three things. The fetched
 * wall lives in this instance's own list instead of the shared one, and each page comes from
 * ObderixApi.ProfileWallMessages. The back button is also replaced, so that leaving reopens the
 * profile screen. LoadPage reads the identifier that the map constructor sets, so a fragment built
 * with the no-argument constructor requests a null profile.
 */
package com.fenvebex.fragments;

import android.content.Intent;
import android.os.Bundle;

import com.fenvebex.activities.ProfileHost;
import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.common.FenvebexMessage;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The postings of the profile that ProfileNew hands over (CONTROL intent: identifier, nickname and
 * the Bundle "profile" holding the FenvebexCustomer "PROFILE"), as a wall like MyWall. Back closes
 * the list and reopens that profile, as Chat does.
 */
public class ProfilePostings extends MyWall
{
	private String _ProfileId = null;
	private String _Nickname = "";
	private FenvebexCustomer _Profile = null;
	/**
	 * Starts null, so on the first load MyWall's loader counts zero earlier items, and the empty
	 * view decides only from what arrives.
	 */
	private ArrayList<FenvebexMessage> _Items = null;

	public ProfilePostings()
	{
	}

	public ProfilePostings(HashMap<String, Object> data)
	{
		if (data == null)
			return;
		if (data.get("profile") instanceof Bundle)
			_Profile = (FenvebexCustomer)((Bundle)data.get("profile")).getSerializable("PROFILE");
		// An explicit identifier entry takes priority. The profile's own identifier is used only
		// when the map carries none.
		if (data.get("identifier") != null)
			_ProfileId = data.get("identifier").toString();
		else if (_Profile != null)
			_ProfileId = _Profile.identifier;
		if (data.get("nickname") != null)
			_Nickname = data.get("nickname").toString();
	}

	@Override
	protected ArrayList<FenvebexMessage> GetItems()
	{
		return _Items;
	}

	@Override
	protected void SetItems(ArrayList<FenvebexMessage> items)
	{
		_Items = items;
	}

	@Override
	protected ArrayList<FenvebexMessage> LoadPage(String offsetId)
	{
		// Asks for nine postings, which matches MyWall's end-of-paging test: a page with fewer
		// than nine new items sets _NoMore.
		ArrayList<FenvebexMessage> page = ObderixApi.ProfileWallMessages(_ProfileId, 9, offsetId);
		if (page == null)
			return null;
		ArrayList<FenvebexMessage> items = new ArrayList<FenvebexMessage>();
		// MyWall replaces its list with the result and counts new items as the new size minus the
		// earlier size, so the whole wall must be returned. For example, 9 held plus a page of 4
		// gives 13, and 13 - 9 = 4 < 9 stops paging. A reset (null offset) returns the new page
		// alone.
		if (offsetId != null && _Items != null)
			items.addAll(_Items);
		items.addAll(page);
		return items;
	}

	@Override
	protected String GetTitle()
	{
		return _Nickname;
	}

	@Override
	protected String GetEmptyText()
	{
		return getResources().getString(R.string.profile_postings_empty);
	}

	@Override
	public ActionBarSettings GetActionBarSettings()
	{
		ActionBarSettings abs = new ActionBarSettings(ActionBarSettings.ActionBarSetting.BACK, GetTitle());
		abs.setActionBarButtonPressListener(new ActionBarSettings.ActionBarButtonPressListener() {
			@Override
			public void onActionBarButtonPressed(ActionBarSettings.ActionBarButton button)
			{
				if (button == ActionBarSettings.ActionBarButton.BACK)
					BackToProfile();
			}
		});
		return abs;
	}

	private void BackToProfile()
	{
		try
		{
			SlidingWrapper sw = (SlidingWrapper)getActivity();
			// The postings control is closed before ProfileHost starts. If the activity is not a
			// SlidingWrapper, the cast throws, and the catch only logs it and leaves the screen
			// open.
			sw.FinishControl();
			Intent intent = new Intent(sw, ProfileHost.class);
			intent.putExtra("REFERENCE", "ProfilePostings");
			intent.putExtra("profileId", _ProfileId);
			intent.putExtra("position", "0");
			intent.putExtra("source", "none");
			if (_Profile != null)
				intent.putExtra("FenvebexCustomer", _Profile);
			sw.startActivity(intent);
		}
		catch (Exception ex)
		{
			CommonBase.DebugLog("ProfilePostings", ex);
		}
	}
}
