/*
 * Hosts every content screen of the app inside one sliding-menu activity with a left main menu and
 * a right chat menu, and swaps screens by name with fragment transactions. LoadContent is the hub:
 * it caches fragments in _Fragments, forwards call arguments to them as NotifyMe bundles, and
 * shortly afterwards rebuilds the custom action bar from the shown fragment's ActionBarSettings.
 * FinishControl walks back to the previous screen and hands on any pending result, while the back
 * key, menu items, new intents and activity results all funnel into these two methods. A broadcast
 * receiver, registered only between onResume and onPause, routes service codes to cached
 * fragments, and a three-second loop keeps the chat badge count current.
 */
package com.fenvebex.slider;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.internal.nineoldandroids.animation.ObjectAnimator;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.google.analytics.tracking.android.EasyTracker;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.fenvebex.activities.MotdWebViewer;
import com.fenvebex.activities.Register;
import com.fenvebex.activities.RegisterConfirm;
import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.ActionBarSettings.ActionBarButton;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.CommonBase.OnConnectionStateChangedListener;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.common.ParamizedRunnable;
import com.fenvebex.common.FenvebexMessage;
import com.fenvebex.common.FenvebexVoucher;
import com.fenvebex.controls.CommonDialog;
import com.fenvebex.controls.CommonDialog.ButtonListener;
import com.fenvebex.controls.CommonDialogButton;
import com.fenvebex.controls.CommonDialogButton.DialogButton;
import com.fenvebex.controls.CommonDialogButton.DialogButtonPosition;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.fragments.Chat;
import com.fenvebex.fragments.CommunityUsers;
import com.fenvebex.fragments.Events;
import com.fenvebex.fragments.Locations;
import com.fenvebex.fragments.MyProfilePositions;
import com.fenvebex.fragments.PublicWall;
import com.fenvebex.fragments.RankMe;
import com.fenvebex.fragments.RadioPlayer;
import com.fenvebex.fragments.FenvebexFragments;
import com.fenvebex.service.AppService;
import com.fenvebex.views.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Activity that owns the screen stack, the two side menus and the custom action bar; many fields
 * here are read and written by LoadContent, FinishControl and LoadActionBarSettings in turn.
 */
public class SlidingWrapper extends SlidingFragmentActivity
{
	protected ListFragment _leftMenuFrag;
	protected ListFragment _rightMenuFrag;
	/**
	 * Full-screen progress overlay from the layout; HideProgressBar only hides it for the fragment
	 * that is current or for callers that pass no source.
	 */
	protected FrameLayout _progress;
	protected ProgressBar _ActionBarProgressBar = null;
	protected ImageView _ActionBarProgressImage = null;
	protected RotateAnimation _ActionBarProgressImageAnimation = null;
	/**
	 * True while the loaded action bar settings contain REFRESH; HideActionBarProgressBar then
	 * keeps the refresh icon visible as a button instead of hiding it.
	 */
	protected boolean _ActionBarProgressButton = false;
	/**
	 * Name of the fragment on screen; the same string is the key in _Fragments, the transaction
	 * tag and the source that the Set* methods compare against.
	 */
	protected String _CurrentFragment = null;
	protected String _PreviousFragment = null;
	/**
	 * Arguments recorded together with _PreviousFragment by LoadContent and replayed by
	 * FinishControl when it returns to that screen.
	 */
	protected HashMap<String, Object> _PreviousFragmentData = null;
	/**
	 * Request code of a screen opened for a result; while it is non-null SetControlResult stores
	 * the result, and FinishControl delivers it to the previous fragment.
	 */
	protected Integer _CurrentRequestCode = null;
	protected Integer _CurrentResultCode = null;
	protected Intent _CurrentResultData = null;
	/**
	 * Settings of the last action bar that was built completely; every button click handler reads
	 * its listener from here at click time.
	 */
	protected ActionBarSettings _CurrentActionBarSettings = null;
	protected ObjectAnimator _ActionBarProgressAnimation = null;
	protected ImageView _ActionBarFilterIcon = null;
	protected ImageView _ActionBarFilterSeperator = null;
	protected ImageView _ActionBarLikeIcon = null;
	protected ImageView _ActionBarLikeSeperator = null;
	/**
	 * Set to false here and not read anywhere in this class.
	 */
	protected boolean _BlockResume = false;
	/**
	 * Cache of live content fragments keyed by name; it is null until the first LoadContent call
	 * creates it.
	 */
	protected HashMap<String, Fragment> _Fragments;
	
	/**
	 * Session status callback that is handed to the UiLifecycleHelper in onCreate and forwards
	 * each state change to onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() 
	{
        @Override
        public void call(Session session, SessionState state, Exception exception) 
        {
            onSessionStateChange(session, state, exception);
        }
    };
	
	private void onSessionStateChange(Session session, SessionState state, Exception exception)
	{
        if (state.isOpened()) {
        } else if (state.isClosed()) {
        }
    }
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Only intents that name a screen in the CONTROL extra cause navigation; the CONTROL value
		// itself is copied into the argument map along with every other extra.
		if(intent.hasExtra("CONTROL"))
		{
			HashMap<String, Object> arguments = new HashMap<String, Object>();
			for(String key : intent.getExtras().keySet())
			{
				// A key equal to PROFILE in any letter case is read as a Bundle, and every other
				// extra is read as a String; a non-String extra under another key is read as null.
				if(!key.toUpperCase().equals("PROFILE"))
					arguments.put(key, intent.getStringExtra(key));
				else
					arguments.put(key, intent.getBundleExtra(key));
			}
			LoadContent(intent.getStringExtra("CONTROL"), arguments);
		}
	}
	
	/**
	 * Routes activity results in a fixed order: request code 4321 first reopens
	 * MyProfilePositions, then the in-app billing helper gets the first chance to consume the
	 * result, and only unconsumed results reach the current fragment, the session helper and the
	 * superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{		
		try
		{
			// Loads MyProfilePositions with the returned Id; LoadContent forwards that Id to the
			// fragment with NotifyMe code 4321. If data is null the exception is caught below, and
			// the result is not forwarded any further.
			if(requestCode == 4321)
			{
				HashMap<String, Object> arguments = new HashMap<String, Object>();
				arguments.put("Id", data.getStringExtra("Id"));
				LoadContent("MyProfilePositions", arguments, requestCode);
			}
			if(CommonBase.IABHelper != null)
			{
				// handleActivityResult returns true when the billing helper consumed the result,
				// in which case no other receiver sees it.
				if(!CommonBase.IABHelper.handleActivityResult(requestCode, resultCode, data))
				{
					if(_Fragments.containsKey(_CurrentFragment))
						_Fragments.get(_CurrentFragment).onActivityResult(requestCode, resultCode, data);
					if(CommonBase.FacebookUiHelper != null)
						CommonBase.FacebookUiHelper.onActivityResult(requestCode, resultCode, data);
					super.onActivityResult(requestCode, resultCode, data);
				}
			}
			else
			{
				// Without a billing helper the session helper is called before the current
				// fragment, which is the opposite of the order in the branch above.
				if(CommonBase.FacebookUiHelper != null)
					CommonBase.FacebookUiHelper.onActivityResult(requestCode, resultCode, data);
				if(_Fragments.containsKey(_CurrentFragment))
					_Fragments.get(_CurrentFragment).onActivityResult(requestCode, resultCode, data);
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
		catch(Exception e)
		{
			CommonBase.DebugLog("SlidingWrapper", e);
		}
	}
	
	/**
	 * toggle opens the left menu when the content is showing and closes whichever menu is open
	 * otherwise.
	 */
	public void ShowMainMenu()
	{
		toggle();
	}
	
	/**
	 * showContent closes whichever menu is open, so this method and HideChatMenu have the same
	 * effect.
	 */
	public void HideMainMenu()
	{
		getSlidingMenu().showContent();
	}
	
	public void ShowChatMenu()
	{
		getSlidingMenu().showSecondaryMenu();
	}
	
	public void HideChatMenu()
	{
		getSlidingMenu().showContent();
	}
	
	/**
	 * TOUCHMODE_NONE stops swipes on the content from opening either menu, while the menus can
	 * still be opened by code; EnableSlide restores full-screen swiping.
	 */
	public void DisableSlide()
	{
		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
	}
	
	public void EnableSlide()
	{
		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
	}
	
	public View GetTitleBar()
	{
		return findViewById(R.id.flo_actionbar);
	}
	
	/**
	 * Like SetTitle and SetSubTitle, this method only acts when source names the current fragment,
	 * so a fragment working in the background cannot change the bar of the visible one.
	 */
	public void SetTitleArrow(String source, boolean visible, boolean active)
	{
		try
		{
			// If _CurrentFragment is still null this comparison throws, and the catch below only
			// logs the exception, so nothing changes.
			if(_CurrentFragment.equals(source))
			{
				ImageView imv_arrow = (ImageView)findViewById(R.id.imv_arrow);
				if(visible)
				{
					// An active arrow uses the black drawable and an inactive one uses the
					// drawable named active, the same mapping that LoadActionBarSettings applies.
					if(active)
						imv_arrow.setImageResource(R.drawable.publicwall_title_arrow_black);
					else
						imv_arrow.setImageResource(R.drawable.publicwall_title_arrow_active);
					imv_arrow.setVisibility(View.VISIBLE);
				}
				else
					imv_arrow.setVisibility(View.GONE);
			}
		}
		catch(Exception e)
		{
			CommonBase.DebugLog("SlidingWrapper", e);
		}
	}
	
	public void SetTitle(String source, String title)
	{
		try
		{
			if(_CurrentFragment.equals(source))
			{
				CommonBase.DebugLog("SlidingWrapper", "### TITLE: " + title);
				TextView txv_actionbartitle = (TextView)findViewById(R.id.txv_actionbartitle);
				if(txv_actionbartitle != null)
				{
					// A null or empty title hides the title view instead of leaving an empty gap
					// in the bar.
					if(title != null && !title.equals(""))
					{
						txv_actionbartitle.setText(title);
						txv_actionbartitle.setVisibility(View.VISIBLE);
					}
					else
					{
						txv_actionbartitle.setText(title);
						txv_actionbartitle.setVisibility(View.GONE);
					}
				}
			}
		}
		catch(Exception e)
		{
			CommonBase.DebugLog("SlidingWrapper", e);
		}
	}
	
	public void SetSubTitle(String source, String title)
	{
		try
		{
			if(_CurrentFragment.equals(source))
			{
				TextView txv_actionbarsubtitle = (TextView)findViewById(R.id.txv_actionbarsubtitle);
				if(title != null && !title.equals(""))
				{
					txv_actionbarsubtitle.setVisibility(View.VISIBLE);
					txv_actionbarsubtitle.setText(title);
				}
				else
				{
					txv_actionbarsubtitle.setVisibility(View.GONE);
					txv_actionbarsubtitle.setText("");
				}
			}
		}
		catch(Exception e)
		{
			CommonBase.DebugLog("SlidingWrapper", e);
		}
	}
	
	/**
	 * Results are only kept while a request code is pending, so a screen that was opened without
	 * one cannot leave a stale result behind for FinishControl.
	 */
	public void SetControlResult(int resultCode, Intent data)
	{
		if(_CurrentRequestCode != null)
		{
			_CurrentResultCode = resultCode;
			_CurrentResultData = data;
		}
	}
	
