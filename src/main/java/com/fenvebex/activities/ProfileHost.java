/*
 * Shows a swipeable pager of profile pages, one ProfileNew fragment per profile, built from the
 * shared profile list that the intent's "source" extra selects. onCreate shows a loading dialog
 * and starts a background thread that runs fillViewPager. That method fills PageAdapter, then on
 * the UI thread attaches the adapter, jumps to the requested page and sends every later page
 * change to OnHostSwipe. OnHostSwipe keeps _CurrentPosition and _CurrentProfile in step with the
 * visible page, schedules a delayed visit post, toggles the preview overlay and starts
 * AsyncLoadMore near the end of the list. The AsyncTask subclasses run cache and API calls off the
 * UI thread and update the dialog, the pager or the visible fragment when they finish.
 */
package com.fenvebex.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvebex.common.AsyncTooltipCheck;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.common.ParamizedRunnable;
import com.fenvebex.common.ProfileCache;
import com.fenvebex.common.ProfileListObject;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.controls.LoadingDialog;
import com.fenvebex.fragments.CommonDialogFragment;
import com.fenvebex.fragments.ProfileNew;
import com.fenvebex.service.AppService;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ProfileHost extends FragmentActivity{
	/**
	 * Created lazily by showProgressDialog and reused for every later show and dismiss, so all
	 * tasks share one loading dialog.
	 */
	private LoadingDialog mLoadingDialog;
	/**
	 * Profile of the visible page. fillViewPager, OnHostSwipe and the two profile-load tasks write
	 * it; the load tasks write it from doInBackground, off the UI thread. The stamp result handler
	 * and the visit logic read it.
	 */
	private  FenvebexCustomer _CurrentProfile = null;
	private android.app.AlertDialog _ContextDialog = null;
	private android.app.AlertDialog _ReportDialog = null;
	/**
	 * Holds at most one pending visit post. OnHostSwipe cancels the previous timer before it
	 * schedules a new one, so a page left before its delay ends posts no visit.
	 */
	private Timer _VisitTimer = null;
	@SuppressWarnings("deprecation")
	private Dialog dlg_Tooltip = null;
	private PageAdapter mPageAdapter = null; 
	private ViewPager mViewPager = null;
	private ProfileNew _NextProfile = null;
	private ProfileNew _PrevProfile = null;
	/**
	 * One of the SOURCE_ constants, or 0 when the pager holds a single profile that no shared list
	 * backs. With 0, GetSourceProfiles returns null and OnHostSwipe starts no AsyncLoadMore.
	 */
	private int ProfileSource = 0;
	private boolean InfoFragmentVisible = false;	
	/**
	 * Set in AsyncLoadMore.onPreExecute and cleared in its onPostExecute. Both run on the UI
	 * thread, so OnHostSwipe cannot start a second load while one is running.
	 */
	private boolean LoadingMore = false;
	/**
	 * Index of the visible page. Every instantiateItem lookup of the current fragment in this
	 * class uses it.
	 */
	private int _CurrentPosition = 0;
	/**
	 * Value of the "REFERENCE" extra. A null or "Chat" value makes both back actions also close
	 * the sliding wrapper control, and the value also gates the visit timer in OnHostSwipe.
	 */
	private String _ActivityReference = null;
	private final static int ACTION_SELECT_STAMP = 5;
	/**
	 * Source codes that tie a pager to a shared list. Each must stay distinct and nonzero, because
	 * 0 means there is no list.
	 */
	private final static int SOURCE_PROXIMITY = 1;
	private final static int SOURCE_VISITORS = 2;
	private final static int SOURCE_CONTACT = 3;
	private final static int SOURCE_CONTACTSEARCH = 4;
	private final static int SOURCE_HIGHLIGHTS = 5;
	private final static int SOURCE_RANKMERANKING = 6;
	private final static int SOURCE_LOCATIONS = 7;
	private final static int SOURCE_EVENTS = 8;
	/**
	 * Returns the shared list behind the current pager. Page index i matches list index i because
	 * fillViewPager adds one page per list entry in list order. Returns null for source 0, for an
	 * unknown code, and for the contact sources while their list is null.
	 */
	private ArrayList<FenvebexCustomer> GetSourceProfiles()
	{
		ArrayList<FenvebexCustomer> profiles = null;
		
		// There is no default case, so any code without a case leaves profiles null.
		switch (ProfileSource){
		case SOURCE_PROXIMITY:
			profiles = CommonBase.ProximityData.Items;
			break;
		case SOURCE_VISITORS:
			profiles = CommonBase.VisitorData.Items;
			break;
		case SOURCE_CONTACT:
			if (CommonBase.ContactProfiles != null)
				profiles = CommonBase.ContactProfiles;
			break;
		case SOURCE_CONTACTSEARCH:
			if (CommonBase.ContactSearchProfiles != null)
				profiles = CommonBase.ContactSearchProfiles;
			break;
		case SOURCE_HIGHLIGHTS:
			profiles = CommonBase.HighlightData.Items;
			break;
		case SOURCE_RANKMERANKING:
			profiles = CommonBase.RankMeRankingData.Items;
			break;	
		case SOURCE_LOCATIONS:
			profiles = CommonBase.LocationData.Items;
			break;
		case SOURCE_EVENTS:
			// Events mixes customers with other objects, so a fresh list is built with only the
			// customers, in their original order. For example, Events [X, A, Y, B] gives [A, B],
			// so page 1 is B.
			profiles = new ArrayList<FenvebexCustomer>();
			// The class must match exactly, so subclass instances are skipped. fillViewPager uses
			// the same test, which keeps pages and this list aligned.
			for (Object o : CommonBase.Events)
				if (o.getClass().equals(FenvebexCustomer.class))
					profiles.add((FenvebexCustomer)o);
			break;
		}
		return profiles;
	}
	
   /**
    * Shows the dialog only when it is not already showing, so several tasks calling this in turn
    * do not stack dialogs. Any failure, such as a window that is gone, is only logged.
    */
   protected void showProgressDialog() {
	   try
	   {
	        if (mLoadingDialog == null) {
	           mLoadingDialog = new LoadingDialog(this);
	        }
	
	        if (!mLoadingDialog.isShowing()) {
	           mLoadingDialog.show();
	        }
	   }
	   catch (Exception ex) { CommonBase.DebugLog(null,ex); }
    }

   /**
    * Does nothing when no dialog exists or it is already hidden, so the tasks can call it again
    * without effect.
    */
   protected void dismissProgressDialog() {
	   try
	   {
	        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
	           mLoadingDialog.dismiss();
	        }
	   }
	   catch (Exception ex) { CommonBase.DebugLog(null,ex); }
   }
	
   @Override
   protected void onActivityResult( int requestCode, int resultCode, Intent data )
   {	   
	    // Only the stamp-selection request is handled; results for any other request code are
	    // ignored.
	    switch (requestCode)
	    {   
		   case ACTION_SELECT_STAMP:
		     // A cancelled pick or an empty result sends no stamp.
		     if (data == null || resultCode != RESULT_OK) break;
		     try
		     {
					Resources r = CommonBase.CurrentActivity.getResources();
					AssetManager assets = r.getAssets();;
					DisplayMetrics metrics = r.getDisplayMetrics();
					// Two copies are made: config gets its locale changed for the stamp text,
					// while configcurrent keeps the current settings. The activity's own
					// configuration is never changed.
					Configuration config = new Configuration(r.getConfiguration());
					Configuration configcurrent = new Configuration(r.getConfiguration());
					String lang = null;
					// The language comes from the "ProfileLanguage" extra first and from the
					// current profile's mainLanguage second. When neither is set, lang stays null
					// and the US locale is used.
					if (data != null && data.hasExtra("ProfileLanguage"))
						lang = data.getStringExtra("ProfileLanguage");
					else
						if (_CurrentProfile.mainLanguage != null)
							lang = _CurrentProfile.mainLanguage;

					// One specific language value selects German; any other value, or null,
					// selects US English.
					if (lang != null && lang.equals("8192"))
					     config.locale = Locale.GERMAN;
					else
						 config.locale = Locale.US;
					// A separate Resources object built with the changed configuration resolves
					// the stamp text in the chosen locale without switching the app's locale.
					Resources standardResources = new Resources(assets,metrics, config);
					String stampbody = standardResources.getString(R.string.chat_user_stamped_you); 
					Resources userResources = new Resources(assets,metrics, configcurrent);
					String recipient = null;
					
					// The recipient comes from the "ProfileId" extra when present; otherwise the
					// current profile is stamped.
					if (data.hasExtra("ProfileId"))
						recipient = data.getStringExtra("ProfileId");
					else
						recipient = _CurrentProfile.identifier;
										
					// Builds the stamp message for AppService. It carries the type, the recipient,
					// the localized body, a false gps flag and the chosen stamp id.
					Bundle info = new Bundle();
					info.putString("type", "stamp");
					info.putString("recipient", recipient);
					info.putString("text", stampbody);
					info.putBoolean("gps", false);
					info.putString("stamp", data.getStringExtra("StampId"));
					AppService.NotifyService(15, info);		
					CommonBase.DebugLog("ProfileHost","Stamp send to " + recipient);
					
					// FragmentStatePagerAdapter.instantiateItem returns the fragment already held
					// for that position, or creates one, so this reaches the visible page.
					Fragment f = (Fragment)mViewPager.getAdapter().instantiateItem(mViewPager, _CurrentPosition);					
					
					if (f != null)
					{
						ProfileNew p = (ProfileNew)f;
						
						// The visible fragment shows the new stamp first. Then the recipient's
						// profile from ProfileCache gets its "top" flag set to the stamp id: the
						// flag string is parsed to a map, updated and written back. If that
						// profile is null, the exception is caught and logged.
						p.UpdateStamp(data.getStringExtra("StampId"),recipient);
						FenvebexCustomer c = ProfileCache.GetProfile(recipient);
						
						HashMap<String,String> flagstatus_hashmap = CommonBase.GetFlags(c.flagstatus);
						flagstatus_hashmap.put("top", data.getStringExtra("StampId"));
						c.flagstatus = CommonBase.GetStringFromFlags(flagstatus_hashmap);
					}
		      }
		      catch (Exception ex) { CommonBase.DebugLog("ProfileHost",ex); }
		      break;
	    }
   }
	
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The order matters: the layout must be set before any findViewById, and the loading
		// dialog is shown before the background fill that later dismisses it.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.profilehost);
		CommonBase.CheckRestart(this);

		ImageView img_goback = (ImageView)findViewById(R.id.img_goback);
		img_goback.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Same rule as the back key in onKeyDown, so the arrow and the hardware key leave
				// the screen the same way.
				if (_ActivityReference == null || _ActivityReference.equals("Chat"))
				{
					SlidingWrapper sw = (SlidingWrapper)CommonBase.SlideWrapper;
					sw.FinishControl();
				}

				finish();
			}
		});

		// The back arrow on the preview overlay only finishes the activity. disableChildsOnTouch
		// leaves this view clickable.
		ImageView img_goback_preview = (ImageView)findViewById(R.id.img_goback_preview);
		img_goback_preview.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		showProgressDialog();
		
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		
		Bundle b = getIntent().getExtras();
		//Check values from intent
		if (b != null && b.containsKey("REFERENCE"))
		{
			// let the community list refresh again
			if(b.containsKey("DONTBLOCKCOMMUNITYREFRESH"))
			{
				CommonBase.BlockCommunityRefresh = false;
			}

			_ActivityReference = b.getString("REFERENCE");
		}

		// The page list is built off the UI thread. Attaching the adapter to the pager is posted
		// back with runOnUiThread inside fillViewPager.
		new Thread(new Runnable(){
			@Override
			public void run()
			{
				fillViewPager();
			}
		}).start();
		

		// The tooltip check for the "profile" screen runs as its own AsyncTask, independent of the
		// pager fill.
		final AsyncTooltipCheck tooltiptask = new AsyncTooltipCheck();
		tooltiptask.execute(this, "profile");
	}
	
	
	/**
	 * Finds the visible fragment, takes its current profile and starts the verify dialog task. Any
	 * exception, such as a page that is not a ProfileNew, is swallowed and no dialog appears.
	 */
	public void Verify()
	{
		FenvebexCustomer c = null;
		
		try
		{
			Fragment f = (Fragment)mViewPager.getAdapter().instantiateItem(mViewPager, _CurrentPosition);
			if (f != null)
			{
				ProfileNew p = (ProfileNew)f;
				c = p.GetCurrentProfile();
			}
			if (c != null)
			{
				AsyncShowVerifyDialog a = new AsyncShowVerifyDialog();
				a.execute(new Object[] { c });
			}
		}
		catch (Exception ex)
		{
			// keine Verifizierung auf diesem Profil
		}
	}
	
	
	/**
	 * Same as Verify() but for a profile the caller already holds; a null profile does nothing.
	 */
	public void Verify(FenvebexCustomer c)
	{
		try
		{
			if (c!= null)
			{
				AsyncShowVerifyDialog a = new AsyncShowVerifyDialog();
				a.execute(new Object[] { c });
			}
		}
		catch (Exception ex)
		{
			// keine Verifizierung auf diesem Profil
		}
	}
	
	
	/**
	 * Builds the pages from the intent extras. Without a "profileId" extra no pages are built and
	 * only the loading dialog is dismissed. List sources add one page per list entry, so the page
	 * index equals the list index. "chatmenu" and the fallback branch add a single page.
	 */
	private void fillViewPager()
	{			
		try
		{
			Bundle b = getIntent().getExtras();
			//Check values from intent
			if ((b != null) && (b.containsKey("profileId")))
			{
				
				String position =  b.getString("position");
				String source =  b.getString("source");
				
				// A missing position opens the first page.
				if (position == null)
					position = "0";
				
				mPageAdapter = new PageAdapter(this);
				
			    ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
				// Keeps one page on each side of the visible one alive.
				pager.setOffscreenPageLimit(1);				
				
				// The source extra is compared without a null check.
				if (source.equals("community"))
				{
					ProfileSource = SOURCE_PROXIMITY;
					_CurrentProfile = CommonBase.ProximityData.Items.get(Integer.parseInt(position));
					for (FenvebexCustomer c : CommonBase.ProximityData.Items)
					{
						Bundle b2 = new Bundle();
						b2.putSerializable("FenvebexCustomer", c);
						mPageAdapter.add(ProfileNew.class, b2);
					}
				}	
				else if (source.equals("events"))
				{
					ProfileSource = SOURCE_EVENTS;
					// Events holds non-customer entries that get no page, so the raw position is
					// remapped to a page index by subtracting each non-customer entry up to and
					// including it. For example, with Events [X, A, Y, B] and position 3, the loop
					// subtracts for X and Y, giving page 1, which is B.
					int nPosition = Integer.parseInt(position);
					// The cast uses the raw position into Events before remapping, so that entry
					// must itself be a FenvebexCustomer.
					_CurrentProfile = (FenvebexCustomer)CommonBase.Events.get(nPosition);
					for (int i=0;i<=Integer.parseInt(position);i++)
					{
						Object o = CommonBase.Events.get(i);
						if (!(o.getClass().equals(FenvebexCustomer.class)))
							nPosition--;
					}
					position = String.valueOf(nPosition);
					for (Object oe : CommonBase.Events)
						if (oe.getClass().equals(FenvebexCustomer.class))
						{
							Bundle b2 = new Bundle();
							b2.putSerializable("FenvebexCustomer", (FenvebexCustomer)oe);
							mPageAdapter.add(ProfileNew.class, b2);
						}
				}
				else if (source.equals("locations"))
				{
					ProfileSource = SOURCE_LOCATIONS;
					_CurrentProfile = CommonBase.LocationData.Items.get(Integer.parseInt(position));
					for (FenvebexCustomer c : CommonBase.LocationData.Items)
					{
						Bundle b2 = new Bundle();
						b2.putSerializable("FenvebexCustomer", c);
						mPageAdapter.add(ProfileNew.class, b2);
					}
				}		
				else if (source.equals("chatmenu"))
				{
					// A one-page pager built from the id, nickname and payload extras.
					// AsyncProfileBackLoad then replaces _CurrentProfile with the full profile.
					// ProfileSource is not set here, so it keeps its initial 0.
					_CurrentProfile = new FenvebexCustomer();
					_CurrentProfile.identifier = b.getString("profileId");
					_CurrentProfile.nickname = b.getString("profileNick");
					_CurrentProfile.payload = b.getString("profilePayloads");
					Bundle b2 = new Bundle();
					b2.putSerializable("FenvebexCustomer", _CurrentProfile);
					mPageAdapter.add(ProfileNew.class, b2);
					
					AsyncProfileBackLoad a = new AsyncProfileBackLoad();
					
				    // From Honeycomb on, plain execute runs AsyncTasks one after another on a
				    // single thread. The thread-pool executor lets this load run alongside other
				    // tasks; older versions already run in parallel with execute.
				    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				    	a.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,b.getString("profileId").toString());
				    } else {
				    	a.execute(b.getString("profileId").toString());
				    }					
				}		
				else if (source.equals("highlights"))
				{
					ProfileSource = SOURCE_HIGHLIGHTS;
					_CurrentProfile = CommonBase.HighlightData.Items.get(Integer.parseInt(position));
					for (FenvebexCustomer c : CommonBase.HighlightData.Items)
					{
						Bundle b2 = new Bundle();
						b2.putSerializable("FenvebexCustomer", c);
						mPageAdapter.add(ProfileNew.class, b2);
					}
				}
				else if (source.equals("rankmeranking"))
				{
					ProfileSource = SOURCE_RANKMERANKING;
					_CurrentProfile = CommonBase.RankMeRankingData.Items.get(Integer.parseInt(position));
					for (FenvebexCustomer c : CommonBase.RankMeRankingData.Items)
					{
						Bundle b2 = new Bundle();
						b2.putSerializable("FenvebexCustomer", c);
						mPageAdapter.add(ProfileNew.class, b2);
					}
				}
				else if (source.equals("visitors"))
				{
					ProfileSource = SOURCE_VISITORS;
					_CurrentProfile = CommonBase.VisitorData.Items.get(Integer.parseInt(position));
					for (FenvebexCustomer c : CommonBase.VisitorData.Items)
					{
						Bundle b2 = new Bundle();
						b2.putSerializable("FenvebexCustomer", c);
						mPageAdapter.add(ProfileNew.class, b2);						
					}
				}
				else if (source.equals("contacts"))
				{
					_CurrentProfile = CommonBase.ContactProfiles.get(Integer.parseInt(position));
					ProfileSource = SOURCE_CONTACT;
					for (FenvebexCustomer c : CommonBase.ContactProfiles)
					{
						Bundle b2 = new Bundle();
						b2.putSerializable("FenvebexCustomer",c);
						mPageAdapter.add(ProfileNew.class, b2);
					}
				}
				else if (source.equals("contactsearch"))
				{
					_CurrentProfile = CommonBase.ContactSearchProfiles.get(Integer.parseInt(position));
					ProfileSource = SOURCE_CONTACTSEARCH;
					for (FenvebexCustomer c : CommonBase.ContactSearchProfiles)
					{
						Bundle b2 = new Bundle();
						b2.putSerializable("FenvebexCustomer",c);
						mPageAdapter.add(ProfileNew.class, b2);
					}
				}
				else
				{
					// No shared list backs this pager. A serialized FenvebexCustomer extra is used
					// as-is; otherwise a stub is built from the extras and filled in later by
					// AsyncProfileBackLoad, started through runOnUiThread.
					ProfileSource = 0;
					if (b.containsKey("FenvebexCustomer"))
					{
						FenvebexCustomer c = (FenvebexCustomer)b.getSerializable("FenvebexCustomer");
						_CurrentProfile = c;
						Bundle b2 = new Bundle();
						b2.putSerializable("FenvebexCustomer",c);
						mPageAdapter.add(ProfileNew.class, b2);
					}
					else
					{
						 _CurrentProfile = new FenvebexCustomer();
						_CurrentProfile.identifier = b.getString("profileId");
						_CurrentProfile.nickname = b.getString("profileNick");
						_CurrentProfile.payload = b.getString("profilePayloads");
						Bundle b2 = new Bundle();
						b2.putSerializable("FenvebexCustomer", _CurrentProfile);
						mPageAdapter.add(ProfileNew.class, b2);
						// ParamizedRunnable carries the bundle into the UI-thread code as
						// Argument.
						runOnUiThread(new ParamizedRunnable(b)
						{
							@Override
							public void run()
							{
								Bundle b = ((Bundle)Argument);
								
								AsyncProfileBackLoad a = new AsyncProfileBackLoad();
								
							    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							    	a.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,b.getString("profileId").toString());
							    } else {
							    	a.execute(b.getString("profileId").toString());
							    }
							}
						});						
					}
				}
				mPageAdapter.notifyDataSetChanged();
				
				try
				{
					// The final page index travels as a string Argument and is parsed again on the
					// UI thread. For events it is the remapped index.
					runOnUiThread(new ParamizedRunnable(position)
					{
						@Override
						public void run()
						{
							ViewPager mViewPager = (ViewPager) findViewById(R.id.viewpager);
							mViewPager.setAdapter(mPageAdapter);			
							// setCurrentItem runs before the page-change listener is set, so it
							// fires no onPageSelected. OnHostSwipe is therefore called directly
							// for the first page.
							mViewPager.setCurrentItem(Integer.parseInt(Argument.toString()));	
							OnHostSwipe(Integer.parseInt(Argument.toString()));
							
							mViewPager.setOnTouchListener(new View.OnTouchListener()
							{
			                   @Override
			                   public boolean onTouch(View v, MotionEvent event)
			                   {
			                      // Returning false leaves swiping to the pager.
			                      return false;   // let the pager handle touch events
			                   }
							});
							mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
							{
								@Override
								public void onPageScrollStateChanged(int state) {
								}

								@Override
								public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
								}

								@Override
								public void onPageSelected(int position) {
									OnHostSwipe(position);
								}
								
							});
						}
					});

				}
				catch (Exception ex) { CommonBase.DebugLog("ProfileHost",ex); }
			}			
			// This runs right after the pager work is posted, possibly before it has run on the UI
			// thread.
			dismissProgressDialog();
		}
		catch (Exception ex){ CommonBase.DebugLog(null,ex); }
	}
	
	
	/**
	 * Syncs state with the page at position, which must be a valid index in the source list. An
	 * out-of-range index throws, the exception is logged, and every step after it is skipped. The
	 * steps are: update the current profile, handle deleted profiles, reschedule the visit post,
	 * maybe load more, set up the preview overlay, then load the fragment's details.
	 */
	public void OnHostSwipe(int position)
	{
		try
		{					
			_CurrentPosition = position;
						
			ArrayList<FenvebexCustomer> ProfileSourceList = GetSourceProfiles();
			if (ProfileSourceList != null)
			{
				// The previous profile is kept only for the log line.
				FenvebexCustomer lastProfile = _CurrentProfile;
				_CurrentProfile = ProfileSourceList.get(position);
				CommonBase.DebugLog("ProfileHost","CHANGE PROFILE FROM " + lastProfile.nickname + "(" + lastProfile.identifier + ") TO " + _CurrentProfile.nickname + "(" + _CurrentProfile.identifier + ")");
				
				CommonBase.CachePriorityProfileIdentifier = _CurrentProfile.identifier;
			}
			
			// A profile whose deleted field is the string "true" opens ProfileDeleted and closes
			// this screen. finish() does not return early, so the rest of this method still runs.
			if (_CurrentProfile != null && _CurrentProfile.deleted != null && _CurrentProfile.deleted.equals("true"))
			{	
				Intent i = new Intent(ProfileHost.this,ProfileDeleted.class);
				startActivity(i);
				finish();
			}
			
			// cancel stops the old timer and purge drops its queued task, so only the newest page
			// can post a visit.
			if (_VisitTimer != null)
			{
				_VisitTimer.cancel();
				_VisitTimer.purge();
			}
			
			// A visit is posted only outside stealth mode, for someone else's profile, and when a
			// reference other than "Chat.class" is set. The 1000 ms delay means swiping on within
			// a second cancels it at the next call.
			if (!CommonBase.InStealthMode && !_CurrentProfile.identifier.equals(CommonBase.MyProfile.identifier) && 
					_ActivityReference != null && !_ActivityReference.equals("Chat.class"))
			{
				_VisitTimer = new Timer();
				_VisitTimer.schedule((TimerTask) new VisitTimerTask(position,_CurrentProfile.identifier), 1000);
			}
			// Ensures getCount below has an adapter to read.
			if (mPageAdapter == null)
				mPageAdapter = new PageAdapter(this);
			if (ProfileSource != 0 && ProfileSource != SOURCE_VISITORS)
			{
				// Starts loading when fewer than four pages lie beyond the current one. With 20
				// pages, position 16 triggers it and position 15 does not. AsyncLoadMore has cases
				// for proximity, visitors, highlights and ranking only; for the other sources
				// allowed here no pages are added.
				if (position > mPageAdapter.getCount()-5 && !LoadingMore)
				{
					AsyncLoadMore a = new AsyncLoadMore();
				    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				    	a.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,(Object[])null);
				    } else {
				    	a.execute();
				    }
				}
			}
			
			// Your own profile and the three listed identifiers each show the overlay with its own
			// text, and disableChildsOnTouch disables its children except the back arrow. Every
			// other profile hides the overlay.
			if (_CurrentProfile.identifier.equals(CommonBase.MyProfile.identifier))
			{
				TextView txv_preview = (TextView)findViewById(R.id.txv_preview);
				txv_preview.setText(getResources().getString(R.string.profile_preview_subtitle));
				FrameLayout flo_preview = (FrameLayout)findViewById(R.id.flo_preview);
				flo_preview.setVisibility(FrameLayout.VISIBLE);
				disableChildsOnTouch(flo_preview);
			}
			else if (_CurrentProfile.identifier.equals("56788") || _CurrentProfile.identifier.equals("111762") || _CurrentProfile.identifier.equals("130452"))
			{
				TextView txv_preview = (TextView)findViewById(R.id.txv_preview);
				txv_preview.setText(getResources().getString(R.string.chat_no_answer_possbile));
				FrameLayout flo_preview = (FrameLayout)findViewById(R.id.flo_preview);
				flo_preview.setVisibility(FrameLayout.VISIBLE);
				disableChildsOnTouch(flo_preview);
			}
			else
			{
				FrameLayout flo_preview = (FrameLayout)findViewById(R.id.flo_preview);
				flo_preview.setVisibility(FrameLayout.GONE);
			}
			
			// The visible fragment reloads its details on every swipe and on the first page.
			Fragment f = (Fragment)mViewPager.getAdapter().instantiateItem(mViewPager, _CurrentPosition);					
			
			
			if (f != null)
			{
				ProfileNew p = (ProfileNew)f;
				p.LoadDetails();
			}
			
		}
		catch (Exception ex){ CommonBase.DebugLog(null,ex); }
	}
		
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		try
		{
			// The back key follows the same rule as the back arrow. Other keys go straight to the
			// default handling.
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				if (_ActivityReference == null || _ActivityReference.equals("Chat"))
				{
					SlidingWrapper sw = (SlidingWrapper)CommonBase.SlideWrapper;
					sw.FinishControl();
				}

				finish();
	            return super.onKeyDown(keyCode, event);				
			}
		}
        catch (Exception ex) { CommonBase.DebugLog("ProfileHost",ex); }
		return super.onKeyDown(keyCode, event);
	}		

	
    /**
     * Sends a "known" flag for the given profile through ObderixApi off the UI thread, showing the
     * loading dialog meanwhile. The task's result is not used.
     */
    public class AsyncFlagVerify extends AsyncTask
    {
		@Override
		protected Object doInBackground(Object... arg0)
		{
			try
			{
				FenvebexCustomer _Profile = (FenvebexCustomer)arg0[0];
				ObderixApi.FlagProfile(_Profile.identifier,"known",null);
			}
			catch (Exception ex) { CommonBase.DebugLog("ProfileHost",ex); }
			return null;
		}
		
		@Override
		protected void onPreExecute()
		{
	        showProgressDialog();
		}
		
		@Override
        protected void onPostExecute(Object result)
        {
			dismissProgressDialog();
        }
    }	
    
    
    /**
     * Fetches the profile's authenticity status in the background. A null result, including a
     * failed call, shows nothing. Any non-null map opens a confirmation dialog whose yes button
     * flags the profile and reloads the visible page.
     */
    public class AsyncShowVerifyDialog extends AsyncTask
    {	
    	private FenvebexCustomer _Profile = null;
    	
		@Override
		protected Object doInBackground(Object... arg0)
		{
			HashMap<String,Object> hash = null;
			try
			{
				_Profile = (FenvebexCustomer)arg0[0];
				// On an exception hash stays null, so onPostExecute shows no dialog.
				hash = ObderixApi.GetProfileAuthenticityStatus(_Profile.identifier);
			}
			catch (Exception ex)
			{  CommonBase.DebugLog("ProfileHost",ex); }
			return hash;
		}
		
		@Override
		protected void onPreExecute()
		{
	        showProgressDialog();
		}
		
		@Override
        protected void onPostExecute(Object result)
        {	 
		    dismissProgressDialog();
			if (result != null)
			{
				try
				{
					HashMap<String,Object> hash = (HashMap<String,Object>)result;				
					Resources res = getResources();
					
					String verifyBody = String.format(
							res.getString(R.string.event_profile_fake_view_message_format_p3),_Profile.nickname);
					
					FragmentManager fm = getSupportFragmentManager();
					CommonDialogFragment _CommonDialog =  new CommonDialogFragment(getResources().getString(R.string.profile_fake_title),R.drawable.profile_real_red,verifyBody);
					// The profile rides on the dialog's TagObject, so the yes callback reads it
					// from the dialog it is handed.
					_CommonDialog.TagObject = _Profile;
					
					_CommonDialog.setOnButtonYesListener(new CommonDialogFragment.ButtonListener()
					{            	  
						@Override
						public void onClicked(DialogFragment dialog)
						{
							dialog.dismiss();
							AsyncFlagVerify a = new AsyncFlagVerify();
							a.execute(new Object[] { ((CommonDialogFragment)dialog).TagObject });
							
							// Details reload right after AsyncFlagVerify starts, so they may load
							// before the flag request finishes.
							Fragment f = (Fragment)mViewPager.getAdapter().instantiateItem(mViewPager, _CurrentPosition);					
							
							if (f != null)
							{
								ProfileNew p = (ProfileNew)f;
								p.LoadDetails();
							}
						}											
					
			        });
					_CommonDialog.show(fm, "fragment_common");					
				}
				catch (Exception ex) { CommonBase.DebugLog(null,ex); }
			}
        }
    }
	
	
    @Override
	protected void onResume()
	{
		// dont refresh the community
		CommonBase.BlockCommunityRefresh = true;
		// While this screen is in front the community list is not refreshed. The receiver is
		// registered here and unregistered in onPause, so broadcasts arrive only while the
		// activity is resumed.
		CommonBase.HandleResume(this);
		registerReceiver(receiver, new IntentFilter(AppService.ACTION));
		
		super.onResume();
	}
	

    @Override
	protected void onPause()
	{
    	CommonBase.HandlePause(this);
    	unregisterReceiver(receiver);

		super.onPause();
	}    
	
    
    /**
     * Stores a class name and an argument bundle per page and creates fragments on demand through
     * getItem. FragmentStatePagerAdapter saves and rebuilds the state of pages beyond the
     * offscreen limit.
     */
    private class PageAdapter extends FragmentStatePagerAdapter
    {
      private SparseArray<Fragment> fragmentMap = new SparseArray<Fragment>();
      private List<Holder> holderList = new ArrayList<Holder>();
      private FragmentActivity fragmentActivity;

      public PageAdapter(FragmentActivity fragmentActivity)
      {
         super(fragmentActivity.getSupportFragmentManager());
         this.fragmentActivity = fragmentActivity;
      }

      /**
       * Appends the page at the end and notifies the pager, so pages keep the order in which they
       * were added.
       */
      public void add(Class<? extends Fragment> className, Bundle params)
      {
         Holder holder = new Holder();
         holder.className = className.getName();
         holder.params = params;
         int position = holderList.size();
         holderList.add(position, holder);
         this.notifyDataSetChanged();
      }

      /**
       * Returns the fragment stored in fragmentMap, or else a new fragment from getItem. Any
       * exception gives null.
       */
      public Fragment getFragment(int position)
      {
    	 Fragment fragment;
         try
         {
        	fragment = fragmentMap.get(position);
	        if (fragment == null)
	        	fragment = getItem(position);
         }
         catch (Exception ex) {
        	 CommonBase.DebugLog("ProfileHost",ex);
        	 return null;
         }	        	
         return fragment;
      }

      /**
       * Builds a fresh fragment from the stored class name and bundle with Fragment.instantiate.
       * An out-of-range position is logged and gives null.
       */
      @Override
      public Fragment getItem(int position)
      {
    	  Fragment fragment;  
    	  try
	      {
		         Holder currentHolder = holderList.get(position);
		         fragment = Fragment.instantiate(fragmentActivity, currentHolder.className, currentHolder.params);
		         Fragment nfragment = fragmentMap.get(position);
		         fragmentMap.put(position, nfragment);
		  }
		  catch (Exception ex) {
			  CommonBase.DebugLog("ProfileHost",ex);
			  return null;
		  }	
          return fragment;
      }

      @Override
      public void destroyItem(ViewGroup container, int position, Object object)
      {
    	 super.destroyItem(container, position, object);

         Fragment fragment = fragmentMap.get(position);
      }

      @Override
      public int getCount()
      {
         // Page count equals the number of added holders.
         return holderList.size();
      }

      private class Holder
      {
         String className;
         Bundle params;
      }
    }
    
    
    /**
     * Runs on the Timer's own thread when its delay ends. It posts a visit only while the
     * "settingShowVisitors" setting reads "true"; a missing setting throws, and the exception is
     * logged. For list sources it reads the profile at the scheduled position from the list at run
     * time; otherwise it posts the stored identifier.
     */
    private class VisitTimerTask extends TimerTask
    {
 	   private String profileIdentifier = null;
 	   private Integer schedulePosition;
 	   public VisitTimerTask(int pos, String identifier) {
 		   schedulePosition=pos;
 		   profileIdentifier = identifier;
 	   }
 	   
    	/**
         * abstract method of class TimerTask. This method contain the code which will execute when time of execution of execution of task arrives
         */
        @Override
        public void run()
        {
        	try
        	{
        		if (CommonBase.Settings_2.get("settingShowVisitors").toString().equals("true"))
        		{
            		if (ProfileSource != 0 || profileIdentifier == null)
            		{        			
            			ArrayList<FenvebexCustomer> ProfileSourceList = GetSourceProfiles();
            			if (ProfileSourceList != null)
            			{
            				// The local variable shadows the field, so the activity's current
            				// profile is not changed here.
            				FenvebexCustomer _CurrentProfile = ProfileSourceList.get(schedulePosition);
            				if (_CurrentProfile != null)
            				{
            					Log.v("ProfileNew","PostVisit on " + _CurrentProfile.nickname);
            					ObderixApi.PostVisitors(_CurrentProfile.identifier);
            				}
            			}
            		}
            		else if (profileIdentifier != null)
            		{
    					Log.v("ProfileNew","PostVisit on " + profileIdentifier);
    					ObderixApi.PostVisitors(profileIdentifier);          			
            		}
        		}
        	}
        	catch (Exception ex) {
        		 CommonBase.DebugLog(null,ex);
        	 }        
        }
    }      
    
    
	/**
	 * Loads one profile from ProfileCache by the given identifier, then rebuilds the pager with
	 * that single page and an offscreen limit of 4. It sets ProfileSource to 0, so OnHostSwipe
	 * treats the pager as having no list.
	 */
	public class AsyncProfileLoad extends AsyncTask
	{
		@Override
		protected Object doInBackground(Object... params)
		{
			try
			{
				_CurrentProfile = ProfileCache.GetProfile(params[0].toString());
				ProfileSource = 0;								
			}
			catch (Exception ex) { CommonBase.DebugLog("ProfileHost",ex); }
			return null;
		}
		
		@Override
		protected void onPreExecute()
		{
	        showProgressDialog();
		}
		
		@Override
        protected void onPostExecute(Object result)
        {
			try
			{
				dismissProgressDialog();
		        mPageAdapter = new PageAdapter(ProfileHost.this);
		        Bundle b2 = new Bundle();
		        b2.putSerializable("FenvebexCustomer",_CurrentProfile);
				mPageAdapter.add(ProfileNew.class, b2);
				mPageAdapter.notifyDataSetChanged();
				
			    ViewPager mViewPager = (ViewPager) findViewById(R.id.viewpager);
			    mViewPager.setOffscreenPageLimit(4);
			    mViewPager.setAdapter(mPageAdapter);			
			    // As in fillViewPager, setCurrentItem runs before the listener is set, so
			    // OnHostSwipe is called directly for page 0.
			    mViewPager.setCurrentItem(0);	
			    OnHostSwipe(0);
			    mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
			    {
			    	@Override
			    	public void onPageScrollStateChanged(int state) {
			    	}

			    	@Override
			    	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			    	}

			    	@Override
			    	public void onPageSelected(int position) {
			    		OnHostSwipe(position);
			    	}
			    });
			    
				if (_CurrentProfile != null && _CurrentProfile.deleted != null && _CurrentProfile.deleted.equals("true"))
				{	
					Intent i = new Intent(ProfileHost.this,ProfileDeleted.class);
					startActivity(i);
					finish();
				}
				
		        // Repeats the earlier dismiss. When the dialog is already hidden it has no effect.
		        dismissProgressDialog();
			}
			catch (Exception ex) { CommonBase.DebugLog(null,ex); }
        }
	}

	/**
	 * On a service broadcast whose "what" value is 14 or 15, asks the visible fragment to refresh
	 * its stamp. Other values are ignored.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver()
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{			
			try
			{
				Bundle d = intent.getExtras();
				if (d != null)
				{
					int what = d.getInt("what");
					if (what == 14 || what == 15) {
						Fragment f = (Fragment)mViewPager.getAdapter().instantiateItem(mViewPager, _CurrentPosition);	
						if (f != null)
						{
							ProfileNew p = (ProfileNew)f;
							p.RefreshStamp();
						}
					}
				}
			}
			catch (Exception e) {
				CommonBase.DebugLog("ProfileHost",e);
			}
		}
	};
	
	/**
	 * Fetches a further page of the current list through CurrentSync.FillProfilesList, requesting
	 * 8 rows times the column count (24 profiles with 3 columns). updateIndex records the list
	 * size before the fetch, and onPostExecute adds only result entries from that index on. For
	 * example, 40 items before and 56 after add pages 40 to 55.
	 */
	public class AsyncLoadMore extends AsyncTask {
		private int updateIndex = 0;

		@Override
		protected Object doInBackground(Object... params)
		{
			ProfileListObject plo = null;
			try {
				switch (ProfileSource) {
				case SOURCE_PROXIMITY:
					updateIndex = CommonBase.ProximityData.Items.size();
					plo = CommonBase.CurrentSync.FillProfilesList(false, Math.round(8 * CommonBase.ProximityColumnCount), "user", CommonBase.ProximityData.Search, null, true, true, false, false, CommonBase.ProximityData, CommonBase.ProximityColumnCount);
					break;
				case SOURCE_VISITORS:
					updateIndex = CommonBase.VisitorData.Items.size();
					plo = CommonBase.CurrentSync.FillProfilesList(false, Math.round(8 * CommonBase.ProximityColumnCount), "user", CommonBase.VisitorData.Search, null, true, true, false, false, CommonBase.VisitorData, CommonBase.ProximityColumnCount);
					break;
				case SOURCE_HIGHLIGHTS:
					updateIndex = CommonBase.HighlightData.Items.size();
					plo = CommonBase.CurrentSync.FillProfilesList(false, Math.round(8 * CommonBase.ProximityColumnCount), "user", CommonBase.HighlightData.Search, null, true, true, false, false, CommonBase.HighlightData, CommonBase.ProximityColumnCount);
					break;
				case SOURCE_RANKMERANKING:
					updateIndex = CommonBase.RankMeRankingData.Items.size();
					plo = CommonBase.CurrentSync.FillProfilesList(false, Math.round(8 * CommonBase.ProximityColumnCount), "user", CommonBase.RankMeRankingData.Search, null, true, true, false, false, CommonBase.RankMeRankingData, CommonBase.ProximityColumnCount);
					break;
				}
			}
			catch (Exception ex) {	CommonBase.DebugLog("ProfileHost", ex); }
			return plo;
		}

		@Override
		protected void onPreExecute()
		{
			// Set on the UI thread before the background work starts, so OnHostSwipe sees it at
			// once.
			LoadingMore = true;
			ProgressBar p = (ProgressBar) findViewById(R.id.rightProgressBar);
			p.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			try {
				if (result != null)
				{
					int index = 0;
					for (FenvebexCustomer c : ((ProfileListObject) result).Items)
					{
						if (index >= updateIndex)
						{
							Bundle b2 = new Bundle();
							b2.putSerializable("FenvebexCustomer", c);
							mPageAdapter.add(ProfileNew.class, b2);
						}
						index++;
					}
					mPageAdapter.notifyDataSetChanged();
				}
				// Reset even when the fetch gave nothing, so a later swipe can try again.
				LoadingMore = false;

				ProgressBar p = (ProgressBar)findViewById(R.id.rightProgressBar);
				p.setVisibility(View.GONE);
			}
			catch (Exception ex) { CommonBase.DebugLog("ProfileHost", ex); }
		}
	}
	
	
	/**
	 * Replaces _CurrentProfile with the cached full profile for the given identifier. When that is
	 * the user's own profile, it also updates CommonBase.MyProfile. The pager pages are left as
	 * they are; the loading dialog is dismissed when the task finishes.
	 */
	public class AsyncProfileBackLoad extends AsyncTask
	{		
		@Override
		protected Object doInBackground(Object... params)
		{
			try
			{
				_CurrentProfile = ProfileCache.GetProfile(params[0].toString());
				if (_CurrentProfile != null && _CurrentProfile.identifier.equals(CommonBase.MyProfile.identifier))
					CommonBase.MyProfile = _CurrentProfile;
				ProfileSource = 0;								
			}
			catch (Exception ex) { CommonBase.DebugLog("ProfileHost",ex); }
			return null;
		}
		
		@Override
		protected void onPreExecute()
		{
		
		}
		
		@Override
        protected void onPostExecute(Object result)
        {
			try
			{
				dismissProgressDialog();
			}
			catch (Exception ex) { CommonBase.DebugLog("ProfileHost",ex); }
        }
	}
	
	
	/**
	 * Toggles the block flag of a profile. arg0[0] is the dialog to close and arg0[1] is the
	 * profile. An existing block flag is removed locally and on the server, and false is returned.
	 * Without one, the flag is added, the chat is deleted, the profile is flagged on the server
	 * and true is returned. When the substring check and the parsed flags disagree, neither branch
	 * runs and null is returned.
	 */
	public class AsyncFlagBlock extends AsyncTask
    {
		private DialogFragment _Dialog = null;
		private FenvebexCustomer _Profile = null;
		
		@Override
		protected Object doInBackground(Object... arg0)
		{
			try
			{
				_Dialog = (DialogFragment)arg0[0];
				_Profile = (FenvebexCustomer)arg0[1];
 
				HashMap<String,String> flagstatus_hashmap = CommonBase.GetFlags(_Profile.flagstatus);			
				if (_Profile.flagstatus.contains("block") && flagstatus_hashmap.containsKey("block"))
				{
					flagstatus_hashmap.remove("block");
					
					_Profile.flagstatus = CommonBase.GetStringFromFlags(flagstatus_hashmap);
					
					ObderixApi.DeleteFlagProfile(_Profile.identifier, "block");
					
					return false;
				}
				if (!_Profile.flagstatus.contains("block") && !flagstatus_hashmap.containsKey("block"))
				{
					flagstatus_hashmap.put("block", "1");
					
					_Profile.flagstatus = CommonBase.GetStringFromFlags(flagstatus_hashmap);
					
					CommonBase.CurrentSync.DeleteChat(_Profile.identifier, true);//delete
					
					ObderixApi.FlagProfile(_Profile.identifier,"block",null);

					return true;
				}
			}
			catch (Exception ex) { CommonBase.DebugLog("ProfileHost",ex); }
			return null;
		}
		
		@Override
		protected void onPreExecute()
		{
	        showProgressDialog();
		}
		
		@Override
        protected void onPostExecute(Object result)
        {
			try
			{
			    dismissProgressDialog();
			    _Dialog.dismiss();
			    TextView txv_block = (TextView)findViewById(R.id.txv_block);
				
				// The button label follows the profile's new flag state, and a newly blocked
				// profile closes this screen.
				if (CommonBase.HasFlag(_Profile.flagstatus, "block"))
				{
					txv_block.setText(getResources().getString(R.string.chat_profile_unblock));					
					finish();
				}
				else
				{
					txv_block.setText(getResources().getString(R.string.chat_profile_block));
				}
			}
			catch (Exception ex) { CommonBase.DebugLog(null,ex); }
        }
    }

	/**
	 * Recursively clears the touch and click listeners of every leaf view under viewGroup. Nested
	 * ViewGroups keep their own listeners. The preview back arrow, and anything inside it, is
	 * skipped so the overlay can still be closed.
	 */
	public void disableChildsOnTouch(ViewGroup viewGroup) {
	    final int cnt = viewGroup.getChildCount();
	    for (int i = 0; i < cnt; ++i) {
	        final View v = viewGroup.getChildAt(i);
	        // the back button of the preview stays clickable
	        if(v.getId() == R.id.img_goback_preview) continue;
	        if(v instanceof ViewGroup)
	            disableChildsOnTouch((ViewGroup)v);
	        else {
	            v.setOnTouchListener(null);
	            v.setOnClickListener(null);
	        }
	    }
	}
}
