/*
 * Inflates the event-filter layout, makes its help section collapsible and wires a website button.
 * The action bar shows a back action titled with the help string. The lifecycle hooks are empty,
 * so all setup happens in onCreateView.
 */
package com.fenvebex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CollapsableBox;
import com.fenvebex.views.R;

public class EventFilter extends BaseFragment
{
	private View _View;
	
	@Override
	public void onShow() 
	{
	}
	@Override
	public void onHide() 
	{
	}
	@Override
	public void onFirstShow() 
	{
	}
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        // Not attached to the container here; the fragment framework attaches the view this method
        // returns.
        _View = inflater.inflate(R.layout.eventfilter, container, false);
        
        new CollapsableBox(getActivity(), (FrameLayout)_View.findViewById(R.id.flo_help), (LinearLayout)_View.findViewById(R.id.llo_help), true);
        
        // website button
        FrameLayout flo_website = (FrameLayout)_View.findViewById(R.id.flo_website);
        flo_website.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
			}
        });
        
        return _View;
    }	
	@Override
	public ActionBarSettings GetActionBarSettings() 
	{
		// The title reuses the spring_board_help string rather than a string specific to this
		// screen.
		return new ActionBarSettings(ActionBarSettings.ActionBarSetting.BACK, getResources().getString(R.string.spring_board_help));
	}
}