	/**
	 * Returns to _PreviousFragment, removes the finished fragment from the cache unless it is
	 * Chat, rebuilds the action bar for the returning fragment and replays any pending result to
	 * it; it does nothing when no previous screen is recorded.
	 */
	public void FinishControl()
	{
		try
		{
			HashMap<String, Object> nul = null;
			
			if(_PreviousFragment != null)
			{
				// The request and result values are captured before LoadContent runs, because
				// LoadContent clears _CurrentRequestCode, _CurrentResultCode and
				// _CurrentResultData.
				String controlToFinish = _CurrentFragment;
				String controlToLoad = _PreviousFragment;
				Integer requestCode = _CurrentRequestCode;
				Integer resultCode = _CurrentResultCode;
				Intent resultData = _CurrentResultData;
				HideActionBarProgressBar();
				// An empty previous name falls back to the home screen: PublicWall when
				// obderixStartMode is SOCIAL (the default) and CommunityUsers otherwise.
				if(controlToLoad == null || controlToLoad.equals(""))
				{
					if(CommonBase.AppSettings.getString("obderixStartMode", "SOCIAL").equals("SOCIAL"))
						controlToLoad = "PublicWall";
					else
						controlToLoad = "CommunityUsers";
				}
				// Leaving Chat for Goodies returns to the home screen without arguments instead of
				// reopening Goodies.
				if(controlToLoad.equals("Goodies") && controlToFinish.equals("Chat"))
				{
					if(CommonBase.AppSettings.getString("obderixStartMode", "SOCIAL").equals("SOCIAL"))
						LoadContent("PublicWall", true, nul);
					else
						LoadContent("CommunityUsers", true, nul);
				}
				else
					LoadContent(controlToLoad, true, _PreviousFragmentData != null ? _PreviousFragmentData : nul);
				// Chat stays cached so that a later load of the same conversation can reuse it;
				// every other finished fragment is removed from both the fragment manager and
				// _Fragments.
				if(_Fragments.containsKey(controlToFinish) && !controlToFinish.equals("Chat"))
				{
					FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
					t.remove(_Fragments.get(controlToFinish));
					t.commit();
					_Fragments.remove(controlToFinish);
				}
				// Rebuilds the bar at once, ahead of the 500 ms delayed rebuild that LoadContent
				// schedules.
				LoadActionBarSettings(_Fragments.get(controlToLoad));
				// A pending request is answered through the fragment's onActivityResult, with
				// RESULT_OK used when the finished screen never called SetControlResult.
				if(requestCode != null)
					_Fragments.get(controlToLoad).onActivityResult(requestCode, resultCode != null ? resultCode : Activity.RESULT_OK, resultData);
			}
		}
		catch(Exception e)
		{
			CommonBase.DebugLog("SlidingWrapper", e);
		}
	}
	
	/**
	 * Sends a bare code with no data to a cached fragment; names that are not cached are ignored,
	 * and the fragment must extend BaseFragment.
	 */
	public void NotifyFragment(String fragment, int what)
	{
		try
		{
			if(_Fragments.containsKey(fragment))
				((BaseFragment)_Fragments.get(fragment)).NotifyMe(what, null);
		}
		catch(Exception e)
		{
			CommonBase.DebugLog("SlidingWrapper", e);
		}
	}
	
	public void LoadContent(String fragment)
	{
		LoadContent(fragment, null);
	}
	
	public void LoadContent(String fragment, HashMap<String, Object> arguments)
	{
		LoadContent(fragment, false, false, arguments, null);
	}
	
	public void LoadContent(String fragment, boolean back, HashMap<String, Object> arguments)
	{
		LoadContent(fragment, back, false, arguments, null);
	}
	
	public void LoadContent(String fragment, HashMap<String, Object> arguments, Integer requestCode)
	{
		LoadContent(fragment, false, false, arguments, requestCode);
	}
	
