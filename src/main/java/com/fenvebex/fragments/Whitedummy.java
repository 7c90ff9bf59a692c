/*
 * Shows the whitedummy layout and has no behaviour of its own. The show, hide and first-show
 * callbacks do nothing, and the action bar uses the BACK setting with the fixed title "White". It
 * keeps no state besides the inflated view.
 */
package com.fenvebex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.views.R;

public class Whitedummy extends BaseFragment {
	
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
		return new ActionBarSettings(ActionBarSettings.ActionBarSetting.BACK, "White");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		_View = inflater.inflate(R.layout.whitedummy, container, false);

		return _View;
	}
}
