/*
 * Stand-in for SlidingFragmentActivity of the SlidingMenu library (com.jeremyfeinstein.slidingmenu),
 * which no registry serves: a support FragmentActivity whose window holds a SlidingMenu.
 * setContentView fills its content, setBehindContentView its left menu.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.support.v4.app.FragmentActivity;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity
{
	private SlidingMenu _SlidingMenu;
	private boolean _SlidingActionBarEnabled = true;

	public SlidingMenu getSlidingMenu()
	{
		if (_SlidingMenu == null)
		{
			_SlidingMenu = new SlidingMenu(this);
			super.setContentView(_SlidingMenu);
		}
		return _SlidingMenu;
	}

	@Override
	public void setContentView(int layoutResID)
	{
		getSlidingMenu().setContent(layoutResID);
	}

	public void setBehindContentView(int layoutResID)
	{
		getSlidingMenu().setMenu(layoutResID);
	}

	/** Kept: the menus lie below the action bar, which never slides with the content here. */
	public void setSlidingActionBarEnabled(boolean enabled)
	{
		_SlidingActionBarEnabled = enabled;
	}

	public void toggle()
	{
		getSlidingMenu().toggle();
	}

	public void showSecondaryMenu()
	{
		getSlidingMenu().showSecondaryMenu();
	}
}
