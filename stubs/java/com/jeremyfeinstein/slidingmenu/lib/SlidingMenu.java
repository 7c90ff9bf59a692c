/*
 * Stand-in for SlidingMenu of the SlidingMenu library (com.jeremyfeinstein.slidingmenu), which no
 * registry serves: a small replacement written from the app's calls. The content lies above a left
 * menu and a right (secondary) menu; opening a menu moves the content aside so that the menu shows.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout
{
	public static final int TOUCHMODE_NONE = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int LEFT_RIGHT = 2;

	public interface OnOpenListener
	{
		void onOpen();
	}

	public interface OnCloseListener
	{
		void onClose();
	}

	private static final int CONTENT = 0, MENU = 1, SECONDARY = 2;

	private final FrameLayout _Menu;
	private final FrameLayout _SecondaryMenu;
	private final FrameLayout _Content;
	private final View _Shadow;
	private final int _TouchSlop;
	private int _Showing = CONTENT;
	private int _TouchModeAbove = TOUCHMODE_FULLSCREEN;
	private int _Mode = LEFT_RIGHT;
	private int _BehindOffset = 0;
	private int _ShadowWidth = 0;
	private float _FadeDegree = 0;
	private OnOpenListener _OpenListener;
	private OnOpenListener _SecondaryOpenListener;
	private OnCloseListener _CloseListener;
	private float _DownX, _DownY;
	private boolean _Dragging, _TapOnContent;

	public SlidingMenu(Context context)
	{
		super(context);
		_Menu = new FrameLayout(context);
		_SecondaryMenu = new FrameLayout(context);
		_Content = new FrameLayout(context);
		_Shadow = new View(context);
		addView(_Menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(_SecondaryMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(_Shadow, new LayoutParams(0, LayoutParams.MATCH_PARENT));
		addView(_Content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		_TouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		placePanes();
	}

	/** Fills the left menu (the activity's behind view) from a layout. */
	public void setMenu(int layoutRes)
	{
		inflateInto(_Menu, layoutRes);
	}

	public void setSecondaryMenu(int layoutRes)
	{
		inflateInto(_SecondaryMenu, layoutRes);
	}

	/** Fills the content pane from a layout. */
	public void setContent(int layoutRes)
	{
		inflateInto(_Content, layoutRes);
	}

	private void inflateInto(FrameLayout pane, int layoutRes)
	{
		pane.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutRes, pane, true);
	}

	public void setMode(int mode)
	{
		_Mode = mode;
	}

	public void setTouchModeAbove(int touchMode)
	{
		_TouchModeAbove = touchMode;
	}

	/** The part of the content that stays in view beside an open menu. */
	public void setBehindOffsetRes(int dimenRes)
	{
		_BehindOffset = getResources().getDimensionPixelSize(dimenRes);
		((LayoutParams)_Menu.getLayoutParams()).rightMargin = _BehindOffset;
		((LayoutParams)_SecondaryMenu.getLayoutParams()).leftMargin = _BehindOffset;
		requestLayout();
		placePanes();
	}

	public void setShadowWidthRes(int dimenRes)
	{
		_ShadowWidth = getResources().getDimensionPixelSize(dimenRes);
		_Shadow.getLayoutParams().width = _ShadowWidth;
		requestLayout();
		placePanes();
	}

	public void setShadowDrawable(int drawableRes)
	{
		_Shadow.setBackgroundResource(drawableRes);
	}

	/** Kept: without a sliding animation there is no fade to apply. */
	public void setFadeDegree(float degree)
	{
		_FadeDegree = degree;
	}

	public void setOnOpenListener(OnOpenListener listener)
	{
		_OpenListener = listener;
	}

	public void setSecondaryOnOpenListner(OnOpenListener listener)
	{
		_SecondaryOpenListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener)
	{
		_CloseListener = listener;
	}

	public void showMenu()
	{
		show(MENU);
	}

	public void showSecondaryMenu()
	{
		show(SECONDARY);
	}

	public void showContent()
	{
		show(CONTENT);
	}

	/** Closes the open menu, or opens the left one. */
	public void toggle()
	{
		show(_Showing == CONTENT ? MENU : CONTENT);
	}

	private void show(int which)
	{
		if (which == _Showing)
			return;
		int was = _Showing;
		_Showing = which;
		placePanes();
		if (was != CONTENT && _CloseListener != null)
			_CloseListener.onClose();
		if (which == MENU && _OpenListener != null)
			_OpenListener.onOpen();
		if (which == SECONDARY && _SecondaryOpenListener != null)
			_SecondaryOpenListener.onOpen();
	}

	private void placePanes()
	{
		int open = (getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels) - _BehindOffset;
		float x = _Showing == MENU ? open : _Showing == SECONDARY ? -open : 0;
		_Menu.setVisibility(_Showing == MENU ? VISIBLE : INVISIBLE);
		_SecondaryMenu.setVisibility(_Showing == SECONDARY ? VISIBLE : INVISIBLE);
		_Content.setTranslationX(x);
		_Shadow.setVisibility(_Showing == MENU ? VISIBLE : INVISIBLE);
		_Shadow.setTranslationX(x - _ShadowWidth);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		placePanes();
	}

	// A touch on the part of the content beside an open menu closes it; a sideways swipe opens or
	// closes the menus unless the touch mode is TOUCHMODE_NONE.
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		switch (ev.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				_DownX = ev.getX();
				_DownY = ev.getY();
				_Dragging = false;
				float left = _Content.getLeft() + _Content.getTranslationX();
				_TapOnContent = _Showing != CONTENT && _DownX >= left && _DownX < left + _Content.getWidth();
				return _TapOnContent;
			case MotionEvent.ACTION_MOVE:
				return isSwipe(ev);
			default:
				return false;
		}
	}

	private boolean isSwipe(MotionEvent ev)
	{
		float dx = Math.abs(ev.getX() - _DownX);
		if (_TouchModeAbove != TOUCHMODE_NONE && dx > _TouchSlop && dx > 2 * Math.abs(ev.getY() - _DownY))
			_Dragging = true;
		return _Dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		switch (ev.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				_DownX = ev.getX();
				_DownY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				isSwipe(ev);
				break;
			case MotionEvent.ACTION_UP:
				if (_Dragging)
				{
					if (ev.getX() > _DownX)
						show(_Showing == SECONDARY ? CONTENT : MENU);
					else
						show(_Showing == MENU ? CONTENT : SECONDARY);
				}
				else if (_TapOnContent)
					show(CONTENT);
				_Dragging = _TapOnContent = false;
				break;
			case MotionEvent.ACTION_CANCEL:
				_Dragging = _TapOnContent = false;
				break;
		}
		return true;
	}
}
