package com.fenvebex.fragments;

import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ProfileListObject;
import com.fenvebex.controls.ProximityGridAdapter;
import com.fenvebex.views.R;

/**
 * Top users: the user grid with rank bubbles in CommonBase.HighlightData, which ProfileHost
 * (source "highlights") pages on with the request type "user". Opened from the main menu and from
 * RankMe's HIGHLIGHTS button.
 */
public class CommunityHighlights extends ProfileGridFragment
{
	@Override
	protected int GetDataSource()
	{
		return ProximityGridAdapter.HIGHLIGHTS;
	}

	@Override
	protected String GetRequestType()
	{
		return "user";
	}

	@Override
	protected String GetTitle()
	{
		return getResources().getString(R.string.highlights_title);
	}

	@Override
	protected String GetEmptyText()
	{
		return getResources().getString(R.string.community_all_empty);
	}

	@Override
	protected ProfileListObject GetData()
	{
		return CommonBase.HighlightData;
	}

	@Override
	protected void SetData(ProfileListObject data)
	{
		CommonBase.HighlightData = data;
	}
}