	/**
	 * Main navigation method: it shows the named screen, reusing a cached fragment when it can and
	 * creating one through FenvebexFragments otherwise, and passes arguments on as NotifyMe
	 * bundles. back suppresses the enter animation, noanimation suppresses it as well, and
	 * requestCode marks the screen as opened for a result. Any exception is logged and abandons
	 * the load.
	 */
	public void LoadContent(String fragment, boolean back, boolean noanimation, HashMap<String, Object> arguments, Integer requestCode)
	{
		try
		{
			CommonBase.DebugLog("SlidingWrapper", "## LoadContent - Fragment:" + fragment);
			HideProgressBar();
			HideActionBarProgressBar();
			// Each load starts a fresh request context, so a result that was recorded for an
			// earlier screen cannot leak into this one.
			_CurrentRequestCode = requestCode;
			_CurrentResultCode = null;
			_CurrentResultData = null;
			// Leaving Chat reloads the conversation list so that its unread state reflects what
			// was just read.
			if(_CurrentFragment != null && _CurrentFragment.equals("Chat"))
				CommonBase.ConversationsList.LoadItems(false, false);
			// Reloading the current screen keeps the existing previous entry; otherwise the
			// outgoing screen becomes the previous one, stored together with the arguments of this
			// call.
			if(_CurrentFragment != null && !_CurrentFragment.equals(fragment))
			{
				_PreviousFragment = _CurrentFragment;
				_PreviousFragmentData = arguments;
			}
			// Channels and MyProfileImagesGrid turn off swipe-to-open; every other screen turns it
			// back on.
			if(fragment.equals("Channels") || fragment.equals("MyProfileImagesGrid"))
				this.DisableSlide();
			else
				this.EnableSlide();
			// Chat and Conversations block community refreshes, any other screen except
			// CommunityUsers lifts the block, and CommunityUsers leaves it unchanged. For example,
			// going from Chat to CommunityUsers keeps the block in place.
			if(fragment.equals("Chat") || fragment.equals("Conversations"))
				CommonBase.BlockCommunityRefresh = true;
			else 
			{
				if(!fragment.equals("CommunityUsers"))
					CommonBase.BlockCommunityRefresh = false;
			}
			// Conversations is not a content fragment: it only opens the right-hand chat menu, so
			// no transaction runs and _CurrentFragment stays unchanged.
			if(fragment.equals("Conversations"))
				getSlidingMenu().showSecondaryMenu();
			else
			{
				FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
				// The grow-from-bottom enter animation is used only for forward navigation that
				// has not asked for no animation.
				if(!noanimation && !back)
					t.setCustomAnimations(R.anim.grow_from_bottom, 0);
				boolean added = false;
				Fragment targetFragment = null;
				// The first call creates the cache and, on API 14 and later, adds PublicWall in
				// this same transaction, so the home screen stays alive from then on.
				if(_Fragments == null)
				{
					_Fragments = new HashMap<String, Fragment>();
					if(android.os.Build.VERSION.SDK_INT >= 14) // the public wall is only available from API 14 on
					{
						_Fragments.put("PublicWall", new PublicWall());
					}
					for(String key : _Fragments.keySet())
					{
						t.add(R.id.content_frame, _Fragments.get(key), key);
					}
				}
				// A cached fragment is reused unless the screen is PublicWallComments, which gets
				// a fresh instance on every forward load and is reused only when navigating back.
				if(_Fragments.containsKey(fragment) && (!fragment.equals("PublicWallComments") || back))
				{
					// Every cached fragment is hidden, the previous one also gets Hide(), and
					// everything except the target, the previous screen and PublicWall is removed.
					// For example, with Events, Locations and PublicWall cached, going from
					// Locations to RankMe removes Events.
					ArrayList<String> key2remove = new ArrayList<String>();
					for(String key : _Fragments.keySet())
					{
						t.hide(_Fragments.get(key));
						if(key.equals(_PreviousFragment))
						{
							((BaseFragment)_Fragments.get(key)).Hide();
						}
						if(!key.equals(fragment) && !key.equals(_PreviousFragment) && !key.equals("PublicWall"))
						{
							t.remove(_Fragments.get(key));
							key2remove.add(key);
						}
					}
					// Removal from the map happens after the loop, because removing keys while
					// iterating keySet would throw ConcurrentModificationException.
					for(String key : key2remove)
						_Fragments.remove(key);
					// A cached Chat is only notified through the chain below when it already shows
					// the requested profile, compared against profileId, then identifier, then the
					// empty string; otherwise the else branch retargets it with SetProfile.
					if(!fragment.equals("Chat") || (_Fragments.containsKey("Chat") && ((Chat)_Fragments.get(fragment))._ProfileId != null && ((Chat)_Fragments.get(fragment))._ProfileId.equals(arguments.containsKey("profileId") ? arguments.get("profileId").toString() : arguments.containsKey("identifier") ? arguments.get("identifier").toString() : "")))
					{
						// RadioPlayer is always replaced by a new instance built with the current
						// arguments, even when one is cached.
						if(fragment.equals("RadioPlayer"))
						{
							if(_Fragments.containsKey("RadioPlayer"))
								t.remove(_Fragments.get(fragment));
							_Fragments.put("RadioPlayer", new RadioPlayer(arguments));
							t.add(R.id.content_frame, _Fragments.get(fragment), fragment);
						}
						else
						{
							if(fragment.equals("CommunityUsers") && arguments != null && arguments.containsKey("filter"))
							{
								// The filter is saved and the fragment notified only when it
								// differs from the stored ACTIVE_PROXIMITY_FILTER or the call
								// carries UPDATED. For example, stored online with filter online
								// and no UPDATED sends no filter update.
								if(!CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER", CommonBase.DefaultProximityFilter).equals(arguments.get("filter").toString()) || arguments.containsKey("UPDATED"))
								{
									SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
									editor.putString("ACTIVE_PROXIMITY_FILTER", arguments.get("filter").toString());
									editor.commit();
									Bundle data = new Bundle();
									data.putString("filter", arguments.get("filter").toString());
									((BaseFragment)_Fragments.get("CommunityUsers")).NotifyMe(CommunityUsers.ACTION_FILTER_UPDATE, data);
								}
								// A REFERENCE is forwarded independently of the filter handling,
								// optionally together with CancelSearch.
								if(arguments.containsKey("REFERENCE"))
								{
									Bundle data = new Bundle();
									data.putString("REFERENCE", arguments.get("REFERENCE").toString());
									if(arguments.containsKey("CancelSearch"))
										data.putString("CancelSearch", arguments.get("CancelSearch").toString());
									((BaseFragment)_Fragments.get("CommunityUsers")).NotifyMe(CommunityUsers.ACTION_REFERENCE_UPDATE, data);
								}
								
							}
							else
							{
								if(fragment.equals("CommunityUsers") && arguments != null)
								{
									if(arguments != null && arguments.containsKey("REFERENCE"))
									{
										Bundle data = new Bundle();
										data.putString("REFERENCE", arguments.get("REFERENCE").toString());
										if(arguments.containsKey("CancelSearch"))
											data.putString("CancelSearch", arguments.get("CancelSearch").toString());
										((BaseFragment)_Fragments.get("CommunityUsers")).NotifyMe(CommunityUsers.ACTION_REFERENCE_UPDATE, data);
									}
									
								}
								else
								{
									// Goodies is notified with code 8, with MODE defaulting to
									// PRIME and CHANNEL added only when present.
									if(fragment.equals("Goodies") && arguments != null)
									{
										if(arguments != null)
										{
											Bundle data = new Bundle();
											data.putString("MODE", arguments.containsKey("MODE") ? arguments.get("MODE").toString() : "PRIME");
											if(arguments.containsKey("CHANNEL"))
												data.putString("CHANNEL", arguments.get("CHANNEL").toString());
											((BaseFragment)_Fragments.get("Goodies")).NotifyMe(8, data);
										}
										
									}
									else
									{
										// REFERENCE takes precedence over Id; an Id is sent with
										// code 4321, the code that onActivityResult uses to reopen
										// this screen.
										if(fragment.equals("MyProfilePositions") && arguments != null)
										{
											if(arguments != null && arguments.containsKey("REFERENCE"))
											{
												Bundle data = new Bundle();
												data.putString("REFERENCE", arguments.get("REFERENCE").toString());
												((BaseFragment)_Fragments.get("MyProfilePositions")).NotifyMe(MyProfilePositions.ACTION_REFERENCE_UPDATE, data);
											}
											else
											{
												if(arguments != null && arguments.containsKey("Id"))
												{
													Bundle data = new Bundle();
													data.putString("Id", arguments.get("Id").toString());
													((BaseFragment)_Fragments.get("MyProfilePositions")).NotifyMe(4321, data);
												}
											}
										}
										else
										{
											if(fragment.equals("RankMe") && arguments != null)
											{
												if(arguments != null && arguments.containsKey("REFERENCE"))
												{
													Bundle data = new Bundle();
													data.putString("REFERENCE", arguments.get("REFERENCE").toString());
													if(arguments.containsKey("POSITION"))
														data.putString("POSITION", arguments.get("POSITION").toString());
													((BaseFragment)_Fragments.get("RankMe")).NotifyMe(RankMe.ACTION_REFERENCE_UPDATE, data);
												}
											}
											else
											{
												if(fragment.equals("Events"))
												{
													if(arguments != null && arguments.containsKey("REFERENCE"))
													{
														Bundle data = new Bundle();
														data.putString("REFERENCE", arguments.get("REFERENCE").toString());
														((BaseFragment)_Fragments.get("Events")).NotifyMe(Events.ACTION_REFERENCE_UPDATE, data);
													}
												}
												else
												{
													if(fragment.equals("Locations") && arguments != null)
													{
														if(arguments.containsKey("REFERENCE"))
														{
															Bundle data = new Bundle();
															data.putString("REFERENCE", arguments.get("REFERENCE").toString());
															((BaseFragment)_Fragments.get("Locations")).NotifyMe(Locations.ACTION_REFERENCE_UPDATE, data);
														}
													}
													else
													{
														// Any other cached screen gets a REFERENCE as
														// ACTION_REFERENCE_UPDATE, and otherwise receives
														// all of its arguments as strings under
														// ACTION_HANDLE_PARAMS.
														if(arguments != null && arguments.containsKey("REFERENCE"))
														{
															if(!added)
															{
																Bundle data = new Bundle();
																data.putString("REFERENCE", arguments.get("REFERENCE").toString());
																((BaseFragment)_Fragments.get(fragment)).NotifyMe(CommonBase.ACTION_REFERENCE_UPDATE, data);
															}
														}
														else
														{
															if(arguments != null)
															{
																Bundle data = new Bundle();
																for(String key : arguments.keySet())
																{
																	// Each value is converted with toString, so a null
																	// value throws, and the outer catch then abandons
																	// the whole load before the transaction is
																	// committed.
																	data.putString(key, arguments.get(key).toString());
																}
																((BaseFragment)_Fragments.get(fragment)).NotifyMe(CommonBase.ACTION_HANDLE_PARAMS, data);
															}
														}
													}
												}	
											}
										}
									}
								}
							}
						}
					}
					else
					{
						// Chat with a different profile: DONTBLOCKCOMMUNITYREFRESH lifts the block
						// that was set earlier for Chat, and then the cached fragment is pointed
						// at the new profile.
						try
						{
							if(arguments != null && arguments.containsKey("DONTBLOCKCOMMUNITYREFRESH"))
								CommonBase.BlockCommunityRefresh = false; 
						}
						catch(Exception e)
						{
							CommonBase.DebugLog("SlidingWrapper", e);
						}
						((Chat)_Fragments.get("Chat")).SetProfile(arguments);
					}
					targetFragment = _Fragments.get(fragment);
				}
				else
				{
					// Same hide-and-prune pass as in the reuse branch, run before the new instance
					// is added under the name as its tag.
					ArrayList<String> key2remove = new ArrayList<String>();
					for(String key : _Fragments.keySet())
					{
						t.hide(_Fragments.get(key));
						if(key.equals(_PreviousFragment))
						{
							((BaseFragment)_Fragments.get(key)).Hide();
						}
						if(!key.equals(fragment) && !key.equals(_PreviousFragment) && !key.equals("PublicWall"))
						{
							t.remove(_Fragments.get(key));
							key2remove.add(key);
						}
					}
					for(String key : key2remove)
						_Fragments.remove(key);
					// The new fragment is created with its arguments and stored in the cache; the
					// NotifyMe calls below reach it before the transaction has been committed.
					Fragment newFragment = FenvebexFragments.GetNewFragmentInstance(fragment, arguments);
					added = true;
					targetFragment = newFragment;
					t.add(R.id.content_frame, newFragment, fragment);
					_Fragments.put(fragment, newFragment);
					// A new CommunityUsers gets a REFERENCE through NotifyMe, and its filter is
					// saved to settings rather than sent as a notification.
					if(fragment.equals("CommunityUsers") && arguments != null)
					{
						if(arguments != null && arguments.containsKey("REFERENCE"))
						{
							Bundle data = new Bundle();
							data.putString("REFERENCE", arguments.get("REFERENCE").toString());
							((BaseFragment)_Fragments.get("CommunityUsers")).NotifyMe(CommunityUsers.ACTION_REFERENCE_UPDATE, data);
						}
						if(arguments.containsKey("filter")) // a new CommunityUsers reads its filter from the settings
							CommonBase.AppSettings.edit().putString("ACTIVE_PROXIMITY_FILTER", arguments.get("filter").toString()).commit();
					}
					else
					{
						// A new MyProfilePositions receives its REFERENCE with code 1, unlike the
						// reuse branch, which uses MyProfilePositions.ACTION_REFERENCE_UPDATE.
						if(fragment.equals("MyProfilePositions") && arguments != null)
						{
							if(arguments != null && arguments.containsKey("REFERENCE"))
							{
								Bundle data = new Bundle();
								data.putString("REFERENCE", arguments.get("REFERENCE").toString());
								((BaseFragment)_Fragments.get("MyProfilePositions")).NotifyMe(1, data);
							}
						}
						else
						{
							if(fragment.equals("RankMe") && arguments != null)
							{
								if(arguments != null && arguments.containsKey("REFERENCE"))
								{
									Bundle data = new Bundle();
									data.putString("REFERENCE", arguments.get("REFERENCE").toString());
									if(arguments.containsKey("POSITION"))
										data.putString("POSITION", arguments.get("POSITION").toString());
									((BaseFragment)_Fragments.get("RankMe")).NotifyMe(RankMe.ACTION_REFERENCE_UPDATE, data);
								}
							}
							else 
							{
								try
								{
									if(fragment.equals("Chat") && arguments != null && arguments.containsKey("DONTBLOCKCOMMUNITYREFRESH"))
										CommonBase.BlockCommunityRefresh = false;
								}
								catch(Exception e)
								{
									CommonBase.DebugLog("SlidingWrapper", e);
								}
								
								if(arguments != null && arguments.containsKey("REFERENCE"))
								{
									Bundle data = new Bundle();
									data.putString("REFERENCE", arguments.get("REFERENCE").toString());
									((BaseFragment)newFragment).NotifyMe(CommonBase.ACTION_REFERENCE_UPDATE, data);
								}
								else
								{
									if(arguments != null)
									{
										Bundle data = new Bundle();
										for(String key : arguments.keySet())
										{
											// A FenvebexMessage argument is passed as a
											// Serializable object, while every other argument is
											// converted to a string.
											if(key.equals("FenvebexMessage"))
											{
												data.putSerializable("FenvebexMessage", (FenvebexMessage)arguments.get("FenvebexMessage"));
											}
											else
											{
												data.putString(key, arguments.get(key).toString());
											}
										}
										((BaseFragment)newFragment).NotifyMe(CommonBase.ACTION_HANDLE_PARAMS, data);
									}
								}
							}
						}
					}
				}
				t.show(targetFragment);
				// commitAllowingStateLoss lets a load triggered after onSaveInstanceState, for
				// example from a broadcast or async callback, commit without throwing
				// IllegalStateException, at the cost of losing this change if the activity is
				// recreated.
				t.commitAllowingStateLoss();
				// Publishes the requested name globally as soon as the transaction is committed,
				// before _CurrentFragment is updated below.
				CommonBase.CurrentSlidingFragment = fragment;
				try
				{
					// The bar is rebuilt and Show() is called 500 ms later; the fragment is passed
					// into ParamizedRunnable and read back through Argument, so a later load
					// cannot change which fragment this run shows.
					Handler handler = new Handler();
					handler.postDelayed(new ParamizedRunnable(targetFragment) {
						@Override
						public void run() {
							try
							{
								LoadActionBarSettings((Fragment)Argument);
								((BaseFragment)Argument).Show();
							}
							catch(Exception e)
							{
								CommonBase.DebugLog("SlidingWrapper", e);
							}
						}
					}, 500);
				}
				catch(Exception e)
				{
					CommonBase.DebugLog("SlidingWrapper", e);
				}
				_CurrentFragment = fragment;
				// Closes any open side menu so that the newly shown screen is visible.
				getSlidingMenu().showContent();
			}
		}
		catch(Exception e)
		{	
			CommonBase.DebugLog("SlidingWrapper", e);
		}
	}
	
	/**
	 * Rotation loaded from R.anim.rotate on first use and reused by every later
	 * ShowActionBarProgressBar call.
	 */
	Animation _RotateAnimation = null;
	private boolean _ProgressVisible = false; 
	/**
	 * The _ProgressVisible guard keeps repeated calls from restarting the spin; this method only
	 * starts the animation and does not change the icon's visibility.
	 */
	public void ShowActionBarProgressBar()
	{
		try
		{
			if(!_ProgressVisible)
			{
				if(_RotateAnimation == null)
					_RotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
				if(_ActionBarProgressImage != null)
					_ActionBarProgressImage.startAnimation(_RotateAnimation);
				_ProgressVisible = true;
			}
		}
		catch(Exception e)
		{
			CommonBase.DebugLog("SlidingWrapper", e);
		}
	}
	
	public void HideActionBarProgressBar()
	{
		try
		{
			if(_ActionBarProgressImage != null)
				_ActionBarProgressImage.clearAnimation();
			_ProgressVisible = false;
			// The icon stays visible when the current bar offers REFRESH, because there it doubles
			// as the refresh button.
			if(!_ActionBarProgressButton && _ActionBarProgressImage != null)
				_ActionBarProgressImage.setVisibility(View.GONE);
		}
		catch(Exception e)
		{
			CommonBase.DebugLog("SlidingWrapper", e);
		}
	}
	
	public void ShowProgressBar()
	{
		try
		{
			if(_progress != null)
				_progress.setVisibility(View.VISIBLE);
		}
		catch(Exception e)
		{
			CommonBase.DebugLog("SlidingWrapper", e);
		}
	}
	
	public void HideProgressBar()
	{
		try
		{
			HideProgressBar(null);
		}
		catch(Exception e)
		{
			CommonBase.DebugLog("SlidingWrapper", e);
		}
	}
	
	/**
	 * A null source hides the overlay unconditionally, while a named source hides it only when
	 * that fragment is current, so an older screen's task cannot hide the progress of the one now
	 * showing.
	 */
	public void HideProgressBar(String source)
	{
		try
		{
			if(_progress != null && (source == null || source.equals(_CurrentFragment)))
				_progress.setVisibility(View.GONE);
		}
		catch(Exception e)
		{
			CommonBase.DebugLog("SlidingWrapper", e);
		}
	}
	
	/**
	 * Background check that opens the Vouchers screen when at least one voucher is unused; it is
	 * started by broadcast code 9999.
	 */
	public class AsyncVoucherCheck extends AsyncTask
	{
		@Override
		protected Object doInBackground(Object... arg0) {
			try
			{
				ArrayList<FenvebexVoucher> vouchers = CommonBase.CurrentSync.GetVouchers();
				int nCount = 0;
				for(FenvebexVoucher v : vouchers)
					if(!v.used)
						nCount++;
				// Returns Boolean true when one or more vouchers are unused, false when none are,
				// and null on failure, which skips navigation.
				return nCount > 0 ? true : false;
			}
			catch(Exception e)
			{
				CommonBase.DebugLog("AsyncVoucherCheck", e);
				return null;
			}
		}
		@Override
		protected void onPreExecute() {
		}
		@Override
		protected void onPostExecute(Object result)
		{
			try
			{
				if(result != null)
				{
					if((Boolean)result)
					{

						HashMap<String, Object> params = new HashMap<String, Object>();
						// BACKMODE WARMSTART is passed to the Vouchers screen as an ordinary
						// argument.
						params.put("BACKMODE", "WARMSTART");
						LoadContent("Vouchers", params);
					}
				}
			}
			catch(Exception e)
			{
				CommonBase.DebugLog(null, e);
			}
		}
	}
	
	/**
	 * Fetches the message of the day in the background and opens it in MotdWebViewer as a url
	 * extra.
	 */
	public class AsyncMotdCheck extends AsyncTask
	{
		@Override
		protected Object doInBackground(Object... arg0) {
			try
			{
				String s = ObderixApi.GetMotd();
				// Blank responses and responses that contain unauthorized in any letter case are
				// dropped.
				if(s != null && !s.trim().equals("") && !s.toLowerCase().contains("unauthorized"))
				{
					// Holds the result for 10000 ms, so the viewer opens about ten seconds after
					// the response arrives.
					Thread.sleep(10000);
					return s;
				}
				else return null;
			}
			catch(Exception e)
			{
				CommonBase.DebugLog("AsyncMotdCheck", e);
				return null;
			}
		}
		@Override
		protected void onPreExecute() {
		}
		@Override
		protected void onPostExecute(Object result)
		{
			if(result != null)
			{
				try
				{
					Intent intent = new Intent(SlidingWrapper.this, MotdWebViewer.class);
					intent.putExtra("url", result.toString());
					startActivity(intent);
				}
				catch(Exception e)
				{
					CommonBase.DebugLog(null, e);
				}
			}
		}
	}
	
	/**
	 * Badge text inside the SLIDECHAT button; it is recreated by each LoadActionBarSettings call
	 * that includes SLIDECHAT and is updated by doTheAutoRefreshActionBar.
	 */
	private TextView _ChatButton = null;
	public void NotifyChatListUpdate()
	{
		 try
		 {
			 CommonBase.ConversationsList.LoadItems(false, false);
		 }
		 catch(Exception e)
		 {
			CommonBase.DebugLog("SlidingWrapper", e); 
		 }
	}
	
	private final Handler refreshHandler = new Handler();
	/**
	 * Self-rescheduling loop: each run writes NewMessageCount into the chat badge and posts itself
	 * again after 3*1000 ms, so the badge refreshes every three seconds until onDestroy clears
	 * refreshHandler.
	 */
	private void doTheAutoRefreshActionBar()
	{
		refreshHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try
				{
					if(_ChatButton != null)
					_ChatButton.setText(String.valueOf(CommonBase.NewMessageCount));
				}
				catch(Exception e)
				{
					CommonBase.DebugLog("Conversation", e);
				}
				doTheAutoRefreshActionBar();
			}
		}, 3*1000);
	}

	public void UpdateActionBar(ActionBarSettings settings)
	{
		LoadActionBarSettings(settings);
	}
	
	/**
	 * The filter icon and separator fields exist only after a bar containing FILTER or
	 * FILTER_ACTIVE has been built; before that this method throws, and the catch only logs.
	 */
	public void SetActionBarFilterIcon(String source, boolean visible, boolean active)
	{
		try
		{
			if(_CurrentFragment.equals(source))
			{
				if(visible)
				{
					_ActionBarFilterIcon.setVisibility(View.VISIBLE);
					_ActionBarFilterSeperator.setVisibility(View.VISIBLE);
					if(active)
						_ActionBarFilterIcon.setImageResource(R.drawable.filter_icon_active);
					else
						_ActionBarFilterIcon.setImageResource(R.drawable.filter_icon);
				}
				else
				{
					_ActionBarFilterSeperator.setVisibility(View.GONE);
					_ActionBarFilterIcon.setVisibility(View.GONE);
				}
			}
		}
		catch(Exception e)
		{
			CommonBase.DebugLog("SlidingWrapper", e);
		}
	}
	
	/**
	 * Works like SetActionBarFilterIcon for the like icon; the icon fields are set by a bar
	 * containing LIKE or LIKE_ACTIVE.
	 */
	public void SetActionBarLikeIcon(String source, boolean visible, boolean active)
	{
		try
		{
			if(_CurrentFragment.equals(source))
			{
				if(visible)
				{
					_ActionBarLikeIcon.setVisibility(View.VISIBLE);
					_ActionBarLikeSeperator.setVisibility(View.VISIBLE);
					if(active)
						_ActionBarLikeIcon.setImageResource(R.drawable.publicwall_like_active);
					else
						_ActionBarLikeIcon.setImageResource(R.drawable.publicwall_like);
				}
				else
				{
					_ActionBarLikeSeperator.setVisibility(View.GONE);
					_ActionBarLikeIcon.setVisibility(View.GONE);
				}
			}
		}
		catch(Exception e)
		{
			CommonBase.DebugLog("SlidingWrapper", e);
		}
	}
	
	public void SetActionBarOnlineIcon(String source, boolean visible, int res)
	{
		try
		{
			if(_CurrentFragment.equals(source))
			{
				ImageView imv_online = (ImageView)findViewById(R.id.imv_online);
				if(imv_online != null)
				{
					// Visibility is set before the image, and the image resource is applied even
					// when the icon is being hidden.
					imv_online.setVisibility(visible ? View.VISIBLE : View.GONE);
					imv_online.setImageResource(res);
				}
			}
		}
		catch(Exception e)
		{
			CommonBase.DebugLog("SlidingWrapper", e);
		}
	}
	
	/**
	 * Unlike the other Set* methods this one has no try block, so a null _CurrentFragment makes
	 * the call throw.
	 */
	public void SetActionBarSettings(String source, ActionBarSettings abs)
	{
		if(_CurrentFragment.equals(source))
			LoadActionBarSettings(abs);
	}
	
	/**
	 * The fragment must extend BaseFragment; a cast failure here is not caught by this overload.
	 */
	private void LoadActionBarSettings(Fragment f)
	{
		ActionBarSettings abs = ((BaseFragment)f).GetActionBarSettings();
		LoadActionBarSettings(abs);
	}
	
	/**
	 * Rebuilds the entire custom action bar from abs: the online bubble, the left button, the
	 * refresh icon, the right buttons in list order, the title, the subtitle and the arrow. It
	 * stores abs as the current settings only after every step has succeeded.
	 */
	private void LoadActionBarSettings(ActionBarSettings abs)
	{
		try
		{
			Log.v("SlidingWrapper", "############## PROGRESS CREATE ###############");
			if(_ActionBarProgressImageAnimation != null)
				_ActionBarProgressImageAnimation.reset();
			// The old refresh icon is discarded, so the check further down always finds it null
			// and builds a fresh icon and rotation on every call.
			if(_ActionBarProgressImage != null)
			{
				_ActionBarProgressImage.clearAnimation();
				_ActionBarProgressImage.setVisibility(View.GONE);
				_ActionBarProgressImage = null;
			}
			
			SetTitle("", "");
			SetSubTitle("", "");
			
			FrameLayout flo_onlinetime = (FrameLayout)findViewById(R.id.flo_onlinetime);
			if(abs.OnlineIconVisible)
			{
				flo_onlinetime.setVisibility(View.VISIBLE);
				// The online icon selects the bubble: profile_ico_1 uses onlinebubble1,
				// profile_ico_2 and profile_ico_3 use onlinebubble2, and profile_ico_4 uses
				// onlinebubble3; any other icon keeps the previous background.
				if(abs.OnlineIconRes == R.drawable.profile_ico_1)
					flo_onlinetime.setBackgroundResource(R.drawable.onlinebubble1);
				if(abs.OnlineIconRes == R.drawable.profile_ico_2)
					flo_onlinetime.setBackgroundResource(R.drawable.onlinebubble2);
				if(abs.OnlineIconRes == R.drawable.profile_ico_3)
					flo_onlinetime.setBackgroundResource(R.drawable.onlinebubble2);
				if(abs.OnlineIconRes == R.drawable.profile_ico_4)
					flo_onlinetime.setBackgroundResource(R.drawable.onlinebubble3);
				TextView txv_onlinetime = (TextView)findViewById(R.id.txv_onlinetime);
				txv_onlinetime.setText(abs.OnlineText);
			}
			else
			{
				flo_onlinetime.setVisibility(View.GONE);
			}
			
			// Both button containers are emptied first, so buttons from the previous screen never
			// accumulate.
			LinearLayout llo_left = (LinearLayout)findViewById(R.id.llo_left);
			llo_left.removeAllViews();
			LinearLayout llo_right = (LinearLayout)findViewById(R.id.llo_right);
			llo_right.removeAllViews();
	
			// Icons are DisplayPixel(26) square, and each separator has DisplayPixel(5) of
			// horizontal padding on both sides.
			LinearLayout.LayoutParams llp_icon = new LinearLayout.LayoutParams(CommonBase.DisplayPixel(26), CommonBase.DisplayPixel(26));
			ImageView imvSeperator = new ImageView(this);
			imvSeperator.setPadding(CommonBase.DisplayPixel(5), 0, CommonBase.DisplayPixel(5), 0);
			imvSeperator.setImageResource(R.drawable.header_sepline);
			
			// At most one left button is built, from SLIDEMENU, BACK, TXTAPPLY or TXTCLOSE; any
			// other value leaves only the separator.
			if(abs.LeftButton == ActionBarButton.SLIDEMENU)
			{
				ImageView imgMenu = new ImageView(this);
				imgMenu.setImageResource(R.drawable.slidemenu_menue);
				imgMenu.setLayoutParams(llp_icon);
				imgMenu.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						toggle();
					}
				});
				llo_left.addView(imgMenu);
			}
			else
			{
				if(abs.LeftButton == ActionBarButton.BACK)
				{
					ImageView imgBack = new ImageView(this);
					imgBack.setImageResource(R.drawable.back);
					imgBack.setLayoutParams(llp_icon);
					imgBack.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// Without a button listener, back means FinishControl; with one, the
							// listener decides, and FinishControl still runs if the listener
							// throws.
							if(_CurrentActionBarSettings._ActionBarButtonPressListener == null)
							{
								FinishControl();
							}
							else
							{
								try
								{
									_CurrentActionBarSettings._ActionBarButtonPressListener.onActionBarButtonPressed(ActionBarButton.BACK);
								}
								catch(Exception e)
								{
									CommonBase.DebugLog("SlidingWrapper", e);
									FinishControl();
								}
							}
						}
					});
					llo_left.addView(imgBack);
				}
				else
				{
					if(abs.LeftButton == ActionBarButton.TXTAPPLY)
					{
						TTFTextView txv = new TTFTextView(this);
						txv.setText("Apply");
						txv.setTextColor(getResources().getColor(R.color.activeText));
						txv.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								// Like every handler below, this reads _CurrentActionBarSettings
								// when clicked, that is, the last bar built completely rather than
								// necessarily abs.
								_CurrentActionBarSettings._ActionBarButtonPressListener.onActionBarButtonPressed(ActionBarButton.TXTAPPLY);
							}
						});
						llo_left.addView(txv);
					}
					else
					{
						if(abs.LeftButton == ActionBarButton.TXTCLOSE)
						{
							TTFTextView txv = new TTFTextView(this);
							txv.setText(getResources().getString(R.string.close));
							txv.setTextColor(getResources().getColor(R.color.activeText));
							txv.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View arg0) {
									_CurrentActionBarSettings._ActionBarButtonPressListener.onActionBarButtonPressed(ActionBarButton.TXTCLOSE);
								}
							});
							llo_left.addView(txv);
						}
					}
					
				}
			}
			
			// The separator is added after the left button even when no left button was built.
			llo_left.addView(imvSeperator);

			if(_ActionBarProgressImage == null)
			{
				_ActionBarProgressImage = new ImageView(this);
				_ActionBarProgressImage.setScaleType(ScaleType.MATRIX);
				_ActionBarProgressImage.setImageResource(R.drawable.actionbar_refresh);
				Interpolator interpolator = new LinearInterpolator();
				// Spins 360 degrees about the icon's centre at a linear rate, one turn every 600
				// ms, repeating without end.
				_ActionBarProgressImageAnimation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				_ActionBarProgressImageAnimation.setInterpolator(interpolator);
				_ActionBarProgressImageAnimation.setDuration(600);
				_ActionBarProgressImageAnimation.setRepeatCount(Animation.INFINITE);
				_ActionBarProgressImageAnimation.setRepeatMode(Animation.RESTART);
			}
			
			// The refresh icon is always placed first in the right container; it is hidden unless
			// REFRESH is requested and, when requested, reports REFRESH to the listener.
			if(!abs.RightButtons.contains(ActionBarButton.REFRESH))
			{
				_ActionBarProgressButton = false;
				_ActionBarProgressImage.setVisibility(View.GONE);
			}
			else
			{
				_ActionBarProgressButton = true;
				_ActionBarProgressImage.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						_CurrentActionBarSettings._ActionBarButtonPressListener.onActionBarButtonPressed(ActionBarButton.REFRESH);
					}
				});
			}
			llo_right.addView(_ActionBarProgressImage);
		
			// The new icon is not animating, so the flag is reset; otherwise
			// ShowActionBarProgressBar would skip starting the spin.
			_ProgressVisible = false;
			
			// Builds one view per entry in list order, each preceded by a separator except
			// TXTAPPLY and TXTCLOSE; REFRESH is handled above, and unrecognised values add
			// nothing.
			if(abs.RightButtons != null && abs.RightButtons.size() > 0)
			{
				for(ActionBarButton abb : abs.RightButtons)
				{
					if(abb == ActionBarButton.SLIDECHAT)
					{
						ImageView imvSeperator1 = new ImageView(this);
						imvSeperator1.setPadding(CommonBase.DisplayPixel(5), 0, CommonBase.DisplayPixel(5), 0);
						imvSeperator1.setImageResource(R.drawable.header_sepline);
						llo_right.addView(imvSeperator1);
						FrameLayout floChat = new FrameLayout(this);
						ImageView img = new ImageView(this);		
						img.setLayoutParams(llp_icon);
						img.setImageResource(R.drawable.topbar_chat);
						floChat.addView(img);
	
						FrameLayout.LayoutParams llpTxv = new FrameLayout.LayoutParams(
											        LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
						llpTxv.gravity = Gravity.CENTER_HORIZONTAL;
						// The badge fills the chat icon's frame, centred horizontally, and is
						// refreshed every three seconds by doTheAutoRefreshActionBar.
						_ChatButton = new TextView(this);
						_ChatButton.setLayoutParams(llpTxv);
						_ChatButton.setText(String.valueOf(CommonBase.NewMessageCount));
						_ChatButton.setGravity(Gravity.CENTER_HORIZONTAL);
						_ChatButton.setTextColor(Color.parseColor("#ffffff"));
						floChat.addView(_ChatButton);
						floChat.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								// The chat icon checks the right menu's MenuVisible flag, which
								// the open and close listeners set in onCreate, to choose between
								// toggle and showSecondaryMenu.
								if(((ChatMenuFragment)_rightMenuFrag).MenuVisible)
										getSlidingMenu().toggle();
								else
									getSlidingMenu().showSecondaryMenu();
							}
						});
						llo_right.addView(floChat);
					}
					else
					{
						if(abb == ActionBarButton.FLIP)
						{
							ImageView imvSeperator1 = new ImageView(this);
							imvSeperator1.setPadding(CommonBase.DisplayPixel(5), 0, CommonBase.DisplayPixel(5), 0);
							imvSeperator1.setImageResource(R.drawable.header_sepline);
							llo_right.addView(imvSeperator1);
							ImageView img = new ImageView(this);		
							img.setLayoutParams(llp_icon);
							img.setImageResource(R.drawable.radio_flip);
							img.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									_CurrentActionBarSettings._ActionBarButtonPressListener.onActionBarButtonPressed(ActionBarButton.FLIP);
								}
							});
							llo_right.addView(img);
						}
						else
						{
							if(abb == ActionBarButton.TRASH)
							{
								ImageView imvSeperator1 = new ImageView(this);
								imvSeperator1.setPadding(CommonBase.DisplayPixel(5), 0, CommonBase.DisplayPixel(5), 0);
								imvSeperator1.setImageResource(R.drawable.header_sepline);
								llo_right.addView(imvSeperator1);
								ImageView img = new ImageView(this);		
								img.setLayoutParams(llp_icon);
								img.setImageResource(R.drawable.trash);
								img.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										_CurrentActionBarSettings._ActionBarButtonPressListener.onActionBarButtonPressed(ActionBarButton.TRASH);
									}
								});						
								llo_right.addView(img);
							}
							else
							{
								if(abb == ActionBarButton.ADD)
								{
									ImageView imvSeperator1 = new ImageView(this);
									imvSeperator1.setPadding(CommonBase.DisplayPixel(5), 0, CommonBase.DisplayPixel(5), 0);
									imvSeperator1.setImageResource(R.drawable.header_sepline);
									llo_right.addView(imvSeperator1);
									ImageView img = new ImageView(this);		
									img.setLayoutParams(llp_icon);
									img.setImageResource(R.drawable.header_button_new);
									img.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											_CurrentActionBarSettings._ActionBarButtonPressListener.onActionBarButtonPressed(ActionBarButton.ADD);
										}
									});						
									llo_right.addView(img);
								}
								else
								{
									if(abb == ActionBarButton.GPS)
									{
										ImageView imvSeperator1 = new ImageView(this);
										imvSeperator1.setPadding(CommonBase.DisplayPixel(5), 0, CommonBase.DisplayPixel(5), 0);
										imvSeperator1.setImageResource(R.drawable.header_sepline);
										llo_right.addView(imvSeperator1);
										ImageView img = new ImageView(this);		
										img.setLayoutParams(llp_icon);
										img.setImageResource(R.drawable.positions_btn_icon);
										img.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												_CurrentActionBarSettings._ActionBarButtonPressListener.onActionBarButtonPressed(ActionBarButton.GPS);
											}
										});						
										llo_right.addView(img);
									}
									else
									{
										if(abb == ActionBarButton.PREVIOUSIMAGES)
										{
											ImageView imvSeperator1 = new ImageView(this);
											imvSeperator1.setPadding(CommonBase.DisplayPixel(5), 0, CommonBase.DisplayPixel(5), 0);
											imvSeperator1.setImageResource(R.drawable.header_sepline);
											llo_right.addView(imvSeperator1);
											ImageView img = new ImageView(this);		
											img.setLayoutParams(llp_icon);
											img.setImageResource(R.drawable.profile_gallery);
											img.setOnClickListener(new OnClickListener() {
												@Override
												public void onClick(View v) {
													_CurrentActionBarSettings._ActionBarButtonPressListener.onActionBarButtonPressed(ActionBarButton.PREVIOUSIMAGES);
												}
											});						
											llo_right.addView(img);
										}
										else
										{
											if(abb == ActionBarButton.ADDEVENT)
											{
												ImageView imvSeperator1 = new ImageView(this);
												imvSeperator1.setPadding(CommonBase.DisplayPixel(5), 0, CommonBase.DisplayPixel(5), 0);
												imvSeperator1.setImageResource(R.drawable.header_sepline);
												llo_right.addView(imvSeperator1);
												ImageView img = new ImageView(this);		
												img.setLayoutParams(llp_icon);
												img.setImageResource(R.drawable.addevent_event);
												img.setOnClickListener(new OnClickListener() {
													@Override
													public void onClick(View v) {
														try
														{
															// ADDEVENT and ADDLOCATION both open the CreatePoi
															// screen directly instead of going through the
															// button listener.
															LoadContent("CreatePoi");
														}
														catch(Exception e)
														{
															CommonBase.DebugLog("SlidingWrapper", e);
														}
													}
												});						
												llo_right.addView(img);
											}
											else
											{
												if(abb == ActionBarButton.ADDLOCATION)
												{
													ImageView imvSeperator1 = new ImageView(this);
													imvSeperator1.setPadding(CommonBase.DisplayPixel(5), 0, CommonBase.DisplayPixel(5), 0);
													imvSeperator1.setImageResource(R.drawable.header_sepline);
													llo_right.addView(imvSeperator1);
													ImageView img = new ImageView(this);		
													img.setLayoutParams(llp_icon);
													img.setImageResource(R.drawable.addevent_loc);
													img.setOnClickListener(new OnClickListener() {
														@Override
														public void onClick(View v) {
															try
															{
																LoadContent("CreatePoi");
															}
															catch(Exception e)
															{
																CommonBase.DebugLog("SlidingWrapper", e);
															}
														}
													});						
													llo_right.addView(img);
												}
												else
												{
													if(abb == ActionBarButton.RESET)
													{
														ImageView imvSeperator1 = new ImageView(this);
														imvSeperator1.setPadding(CommonBase.DisplayPixel(5), 0, CommonBase.DisplayPixel(5), 0);
														imvSeperator1.setImageResource(R.drawable.header_sepline);
														llo_right.addView(imvSeperator1);
														
														TTFTextView txv = new TTFTextView(this);
														txv.setText(getResources().getString(R.string.filter_reset));
														txv.setTextColor(getResources().getColor(R.color.activeText));
														txv.setOnClickListener(new OnClickListener() {
															@Override
															public void onClick(View v) {
																_CurrentActionBarSettings._ActionBarButtonPressListener.onActionBarButtonPressed(ActionBarButton.RESET);
															}
														});
														llo_right.addView(txv);
													}
													else
													{
														if(abb == ActionBarButton.PROFILE)
														{
															ImageView imvSeperator1 = new ImageView(this);
															imvSeperator1.setPadding(CommonBase.DisplayPixel(5), 0, CommonBase.DisplayPixel(5), 0);
															imvSeperator1.setImageResource(R.drawable.header_sepline);
															llo_right.addView(imvSeperator1);
															
															TTFTextView txv = new TTFTextView(this);
															txv.setText(getResources().getString(R.string.chat_profile_open));
															txv.setTextColor(getResources().getColor(R.color.activeText));
															txv.setOnClickListener(new OnClickListener() {
																@Override
																public void onClick(View v) {
																	_CurrentActionBarSettings._ActionBarButtonPressListener.onActionBarButtonPressed(ActionBarButton.PROFILE);
																}
															});
															llo_right.addView(txv);
														}
														else
														{
															if(abb == ActionBarButton.REPORT)
															{
																ImageView imvSeperator1 = new ImageView(this);
																imvSeperator1.setPadding(CommonBase.DisplayPixel(5), 0, CommonBase.DisplayPixel(5), 0);
																imvSeperator1.setImageResource(R.drawable.header_sepline);
																llo_right.addView(imvSeperator1);
																
																TTFTextView txv = new TTFTextView(this);
																txv.setText(getResources().getString(R.string.action_menu_report));
																txv.setTextColor(getResources().getColor(R.color.activeText));
																txv.setOnClickListener(new OnClickListener() {
																	@Override
																	public void onClick(View v) {
																		_CurrentActionBarSettings._ActionBarButtonPressListener.onActionBarButtonPressed(ActionBarButton.REPORT);
																	}
																});
																llo_right.addView(txv);
															}
															else
															{
																if(abb == ActionBarButton.SAVE)
																{
																	ImageView imvSeperator1 = new ImageView(this);
																	imvSeperator1.setPadding(CommonBase.DisplayPixel(5), 0, CommonBase.DisplayPixel(5), 0);
																	imvSeperator1.setImageResource(R.drawable.header_sepline);
																	llo_right.addView(imvSeperator1);
																	
																	TTFTextView txv = new TTFTextView(this);
																	txv.setText(getResources().getString(R.string.save));
																	txv.setTextColor(getResources().getColor(R.color.activeText));
																	txv.setOnClickListener(new OnClickListener() {
																		@Override
																		public void onClick(View v) {
																			_CurrentActionBarSettings._ActionBarButtonPressListener.onActionBarButtonPressed(ActionBarButton.SAVE);
																		}
																	});
																	llo_right.addView(txv);
																}
																else
																{
																	if(abb == ActionBarButton.HIGHLIGHTS)
																	{
																		ImageView imvSeperator1 = new ImageView(this);
																		imvSeperator1.setPadding(CommonBase.DisplayPixel(5), 0, CommonBase.DisplayPixel(5), 0);
																		imvSeperator1.setImageResource(R.drawable.header_sepline);
																		llo_right.addView(imvSeperator1);
																		
																		TTFTextView txv = new TTFTextView(this);
																		txv.setText(getResources().getString(R.string.springboard_highlights_title));
																		txv.setTextColor(getResources().getColor(R.color.activeText));
																		txv.setOnClickListener(new OnClickListener() {
																			@Override
																			public void onClick(View v) {
																				_CurrentActionBarSettings._ActionBarButtonPressListener.onActionBarButtonPressed(ActionBarButton.HIGHLIGHTS);
																			}
																		});
																		llo_right.addView(txv);
																	}
																	else
																	{
																		if(abb == ActionBarButton.TXTAPPLY)
																		{
																			TTFTextView txv = new TTFTextView(this);
																			txv.setText("Apply");
																			txv.setTextColor(getResources().getColor(R.color.activeText));
																			txv.setOnClickListener(new OnClickListener() {
																				@Override
																				public void onClick(View v) {
																					_CurrentActionBarSettings._ActionBarButtonPressListener.onActionBarButtonPressed(ActionBarButton.TXTAPPLY);
																				}
																			});
																			llo_right.addView(txv);
																		}
																		else
																		{
																			if(abb == ActionBarButton.TXTCLOSE)
																			{
																				TTFTextView txv = new TTFTextView(this);
																				txv.setText(getResources().getString(R.string.close));
																				txv.setTextColor(getResources().getColor(R.color.activeText));
																				txv.setOnClickListener(new OnClickListener() {
																					@Override
																					public void onClick(View v) {
																						_CurrentActionBarSettings._ActionBarButtonPressListener.onActionBarButtonPressed(ActionBarButton.TXTCLOSE);
																					}
																				});
																				llo_right.addView(txv);
																			}
																			else
																			{
																				// The filter views are kept in fields so
																				// SetActionBarFilterIcon can switch them later; the
																				// active variant only changes the starting image.
																				if(abb == ActionBarButton.FILTER || abb == ActionBarButton.FILTER_ACTIVE)
																				{
																					_ActionBarFilterSeperator = new ImageView(this);
																					_ActionBarFilterSeperator.setPadding(CommonBase.DisplayPixel(5), 0, CommonBase.DisplayPixel(5), 0);
																					_ActionBarFilterSeperator.setImageResource(R.drawable.header_sepline);
																					llo_right.addView(_ActionBarFilterSeperator);
																					_ActionBarFilterIcon = new ImageView(this);		
																					_ActionBarFilterIcon.setLayoutParams(llp_icon);
																					if(abb == ActionBarButton.FILTER)
																						_ActionBarFilterIcon.setImageResource(R.drawable.filter_icon);
																					else
																						_ActionBarFilterIcon.setImageResource(R.drawable.filter_icon_active);
																					_ActionBarFilterIcon.setOnClickListener(new OnClickListener() {
																						@Override
																						public void onClick(View v) {
																							// Both FILTER and FILTER_ACTIVE report FILTER to the
																							// listener.
																							_CurrentActionBarSettings._ActionBarButtonPressListener.onActionBarButtonPressed(ActionBarButton.FILTER);
																						}
																					});
																					llo_right.addView(_ActionBarFilterIcon);
																				}
																				else
																				{
																					// LIKE and LIKE_ACTIVE are handled the same way as
																					// the filter pair, with their views kept for
																					// SetActionBarLikeIcon and the click always reported
																					// as LIKE.
																					if(abb == ActionBarButton.LIKE || abb == ActionBarButton.LIKE_ACTIVE)
																					{
																						_ActionBarLikeSeperator = new ImageView(this);
																						_ActionBarLikeSeperator.setPadding(CommonBase.DisplayPixel(5), 0, CommonBase.DisplayPixel(5), 0);
																						_ActionBarLikeSeperator.setImageResource(R.drawable.header_sepline);
																						llo_right.addView(_ActionBarLikeSeperator);
																						_ActionBarLikeIcon = new ImageView(this);		
																						_ActionBarLikeIcon.setLayoutParams(llp_icon);
																						if(abb == ActionBarButton.LIKE)
																							_ActionBarLikeIcon.setImageResource(R.drawable.publicwall_like);
																						else
																							_ActionBarLikeIcon.setImageResource(R.drawable.publicwall_like_active);
																						_ActionBarLikeIcon.setOnClickListener(new OnClickListener() {
																							@Override
																							public void onClick(View v) {
																								_CurrentActionBarSettings._ActionBarButtonPressListener.onActionBarButtonPressed(ActionBarButton.LIKE);
																							}
																						});
																						llo_right.addView(_ActionBarLikeIcon);
																					}
																				}
																			}
																		}
																	}
																}
															}
														}
													}	
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			
			TextView txv_actionbartitle = (TextView)findViewById(R.id.txv_actionbartitle);
			CommonBase.DebugLog("SlidingWrapper", "### TITLE: " + abs.Title);
			// The title is applied directly here, without SetTitle's current-fragment check,
			// because this method only runs for the bar being shown.
			if(abs.Title != null && !abs.Title.equals(""))
			{
				txv_actionbartitle.setText(abs.Title);
				txv_actionbartitle.setVisibility(View.VISIBLE);
			}
			else
			{
				txv_actionbartitle.setText("");
				txv_actionbartitle.setVisibility(View.GONE);
			}
			// Taps on the title and on the subtitle both go to the title listener, when one is
			// set.
			txv_actionbartitle.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if(_CurrentActionBarSettings._ActionBarTitlePressListener != null)
						_CurrentActionBarSettings._ActionBarTitlePressListener.onActionBarTitlePressed();
				}
			});
			TextView txv_actionbarsubtitle = (TextView)findViewById(R.id.txv_actionbarsubtitle);
			if(abs.SubTitle != null && !abs.SubTitle.equals(""))
			{
				txv_actionbarsubtitle.setVisibility(View.VISIBLE);
				txv_actionbarsubtitle.setText(abs.SubTitle);
			}
			else 
			{
				txv_actionbarsubtitle.setVisibility(View.GONE);
				txv_actionbarsubtitle.setText("");
			}
			txv_actionbarsubtitle.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if(_CurrentActionBarSettings._ActionBarTitlePressListener != null)
						_CurrentActionBarSettings._ActionBarTitlePressListener.onActionBarTitlePressed();
				}
			});
			
			ImageView imv_arrow = (ImageView)findViewById(R.id.imv_arrow);
			if(abs.TitleArrowVisible)
			{
				if(abs.TitleArrowActive)
					imv_arrow.setImageResource(R.drawable.publicwall_title_arrow_black);
				else
					imv_arrow.setImageResource(R.drawable.publicwall_title_arrow_active);
				imv_arrow.setVisibility(View.VISIBLE);
			}
			else
			{
				imv_arrow.setVisibility(View.GONE);
			}

			// Assigned last, so if any step above throws, the click handlers keep the previous
			// settings.
			_CurrentActionBarSettings = abs;
		}
		catch(Exception e)
		{
			CommonBase.DebugLog("SlidingWrapper", e);
		}
	}
	
	/**
	 * Slides the action bar strip, which is three screen widths wide, so that its visible part
	 * follows the menus. For example, with DevicePixelWidth 720 and DisplayPixel(48) returning 96,
	 * the left menu moves it to -96, the right menu to -(1440-96) = -1344, and closing to -720,
	 * the centre panel.
	 */
	private void HandleMenuChange(boolean left, boolean right)
	{
		try
		{
			FrameLayout flo_actionbar = (FrameLayout)findViewById(R.id.flo_actionbar);
			if(left)
			{
				// Each animation starts from the strip's current x, so opening or closing during a
				// running slide continues from where the strip is.
				ObjectAnimator.ofFloat(flo_actionbar, "translationX", new float[] { flo_actionbar.getX(), -CommonBase.DisplayPixel(48)}).start();
			}
			else
			{
				if(right)
					ObjectAnimator.ofFloat(flo_actionbar, "translationX", new float[] { flo_actionbar.getX(), -(CommonBase.DevicePixelWidth * 2 - CommonBase.DisplayPixel(48))}).start();
				else
					ObjectAnimator.ofFloat(flo_actionbar, "translationX", new float[] { flo_actionbar.getX(), -CommonBase.DevicePixelWidth}).start();
			}
		}
		catch(Exception e)
		{
			CommonBase.DebugLog("SlidingWrapper", e);
		}
	}
	
	/**
	 * Chooses the logo according to prime status; onResume calls it so a change in status shows
	 * when the user returns.
	 */
	public void UpdateForPrime()
	{
		try
		{
			ImageView imv_left = (ImageView)findViewById(R.id.imv_left);
			if(CommonBase.HasPrime())
				imv_left.setImageResource(R.drawable.actionbar_logo_prime);
			else
				imv_left.setImageResource(R.drawable.actionbar_logo);
		}
		catch(Exception e)
		{
			CommonBase.DebugLog("SlidingWrapper", e);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{	
		super.onCreate(savedInstanceState);
		
		// CheckRestart runs here and again below; only the second call's result decides whether
		// the screen is built.
		CommonBase.CheckRestart(this);
		
		// The session helper and the static activity references are set before the restart check,
		// so onSaveInstanceState, onResume, onPause and onDestroy can use them either way.
		CommonBase.FacebookUiHelper = new  UiLifecycleHelper(SlidingWrapper.this, callback);
		CommonBase.FacebookUiHelper.onCreate(savedInstanceState);
		
		CommonBase.SlideWrapper = this;
		CommonBase.CurrentActivity = this;
		
		if(!CommonBase.CheckRestart(this))
		{
		
			setTitle("Fenvebex");
			
			setBehindContentView(R.layout.slidemenu_frame);
			setContentView(R.layout.baseslidingactivity);
			
			// The left menu sits behind the content and the right chat menu is the secondary menu;
			// LEFT_RIGHT mode enables both, with full-screen swiping as the starting touch mode.
			SlidingMenu sm = getSlidingMenu();
			sm.setShadowWidthRes(R.dimen.shadow_width);
			sm.setShadowDrawable(R.drawable.slidemenu_shadow);
			sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
			sm.setFadeDegree(0.35f);
			sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
			sm.setSecondaryMenu(R.layout.slidemenu_rightframe);
			sm.setMode(SlidingMenu.LEFT_RIGHT);
	
			_progress = (FrameLayout)findViewById(R.id.progress);
			
			// Menu fragments are created only on a fresh start; after recreation the fragment
			// manager restores them, so they are looked up again by container id.
			if(savedInstanceState == null)
			{
				FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
				_leftMenuFrag = new MainMenuFragment();
				t.replace(R.id.menu_frame, _leftMenuFrag);
				t.commit();
				
				t = this.getSupportFragmentManager().beginTransaction();
				_rightMenuFrag = new ChatMenuFragment();
				t.replace(R.id.menu_rightframe, _rightMenuFrag);
				t.commit();
			}
			else
			{
				_leftMenuFrag = (ListFragment)this.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
				_rightMenuFrag = (ListFragment)this.getSupportFragmentManager().findFragmentById(R.id.menu_rightframe);
			}
	
			// The open and close listeners keep each menu fragment's MenuVisible flag in step and
			// slide the action bar strip through HandleMenuChange.
			sm.setOnOpenListener(new SlidingMenu.OnOpenListener() {
					@Override
					public void onOpen() {
						((MainMenuFragment)_leftMenuFrag).MenuVisible = true;
						HandleMenuChange(true, false);
					}
				});
			
			sm.setSecondaryOnOpenListner(new SlidingMenu.OnOpenListener() {
				@Override
				public void onOpen() {
					((ChatMenuFragment)_rightMenuFrag).MenuVisible = true;
					HandleMenuChange(false, true);
				}
			});
			
			sm.setOnCloseListener(new SlidingMenu.OnCloseListener() {
				@Override
				public void onClose() {
					((MainMenuFragment)_leftMenuFrag).MenuVisible = false;
					((ChatMenuFragment)_rightMenuFrag).MenuVisible = false;
					HandleMenuChange(false, false);
				}
			});
			
			((MainMenuFragment)_leftMenuFrag).setOnItemSelected(new MainMenuFragment.ItemSelectListener() {
				@Override
				public void onItemSelect(String fragment, HashMap<String, Object> arguments) {
					// Zeige Registrierung
					if(fragment.equals("Register"))
					{
						// Register opens the registration activity, or its confirmation step once
						// waitingForActivation is set; every other menu item is loaded as a
						// content screen.
						if(!CommonBase.AppSettings.getBoolean("waitingForActivation", false))
						{
							Intent intent = new Intent(SlidingWrapper.this, Register.class);
							startActivity(intent);
						}
						else
						{
							Intent intent = new Intent(SlidingWrapper.this, RegisterConfirm.class);
							startActivity(intent);
						}
						
					}
					else
					{
						LoadContent(fragment, arguments);
					}
				}
			});
			
			getActionBar().setDisplayHomeAsUpEnabled(true);
			
			// The system action bar shows only the custom actionbar_default view, whose parts
			// LoadActionBarSettings fills in.
			getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			getActionBar().setCustomView(R.layout.actionbar_default);
	
			setSlidingActionBarEnabled(false);
			
			
			FrameLayout flo_actionbar = (FrameLayout)findViewById(R.id.flo_actionbar);
			// The strip is three screen widths wide and starts at minus one width, so its centre
			// panel is what shows; HandleMenuChange slides it from there.
			FrameLayout.LayoutParams llp_flo_actionbar = new FrameLayout.LayoutParams(CommonBase.DevicePixelWidth * 3, FrameLayout.LayoutParams.MATCH_PARENT);
			flo_actionbar.setLayoutParams(llp_flo_actionbar);
			flo_actionbar.setX(-CommonBase.DevicePixelWidth);
			
			FrameLayout flo_actionbar_inner = (FrameLayout)findViewById(R.id.flo_actionbar_inner);
			LinearLayout.LayoutParams llp_flo_actionbar_inner = new LinearLayout.LayoutParams(CommonBase.DevicePixelWidth, LinearLayout.LayoutParams.MATCH_PARENT);
			llp_flo_actionbar_inner.gravity = Gravity.CENTER_HORIZONTAL;
			flo_actionbar_inner.setLayoutParams(llp_flo_actionbar_inner);
			
			FrameLayout flo_outter_left = (FrameLayout)findViewById(R.id.flo_outter_left);
			LinearLayout.LayoutParams llp_flo_outter_left = new LinearLayout.LayoutParams(CommonBase.DevicePixelWidth, LinearLayout.LayoutParams.MATCH_PARENT);
			llp_flo_outter_left.gravity = Gravity.LEFT;
			flo_outter_left.setLayoutParams(llp_flo_outter_left);
			// The left panel is padded by DisplayPixel(48), which matches the 48 that
			// HandleMenuChange subtracts when a menu opens.
			flo_outter_left.setPadding(CommonBase.DisplayPixel(48), 0, 0, 0);
			
			FrameLayout flo_outter_right = (FrameLayout)findViewById(R.id.flo_outter_right);
			LinearLayout.LayoutParams llp_flo_outter_right = new LinearLayout.LayoutParams(CommonBase.DevicePixelWidth, LinearLayout.LayoutParams.MATCH_PARENT);
			llp_flo_outter_right.gravity = Gravity.RIGHT;
			flo_outter_right.setLayoutParams(llp_flo_outter_right);
			
			ImageView imv_left = (ImageView)findViewById(R.id.imv_left);
			
			if(CommonBase.HasPrime())
				imv_left.setImageResource(R.drawable.actionbar_logo_prime);
			else
				imv_left.setImageResource(R.drawable.actionbar_logo);
			
			// Below API 14 PublicWall is never created, so startup loads CommunityUsers with the
			// online filter whatever the start mode is.
			if(android.os.Build.VERSION.SDK_INT >= 14)
			{
				if(CommonBase.AppSettings.getString("obderixStartMode", "SOCIAL").equals("SOCIAL"))
					LoadContent("PublicWall", null);
				else
					LoadContent("CommunityUsers", null);
			}
			else
			{
				HashMap<String, Object> arguments = new HashMap<String, Object>();
				arguments.put("filter", "online");
				LoadContent("CommunityUsers", arguments);
			}
			
			// AppStartCount counts starts while it is zero or more; once a start finds it above
			// 20, the rating dialog is shown and -1 is stored, which stops both the counting and
			// the prompt. For example, from 0 the 22nd start sees 21 and prompts.
			if(CommonBase.AppSettings.getInt("AppStartCount", 0) > 20)
			{
				SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
				editor.putInt("AppStartCount", -1); //  -1 => App Rate wurde aufgerufen.
				editor.commit();

				// Asking for rating
				CommonDialog dialog = new CommonDialog(this, getResources().getString(R.string.appstore_rating_alert_title), getResources().getString(R.string.appstore_rating_alert_message));
				dialog.SetButtons(	new CommonDialogButton(this, DialogButton.YES, DialogButtonPosition.CENTER),
									new CommonDialogButton(this, DialogButton.NO, DialogButtonPosition.CENTER),
									null);

				dialog.setOnButtonListener(new ButtonListener()
				{
					@Override
					public void onClicked(Dialog d, CommonDialogButton b)
					{
						d.dismiss();
						if(b.Type == DialogButton.YES)
						{
							Intent i = new Intent(Intent.ACTION_VIEW,
									Uri.parse(getResources().getString(R.string.marketlink)));
							startActivity(i);
						}
					}
				});
				dialog.Show();
			}
			else
			{
				if(CommonBase.AppSettings.getInt("AppStartCount", 0) >= 0)
				{
					SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
					editor.putInt("AppStartCount", CommonBase.AppSettings.getInt("AppStartCount", 0) + 1);
					editor.commit();
				}
			}

			// Starts the three-second badge loop, which onDestroy stops.
			doTheAutoRefreshActionBar();
		}
	}
	
	/**
	 * Every branch of the back case returns true unless an exception is thrown; the menu key
	 * toggles the menu and then falls through to the superclass call at the end.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
        try
        {
        	switch (keyCode)
        	{
        		case KeyEvent.KEYCODE_BACK:
        		{
        			// A fragment's hardware-back listener takes precedence over all other back
        			// handling.
        			if(_CurrentActionBarSettings != null && _CurrentActionBarSettings._HwBackPressListener != null)
                	{
                		_CurrentActionBarSettings._HwBackPressListener.onHwBackPressed();
                		return true;
                	}
        			// On the home screen for the current start mode, back asks for confirmation
        			// and then moves the task to the background instead of finishing the activity.
        			if(_CurrentFragment != null && 
        			   (
        					(CommonBase.AppSettings.getString("obderixStartMode", "SOCIAL").equals("SOCIAL") && _CurrentFragment.equals("PublicWall"))
        			   	 || (!CommonBase.AppSettings.getString("obderixStartMode", "SOCIAL").equals("SOCIAL") && _CurrentFragment.equals("CommunityUsers"))
        			   ))
        			{
        				CommonDialog dialog = new CommonDialog(this, getResources().getString(R.string.alert_title_exit_app), getResources().getString(R.string.alert_exit_app));
	    				dialog.SetButtons(	new CommonDialogButton(this, DialogButton.YES, DialogButtonPosition.CENTER), 
	    									new CommonDialogButton(this, DialogButton.NO, DialogButtonPosition.CENTER),
	    									null);
	    				
	    				dialog.setOnButtonListener(new ButtonListener()
	    				{
							@Override
							public void onClicked(Dialog d, CommonDialogButton b)
							{
								d.dismiss();
								if(b.Type == DialogButton.YES)
								{
									moveTaskToBack(true);
								}
							}
	    		    	});
	    				dialog.Show();
	    				return true;
        			}
        			else
        			{
        				// Screens outside this top-level list go back through the bar's back
        				// listener, or through FinishControl when none is set.
        				if(!"CommunityUsers".equals(_CurrentFragment) && !"ChatOverview".equals(_CurrentFragment) && 
        				   !"Visitors".equals(_CurrentFragment) && !"PublicWall".equals(_CurrentFragment) &&
        				   !"PublicWallComments".equals(_CurrentFragment) && !"RankMe".equals(_CurrentFragment) &&
        				   !"Events".equals(_CurrentFragment) && !"Locations".equals(_CurrentFragment) &&
        				   !"Galleries".equals(_CurrentFragment) && !"Radio".equals(_CurrentFragment) &&
        				   !"Scouts".equals(_CurrentFragment) && !"MyProfile".equals(_CurrentFragment) &&
        				   !"MyStatus".equals(_CurrentFragment) && !"MyProfilePositions".equals(_CurrentFragment) &&
        				   !"Channels".equals(_CurrentFragment) && !"Vouchers".equals(_CurrentFragment))
	            		{
							if(_CurrentActionBarSettings._ActionBarButtonPressListener == null)
							{
								FinishControl();
							}
							else
							{
								_CurrentActionBarSettings._ActionBarButtonPressListener.onActionBarButtonPressed(ActionBarButton.BACK);
							}
							return true;
	            		}
        				else
        				{
        					// Top-level screens other than home return straight to the home
        					// screen, with back=true so there is no enter animation.
        					if(CommonBase.AppSettings.getString("obderixStartMode", "SOCIAL").equals("SOCIAL"))
        						LoadContent("PublicWall", true, null);
        					else
        						LoadContent("CommunityUsers", true, null);
        					return true;
        				}
        			}
        		}
        		case KeyEvent.KEYCODE_MENU:
        		{
        			toggle();
        			break;
        		}
        		default:
        		{
        			return super.onKeyDown(keyCode, event);
        		}
        	}
        }
        catch(Exception e)
        {
        	CommonBase.DebugLog("SlidingWrapper", e);
        }
        return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The session helper must save its state together with the activity; it is created in onCreate
	 * before the restart check, so it exists here.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		CommonBase.FacebookUiHelper.onSaveInstanceState(outState);
	}
	
	@Override
	public void onLowMemory()
	{
		CommonBase.DebugLog("SlidingWrapper", "### LOW MEMORY (Free: " + CommonBase.AppFreeMemory() + " Total: " + CommonBase.AppMaximalMemory() + ") ###");
		// A toast warning about the need to restart appears only when AppFreeMemory reports less
		// than 1; otherwise the event is just logged.
		if(CommonBase.AppFreeMemory() < 1)
		{
			 Toast.makeText(this, getResources().getString(R.string.low_memory_restart), Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// A null token removes every pending callback, which ends the self-reposting badge loop so
		// it stops running after the activity is destroyed.
		refreshHandler.removeCallbacksAndMessages(null);
		CommonBase.FacebookUiHelper.onPause();
	}
	
    @Override
    protected void onResume()
    {
        super.onResume();
    	try
    	{
    		// A new connection listener is installed on each resume so that offline notices are
    		// raised against this activity.
    		CommonBase.ConnectionStateChangedListener = new OnConnectionStateChangedListener() {
				@Override
				public void onOffline() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(CommonBase.IsAppRunningAndInFront(SlidingWrapper.this))
							{
								// An offline toast is shown only while the app is in front, at
								// most once every 3000 ms; a LastOfflineToast of 0 means none has
								// been shown yet.
								if(CommonBase.LastOfflineToast == 0 || (CommonBase.LastOfflineToast + 3000) < new Date().getTime())
								{
										Toast.makeText(SlidingWrapper.this, getResources().getString(R.string.error_no_network), Toast.LENGTH_LONG).show();
										CommonBase.LastOfflineToast = new Date().getTime();
								}
							}
						}
					});
				}
				@Override
				public void onOnline() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
						}
					});
				}
			};
			
    		CommonBase.HandleResume(this);
    		CommonBase.FacebookUiHelper.onResume();
	        
	        // The receiver is registered here and unregistered in onPause, so broadcasts only
	        // reach fragments while the activity is in the foreground.
	        this.registerReceiver(receiver, new IntentFilter(AppService.ACTION));
	        // Tells the current fragment it is visible again after the pause.
	        if(_Fragments != null && _CurrentFragment != null && _Fragments.containsKey(_CurrentFragment))
		        ((BaseFragment)_Fragments.get(_CurrentFragment)).onShow();
	        UpdateForPrime();
    	}
    	catch(Exception e)
    	{
    		CommonBase.DebugLog("SlidingWrapper", e);
    	}
    }
    
    @Override
    protected void onPause() 
    {
    	super.onPause();
    	try
    	{
    		CommonBase.HandlePause(this);
    		CommonBase.FacebookUiHelper.onPause();
    		// Pairs with the registration in onResume; if unregistering throws, the catch only
    		// logs it.
    		unregisterReceiver(receiver);
    	}
    	catch(Exception e)
    	{
    		CommonBase.DebugLog("SlidingWrapper", e);
    	}
    }
    
    @Override
	protected void onStop(){
       super.onStop();
       // Reports the activity stop to the analytics tracker.
       EasyTracker.getInstance(this).activityStop(this);
   }

    @Override
    protected void onStart() {
	   super.onStart();
	   CommonBase.DebugLog(this.getLocalClassName(), "Activity onStart");
	   // Marks this activity as current again when it returns to the foreground, for example after
	   // a launched activity has closed.
	   CommonBase.CurrentActivity = this;
    }
    
    /**
     * Receives AppService.ACTION broadcasts and routes the integer what code, with its arg bundle,
     * to the fragments that handle it; a fragment is only notified while it is cached and its
     * Visible flag is set.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver()
    {    
        @Override
        public void onReceive(Context context, Intent intent) 
        {
        	try
        	{
        		Bundle bundle = intent.getExtras();
                // Intents without extras are ignored.
                if (bundle != null) 
                {
                	int what = bundle.getInt("what");
                	// Codes 13 to 18 go to each of Chat, PublicWall and PublicWallComments that is
                	// cached.
                	if(what == 17 ||
                	   what == 13 ||
                	   what == 14 ||
                	   what == 16 ||
                	   what == 15 ||
                	   what == 18)
                	{
                		if(_Fragments.containsKey("Chat"))
	                	{
	            			BaseFragment fragment = (BaseFragment)_Fragments.get("Chat");
	            			if(fragment.Visible)
	            				fragment.NotifyMe(bundle.getInt("what"), bundle.getBundle("arg"));
	                	}
                		if(_Fragments.containsKey("PublicWall"))
	                	{
	            			BaseFragment fragment = (BaseFragment)_Fragments.get("PublicWall");
	            			if(fragment.Visible)
	            				fragment.NotifyMe(bundle.getInt("what"), bundle.getBundle("arg"));
	                	}
                		if(_Fragments.containsKey("PublicWallComments"))
	                	{
                			BaseFragment fragment = (BaseFragment)_Fragments.get("PublicWallComments");
                			if(fragment.Visible && fragment.Visible)
                				fragment.NotifyMe(bundle.getInt("what"), bundle.getBundle("arg"));
	                	}
                	}
                	else
                	{
	                	// Codes 6, 7 and 12 go to the fragment cached as Radio.
	                	if(what == 6 || what == 7 || what == 12)
	                	{
	                		if(_Fragments.containsKey("Radio"))
		                	{
		            			BaseFragment fragment = (BaseFragment)_Fragments.get("Radio");
		            			if(fragment.Visible)
		            				fragment.NotifyMe(bundle.getInt("what"), bundle.getBundle("arg"));
		                	}
	                	}
	                	else
	                	{
	                		// Code 10 goes only to CommunityUsers.
	                		if(what == 10)
	                		{
	                			if(_Fragments.containsKey("CommunityUsers"))
	        	            	{
	                				BaseFragment fragment = (BaseFragment)_Fragments.get("CommunityUsers");
	            					if(fragment.Visible)
	            						fragment.NotifyMe(bundle.getInt("what"), bundle.getBundle("arg"));
	    		                }
	                		}
	                		else
	                		{
	                			// Codes 19 and 20 go to whichever fragment is current.
	                			if(what == 19)
		                		{
		                			if(_Fragments != null && _Fragments.containsKey(_CurrentFragment))
		        	            	{
		                				BaseFragment fragment = (BaseFragment)_Fragments.get(_CurrentFragment);
		            					if(fragment != null && fragment.Visible)
		            						fragment.NotifyMe(bundle.getInt("what"), bundle.getBundle("arg"));
		    		                }
		                		}
	                			else
	                			{
	                				if(what == 20)
			                		{
			                			if(_Fragments != null && _Fragments.containsKey(_CurrentFragment))
			        	            	{
			                				BaseFragment fragment = (BaseFragment)_Fragments.get(_CurrentFragment);
			            					if(fragment != null && fragment.Visible)
			            						fragment.NotifyMe(bundle.getInt("what"), bundle.getBundle("arg"));
			    		                }
			                		}
	                				else
	                				{
	                					// check for unused vouchers and a message of the day
	                					if(what == 9999)
	                					{
	                						// Code 9999 starts the voucher check and the
	                						// message-of-the-day check in parallel.
	                						new AsyncVoucherCheck().execute();
	                						new AsyncMotdCheck().execute();
	                					}
	                				}
	                			}
	                		}
	                	}
	                }

                    // Logs each received code, whether or not any fragment handled it.
                    Log.v("SlidingWrapper", "BroadcastReceived: " + bundle.getInt("what"));
                } 
        	}
        	catch(Exception e)
        	{
        		CommonBase.DebugLog("SlidingWrapper", e);
        	}
        }
    };
    
    
}
