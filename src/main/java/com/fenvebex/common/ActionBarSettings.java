/*
 * A mutable settings holder for an action bar: left button, titles, right buttons, title-arrow and
 * online-indicator state, and three listener slots filled by plain setters. The mode constructors
 * preset a layout. DEFAULT puts a slide-menu button on the left and a slide-chat button on the
 * right. BACK uses a back button with no right buttons.
 */
package com.fenvebex.common;

import java.util.ArrayList;

public class ActionBarSettings {
	
	public ActionBarTitlePressListener _ActionBarTitlePressListener = null;
	public ActionBarButtonPressListener _ActionBarButtonPressListener = null;
	public HwBackPressListener _HwBackPressListener = null;
	
	public ActionBarButton LeftButton = ActionBarButton.NONE;
	public String Title = null;
	public String SubTitle = null;
	/**
	 * Starts empty. Only DEFAULT adds a button here; callers append more.
	 */
	public ArrayList<ActionBarButton> RightButtons = new ArrayList<ActionBarButton>();
	public boolean TitleArrowVisible = false;
	public boolean TitleArrowActive = false;
	
	public boolean OnlineIconVisible = false;
	public int OnlineIconRes = 0;
	public String OnlineText = "";
	
	public enum ActionBarSetting
	{
		CUSTOM,
		DEFAULT,
		BACK,
	}
	
	public enum ActionBarButton
	{
		BACK,
		SLIDEMENU,
		SLIDECHAT,
		PROGRESS,
		TRASH,
		VIEWMODE,
		RESET,
		GPS,
		FLIP,
		ADD,
		PREVIOUSIMAGES,
		SAVE,
		REFRESH,
		NONE,
		REPORT,
		HIGHLIGHTS,
		PROFILE,
		TXTCLOSE,
		TXTAPPLY,
		FILTER,
		FILTER_ACTIVE,
		ADDEVENT,
		ADDLOCATION,
		LIKE,
		LIKE_ACTIVE
	}
	
	public ActionBarSettings(){}
	
	/**
	 * CUSTOM matches no case, so it leaves every default in place and the Title argument is not
	 * stored.
	 */
	public ActionBarSettings(ActionBarSetting Mode, String Title)
	{
		switch(Mode)
		{
			case DEFAULT:
				LeftButton = ActionBarButton.SLIDEMENU;
				this.Title = Title;
				RightButtons.add(ActionBarButton.SLIDECHAT);
			break;
			case BACK:
				LeftButton = ActionBarButton.BACK;
				this.Title = Title;
			break;
		}
	}
	
	/**
	 * Same as the two-argument form with a subtitle added; CUSTOM again stores neither string.
	 */
	public ActionBarSettings(ActionBarSetting Mode, String Title, String SubTitle)
	{
		switch(Mode)
		{
			case DEFAULT:
				LeftButton = ActionBarButton.SLIDEMENU;
				this.Title = Title;
				this.SubTitle = SubTitle;
				RightButtons.add(ActionBarButton.SLIDECHAT);
			break;
			case BACK:
				LeftButton = ActionBarButton.BACK;
				this.Title = Title;
				this.SubTitle = SubTitle;
			break;
		}
	}
	
	public void setActionBarTitlePressListener(ActionBarTitlePressListener listener){
		_ActionBarTitlePressListener = listener;
	}
	
	public void setActionBarButtonPressListener(ActionBarButtonPressListener listener){
		_ActionBarButtonPressListener = listener;
	}
	
	public void setHwBackPressListener(HwBackPressListener listener){
		_HwBackPressListener = listener;
	}
	
	public interface ActionBarTitlePressListener {
		public void onActionBarTitlePressed();
	}
	
	public interface ActionBarButtonPressListener {
		public void onActionBarButtonPressed(ActionBarButton Button);
	}
	
	public interface HwBackPressListener {
		public void onHwBackPressed();
	}
	
}
