package com.fenvebex.fragments;

import com.fenvebex.common.ProfileListObject;
import com.fenvebex.controls.ProximityGridAdapter;
import com.fenvebex.views.R;

/**
 * My matches: the profiles of type "matching" (liked by me and liking me), in the screen's own
 * list; tiles open the single profile.
 */
public class MatchMeResults extends ProfileGridFragment
{
	private ProfileListObject _Data = null;

	@Override
	protected int GetDataSource()
	{
		return ProximityGridAdapter.LOCALLIST;
	}

	@Override
	protected String GetRequestType()
	{
		return "matching";
	}

	@Override
	protected boolean IsLocal()
	{
		return false;
	}

	@Override
	protected String GetTitle()
	{
		return getResources().getString(R.string.matchme_title);
	}

	@Override
	protected String GetEmptyText()
	{
		return getResources().getString(R.string.matchme_empty);
	}

	@Override
	protected ProfileListObject GetData()
	{
		return _Data;
	}

	@Override
	protected void SetData(ProfileListObject data)
	{
		_Data = data;
		_Adapter.SetLocalList(data);
	}
}
