/*
 * Inflates a fixed layout when the view is created and keeps it in a field. The show and hide
 * callbacks do nothing, so this page never loads or refreshes any data.
 */
package com.fenvebex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.views.R;

/**
 * Static page telling that a profile was deleted, with a back action bar.
 */
public class ProfileDeleted extends BaseFragment {
	
	private View _View;
	
	@Override
	public void onShow() { }
	
	@Override
	public void onHide() { }

	@Override
	public void onFirstShow() { }
	
	@Override
	public ActionBarSettings GetActionBarSettings()
	{
		// The back setting is used whatever screen opened this page. Unlike ProfilePostings, no
		// press listener is attached here.
		return new ActionBarSettings(ActionBarSettings.ActionBarSetting.BACK, getResources().getString(R.string.profiledeleted_title));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		_View = inflater.inflate(R.layout.profiledeleted_fragment, container, false);

		return _View;
	}
}
