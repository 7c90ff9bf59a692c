package com.fenvebex.fragments;

import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ProfileListObject;
import com.fenvebex.controls.ProximityGridAdapter;
import com.fenvebex.views.R;

/**
 * The RankMe ranking: profiles in the order of their pictures' scores (FillProfilesList "rankme"),
 * kept in CommonBase.RankMeRankingData for ProfileHost (source "rankmeranking").
 */
public class RankMeRanking extends ProfileGridFragment
{
	@Override
	protected int GetDataSource()
	{
		return ProximityGridAdapter.RANKME;
	}

	@Override
	protected String GetRequestType()
	{
		return "rankme";
	}

	@Override
	protected String GetTitle()
	{
		return getResources().getString(R.string.rankme_title);
	}

	@Override
	protected String GetEmptyText()
	{
		return getResources().getString(R.string.rankmeranking_empty);
	}

	@Override
	protected ProfileListObject GetData()
	{
		return CommonBase.RankMeRankingData;
	}

	@Override
	protected void SetData(ProfileListObject data)
	{
		CommonBase.RankMeRankingData = data;
	}
}
