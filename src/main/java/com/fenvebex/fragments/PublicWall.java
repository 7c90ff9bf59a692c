/*
 * Shows a wall of posts in five modes (public, my posts, local, follow, highlights) and a composer
 * for writing new public posts with an optional picture. Each mode has its own adapter, its own
 * list cached in a CommonBase static, and its own end-of-list flag. LoadItems picks the AsyncTask
 * loader for the current mode, and the shared _Loading flag serialises those loaders against
 * scroll paging and auto-refresh. A 30-second Handler loop, restarted from onShow, onFirstShow and
 * the loaders, keeps the wall fresh while the app is in front. Picture attachments go from the
 * camera or gallery through onActivityResult into the photo-effects editor, and finished posts are
 * handed to AppService.
 */
package com.fenvebex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.valdedex.effects_sdk.R1PhotoEffectsSDK;
import com.fenvebex.activities.ChatAttachmentImage;
import com.fenvebex.activities.ChatPreviousImages;
import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.AsyncTooltipCheck;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.ChatViewHolder;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.DoneOnEditorActionListener;
import com.fenvebex.common.ImageUtils;
import com.fenvebex.common.MyLocationManager;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.common.ObderixBannerManager;
import com.fenvebex.common.ParamizedRunnable;
import com.fenvebex.common.PublicWallListViewHolder;
import com.fenvebex.common.PublicWallTypes;
import com.fenvebex.common.FenvebexMessage;
import com.fenvebex.controls.CommonDialog;
import com.fenvebex.controls.CommonDialogButton;
import com.fenvebex.controls.PublicWallListAdapter;
import com.fenvebex.controls.SliderBannerClickListener;
import com.fenvebex.controls.TTFEditText;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.service.AppService;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A support-library fragment driven by BaseFragment callbacks (NotifyMe, onShow, onHide,
 * onFirstShow, GetActionBarSettings). Many methods cast getActivity() to SlidingWrapper without a
 * class check, so it has to be hosted by that activity. All mutable fields are touched from the UI
 * thread and from AsyncTask or plain background threads without locking.
 */
public class PublicWall extends BaseFragment 
{	
	/**
	 * _Mode holds one of these values. Every mode chain in this class maps a value to its adapter,
	 * its CommonBase message list, its _NoMore flag and its title string. In LoadItems,
	 * GetActionBarSettings and AsyncDeleteMessage, any value not matched by the earlier branches
	 * falls into the final else, which handles the "my posts" wall.
	 */
	private static final int MODE_PUBLIC = 1;
	private static final int MODE_MY = 2;
	private static final int MODE_LOCAL = 3;
	private static final int MODE_FOLLOW = 4;
	private static final int MODE_HIGHLIGHTS = 5;
	
	private static final int WALLOFFSET = 2;
	/**
	 * These request codes are passed through getActivity().startActivityForResult and compared in
	 * the switch of onActivityResult, so each value must stay distinct.
	 */
	private static final int ACTION_TAKE_PICTURE = 1;
	private static final int ACTION_SELECT_PICTURE = 2;
	private static final int ACTION_SELECT_PREVIOUS = 6;
	private static final int ACTION_DISPLAY_ATTACHMENT_IMAGE = 8;
	private static final int ACTION_CROP_NEW = 10;
	
	/**
	 * Both are static, so they outlive a single fragment instance. The chooser dialog is rebuilt
	 * and reassigned on every onCreateView. Attachment_Photo is created when an attach option is
	 * chosen and is read again in the ACTION_CROP_NEW branch of onActivityResult.
	 */
	private static AlertDialog _ImageAttachmentAlert = null;
	private static File Attachment_Photo = null;
	
	/**
	 * Epoch milliseconds of the last finished load by any loader. It is static, so it survives
	 * view re-creation. AsyncRefreshCheck uses it to force a full reload once it is more than
	 * three hours old.
	 */
	private static long _LastLoaded = 0;
	
	private View _View;
	/**
	 * The "new messages" overlay. Loaders make it visible when an upward load inserted rows above
	 * a scrolled-down position. The scroll listener hides it once the first visible row is 3 or
	 * lower, and tapping it jumps to the top.
	 */
	private FrameLayout flo_newmessages = null;
	private ListView list_main;
	private PopupWindow _PopUp = null;
	/**
	 * There is one adapter per mode. Switching mode wraps the chosen adapter in a new
	 * SwingBottomInAnimationAdapter and sets it on list_main, so each adapter keeps its own rows
	 * while inactive.
	 */
	private PublicWallListAdapter _PublicWallAdapter;
	private PublicWallListAdapter _MyWallAdapter;
	private PublicWallListAdapter _LocalWallAdapter;
	private PublicWallListAdapter _FollowWallAdapter;
	private PublicWallListAdapter _HighlightsWallAdapter;
	
	/**
	 * The wall shown at startup is public. onCreateView installs _PublicWallAdapter to match this
	 * value.
	 */
	private int _Mode = MODE_PUBLIC;
	/**
	 * The location map captured by the loaders at load time. AsyncRefreshCheck compares the
	 * current location's provider and coordinates against it to decide whether a full reload is
	 * due.
	 */
	private String _CurrentProximityFilter = null;
	private Map _LoadedLocation = null;
	/**
	 * _Loaded becomes true once a loader returns enough rows. _Loading is the single busy flag
	 * shared by all five loaders, LoadItems, the scroll listener, PerformAutoRefresh and
	 * AsyncRefreshCheck.
	 */
	private boolean _Loaded = false;
	private boolean _Loading = false;
	
	/**
	 * Each flag becomes true when a downward (endless-scroll) load brought nothing new for that
	 * mode, and the scroll listener then stops asking for more. Every mode switch, refresh button
	 * press and position change sets the relevant flag back to false.
	 */
	private boolean _NoMore_My = false;
	private boolean _NoMore_Public = false;
	private boolean _NoMore_Local = false;
	private boolean _NoMore_Follow = false;
	private boolean _NoMore_Highlights = false;
	
	/**
	 * _Visible follows onShow and onHide. _Writing is true while the composer has focus, and
	 * PerformAutoRefresh skips reloading then. _Waiting is true while a 30-second callback is
	 * pending. _CancelMode decides whether the send button clears the composer or posts.
	 */
	private boolean _Visible = true;
	private boolean _Writing = false;
	private boolean _Waiting = false;
	private boolean _CancelMode = false;
	private long _LastScroll = 0;
	private long _LastLoad = 0;
	private long _LastAutoRefresh = 0;
	private boolean _Scrolling = false;
	/**
	 * Path of the prepared JPEG to attach. A non-null value means a picture is attached: tapping
	 * the attachment icon then offers removal, and sending produces a "photo" post instead of a
	 * "default" one.
	 */
	private String _PostImagePath = null;
	private final Handler handler = new Handler();
	private boolean _ControlsVisible = true;
	private boolean _NextIsWarmStart = false;
	public boolean AnimateRecommendations = false;
	
	public FrameLayout _FloBanner = null;
	
	private int _LastVisiblePosition;
	
	private HashMap<String, Object> _ContextMenuMessage = null;
		
	private Bundle _CurrentMsgData = null;
	
	/**
	 * Used by onShow while CommonBase.InStealthMode is set. It disables the text box, send button
	 * and attachment icon, then shows the flo_stealth overlay. A failed lookup skips the remaining
	 * steps, because one catch covers them all.
	 */
	private void DisablePosting()
	{
		FrameLayout flo_send;
		TTFEditText etx_message;
		ImageView imv_attachment;
		
		try
		{
			etx_message = (TTFEditText)_View.findViewById(R.id.etx_message);	    		
    		etx_message.setEnabled(false);	
    		
    		flo_send = (FrameLayout)_View.findViewById(R.id.flo_send);	    		
    		flo_send.setEnabled(false);
    		
    		imv_attachment = (ImageView)_View.findViewById(R.id.imv_attachment);	    		
    		imv_attachment.setEnabled(false);
    		
    		// The flo_send variable is reused here to hold the stealth overlay rather than the
    		// send button.
    		flo_send = (FrameLayout)_View.findViewById(R.id.flo_stealth);
    		flo_send.setVisibility(View.VISIBLE);
		}
		catch (Exception ex)
		{
			CommonBase.DebugLog(null, ex);
		}
	}
	
	/**
	 * The inverse of DisablePosting, called by onShow when stealth mode is off. It re-enables the
	 * three composer controls and removes the overlay with GONE, so it no longer takes layout
	 * space.
	 */
	private void EnablePosting()
	{
		FrameLayout flo_send;
		TTFEditText etx_message;
		ImageView imv_attachment;
		
		try
		{
			etx_message = (TTFEditText)_View.findViewById(R.id.etx_message);	    		
    		etx_message.setEnabled(true);	
    		
    		flo_send = (FrameLayout)_View.findViewById(R.id.flo_send);	    		
    		flo_send.setEnabled(true);
    		
    		imv_attachment = (ImageView)_View.findViewById(R.id.imv_attachment);	    		
    		imv_attachment.setEnabled(true);
    		
    		flo_send = (FrameLayout)_View.findViewById(R.id.flo_stealth);
    		flo_send.setVisibility(View.GONE);
		}
		catch (Exception ex)
		{
			CommonBase.DebugLog(null, ex);
		}
	}
	
	/**
	 * Handles CommonBase.ACTION_HANDLE_PARAMS bundles. A "MODE" key of "MY", "LOCAL", "FOLLOW" or
	 * "HIGHLIGHTS" selects that wall, and any other MODE string selects the public wall. A "DO" of
	 * "REFRESH" triggers an auto-refresh. Whatever the bundle holds, the branch ends in
	 * LoadItems(false, false), a full reload that runs even while another load is in progress.
	 */
	@Override
	public void NotifyMe(int what, Bundle data) 
	{
		try
		{
			if (what == CommonBase.ACTION_HANDLE_PARAMS)
			{				
				if (data != null && data.containsKey("MODE"))
				{
					// getString returns null if "MODE" maps to a non-string value. The equals call
					// would then throw, and the catch would skip the final LoadItems.
					if (data.getString("MODE").equals("MY"))
					{
						if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
						{
							((SlidingWrapper)getActivity()).SetTitle("PublicWall", getActivity().getResources().getString(R.string.public_wall_my_posts));
						}
						_NoMore_My = false;
						_Mode = MODE_MY;
						// A fresh animation wrapper is built on each switch and told which list it
						// animates before it becomes the adapter. The _NoMore flag of the newly
						// chosen mode is cleared first, so endless scrolling works again after the
						// switch.
						AnimationAdapter animAdapter = new SwingBottomInAnimationAdapter(_MyWallAdapter);
						animAdapter.setAbsListView(list_main);
						list_main.setAdapter(animAdapter);
					}
					else if (data.getString("MODE").equals("LOCAL"))
					{
						if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
						{
							((SlidingWrapper)getActivity()).SetTitle("PublicWall", getActivity().getResources().getString(R.string.public_wall_local));
						}
						_NoMore_Local = false;
						_Mode = MODE_LOCAL;
						AnimationAdapter animAdapter = new SwingBottomInAnimationAdapter(_LocalWallAdapter);
						animAdapter.setAbsListView(list_main);
						list_main.setAdapter(animAdapter);
					}
					else if (data.getString("MODE").equals("FOLLOW"))
					{
						if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
						{
							((SlidingWrapper)getActivity()).SetTitle("PublicWall", getActivity().getResources().getString(R.string.public_wall_follow));
						}
						_NoMore_Follow = false;
						_Mode = MODE_FOLLOW;
						AnimationAdapter animAdapter = new SwingBottomInAnimationAdapter(_FollowWallAdapter);
						animAdapter.setAbsListView(list_main);
						list_main.setAdapter(animAdapter);
					}
					else if (data.getString("MODE").equals("HIGHLIGHTS"))
					{
						if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
						{
							((SlidingWrapper)getActivity()).SetTitle("PublicWall", getActivity().getResources().getString(R.string.public_wall_highlights));
						}
						_NoMore_Highlights = false;
						_Mode = MODE_HIGHLIGHTS;
						AnimationAdapter animAdapter = new SwingBottomInAnimationAdapter(_HighlightsWallAdapter);
						animAdapter.setAbsListView(list_main);
						list_main.setAdapter(animAdapter);
					}
					else					
					{
						if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
						{
							((SlidingWrapper)getActivity()).SetTitle("PublicWall", getActivity().getResources().getString(R.string.public_wall_news_title));
						}
						_NoMore_Public = false;
						_Mode = MODE_PUBLIC;
						AnimationAdapter animAdapter = new SwingBottomInAnimationAdapter(_PublicWallAdapter);
						animAdapter.setAbsListView(list_main);
						list_main.setAdapter(animAdapter);
					}
				}
				else if (data != null && data.containsKey("DO") && data.getString("DO").equals("REFRESH"))
				{
					// PerformAutoRefresh may start its own upward load and re-arm the 30-second
					// timer. The LoadItems(false, false) below still follows, because full reloads
					// ignore the _Loading guard.
					PerformAutoRefresh();
				}
				
				LoadItems(false, false);
			}
		}
		catch (Exception ex)
		{
			CommonBase.DebugLog("PublicWall", ex);
		}
	}	
	
	/**
	 * Opens the photo-effects editor on the picture in CommonBase.NewUploadImage. When editing
	 * completes, a background thread overwrites that same file with the result as a quality-100
	 * JPEG and stores its path in _PostImagePath. It then clears NewUploadImage and, on the UI
	 * thread, shows a small thumbnail behind the attachment icon and switches the icon to the
	 * delete graphic. Callers must make sure the file exists first, as both onActivityResult
	 * picture branches do.
	 */
	private void HandleUploadByRadium() 
	{		    	
		try
		{
		    R1PhotoEffectsSDK sdk = R1PhotoEffectsSDK.getManager(); //Get the SDK manager
		    
   		    // The SDK is enabled with the two resource keys and given a tab order only while the
   		    // shared CommonBase flag reports it uninitialised.
   		    if (!CommonBase.PhotoeffectsInitialised)
		    {
   		    	sdk.enable(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.radiumkey), getResources().getString(R.string.playstorekey), 0);
				   
		    	final String[] customTabs = {"filterpacks", "borderpacks", "textpacks", "drawpacks"}; //Customize the display order of the tabs.
			    sdk.setCustomTabs(customTabs);
		    }
	
		    // Load the image and correct its rotation
			int angle = ImageUtils.getOrientation(CommonBase.NewUploadImage.getAbsolutePath());			
			// The bitmap comes from the SDK already scaled. When the stored orientation is
			// non-zero it is redrawn through a rotation matrix. For example, an angle of 90 turns
			// a 1600x1200 bitmap into 1200x1600. The unrotated source is recycled right after the
			// copy so that two full bitmaps are not kept. A null bitmap or an angle of 0 skips the
			// step.
			Bitmap imageBitmap = sdk.getScaledBitmap(CommonBase.NewUploadImage.getAbsoluteFile());
			if (imageBitmap != null && angle != 0) 
			{
				Matrix mat = new Matrix();
				mat.postRotate(angle);

				Bitmap correctBmp = Bitmap.createBitmap(imageBitmap, 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight(), mat, true);
				imageBitmap.recycle();
				imageBitmap = correctBmp;
			}
	
		    // Cancelling does nothing, so NewUploadImage keeps pointing at the unedited file and
		    // no thumbnail appears. Only onEffectsComplete with a non-null bitmap leads to an
		    // attachment.
		    sdk.launchPhotoEffects(getActivity().getApplicationContext(), imageBitmap, true, new R1PhotoEffectsSDK.PhotoEffectsListener()
			{
				@Override
				public void onEffectsCanceled() 
				{
					
				}
				
				@Override
				public void onEffectsComplete(final Bitmap output) 
				{
					if (output != null)
					{					
						try
						{
							// Compressing a full-size bitmap at quality 100 is slow, so it runs
							// off the UI thread. The UI update is posted back with runOnUiThread
							// once the file is fully written and closed.
							new Thread(new Runnable()
							{
								public void run()
								{
									try
									{ 
										FileOutputStream fos = new FileOutputStream(CommonBase.NewUploadImage); 
										output.compress(Bitmap.CompressFormat.JPEG, 100, fos);
										fos.close();
										
										// The path is read from NewUploadImage before the shared
										// slot is set to null. Swapping these two lines would
										// store a null path.
										_PostImagePath = CommonBase.NewUploadImage.getAbsolutePath();
										CommonBase.NewUploadImage = null;
										
										getActivity().runOnUiThread(new Runnable()
										{
											public void run()
											{
												// A sample size for a 48 by 48 target is requested
												// from CommonBase.CalculateInSampleSize, and the
												// thumbnail is decoded from the saved file rather
												// than from the editor bitmap. The thumbnail becomes
												// the background of flo_imv_attachment, and the
												// delete icon on top signals that tapping removes
												// the picture.
												BitmapFactory.Options opts = new BitmapFactory.Options();
												opts.inSampleSize = CommonBase.CalculateInSampleSize(opts, 48, 48);
												
												ImageView imv_attachment;
									    		imv_attachment = (ImageView)_View.findViewById(R.id.imv_attachment);
									    		imv_attachment.setImageResource(R.drawable.header_button_delete);
												
												FrameLayout flo_imv_attachment;
									    		flo_imv_attachment = (FrameLayout)_View.findViewById(R.id.flo_imv_attachment);
									    		flo_imv_attachment.setBackgroundDrawable(new BitmapDrawable(getActivity().getResources(), BitmapFactory.decodeFile(_PostImagePath, opts)));
											}
										});
									}
									catch (Exception ex)
									{
										CommonBase.DebugLog(null, ex);
									}
								}
							}).start();
						}
						catch (Exception ex)
						{
							CommonBase.DebugLog("Picture", ex);
						}
					}
				}	        		    
			});
		}
		catch (Exception ex)
		{
			CommonBase.DebugLog("HandleImageByRadium", ex);
		}
	}
	
	/**
	 * Reloads only when the fragment is visible, the composer is not in use and no load is
	 * running, and only while the app is in front. The reload is an upward LoadItems(true, false),
	 * and the action bar title is reapplied for the current mode. Separately from that check, it
	 * calls AutoRefresh whenever the app is in front, which continues the 30-second loop. When the
	 * app is in the background, the loop stops until onShow, onFirstShow or a finished loader arms
	 * it again.
	 */
	private void PerformAutoRefresh()
	{
		if (_Visible == true && _Writing == false && _Loading == false)
		{
			if (_Visible == true)
			{
				if (CommonBase.IsAppRunningAndInFront(getActivity()))
				{
					getActivity().runOnUiThread(new Runnable()
					{
						public void run()
						{			    		
				    		// Reset Last AutoRefresh
							_LastAutoRefresh = new Date().getTime();
				    		    		
							// Refresh Content
							LoadItems(true, false);
							
							// The title is set again after LoadItems because the loaders for the
							// public, follow, highlights and my-posts walls set their own titles.
							// A local mode title set elsewhere is re-applied here rather than left
							// to a loader.
							if (_Mode == MODE_PUBLIC)
							{
								if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
								{
									((SlidingWrapper)getActivity()).SetTitle("PublicWall", getActivity().getResources().getString(R.string.public_wall_news_title));
								}
							}
							else if (_Mode == MODE_LOCAL)
							{
								if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
								{
									((SlidingWrapper)getActivity()).SetTitle("PublicWall", getActivity().getResources().getString(R.string.public_wall_local));
								}
							}
							else if (_Mode == MODE_FOLLOW)
							{
								if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
								{
									((SlidingWrapper)getActivity()).SetTitle("PublicWall", getActivity().getResources().getString(R.string.public_wall_follow));
								}
							}
							else if (_Mode == MODE_MY)
							{
								if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
								{
									((SlidingWrapper)getActivity()).SetTitle("PublicWall", getActivity().getResources().getString(R.string.public_wall_my_posts));
								}
							}
							else if (_Mode == MODE_HIGHLIGHTS)
							{
								if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
								{
									((SlidingWrapper)getActivity()).SetTitle("PublicWall", getActivity().getResources().getString(R.string.public_wall_highlights));
								}
							}
						}
					});
				}
			}
		}
		// This check runs even when the reload above was skipped, so typing or an ongoing load
		// only postpones the refresh by one 30-second period.
		if (CommonBase.IsAppRunningAndInFront(getActivity()))
		{
			// Own Queue Runs every 30 Seconds
			AutoRefresh();
		}
	}
	
	/**
	 * Keeps at most one delayed callback pending. Calls made while _Waiting is true do nothing, so
	 * the repeated calls from onShow, onFirstShow and every finished loader never stack timers.
	 * After 30000 ms the callback clears _Waiting, stamps _LastAutoRefresh and calls
	 * PerformAutoRefresh, which calls back here, forming the loop.
	 */
	private void AutoRefresh()
	{
		try
		{
			if (_Waiting == false)
			{
				// The flag is set before posting. If postDelayed threw, _Waiting would stay true
				// and no further timer could be armed.
				_Waiting = true;
				
				// Start Delay Thread
				handler.postDelayed(new Runnable()
				{	 
					public void run() 
					{
						// The flag is cleared before PerformAutoRefresh runs, so its call to
						// AutoRefresh can queue the next period.
						_Waiting = false;
						
						// Reset Last AutoRefresh
						_LastAutoRefresh = new Date().getTime();
						
						// Perform AutoRefresh
						PerformAutoRefresh();
					}
				}, 30000);
			}
		}
		catch (Exception ex)
		{
			CommonBase.DebugLog("Chat", "LoadItems", ex);
		}
	}
	
	/**
	 * up asks for newer posts above the current first post, down asks for older posts after the
	 * last one, and both false means a full reload of the current mode. Directional loads are
	 * skipped while _Loading is true, but a full reload always proceeds and may overlap a running
	 * load. The mode's loader is chosen and its params are passed as (up, down, warmstart =
	 * false), plus the recommendations flag for the public wall.
	 */
	private void LoadItems(boolean up, boolean down)
	{
		try
		{
			if (_Loading == false || (up == false && down == false))
			{
				// The flag is set here, before the task is queued, so a second directional request
				// arriving before onPreExecute is already refused.
				_Loading = true;
				
				if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
				{
					((SlidingWrapper)getActivity()).ShowActionBarProgressBar();
				}
				
				CommonBase.DebugLog("PublicWall", "LoadItems");
				
				boolean refreshrecommendations = false;
				try
				{
					// Recommendations are refreshed when they were never loaded (timestamp 0), or
					// when the last load is more than 120 seconds old and the list is scrolled
					// less than 100 pixels. For example, a load 150 seconds ago with the list at
					// the top gives true, while 90 seconds ago gives false. Only the public loader
					// receives the flag.
					if (CommonBase.PublicWallRecommendationsLastLoaded == 0 || (((new Date().getTime() - CommonBase.PublicWallRecommendationsLastLoaded) / 1000) > 120 && list_main.getScrollY() < 100))
					{
						refreshrecommendations = true;
					}
					if (refreshrecommendations)
					{
						CommonBase.PublicWallRecommendationAnimate = true;
					}
				}
				catch (Exception ex)
				{
					CommonBase.DebugLog("PublicWall", ex);
				}
				
				// The public, follow, highlights and my-posts branches set the title without
				// checking the activity class. An activity other than SlidingWrapper makes the
				// cast throw, the catch logs it, and no loader starts.
				if (_Mode == MODE_PUBLIC)
				{				
					((SlidingWrapper)getActivity()).SetTitle("PublicWall", getActivity().getResources().getString(R.string.public_wall_news_title));
					
					AsyncPublicMessagesLoader a = new AsyncPublicMessagesLoader();
					// From API 11 on, tasks go to the shared thread pool so the loaders can run
					// concurrently. Older devices use the default execute.
					if (Build.VERSION.SDK_INT >= 11)
					{
						a.executeOnExecutor(AsyncPublicMessagesLoader.THREAD_POOL_EXECUTOR, up, down, false, refreshrecommendations);
					}
					else
					{
						a.execute(up, down, false, refreshrecommendations);
					}
				}
				else if (_Mode == MODE_LOCAL)
				{
					AsyncLocalMessagesLoader a = new AsyncLocalMessagesLoader();
					if (Build.VERSION.SDK_INT >= 11)
					{
						a.executeOnExecutor(AsyncLocalMessagesLoader.THREAD_POOL_EXECUTOR, up, down, false);
					}
					else
					{
						a.execute(up, down, false);
					}
				}
				else if (_Mode == MODE_FOLLOW)
				{				
					((SlidingWrapper)getActivity()).SetTitle("PublicWall", getActivity().getResources().getString(R.string.public_wall_follow));
					
					AsyncFollowMessagesLoader a = new AsyncFollowMessagesLoader();
					if (Build.VERSION.SDK_INT >= 11)
					{
						// THREAD_POOL_EXECUTOR is AsyncTask's static pool, so referring to it
						// through AsyncPublicMessagesLoader gives the same executor as through any
						// other loader class.
						a.executeOnExecutor(AsyncPublicMessagesLoader.THREAD_POOL_EXECUTOR, up, down, false);
					}
					else
					{
						a.execute(up, down, false);
					}
				}
				else if (_Mode == MODE_HIGHLIGHTS)
				{				
					((SlidingWrapper)getActivity()).SetTitle("PublicWall", getActivity().getResources().getString(R.string.public_wall_highlights));
					
					AsyncHighlightsMessagesLoader a = new AsyncHighlightsMessagesLoader();
					if (Build.VERSION.SDK_INT >= 11)
					{
						a.executeOnExecutor(AsyncPublicMessagesLoader.THREAD_POOL_EXECUTOR, up, down, false);
					}
					else
					{
						a.execute(up, down, false);
					}
				}
				else 
				{
					((SlidingWrapper)getActivity()).SetTitle("PublicWall", getActivity().getResources().getString(R.string.public_wall_my_posts));
					
					AsyncMyMessagesLoader a = new AsyncMyMessagesLoader();
					if (Build.VERSION.SDK_INT >= 11)
					{
						a.executeOnExecutor(AsyncMyMessagesLoader.THREAD_POOL_EXECUTOR, up, down, false);
					}
					else
					{
						a.execute(up, down, false);
					}
				}
			}
		}
		catch (Exception ex)
		{
			CommonBase.DebugLog("Chat", "LoadItems", ex);
		}
	}
	
	/**
	 * Dispatches on the request code. Camera and gallery results copy the picked picture into
	 * CommonBase.NewUploadImage and then open the effects editor. An expired attachment view
	 * reloads the wall and explains why. A crop result is written as a JPEG and shown as the
	 * thumbnail. These intents are started with getActivity().startActivityForResult, so their
	 * results reach this method only when the activity passes them on.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{	
		try
		{		
			switch (requestCode)
			{
				case ACTION_TAKE_PICTURE:
				{
					if (resultCode == Activity.RESULT_OK)
					{
						try
						{
							// With no intent data, nothing is copied, and the step below only
							// checks whether NewUploadImage already exists. With data but no URI,
							// the small bitmap in the "data" extra is saved as a PNG. With a URI,
							// MediaStore is asked for the file path and that file is copied.
							if (data != null)
							{
								Uri uri = data.getData();
								
								if (uri == null)
								{
									Bitmap bitmap = (Bitmap)data.getExtras().get("data");
									
									FileOutputStream fos = new FileOutputStream(CommonBase.NewUploadImage); 
									bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
									
									fos.close();
									bitmap.recycle();
									bitmap = null;
								}
								else
								{
									Cursor cursor = getActivity().getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
									// If the resolver returns no cursor, the URI path is treated
									// as a plain file path. It is copied only when the target is
									// missing or does not exist yet, so an existing file is not
									// overwritten.
									if(cursor == null) 
									{
										if(CommonBase.NewUploadImage == null || (CommonBase.NewUploadImage != null && CommonBase.NewUploadImage.exists() == false))
										{
											CommonBase.CopyFile(new File(uri.getPath()), CommonBase.NewUploadImage);
										}
									}
									else 
									{
										String imageFilePath;
										try
										{
											// The cursor is closed in finally, so a failure in
											// moveToFirst or getString still releases it before
											// the exception reaches the outer catch.
											cursor.moveToFirst();
										
											imageFilePath = cursor.getString(0);
										}
										finally
										{
											cursor.close();
										}
										
										CommonBase.CopyFile(new File(imageFilePath), CommonBase.NewUploadImage);
									}						
								}
							}						
								
							CommonBase.DisableWarmstartDetection = true;
							
							CommonBase.DebugLog("MyProfileImagesGrid", "onActivityResult - ACTION_TAKE_PICTURE - calling crop");
							
							// The editor opens only when a file exists at the shared upload slot.
							// If copying failed, the result ends silently.
							if (CommonBase.NewUploadImage != null && CommonBase.NewUploadImage.exists())
							{
								HandleUploadByRadium();
							}
						}
						catch (Exception ex)
						{
							CommonBase.DebugLog("Chat", "onActivityResult", ex);
						}
					}
					break;					
				}
				case ACTION_SELECT_PICTURE:
				{
					try
					{
						if (resultCode == Activity.RESULT_OK)
						{
							if(data != null)
							{
								Uri _uri = data.getData();
								if (_uri != null)
								{
									CommonBase.DebugLog("MyProfileImagesGrid", "ACTION_SELECT_PICTURE - Data Uri: " + _uri.toString());
									
									// A new temporary file replaces the one the chooser created,
									// so every gallery pick writes to a fresh target.
									CommonBase.NewUploadImage = CommonBase.GetTempFile();
									
									// URIs whose text contains that storage authority are read as
									// a stream, decoded and re-encoded as a PNG. Every other URI
									// is resolved to a file path by CommonBase.GetImagePath and
									// copied as-is.
									if (_uri.toString().contains("com.google.android.apps.docs.storage") == true)
									{	
										InputStream is = getActivity().getContentResolver().openInputStream(_uri); 	
										if (is != null)
										{
											FileOutputStream fos = new FileOutputStream(CommonBase.NewUploadImage); 
											Bitmap bitmap = BitmapFactory.decodeStream(is);
											bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
											bitmap.recycle();
											fos.close();
											is.close();
										}										
									}
									else									
									{
										CommonBase.CopyFile(new File(CommonBase.GetImagePath(getActivity(), _uri)), CommonBase.NewUploadImage);
									}
								}
							}
					 		
							CommonBase.DisableWarmstartDetection = true;
							
							if (CommonBase.NewUploadImage != null && CommonBase.NewUploadImage.exists())
							{
								HandleUploadByRadium();
							}
						}
					}
					catch (Exception ex)
					{
						CommonBase.DebugLog("Chat", "onActivityResult", ex);
					}
					break;
				}
				case ACTION_DISPLAY_ATTACHMENT_IMAGE:
				{
					// Only the expired result is handled. The wall is reloaded first so the
					// expired post updates, and then a dismissable dialog with a single OK button
					// explains why.
					if (resultCode == ChatAttachmentImage.RESULT_EXPIRED)
					{
						try
						{
							LoadItems(false, false);
							
							AlertDialog.Builder builder = new AlertDialog.Builder(_View.getContext());
							builder.setTitle(getResources().getString(R.string.picture_expired_title));
							builder.setMessage(getResources().getString(R.string.picture_expired));
							builder.setNegativeButton(getResources().getString(R.string.ok), null);
							builder.setCancelable(true);
							AlertDialog alert = builder.create();
							alert.show();
						}
						catch (Exception ex)
						{
							CommonBase.DebugLog("Chat", "onActivityResult", ex);
						}
					}
					break;
				}
				case ACTION_CROP_NEW:
				{
					try
					{
						// A new temporary file is assigned before the result code is checked. A
						// cancelled or failed crop therefore still replaces the shared upload
						// slot.
						CommonBase.NewUploadImage = CommonBase.GetTempFile();
						
						if (resultCode == Activity.RESULT_OK)
						{
						    // getExtras is called on data without a null check, so a null intent
						    // throws here and is logged by the catch below.
						    final Bundle extras = data.getExtras();
							if (extras != null)
							{	
								// Decoding and JPEG compression run on a plain thread. The
								// thumbnail runnable decodes from the file at _PostImagePath and
								// not from these bitmaps, so recycling them after posting it does
								// not affect the thumbnail.
								new Thread(new Runnable()
								{
									public void run()
									{										
										try
										{
											Bitmap bitmap1 = null;
											Bitmap bitmap2 = null;
											Bitmap bitmap = null;
											
											bitmap1 = (Bitmap)extras.getParcelable("data");
											   
											// The full-size decode of Attachment_Photo is
											// preferred. The "data" extra, usually a small
											// preview, is used only when that file cannot be
											// decoded. If both are null, getWidth throws and the
											// catch logs it without creating an attachment.
											bitmap2 = BitmapFactory.decodeFile(Attachment_Photo.getPath(), null);
											   
										    if (bitmap2 != null)
										    {
										    	bitmap = bitmap2;
										    }
										    else
										    {
										    	bitmap = bitmap1;
										    }
											
											CommonBase.DebugLog("Chat", "Post Message Image Size: " + String.valueOf(bitmap.getWidth()) + "/" + String.valueOf(bitmap.getHeight()));
											
											FileOutputStream fos = new FileOutputStream(CommonBase.NewUploadImage); 
											bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
											fos.close();
											
											_PostImagePath = CommonBase.NewUploadImage.getAbsolutePath();
											CommonBase.NewUploadImage = null;
											
											getActivity().runOnUiThread(new Runnable()
											{
												public void run()
												{
													BitmapFactory.Options opts = new BitmapFactory.Options();
													opts.inSampleSize = CommonBase.CalculateInSampleSize(opts, 48, 48);
													
													FrameLayout flo_imv_attachment;
										    		flo_imv_attachment = (FrameLayout)_View.findViewById(R.id.flo_imv_attachment);
										    		flo_imv_attachment.setBackgroundDrawable(new BitmapDrawable(getActivity().getResources(), BitmapFactory.decodeFile(_PostImagePath, opts)));
										    		
										    		ImageView imv_attachment;
										    		imv_attachment = (ImageView)_View.findViewById(R.id.imv_attachment);
										    		imv_attachment.setImageResource(R.drawable.header_button_delete);
												}
											});
											
											if (bitmap != null)
											{
												bitmap.recycle();
												bitmap = null;
											}
											if (bitmap1 != null)
											{
												bitmap1.recycle();
												bitmap1 = null;
											}
											if (bitmap2 != null)
											{
												bitmap2.recycle();
												bitmap2 = null;
											}
										}
										catch (Exception ex)
										{
											CommonBase.DebugLog(null, ex);
										}
									}
								}).start();
							}
						}
						else if (resultCode == 88)
						{
							// 88 is a result code specific to this flow and is reported to the
							// user as an upload error. Other non-OK codes are ignored.
							Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.picture_upload_error), Toast.LENGTH_LONG).show();
						}
					}
					catch (Exception ex)
					{
						CommonBase.DebugLog("Chat", "onActivityResult", ex);
					}
					break;
				}
			}
		}
		catch (Exception ex)
		{
			CommonBase.DebugLog("Chat", "onActivityResult", ex);
		}
	}
	
	/**
	 * Builds a two-entry confirmation menu only for the messages list and only for posts whose
	 * sender_id equals the current profile's identifier. Item id 0 means yes and 1 means no, and
	 * onContextItemSelected acts only on 0. Posts by other people get an empty menu.
	 */
	@Override  
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		PublicWallListViewHolder cv;
		AdapterView.AdapterContextMenuInfo info;
		
		try
		{
		    switch (v.getId()) 
	    	{
		        case R.id.lst_messages:
		        
		            info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		            cv = (PublicWallListViewHolder)info.targetView.getTag();
		            
		            // The row view's tag must be a PublicWallListViewHolder. A missing tag or
		            // message throws, and the catch logs it so no menu is built.
		            if (cv.Message.sender_id.equals(CommonBase.MyProfile.identifier))
		            {
			            menu.setHeaderTitle(getResources().getString(R.string.should_delete_msg));
			            
			            menu.add(Menu.NONE, 0, 0, getResources().getString(R.string.yes)); // groupid, itemid, order, title
			            menu.add(Menu.NONE, 1, 1, getResources().getString(R.string.no));
		            }
		            
		            break;		        
	    	}
		}
		catch (Exception ex)
		{
			CommonBase.DebugLog("PublicWall", ex);
		}
	}
		
	/**
	 * Deletes the long-pressed post when item 0 is chosen, using the identifier held by the row's
	 * view holder. It returns true for every selection, including "no" and failures, so the event
	 * is always marked as handled here.
	 */
	@Override  
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo info;
		PublicWallListViewHolder cv;
		int itemID = 0;
		
		try
		{
			itemID = item.getItemId();
			
			info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			
			cv = (PublicWallListViewHolder)info.targetView.getTag();
			
			// The delete task runs on AsyncTask's default executor. When it finishes, the row is
			// removed from whichever mode is active at that moment.
			if (itemID == 0) //Yes, was selected
			{        	    		
				String identifier = cv.Message.identifier;			
				
				AsyncDeleteMessage a = new AsyncDeleteMessage();
	    		a.execute(identifier);
			}
		}
		catch (Exception ex)
		{
			CommonBase.DebugLog("PublicWall", ex);
		}

		return true;
	}
	
	/**
	 * Converts density-independent units to pixels, rounding to the nearest integer. For example,
	 * 10 dips at density 2.0 gives 10 * 2 + 0.5 = 20.5, which truncates to 20. 15 dips at density
	 * 1.5 gives 23.
	 */
	private int dipsToPixels(int dips)
	{
	  float scale = getResources().getDisplayMetrics().density;
	  return (int) (dips * scale + 0.5f);
	}

	/**
	 * Sets a bottom margin given in dips. The view's layout params must be MarginLayoutParams,
	 * otherwise the cast throws. requestLayout makes the new margin take effect.
	 */
	private void setBottomMargin(View view, int bottomMargin)
	{
		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
		layoutParams.bottomMargin = dipsToPixels(bottomMargin);
		view.requestLayout();
	}
		
	/**
	 * The banner tag is a tiny state machine: 1 means hidden and 2 means visible. setTag stores an
	 * Integer, so toString yields "1" or "2". The slide-in starts only from state 1. The tag is
	 * set to 2 when the animation starts, so scroll events arriving during the 1000 ms animation
	 * do not restart it.
	 */
	private void AnimateBannerIn()
	{
		if (_FloBanner.getTag().toString().equals("1")) // Slide in
		{			
			Animation slideIn = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
			slideIn.setDuration(1000);
			
			slideIn.setAnimationListener(new Animation.AnimationListener()
			{			    
			    @Override
			    public void onAnimationStart(Animation animation) 
			    {
			    	_FloBanner.setTag(2);  // Visible
			    	_FloBanner.setVisibility(View.VISIBLE);
			    }

			    @Override
			    public void onAnimationRepeat(Animation animation) 
			    {
			    	
			    }

			    @Override
			    public void onAnimationEnd(Animation animation) 
			    {
			    	
			    }
			});
			_FloBanner.startAnimation(slideIn);
		}
	}
	
	/**
	 * The mirror of AnimateBannerIn, which runs only from state 2. The tag becomes 1 at the start
	 * to block repeats, but the view is set to GONE only when the animation ends, so the banner
	 * stays drawn while it slides down.
	 */
	private void AnimateBannerOut()
	{
		if (_FloBanner.getTag().toString().equals("2"))
		{
			Animation slideOut = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
			slideOut.setDuration(1000);
			
			slideOut.setAnimationListener(new Animation.AnimationListener()
			{			    
			    @Override
			    public void onAnimationStart(Animation animation) 
			    {
			    	_FloBanner.setTag(1);  // Invisible
			    }

			    @Override
			    public void onAnimationRepeat(Animation animation) 
			    {
			    	
			    }

			    @Override
			    public void onAnimationEnd(Animation animation) 
			    {
			    	_FloBanner.setVisibility(View.GONE);
			    }
			});
			_FloBanner.startAnimation(slideOut);
		}
	}
	
	private void RequestFacebookPostIfNeeded(Bundle msgdata)
	{
	}
	
	/**
	 * Inflates the wall layout and wires up the banner, the picture-chooser dialog, the five
	 * adapters and their refresh callbacks, the list listeners, the "loading more" footer and the
	 * composer. It ends by starting AsyncPositionCheck with no arguments, which is the cold-start
	 * path. The public adapter is installed first to match the initial _Mode.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{        
		_View = inflater.inflate(R.layout.publicwall, container, false);
		
		TTFEditText etx_message = null;
		
		// The chooser lists these two entries, which map to switch cases 0 and 1 below.
		String[] attachment_image_menu_items = 
		{
        	getResources().getString(R.string.setting_picture_take),
        	getResources().getString(R.string.setting_picture_choose)
		};
		
		try
		{						
			// The banner starts in state 1 (hidden), which AnimateBannerIn and AnimateBannerOut
			// rely on. A failure here is logged and does not stop the rest of the view setup.
			_FloBanner = (FrameLayout)_View.findViewById(R.id.flo_banner);
			_FloBanner.setTag(1);
			
			ImageView imv_banner = (ImageView)_View.findViewById(R.id.imv_banner);
			CommonBase.BannerManager.AttachBannerView(imv_banner, ObderixBannerManager.ProximityOrigin.PUBLICWALL);
		}
		catch (Exception et)
		{
			CommonBase.DebugLog("PublicWall", et);
		}

		//Setup Alert for images
		AlertDialog.Builder builder = new AlertDialog.Builder(_View.getContext());
		builder.setTitle(getResources().getString(R.string.setting_picture_title_messages));
		builder.setItems(attachment_image_menu_items, new DialogInterface.OnClickListener() 
		{
		    public void onClick(DialogInterface dialog, int item) 
		    {
		    	switch (item)
		    	{
		    		case 0:
				    	//Take Picture
		    			Attachment_Photo = CommonBase.GetTempFile();
		    			// setWritable(true, false) makes the file writable for all users and not
		    			// only for the app. A null temporary file is skipped rather than
		    			// dereferenced.
		    			if (Attachment_Photo != null) Attachment_Photo.setWritable(true, false);
		    			CommonBase.NewUploadImage = CommonBase.GetTempFile("upload_imagefull.tmp", true);
		    			if (CommonBase.NewUploadImage != null) CommonBase.NewUploadImage.setWritable(true, false);
		    			
	    				Intent intentCapture = new Intent("android.media.action.IMAGE_CAPTURE");
	    				
				    	// When no upload file could be created, an alert explains that no picture
				    	// can be attached and the camera is not started.
				    	if (CommonBase.NewUploadImage == null)
				    	{
							AlertDialog alert = new AlertDialog.Builder(_View.getContext()).setMessage(_View.getContext().getResources().getString(R.string.recording_cannot_attach_image)).setCancelable(true).create();
							alert.show();
				    	}
				    	else
				    	{
		    				getActivity().startActivityForResult(intentCapture, ACTION_TAKE_PICTURE);
				    	}
		    			break;
		    		case 1:
		    			Attachment_Photo = CommonBase.GetTempFile(); 
		    			if (Attachment_Photo != null) Attachment_Photo.setWritable(true, false);
		    			CommonBase.NewUploadImage = CommonBase.GetTempFile("upload_imagefull.tmp", true);
		    			if (CommonBase.NewUploadImage != null) CommonBase.NewUploadImage.setWritable(true, false);
		    			
		    			//Take from Photo Library
				    	if (CommonBase.NewUploadImage == null)
				    	{
							AlertDialog alert = new AlertDialog.Builder(_View.getContext()).setMessage(_View.getContext().getResources().getString(R.string.recording_cannot_attach_image)).setCancelable(true).create();
							alert.show();
				    	}
				    	else
				    	{
				    		Intent intent;
				    		intent = new Intent();
				    		
				    		intent.setType("image/*");
						    intent.setAction(Intent.ACTION_GET_CONTENT);
		    				
						    // The chooser intent accepts any image MIME type. The result arrives
						    // as ACTION_SELECT_PICTURE, where the URI is copied into
						    // NewUploadImage.
						    getActivity().startActivityForResult(Intent.createChooser(intent, "Select Picture"), ACTION_SELECT_PICTURE);
				    	}
		    			break;
		    		case 2:
		    			// Select Previous
		    			Intent intent = new Intent(_View.getContext(), ChatPreviousImages.class);
		    			getActivity().startActivityForResult(intent, ACTION_SELECT_PREVIOUS);
		    			
		    			break;
		    	}
		        
		        // The dialog is cancelled after every choice, including when an alert was shown
		        // instead of launching an activity.
		        dialog.cancel();
		    }
		});
		_ImageAttachmentAlert = builder.create();
    	
		ImageView imv_attachment = (ImageView)_View.findViewById(R.id.imv_attachment);
	    imv_attachment.setOnClickListener(new View.OnClickListener()
	    {	        	
	        @Override
	        public void onClick(View v)
	        {
	        	try
	        	{
		        	// With no picture attached, the tap opens the chooser. With a picture
		        	// attached, it asks for confirmation instead. YES clears the thumbnail
		        	// background, restores the paperclip icon and forgets _PostImagePath. The file
		        	// on disk is left in place.
		        	if (_PostImagePath == null)
					{
		        		_ImageAttachmentAlert.show();
					}
					else
					{
						CommonDialog dialog = new CommonDialog(getActivity(), getActivity().getResources().getString(R.string.new_recording_delete_recording_title), getActivity().getResources().getString(R.string.alert_remove_picture_message));
						dialog.SetButtons(new CommonDialogButton(getActivity(), CommonDialogButton.DialogButton.NO, CommonDialogButton.DialogButtonPosition.LEFT), new CommonDialogButton(getActivity(), CommonDialogButton.DialogButton.YES, CommonDialogButton.DialogButtonPosition.RIGHT), null);
						dialog.setOnButtonListener(new CommonDialog.ButtonListener()
						{
							public void onClicked(Dialog d, CommonDialogButton b)
							{
								if (b.Type == CommonDialogButton.DialogButton.NO)
								{
									d.dismiss();
								}
								else
								{
									FrameLayout flo_imv_attachment;
						    		flo_imv_attachment = (FrameLayout)_View.findViewById(R.id.flo_imv_attachment);
						    		flo_imv_attachment.setBackgroundColor(Color.TRANSPARENT);
						    		
						    		ImageView imv_attachment;
						    		imv_attachment = (ImageView)_View.findViewById(R.id.imv_attachment);
						    		imv_attachment.setImageResource(R.drawable.chat_paperclip);
									
									_PostImagePath = null;
									
									d.dismiss();
								}
							}
						});
						dialog.Show();
						
					}
	        	}
	        	catch (Exception ex)
	        	{
	        		CommonBase.DebugLog("PublicWall", ex);
	        	}
	        }
	    });
	    
        flo_newmessages = (FrameLayout)_View.findViewById(R.id.flo_newmessages);
	    
		// Setup wall lists
    	_PublicWallAdapter = new PublicWallListAdapter(getActivity(), _View.getContext());
    	_MyWallAdapter = new PublicWallListAdapter(getActivity(), _View.getContext());
    	_LocalWallAdapter = new PublicWallListAdapter(getActivity(), _View.getContext());
    	_FollowWallAdapter = new PublicWallListAdapter(getActivity(), _View.getContext());
    	_HighlightsWallAdapter = new PublicWallListAdapter(getActivity(), _View.getContext());
    	
		// Each adapter may ask for a refresh. The callback reloads only when that adapter's mode
		// is active, so an inactive adapter never triggers a reload of the visible list.
		_PublicWallAdapter.setOnNeedRefreshListener(new PublicWallListAdapter.NeedRefreshListener()
		{
			public void onNeedRefresh()
			{
				try
				{
					if (_Mode == MODE_PUBLIC)
					{
						// Perform Refresh
						LoadItems(false, false);
					}
				}
				catch (Exception ex)
				{
					CommonBase.DebugLog("ProfilePostings", ex);
				}
			}
		});
		
 		_MyWallAdapter.setOnNeedRefreshListener(new PublicWallListAdapter.NeedRefreshListener()
		{
			public void onNeedRefresh()
			{
				try
				{
					if (_Mode == MODE_MY)
					{
						// Perform Refresh
						LoadItems(false, false);
					}
				}
				catch (Exception ex)
				{
					CommonBase.DebugLog("ProfilePostings", ex);
				}
			}
		});
 		_LocalWallAdapter.setOnNeedRefreshListener(new PublicWallListAdapter.NeedRefreshListener()
		{
			public void onNeedRefresh()
			{
				try
				{
					if (_Mode == MODE_LOCAL)
					{
						// Perform Refresh
						LoadItems(false, false);
					}
				}
				catch (Exception ex)
				{
					CommonBase.DebugLog("ProfilePostings", ex);
				}
			}
		});
 		_FollowWallAdapter.setOnNeedRefreshListener(new PublicWallListAdapter.NeedRefreshListener()
		{
			public void onNeedRefresh()
			{
				try
				{
					if (_Mode == MODE_FOLLOW)
					{
						// Perform Refresh
						LoadItems(false, false);
					}
				}
				catch (Exception ex)
				{
					CommonBase.DebugLog("ProfilePostings", ex);
				}
			}
		});
 		_HighlightsWallAdapter.setOnNeedRefreshListener(new PublicWallListAdapter.NeedRefreshListener()
		{
			public void onNeedRefresh()
			{
				try
				{
					if (_Mode == MODE_HIGHLIGHTS)
					{
						// Perform Refresh
						LoadItems(false, false);
					}
				}
				catch (Exception ex)
				{
					CommonBase.DebugLog("ProfilePostings", ex);
				}
			}
		});
		
		list_main = (ListView)_View.findViewById(R.id.lst_messages);

		// Lifting a finger anywhere on the list hides the keyboard. Returning false lets the list
		// still handle scrolling, clicks and long presses.
		list_main.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
			        InputMethodManager imm = (InputMethodManager)_View.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			        imm.hideSoftInputFromWindow(v.getWindowToken(), 0); // Hide Keyboard
				}
				
				return false;
			}
		});
		
		list_main.setClickable(true);
		
		list_main.setDivider(null);
		list_main.setDividerHeight(0);
		list_main.setVerticalScrollBarEnabled(false);
		
		// This applies the same own-post rule as the context menu, but through a
		// CommonDialogFragment that carries the message identifier in TagObject. Confirming
		// dismisses the dialog and starts AsyncDeleteMessage. It returns true only when the dialog
		// was shown, which consumes the long press. Other rows return false and fall through to
		// default handling.
		list_main.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
            	try
            	{
            		if (view.getTag() != null)
            		{
		            	// Get Publicwall Holder
		            	PublicWallListViewHolder holder = (PublicWallListViewHolder)view.getTag();
		            	
		            	// Holder Exists?
		            	if (holder != null)
		            	{	
		            		if (holder.Message.sender_id.equals(CommonBase.MyProfile.identifier))
		            		{
								FragmentManager fm = ((SlidingWrapper)getActivity()).getSupportFragmentManager();
								CommonDialogFragment d1 = new CommonDialogFragment(getActivity().getResources().getString(R.string.delete), 0, getActivity().getResources().getString(R.string.should_delete_msg), true, 0);
								d1.TagObject = holder.Message.identifier;
								d1.setOnButtonYesListener(new CommonDialogFragment.ButtonListener()
								{
									public void onClicked(DialogFragment d)
									{	
										d.dismiss();									
											
										AsyncDeleteMessage a = new AsyncDeleteMessage();
							    		a.execute(((CommonDialogFragment)d).TagObject.toString());
									}
								});
								d1.show(fm, "fragment_common");
		            			
								return true;
		            		}
		            	}         			
            		}
            	}
            	catch (Exception ex)
            	{
            		CommonBase.DebugLog("PublicWallComments", ex);
            	}
            	
	            return false;
			}			
		});
		
		list_main.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{						
				// More rows are requested when the last visible row reaches the second-to-last
				// adapter position and at least 7 positions exist. For example, first 5, visible 4
				// and total 10 gives 9 >= 9, which is true. The count includes the footer view, so
				// lists with 6 or fewer positions never page.
				boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount - 1 &&  totalItemCount >=7;				
				
				if (firstVisibleItem <= 3)
				{
					flo_newmessages.setVisibility(View.GONE);
				}
				
				if (loadMore && _Loading == false)
				{
					// Each clause pairs a mode with its own end flag, so reaching the end of one
					// wall does not stop paging on the others.
					if (_Mode == MODE_HIGHLIGHTS && _NoMore_Highlights == false || _Mode == MODE_PUBLIC && _NoMore_Public == false || _Mode == MODE_MY && _NoMore_My == false || _Mode == MODE_FOLLOW && _NoMore_Follow == false || _Mode == MODE_LOCAL && _NoMore_Local == false)
					{
						LoadItems(false, true);
					}
				}
				

				// Scrolling down past position 1 slides the banner in, and any upward movement
				// slides it out. Storing the position on every callback makes each comparison
				// relative to the previous event.
				final int currentFirstVisPos = view.getFirstVisiblePosition();
				if (currentFirstVisPos > _LastVisiblePosition && currentFirstVisPos > 1) 
				{
					AnimateBannerIn();
				} 
				else if (currentFirstVisPos < _LastVisiblePosition)  
				{
					AnimateBannerOut();
				}
				_LastVisiblePosition = currentFirstVisPos;
			}
		
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				// Image loading pauses while the list moves and resumes 500 ms after it goes idle,
				// so decoding does not compete with scrolling.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
				{
					list_main.postDelayed(new Runnable()
					{
					    public void run()
					    {
					    	CommonBase.ImageLoader_2.resume();
					    }
					}, 500);
			    } 
				else
				{
					CommonBase.ImageLoader_2.pause();
				}
			}
		});  
		
		// This local shadows the field of the same name but looks up the same view.
		FrameLayout flo_newmessages = (FrameLayout)_View.findViewById(R.id.flo_newmessages);
		flo_newmessages.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				list_main.setSelectionFromTop(0, 0);
			}
		});
		
		// Setup Footer
		FrameLayout flo_footer = new FrameLayout(_View.getContext());
		// The footer is 30 display units high and uses the fixed id 8888. The loaders, popup menu
		// and my-posts loader all find it with findViewById(8888) to show or hide the "loading
		// more" row.
		flo_footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, CommonBase.DisplayPixel(30)));
		
		flo_footer.setId(8888);
		
		// Not visible at startup
		flo_footer.setVisibility(View.INVISIBLE);
		
		LinearLayout llo_footer = new LinearLayout(_View.getContext());
		llo_footer.setGravity(Gravity.CENTER);
		llo_footer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		llo_footer.setOrientation(LinearLayout.HORIZONTAL);
		// With a weight sum of 10, the spinner takes 4 parts and the text takes 6, which places
		// the spinner just left of the centre line.
		llo_footer.setWeightSum(10.0f);
		
		LinearLayout.LayoutParams llp_pgr_footer = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT);
		llp_pgr_footer.gravity = Gravity.RIGHT;
		llp_pgr_footer.weight = 4.0f;
		ProgressBar pgr_footer = new ProgressBar(_View.getContext());
		pgr_footer.setLayoutParams(llp_pgr_footer);
		llo_footer.addView(pgr_footer);
		
		LinearLayout.LayoutParams llp_txv_footer = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT);
		llp_txv_footer.gravity = Gravity.LEFT;
		llp_txv_footer.weight = 6.0f;
		TextView txv_footer1 = new TTFTextView(_View.getContext());
		txv_footer1.setGravity(Gravity.LEFT);
		txv_footer1.setTextColor(Color.parseColor("#000000"));
		txv_footer1.setText(R.string.table_footer_loading_more_activities);
		txv_footer1.setLayoutParams(llp_txv_footer);
		txv_footer1.setPadding(0, CommonBase.DisplayPixel(5), 0, CommonBase.DisplayPixel(5));		
		llo_footer.addView(txv_footer1);			

		flo_footer.addView(llo_footer);
		list_main.addFooterView(flo_footer);	

		// The public adapter goes in first, matching the initial MODE_PUBLIC, so the first
		// LoadItems fills the list that is visible.
		AnimationAdapter animAdapter = new SwingBottomInAnimationAdapter(_PublicWallAdapter);
		animAdapter.setAbsListView(list_main);
		list_main.setAdapter(animAdapter);
		
		etx_message = (TTFEditText)_View.findViewById(R.id.etx_message);
		etx_message.setMaxTextSize(400);
		etx_message.setOnEditorActionListener(new DoneOnEditorActionListener());  
		// Gaining focus sets _Writing, which pauses auto-refresh reloads, and expands the box to 3
		// lines. On the very first focus, the "obderixFirstWallPost" preference is saved as false
		// before an info dialog is shown, so that dialog appears only once. Later focuses turn the
		// send button into "cancel" when the box is empty. Losing focus clears _Writing, shrinks
		// the box to 1 line and relabels the button "post".
		etx_message.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, final boolean hasFocus) 
			{
				if (hasFocus)
                {
					_Writing = true;
					
					((EditText)v).setLines(3);
					
					if (CommonBase.AppSettings.getBoolean("obderixFirstWallPost", true) == true)
					{
						SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
						editor.putBoolean("obderixFirstWallPost", false);
						editor.commit();
						
						FragmentManager fm = ((SlidingWrapper)getActivity()).getSupportFragmentManager();
						
						CommonDialogFragment d1 = new CommonDialogFragment(getActivity().getResources().getString(R.string.news), 0, getActivity().getResources().getString(R.string.public_wall_text_info), false, true, 0);
						d1.setOnButtonOkListener(new CommonDialogFragment.ButtonListener()
						{
							public void onClicked(DialogFragment d)
							{	
								d.dismiss();
								
								// After the first-use dialog is dismissed, the box is still empty,
								// so the send button is put into cancel mode and the keyboard is
								// requested again.
								_CancelMode = true;
								TextView txv_send;											
								txv_send = (TTFTextView)_View.findViewById(R.id.txv_send);
								txv_send.setText(getResources().getString(R.string.cancel));
								
								// Focus to EditBox
								EditText etx_message = (EditText)_View.findViewById(R.id.etx_message);
								
								InputMethodManager mgr = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
								mgr.showSoftInput(etx_message, InputMethodManager.SHOW_IMPLICIT);							
							}
						});
						d1.show(fm, "fragment_common");
					}
					else
					{					
						if (((TTFEditText)v).getText() == null || ((TTFEditText)v).getText().toString().equals(""))
						{
							_CancelMode = true;
							TextView txv_send;											
							txv_send = (TTFTextView)_View.findViewById(R.id.txv_send);
							txv_send.setText(getResources().getString(R.string.cancel));
						}
						else
						{
							_CancelMode = false;
						}
						
						// Focus to EditBox
						EditText etx_message = (EditText)_View.findViewById(R.id.etx_message);
						
						InputMethodManager mgr = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						mgr.showSoftInput(etx_message, InputMethodManager.SHOW_IMPLICIT);
					}
                }
                else
                {
                	_Writing = false;
                	
                	((EditText)v).setLines(1);
                	
					TextView txv_send;											
					txv_send = (TTFTextView)_View.findViewById(R.id.txv_send);
					txv_send.setText(getResources().getString(R.string.post));
                }
			}			
		});
	
		etx_message.addTextChangedListener(new TextWatcher()
		{	        
	        public void onTextChanged(CharSequence s, int start, int before, int count) 
	        {
	        	
	        }
	
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) 
	        {
	        }
	
	        // Text length alone drives the send button. Non-empty text makes it active and
	        // labelled "post". Empty text greys it out and turns it into "cancel", setting
	        // _CancelMode to match.
	        public void afterTextChanged(Editable s) 
	        {
	        	FrameLayout flo_send = (FrameLayout)_View.findViewById(R.id.flo_send);
	        	
				TTFEditText etx_message = (TTFEditText)_View.findViewById(R.id.etx_message);	   
			    if (etx_message.getText().toString().length() > 0)
			    {
			    	flo_send.setBackgroundColor(getActivity().getResources().getColor(R.color.environment_color1));
			    	
			    	_CancelMode = false;
					TextView txv_send;											
					txv_send = (TTFTextView)_View.findViewById(R.id.txv_send);
					txv_send.setText(getResources().getString(R.string.post));
			    }
			    else
			    {
			    	flo_send.setBackgroundColor(getActivity().getResources().getColor(R.color.sendbutton_inactive));
			    	_CancelMode = true;
					TextView txv_send;											
					txv_send = (TTFTextView)_View.findViewById(R.id.txv_send);
					txv_send.setText(getResources().getString(R.string.cancel));
			    }
	        }
		});
		etx_message.clearFocus();
		
		
		
		FrameLayout flo_send = (FrameLayout)_View.findViewById(R.id.flo_send);
		// In cancel mode, the button clears the text, drops focus and the attached picture path,
		// resets the thumbnail, hides the keyboard and leaves cancel mode. Otherwise it validates
		// and posts. Text of 10 characters or fewer is rejected unless an attached picture file
		// exists. For example, "Hello wrld" (10 characters) with no picture is rejected, while any
		// text, even empty, is accepted with a picture.
		flo_send.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View v)
    		{
				if (_CancelMode)
				{					
					TTFEditText etx_message = (TTFEditText)_View.findViewById(R.id.etx_message);
				    etx_message.setText("");
				    etx_message.clearFocus();
				    etx_message.setLines(1);
				    v.requestFocus();
				    
				    _PostImagePath = null;
				    
					TextView txv_send;											
					txv_send = (TTFTextView)_View.findViewById(R.id.txv_send);
					txv_send.setText(getResources().getString(R.string.post));
					
					// Hide Keyboard
			        InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			        
			        FrameLayout flo_imv_attachment;
		    		flo_imv_attachment = (FrameLayout)_View.findViewById(R.id.flo_imv_attachment);
		    		flo_imv_attachment.setBackgroundColor(Color.TRANSPARENT);
		    		
		    		ImageView imv_attachment;
		    		imv_attachment = (ImageView)_View.findViewById(R.id.imv_attachment);
		    		imv_attachment.setImageResource(R.drawable.chat_paperclip);
					
					_CancelMode = false;
				}
				else
				{
					// Post Message to Fenvebex
					TTFEditText etx_message = (TTFEditText)_View.findViewById(R.id.etx_message);
					
					File postImage = null;
					if (_PostImagePath != null)
					{
						postImage = new File(_PostImagePath);					
					}
					
					if (etx_message.getText().toString().length() <= 10 && (postImage == null || postImage.exists() == false)) // text too short and no image ...
					{
						// Hide Keyboard
				        InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				        
						etx_message.clearFocus();
						
						FragmentManager fm = ((SlidingWrapper)getActivity()).getSupportFragmentManager();
						new CommonDialogFragment(getActivity().getResources().getString(R.string.news), 0, getActivity().getResources().getString(R.string.public_wall_text_too_less), false, true, 0).show(fm, "fragment_common");
						
						_Writing = false;
					}
					else
					{
						String msgText = etx_message.getText().toString();
						// A photo post passes the local file path under "photo_local". A text post
						// uses type "default". Both are public, both have gps set to false, and
						// both go to AppService with code 15.
						if (_PostImagePath != null)
						{
							// The shared upload slot is cleared before the path is handed on, so a
							// later pick starts with a new file.
							CommonBase.NewUploadImage = null;
							
							Bundle data = new Bundle();
							data.putString("type", "photo");
							data.putBoolean("ispublic", true);
							data.putString("text", msgText);
							data.putBoolean("gps", false);
							data.putString("photo_local", _PostImagePath);
							AppService.NotifyService(15, data);
							
							_PostImagePath = null;
						}
						else
						{
							Bundle data = new Bundle();
							data.putString("type", "default");
							data.putBoolean("ispublic", true);
							data.putString("text", msgText);
							data.putBoolean("gps", false);
							AppService.NotifyService(15, data);
						}					
						
						etx_message.setText("");
						
			    		FrameLayout flo_imv_attachment;
			    		flo_imv_attachment = (FrameLayout)_View.findViewById(R.id.flo_imv_attachment);
			    		flo_imv_attachment.setBackgroundColor(Color.TRANSPARENT);
			    		
			    		ImageView imv_attachment;
			    		imv_attachment = (ImageView)_View.findViewById(R.id.imv_attachment);
			    		imv_attachment.setImageResource(R.drawable.chat_paperclip);
								
						// Hide Keyboard
				        InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				        
						etx_message.clearFocus();
						
						_Writing = false;
						
						// After posting, the composer is reset and an upward load is requested. It
						// is skipped if a load is already running.
						LoadItems(true, false);
					}
				}
    		}
        });
		
		// No params are passed, so the check takes the cold-start branch.
		AsyncPositionCheck a = new AsyncPositionCheck();
		a.execute();
		
		return _View;

	}	
	
	/**
	 * Decides whether to offer switching from a manually chosen position to the device's current
	 * one. Any params mean a warm start. Only the "selected" provider qualifies. On success it
	 * stores the time in "obderixLastBeamRequest", sleeps 2 seconds and returns true. The 12-hour
	 * window is 1000 * 3600 * 12 = 43,200,000 ms, which still fits in an int.
	 */
	public class AsyncPositionCheck extends AsyncTask<Object, Object, Object>
	{	
		private boolean _WarmStart = false;
		
		@Override
		protected Object doInBackground(Object... params)
		{          	 
			try
			{
				if (params != null && params.length > 0)
				{
					_WarmStart = true;
				}
				else
				{
					_WarmStart = false;
				}
				
				Map loc = CommonBase.GetLocation(false);
				// A null location or a missing "provider" entry throws here, and the catch makes
				// the result false.
				boolean selected = loc.get("provider").equals("selected");
				
				if (selected)
				{
					if (_WarmStart)
					{
						if (CommonBase.CurrentLocation != null)
						{
							String lastLat = CommonBase.AppSettings.getString("LastPositionLat", "");
							String lastLng = CommonBase.AppSettings.getString("LastPositionLng", "");
						
							// Moved more than 1000 from the last position?
							if (lastLat.equals("") == false)
							{
								// The warm path asks only if the current position is more than
								// 1000, as measured by MyLocationManager.GetDistance, from the
								// saved LastPositionLat/LastPositionLng. Empty saved coordinates
								// skip the check. A timestamp of -1 (never asked) does not qualify
								// on this path.
								if (MyLocationManager.GetDistance(Double.parseDouble(loc.get("geo_lat").toString()), Double.parseDouble(loc.get("geo_lng").toString()), Double.parseDouble(lastLat), Double.parseDouble(lastLng)) > 1000)
								{
									long lastReq = CommonBase.AppSettings.getLong("obderixLastBeamRequest", -1);
									if (lastReq > 0)
									{
										if (new Date().getTime() - lastReq > 1000 * 3600 * 12)
										{
											// Do not request twice every 12 Hours
											SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
											editor.putLong("obderixLastBeamRequest", new Date().getTime());		
											editor.commit();
											Thread.sleep(2000);
											return true;
										}
									}
								}
							}
						}
					}
					else
					{
						long lastReq = CommonBase.AppSettings.getLong("obderixLastBeamRequest", -1);
						// The cold path asks when the question was never asked (-1) or was last
						// asked more than 12 hours ago.
						if (lastReq < 0 || new Date().getTime() - lastReq > 1000 * 3600 * 12)
						{
							// Do not request twice every 12 Hours
							SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
							editor.putLong("obderixLastBeamRequest", new Date().getTime());		
							editor.commit();
							Thread.sleep(2000);
							return true;
						}
					}
				}
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog("AsyncMotdCheck", ex);
			}

			return false;
		}
		
		@Override
		protected void onPreExecute()
		{

		}

		/**
		 * A true result shows a yes/no dialog. YES resets the request timestamp to -1 and selects
		 * a "nearby current position" entry with empty coordinates and Id "0". It then warns if
		 * the resolved provider fell back to homebase, notifies the service with code 8, updates
		 * the subtitle, and after one second clears the public cache and fully reloads.
		 */
		@Override
		protected void onPostExecute(final Object result)
		{
			// Ask the user whether to switch to the current position
        	try
        	{
            	if (result != null)
            	{
        			// A null result, which no path shown here returns, would skip the unboxing
        			// cast entirely.
        			if ((Boolean)result == true)
        			{
        				CommonDialog dialog = new CommonDialog(getActivity(), getActivity().getResources().getString(R.string.position_switch_nearby_title), getActivity().getResources().getString(R.string.position_switch_nearby_message));
        				dialog.SetButtons(new CommonDialogButton(getActivity(), CommonDialogButton.DialogButton.NO, CommonDialogButton.DialogButtonPosition.LEFT), new CommonDialogButton(getActivity(), CommonDialogButton.DialogButton.YES, CommonDialogButton.DialogButtonPosition.RIGHT), null);
        				dialog.setOnButtonListener(new CommonDialog.ButtonListener()
        				{
        					public void onClicked(Dialog d, CommonDialogButton b)
        					{
        						try
        						{
        							d.dismiss();
        							if (b.Type == CommonDialogButton.DialogButton.YES)
        							{
        								SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
        								editor.putLong("obderixLastBeamRequest", -1);
        								editor.commit();
        								
        								// Select "Nearby Current Position"
        								HashMap<String, Object> currentPosition = new HashMap<String, Object>();
        					 			currentPosition.put("name", _View.getResources().getString(R.string.nearby_current_position));
        					 			currentPosition.put("geo_lat", "");
        					 			currentPosition.put("geo_lng", "");
        					 			currentPosition.put("city", "");
        					 			currentPosition.put("street", "");
        					 			currentPosition.put("selected", "Y");
        					 			currentPosition.put("visible", "Y");
        					 			currentPosition.put("Id", "0");
        					 			
        					 			CommonBase.CurrentSync.SelectPosition(currentPosition);
        					 			
        					 			Map loc = CommonBase.GetLocation(false);
        								String provider = ((String)loc.get("provider")).toString();
        					 			
        					 			if (provider.toString().equals("homebase"))
        								{    								
           					 				Toast.makeText(_View.getContext(), _View.getResources().getString(R.string.gps_deactivated_using_homebase), Toast.LENGTH_LONG).show();
        								}
        					 			
        					 			// Notify Service
        					 			AppService.NotifyService(8, "");
        					 			
        				 				// The subtitle follows the same provider rules as
        				 				// GetActionBarSettings, but without the street part.
        				 				// hardware shows "nearby", homebase shows the home city,
        				 				// and anything else uses the city when one is present.
        				 				String positionName = getResources().getString(R.string.nearby_current_position);
        			        	  		Map location = CommonBase.GetLocation(false);
        			        	  		if (location != null)
        			        	  		{
        								  	if (location.get("provider").toString().equals("hardware"))
        								  	{
        								  		positionName = getResources().getString(R.string.nearby_current_position);
        								  	}
        								  	else if (location.get("provider").toString().equals("homebase"))
        								  	{
        								  		positionName = getResources().getString(R.string.home_city);
        								  	}
        								  	else if (location.get("city") != null)
        								  	{
        								  		positionName = location.get("city").toString();
        								  	}
        			        	  		}
        					 			
            							if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
            							{
            								((SlidingWrapper)getActivity()).SetSubTitle("PublicWall", positionName);
            							}
            					 			
        								// This waits one second on a plain thread and then goes
        								// back to the UI thread. The reload therefore never blocks
        								// the dialog callback.
        								new Thread(new Runnable()
        								{
        									public void run()
        									{
        										try
        										{
        											Thread.sleep(1000);
        											getActivity().runOnUiThread(new Runnable()
        											{
        												public void run()
        												{
        													try
        													{
        														// Only the public cache is cleared, whatever the
        														// mode, while the end flag reset matches the current
        														// mode. With the public cache null, the next public
        														// load takes the startup path of
        														// AsyncPublicMessagesLoader.
        														CommonBase.PublicWallMessages = null;
        														
        														if (_Mode == MODE_PUBLIC)
        														{
        															_NoMore_Public = false;															
        														}
        														else if (_Mode == MODE_LOCAL)
        														{
        															_NoMore_Local = false;
        														}
        														else if (_Mode == MODE_FOLLOW)
        														{
        															_NoMore_Follow = false;
        														}
        														else if (_Mode == MODE_HIGHLIGHTS)
        														{
        															_NoMore_Highlights = false;
        														}
        														else
        														{
        															_NoMore_My = false;
        														}
        														LoadItems(false, false);
        													}
        													catch (Exception ex)
        													{
        														CommonBase.DebugLog("PublicWall", ex);
        													}
        												}
        											});
        										}
        										catch (Exception ex)
        										{
        											CommonBase.DebugLog("PublicWall", ex);
        										}
        									}
        								}).start();
        							}
        						}
        						catch (Exception ex)
        						{
        							CommonBase.DebugLog("PublicWall", ex);
        						}
        					}
        				});
        				dialog.Show();
        			}
            	}
        	}
        	catch (Exception ex)
        	{
        		CommonBase.DebugLog(null, ex);
        	}
		}
	}

	/**
	 * Marks the fragment visible, and loads the first time if nothing was loaded yet. It
	 * re-applies the mode title, leaving the local title as it is. If the last auto-refresh is
	 * more than 5 minutes (300000 ms) old it refreshes immediately, and it always re-arms the
	 * 30-second loop. It also installs the banner click listener, starts AsyncRefreshCheck and
	 * applies the stealth-mode posting lock.
	 */
	@Override
	public void onShow()
	{	
		try
		{
			_Visible = true;
			
			if (_Loaded == false)
			{
				LoadItems(false, false);
			}
			
			if (_Mode == MODE_PUBLIC)
			{
				((SlidingWrapper)getActivity()).SetTitle("PublicWall", getActivity().getResources().getString(R.string.public_wall_news_title));
			}
			else if (_Mode == MODE_LOCAL)
			{
				// Local mode keeps its current title
			}
			else if (_Mode == MODE_FOLLOW)
			{
				((SlidingWrapper)getActivity()).SetTitle("PublicWall", getActivity().getResources().getString(R.string.public_wall_follow));
			}
			else if (_Mode == MODE_HIGHLIGHTS)
			{
				((SlidingWrapper)getActivity()).SetTitle("PublicWall", getActivity().getResources().getString(R.string.public_wall_highlights));
			}
			else
			{
				((SlidingWrapper)getActivity()).SetTitle("PublicWall", getActivity().getResources().getString(R.string.public_wall_my_posts));
			}
			
			// Last auto refresh older than five minutes?
			if (_LastAutoRefresh > 0 && new Date().getTime() - _LastAutoRefresh > 1000 * 60 * 5)
			{
				// Perform Refresh
				PerformAutoRefresh();
			}
			
			// To be safe: Start Queue
			AutoRefresh();
						
			CommonBase.BannerManager.setOnBannerClickListener(new SliderBannerClickListener((SlidingWrapper)getActivity()));
			
			// Start Refresh Check
			AsyncRefreshCheck a = new AsyncRefreshCheck();
	    	if (Build.VERSION.SDK_INT >= 11)
	    	{
	    		a.executeOnExecutor(AsyncRefreshCheck.THREAD_POOL_EXECUTOR);
	    	}
	    	else
	    	{
	    		a.execute();
	    	}
	    	
	    	if (CommonBase.InStealthMode)
	    	{
	    		DisablePosting();
	    	}
	    	else
	    	{
	    		EnablePosting();
	    	}
		}
		catch (Exception ex)
		{
			CommonBase.DebugLog("Chat", ex);
		}
	}	

	@Override
	public void onHide()
	{			
		try
		{
			// PerformAutoRefresh stops reloading once this is false, but its timer loop continues
			// while the app is in front.
			_Visible = false;
			
			// The listener is removed so banner taps cannot navigate while another screen is
			// showing. onShow and onFirstShow install it again.
			CommonBase.BannerManager.setOnBannerClickListener(null);
		}
		catch (Exception ex)
		{
			CommonBase.DebugLog("Chat", ex);
		}
	}
		
	/**
	 * Arms the 30-second loop and installs the banner click listener. It also runs the tooltip
	 * check with the "socialwall" key, using AsyncTooltipCheck's default executor.
	 */
	@Override
	public void onFirstShow()
	{	
		try
		{
			// To be safe: Start Queue
			AutoRefresh();
			
			// Start Tooltip Check
			AsyncTooltipCheck tooltiptask = new AsyncTooltipCheck();
			tooltiptask.execute(getActivity(), "socialwall");	
			
			CommonBase.BannerManager.setOnBannerClickListener(new SliderBannerClickListener((SlidingWrapper)getActivity()));
		}
		catch (Exception ex)
		{
			CommonBase.DebugLog("Chat", ex);
		}
	}
	
	/**
	 * Toggles the filter menu under the title bar. An open popup is dismissed and the title arrow
	 * reset. Otherwise the popup is built on first use and shown, and later toggles reuse the same
	 * PopupWindow. Each filter entry hides the empty view, shows the footer, clears that mode's
	 * end flag, swaps in the mode's adapter and requests an upward load. That load is skipped
	 * while another load is running.
	 */
	private void TogglePopUp()
	{
		LayoutInflater mInflater = null;
		View layout1 = null;
		try
		{
			if (_PopUp != null && _PopUp.isShowing())
			{
				_PopUp.dismiss();
				((SlidingWrapper)getActivity()).SetTitleArrow("PublicWall", true, false);
			}
			else
			{
				if (_PopUp == null)
				{
					
					mInflater = (LayoutInflater)getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
					layout1 = mInflater.inflate(R.layout.publicwall_popupmenu, null);
					
					
					TextView item_filter_all = (TextView)layout1.findViewById(R.id.item_filter_all);
					item_filter_all.setOnClickListener(new View.OnClickListener()
			    	{
						public void onClick(View arg0) 
						{
							try
							{
								((SlidingWrapper)PublicWall.this.getActivity()).SetTitle("PublicWall", PublicWall.this.getActivity().getResources().getString(R.string.public_wall_news_title));
								
								_PopUp.dismiss();
								
								((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(View.GONE);
								((FrameLayout)_View.findViewById(8888)).setVisibility(View.VISIBLE);
								
								_NoMore_Public = false;
								_Mode = MODE_PUBLIC;
								AnimationAdapter animAdapter = new SwingBottomInAnimationAdapter(_PublicWallAdapter);
								animAdapter.setAbsListView(list_main);
								list_main.setAdapter(animAdapter);
								LoadItems(true, false);
							}
							catch (Exception ex)
							{
								CommonBase.DebugLog("PublicWall", ex);
							}
						}							
			    	});
					
					TextView item_filter_highlights = (TextView)layout1.findViewById(R.id.item_filter_highlights);
					item_filter_highlights.setOnClickListener(new View.OnClickListener()
			    	{
						public void onClick(View arg0) 
						{
							try
							{
								((SlidingWrapper)PublicWall.this.getActivity()).SetTitle("PublicWall", PublicWall.this.getActivity().getResources().getString(R.string.public_wall_highlights));
								
								_PopUp.dismiss();
								
								((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(View.GONE);
								((FrameLayout)_View.findViewById(8888)).setVisibility(View.VISIBLE);
								
								_NoMore_Highlights = false;
								_Mode = MODE_HIGHLIGHTS;
								AnimationAdapter animAdapter = new SwingBottomInAnimationAdapter(_HighlightsWallAdapter);
								animAdapter.setAbsListView(list_main);
								list_main.setAdapter(animAdapter);
								LoadItems(true, false);
							}
							catch (Exception ex)
							{
								CommonBase.DebugLog("PublicWall", ex);
							}
						}							
			    	});
					
					TextView item_filter_follow = (TextView)layout1.findViewById(R.id.item_filter_follow);
					item_filter_follow.setOnClickListener(new View.OnClickListener()
			    	{
						public void onClick(View arg0) 
						{
							try
							{
								((SlidingWrapper)PublicWall.this.getActivity()).SetTitle("PublicWall", PublicWall.this.getActivity().getResources().getString(R.string.public_wall_follow));
								
								_PopUp.dismiss();
								
								((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(View.GONE);
								((FrameLayout)_View.findViewById(8888)).setVisibility(View.VISIBLE);
								
								_NoMore_Follow = false;
								_Mode = MODE_FOLLOW;
								AnimationAdapter animAdapter = new SwingBottomInAnimationAdapter(_FollowWallAdapter);
								animAdapter.setAbsListView(list_main);
								list_main.setAdapter(animAdapter);
								LoadItems(true, false);
							}
							catch (Exception ex)
							{
								CommonBase.DebugLog("PublicWall", ex);
							}
						}							
			    	});
					
					TextView item_filter_myposts = (TextView)layout1.findViewById(R.id.item_filter_myposts);
					item_filter_myposts.setOnClickListener(new View.OnClickListener()
			    	{
						public void onClick(View arg0) 
						{
							try
							{
								((SlidingWrapper)PublicWall.this.getActivity()).SetTitle("PublicWall", PublicWall.this.getActivity().getResources().getString(R.string.public_wall_my_posts));
								
								_PopUp.dismiss();
								
								((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(View.GONE);
								((FrameLayout)_View.findViewById(8888)).setVisibility(View.VISIBLE);
								
								_NoMore_My = false;
								_Mode = MODE_MY;
								AnimationAdapter animAdapter = new SwingBottomInAnimationAdapter(_MyWallAdapter);
								animAdapter.setAbsListView(list_main);
								list_main.setAdapter(animAdapter);
								LoadItems(true, false);
							}
							catch (Exception ex)
							{
								CommonBase.DebugLog("PublicWall", ex);
							}
						}							
			    	});

					// The two remaining entries leave the wall by asking SlidingWrapper to load
					// another screen. Only the position screen is given the "REFERENCE" argument
					// naming this wall.
					TextView item_status = (TextView)layout1.findViewById(R.id.item_status);
					item_status.setOnClickListener(new View.OnClickListener()
			    	{
						public void onClick(View arg0) 
						{
							try
							{
								_PopUp.dismiss();
								if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
								{
									((SlidingWrapper)getActivity()).LoadContent("MyStatus", false, true, null, null);		
								}
							}
							catch (Exception ex)
							{
								CommonBase.DebugLog("PublicWall", ex);
							}
						}
					});
					
					TextView item_change_position = (TextView)layout1.findViewById(R.id.item_change_position);
					item_change_position.setOnClickListener(new View.OnClickListener()
			    	{
						public void onClick(View arg0) 
						{
							try
							{
								_PopUp.dismiss();
								if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
								{
									((SlidingWrapper)getActivity()).LoadContent("MyProfilePositions", true, true, CommonBase.GetSimpleArguments("REFERENCE", "PublicWall"), null);		
								}
							}
							catch (Exception ex)
							{
								CommonBase.DebugLog("PublicWall", ex);
							}
						}
					});
					
					// The layout is measured once before the popup is created. The popup is
					// focusable and matches the parent's width with wrapped height.
					layout1.measure(0, 0);						
					_PopUp = new PopupWindow(layout1, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
					// An empty BitmapDrawable background together with outside-touchable makes
					// touches outside the popup reach it. The interceptor then dismisses the popup
					// on ACTION_OUTSIDE and consumes the event.
					_PopUp.setBackgroundDrawable(new BitmapDrawable());
					_PopUp.setOutsideTouchable(true);
					_PopUp.setFocusable(true);
					
					_PopUp.setTouchInterceptor(new View.OnTouchListener() 
					{
				        public boolean onTouch(View v, MotionEvent event)
				        {
				            if (event.getAction() == MotionEvent.ACTION_OUTSIDE) 
				            {
				            	_PopUp.dismiss();
				                return true;
				            }
				            return false;
				        }
				    });
					// The dismiss listener resets the title arrow however the popup closes: by
					// menu item, by an outside tap, or from TogglePopUp.
					_PopUp.setOnDismissListener(new PopupWindow.OnDismissListener()
					{
						@Override
						public void onDismiss()
						{
							((SlidingWrapper)PublicWall.this.getActivity()).SetTitleArrow("PublicWall", true, false);									
						}
						
					}); 
	
					_PopUp.showAsDropDown(((SlidingWrapper)getActivity()).GetTitleBar(), 0, 0);		
					((SlidingWrapper)getActivity()).SetTitleArrow("PublicWall", true, true);
				}
				else
				{
					_PopUp.showAsDropDown(((SlidingWrapper)getActivity()).GetTitleBar(), 0, 0);		
					((SlidingWrapper)getActivity()).SetTitleArrow("PublicWall", true, true);
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		} 
	}

	/**
	 * Builds the action bar: the news title with an inactive dropdown arrow, plus REFRESH and
	 * SLIDECHAT buttons. It also starts a thread that resolves the location and sets the subtitle
	 * on the UI thread. If an exception occurs, it returns a default bar with an empty title.
	 */
	@Override
	public ActionBarSettings GetActionBarSettings()
	{

		ActionBarSettings settingsPublicWall;
		
		try
		{
			new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						// GetLocation(true) may block, so it runs off the UI thread. The result is
						// handed to the UI runnable through ParamizedRunnable's Argument.
						final Map location = CommonBase.GetLocation(true);
						
				  		getActivity().runOnUiThread(new ParamizedRunnable(location)
				  		{
							public void run()
							{
								try
								{
							  		// "hardware" shows the nearby label and "homebase" shows the
							  		// home city. Any other provider shows the city, prefixed with
							  		// a shortened street when a non-empty street is known.
							  		String positionName = getResources().getString(R.string.nearby_current_position);
							  		Map location = (Map)Argument;
							  		if (location != null)
							  		{
									  	if (location.get("provider").toString().equals("hardware"))
									  	{
									  		positionName = getResources().getString(R.string.nearby_current_position);
									  	}
									  	else if (location.get("provider").toString().equals("homebase"))
									  	{
									  		positionName = getResources().getString(R.string.home_city);
									  	}
									  	else
									  	{
									  		// Use City
									  		
									  		if (location.get("city") != null)
									  		{
									  			positionName = location.get("city").toString();
									  		}
									  		
									  		// Do we have an address?
									  		if (location.get("street") != null && location.get("street").toString().equals("") == false)
									  		{
									  			String street = location.get("street").toString();
									  			
								  				// Use until First Comma
								  				if (street.contains(","))
								  				{
								  					// The street is cut at its first comma. For example,
								  					// "Long Street Name Avenue 123, Town" becomes "Long
								  					// Street Name Avenue 123" (27 characters). Because
								  					// that is over 20, the next step keeps the first 18
								  					// characters and gives "Long Street Name A...", and
								  					// the subtitle becomes that text, a comma and the
								  					// city.
								  					street = street.substring(0, street.indexOf(","));
								  				}									  			
									  			
									  			// Shorten Street to max 20 Chars
									  			if (street.length() > 20)
									  			{
									  				street = street.substring(0, 18) + "...";
									  			}
								  				
								  				positionName = street + ", " + positionName;
									  		}
									  	}
							  		}
							  		
									if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
									{
										((SlidingWrapper)getActivity()).SetSubTitle("PublicWall", positionName);
									}
								}
								catch (Exception ex)
								{
									CommonBase.DebugLog("PublicWall", ex);
								}													
							}
				  		});
					} 
					catch (Exception ex)
					{
						CommonBase.DebugLog("PublicWall", ex);
					}
				}
			}).start();
			
			settingsPublicWall = new ActionBarSettings(ActionBarSettings.ActionBarSetting.DEFAULT, getActivity().getResources().getString(R.string.public_wall_news_title), null);
			settingsPublicWall.TitleArrowVisible = true;
			settingsPublicWall.TitleArrowActive = false;
			
			settingsPublicWall.RightButtons.clear();
			
			// Tapping the title scrolls to the top before toggling the filter menu, so the menu
			// opens over the newest posts.
			settingsPublicWall.setActionBarTitlePressListener(new ActionBarSettings.ActionBarTitlePressListener()
			{
				@Override
				public void onActionBarTitlePressed()
				{
					list_main.setSelectionFromTop(0, 0);
					TogglePopUp();
				}

			}); 
			settingsPublicWall.RightButtons.add((ActionBarSettings.ActionBarButton.REFRESH));
			settingsPublicWall.RightButtons.add((ActionBarSettings.ActionBarButton.SLIDECHAT));
			
			settingsPublicWall.setActionBarButtonPressListener(new ActionBarSettings.ActionBarButtonPressListener()
			{
				@Override
				public void onActionBarButtonPressed(ActionBarSettings.ActionBarButton b)
				{	
					// REFRESH clears the current mode's cached list and end flag, then runs a full
					// reload. Any other right button opens the secondary menu.
					if (b == ActionBarSettings.ActionBarButton.REFRESH)
					{
						if (_Mode == MODE_PUBLIC)
						{
							_NoMore_Public = false;
							CommonBase.PublicWallMessages = null;
						}
						else if (_Mode == MODE_LOCAL)
						{
							_NoMore_Local = false;
							CommonBase.LocalWallMessages = null;
						}
						else if (_Mode == MODE_FOLLOW)
						{
							_NoMore_Follow = false;
							CommonBase.FollowWallMessages = null;
						}
						else if (_Mode == MODE_HIGHLIGHTS)
						{
							_NoMore_Highlights = false;
							CommonBase.HighlightsWallMessages = null;
						}
						else
						{
							_NoMore_My = false;
							CommonBase.MyWallMessages = null;
						}
						
						LoadItems(false, false);
					}
					else
					{
						if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
						{
							((SlidingWrapper)getActivity()).showSecondaryMenu();	
						}
					}
				}
			});
		}
		catch (Exception ex)
		{
			CommonBase.DebugLog("PublicWall", ex);
			settingsPublicWall = new ActionBarSettings(ActionBarSettings.ActionBarSetting.DEFAULT, "", null);
		}
		
		return settingsPublicWall;
	}
	
	/**
	 * Loads the public wall in one of two ways. Without a cached list, it fetches the startup list
	 * and asks onPostExecute to chain a second full-reload pass. With a cached list, it fetches
	 * relative to anchor posts. Indices 0 and 1 are not used as anchors and are not counted, and a
	 * trailing TYPE_BANNER entry is passed over when choosing the downward anchor. params are
	 * (loadup, loaddown, warmstart, optional refreshrecommendations).
	 */
	public class AsyncPublicMessagesLoader extends AsyncTask<Object, Object, Object>
	{		
		/**
		 * IsReset marks a full reload, and onPostExecute then jumps to the top. Chained records
		 * that a follow-up pass has started, so that pass keeps _Loading set.
		 */
		private boolean IsReset = false;
		private boolean Chained = false;
		
		/**
		 * The result handed from doInBackground to onPostExecute. NextJob asks for a chained pass,
		 * NewItemCount is the number of rows inserted above the previous top post, and
		 * PreviousItemCount is the list size before loading.
		 */
		class MyResult
		{
			public ArrayList<FenvebexMessage> ResultItems;
			public boolean NextJob;
			public boolean NextJobReset;
			public boolean NextJobStartup;
			public int NewItemCount;
			public int PreviousItemCount;
			
			public MyResult(ArrayList items, boolean nextjob, boolean nextjobreset, boolean nextjobstartup, int newItemCount, int previousItemCount)
			{
				ResultItems = items;
				NextJob = nextjob;
				NextJobReset = nextjobreset;
				NextJobStartup = nextjobstartup;
				NewItemCount = newItemCount;
				PreviousItemCount = previousItemCount;				
			}
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected Object doInBackground(Object... params)
		{          	 
			try
			{
				CommonBase.DebugLog("PublicWall", "Load PublicMessages");
				
				// This runs on a worker thread and writes fields that the UI thread also reads.
				// The loaders depend on the _Loading flag, not on locking, to keep passes apart.
				_LastLoad = new Date().getTime();
				int newItemCount = 0;
				
				boolean loadup, loaddown;
				loadup = (Boolean)params[0];
				loaddown = (Boolean)params[1];
				boolean warmstart = (Boolean)params[2];
				boolean refreshrecommendations = false;
				// The fourth param is optional, so callers that pass only three values leave
				// recommendations unrefreshed.
				if (params.length > 3)
				{
					refreshrecommendations = (Boolean)params[3];
				}
				
				int startCount;
				ArrayList<FenvebexMessage> tempList = CommonBase.PublicWallMessages;
				if (tempList == null)
				{
					// Get Messages (MMESSAGES)
					tempList = CommonBase.CurrentSync.GetPublicWallStartUp();
					// The startup pass returns no count information. NextJob is true only when the
					// startup list is non-null. A null list ends the chain, and onPostExecute then
					// hides the progress bars.
					return new MyResult(tempList, tempList != null, false, true, newItemCount, 0);
				}
				else
				{
					Map loc = CommonBase.GetLocation(true);
					_LoadedLocation = loc;
					
		    		IsReset = (loadup == false && loaddown == false) || tempList == null;
		    		
		    		String firstMessageId = null;
			    	String lastMessageId = null;
			    	
				    // Get Message Count Before Load
				    if (tempList != null)
				    {
				    	startCount = tempList.size();
				    }
				    else
				    {
				    	startCount = 0;
				    }
				    
					FenvebexMessage lastMessage = null;
					
					// Load Upwards
			    	if (loadup == true && tempList != null && tempList.size() > 2) 
			    	{
			    		// The upward anchor is index 2 and needs more than 2 entries. For example,
			    		// in [a, b, p9, p8] the anchor is p9.
			    		firstMessageId = tempList.get(2).identifier;
			    	}		
			    	// Load Downwards (endlessscroll)
			      	if (loaddown == true && tempList != null && tempList.size() > 2)
			      	{
			      		// The downward anchor is the last entry. When that entry is a banner, the
			      		// one before it is used instead, so paging continues from a real post.
			      		if (tempList.size() > 0) lastMessage = tempList.get(tempList.size() - 1);
			      		else lastMessage = null;
			      		
			      		if (lastMessage != null)
			      		{
			      			if (lastMessage.WallType == PublicWallTypes.TYPE_BANNER)
			      			{
			      				// Skip the trailing recommendation
					      		if (tempList.size() > 0) lastMessage = tempList.get(tempList.size() - 2);
					      		else lastMessage = null;
			      			}
			      			
			      			if (lastMessage != null)
			      			{
			      				lastMessageId = lastMessage.identifier;	
			      			}
			      		}
			      	}	
					
			    	// Get Messages
			    	tempList = CommonBase.CurrentSync.GetPublicWall(lastMessageId, firstMessageId, refreshrecommendations);
			    	
			    	// Count new items above the previous first message (the first two entries are skipped)
			    	if (tempList != null && tempList.size() > 2 && firstMessageId != null)
			    	{
			    		// This counts entries from index 2 up to the old anchor. For example, in a
			    		// new list [a, b, p11, p10, p9, ...] with anchor p9, the count is 2. If
			    		// the anchor is missing, every entry after index 1 with an identifier is
			    		// counted. Entries with a null identifier are skipped.
			    		for (int i = 2; i < tempList.size(); i++)
						{
							FenvebexMessage elm = tempList.get(i);
							if (elm != null && elm.identifier != null)
							{
								if (elm.identifier.equals(firstMessageId))
								{
									break;
								}
								newItemCount += 1;
							}
						}			
			    	}
			    	
			    	CommonBase.PublicWallRecommendationAnimate = false;
			    	
			    	// Load Downwards (endlessscroll)
			      	if ((loaddown == true && tempList == null) || (loaddown == true && tempList != null && tempList.size() == startCount)) 
			      	{
			      		// A downward load that returns null or the same number of entries as
			      		// before marks the end. For example, 20 entries before and 20 after gives
			      		// true, while 30 after gives false. Any non-downward load clears the flag.
			      		_NoMore_Public = true;
			      	}
			      	else
			      	{
			      		_NoMore_Public = false;
			      	}
					
					if (tempList != null && tempList.size() > 3)
					{
						// The public wall counts as loaded only with more than 3 entries, compared
						// with more than 2 in the other loaders.
						_Loaded = true;
					}
					
					_LastLoaded = new Date().getTime();
					
					return new MyResult(tempList, false, false, false, newItemCount, startCount);
				}
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog("Obderix -> PublicWall", ex);
			}

			return null;
		}
		
		/**
		 * This sets the same flag LoadItems already set, and it is also the only place a chained
		 * pass sets it.
		 */
		@Override
		protected void onPreExecute()
		{
			try
			{
				_Loading = true;
				
				((SlidingWrapper)getActivity()).ShowActionBarProgressBar();
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog("PublicWall", ex);
			}
		}

		@Override
		protected void onPostExecute(final Object result)
		{
			final MyResult res;
			
			try
			{
				CommonBase.DebugLog("PublicWall", "Load PublicMessages - finish");

				list_main.setVerticalScrollBarEnabled(false);
				
				if (result != null && ((MyResult)result).ResultItems != null)
				{
					res = (MyResult)result;
					if (res != null)
					{
						// The scroll position is saved before the list changes: the first visible
						// index plus the inserted count, together with the first child's top
						// offset.
						int index = list_main.getFirstVisiblePosition() + res.NewItemCount;
						View v = list_main.getChildAt(0);
	
						int top = (v == null) ? 0 : v.getTop();
						
						CommonBase.DebugLog("PublicWall", "New Items Count: " + String.valueOf(res.ResultItems.size()));						
						CommonBase.PublicWallMessages = res.ResultItems;
						
						_PublicWallAdapter.setList(res.ResultItems);
						
						// Position is kept only for a non-reset load that added rows above a list
						// of more than 3 entries. For example, with row 5 at the top and 2 new
						// rows, row 7 is selected at the same offset, so the same post stays in
						// view. The overlay appears only when that leaves more than 4 rows above
						// the viewport.
						if (IsReset == false && res.NewItemCount > 0 && res.PreviousItemCount > 3)
						{
							list_main.setSelectionFromTop(index, top);
							if (list_main.getFirstVisiblePosition() > 4 && _Mode == MODE_PUBLIC)
							{
								flo_newmessages.setVisibility(View.VISIBLE);
							}
						}
						
						if (IsReset)
						{
							list_main.setSelectionFromTop(0, 0);
						}
						
						if (_Mode == MODE_PUBLIC)
						{
							// Empty?
							if (res.ResultItems.size() == 0)
							{
								((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(View.VISIBLE);
								TextView txv_empty = (TextView)_View.findViewById(R.id.txv_empty);
								txv_empty.setText(getActivity().getResources().getString(R.string.activity_empty));
							}
							else
							{
								((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(View.GONE);
							}
						}
					}
				}
				else if (_Mode == MODE_PUBLIC)
				{
					if (_NoMore_Public)
					{
						((FrameLayout)_View.findViewById(8888)).setVisibility(View.VISIBLE);
					}
					else
					{
						((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(View.VISIBLE);
					}
				}
				
				// The footer stays visible while more public posts can be paged in and is removed
				// once the end is reached.
				if (_Mode == MODE_PUBLIC)
				{	
					if (_NoMore_Public)
					{
						((FrameLayout)_View.findViewById(8888)).setVisibility(View.GONE);
					}
					else
					{
						((FrameLayout)_View.findViewById(8888)).setVisibility(View.VISIBLE);
					}
				}
				
				// A null result or no follow-up job ends the load. The progress bars are hidden
				// and the auto-refresh loop is re-armed.
				if (result == null || ((MyResult)result).NextJob == false)
				{
					((SlidingWrapper)getActivity()).HideProgressBar("PublicWall");
					
					if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
					{
						((SlidingWrapper)getActivity()).HideActionBarProgressBar();
					}
					
					// To be safe: Start Queue
					AutoRefresh();
				}
				else
				{
					// Next chunk
					AsyncPublicMessagesLoader a = new AsyncPublicMessagesLoader();
					if (Build.VERSION.SDK_INT >= 11)
					{
						// The chained pass is a full reload with the startup flag as warmstart.
						// With the cache now filled, it takes the anchor path and does not refresh
						// recommendations.
						a.executeOnExecutor(AsyncPublicMessagesLoader.THREAD_POOL_EXECUTOR, false, false, ((MyResult)result).NextJobStartup, false);
					}
					else
					{
						a.execute(false, false, ((MyResult)result).NextJobStartup, false);
					}
					Chained = true;
				}
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog(null, ex);
			}
			
			// Cleared outside the try unless a chained pass now holds it, so an exception while
			// updating views still releases the guard used by LoadItems and the scroll listener.
			if (Chained == false)
			{
				_Loading = false;
			}
		}
	}
	
	
	/**
	 * Loads the local wall through GetLocalWall. It works like the public loader's anchor path,
	 * but with no startup phase, no skipped leading entries and no banner handling: the upward
	 * anchor is index 0 and the downward anchor is the last entry. onPreExecute shows the footer
	 * and onPostExecute hides it again before the end flag decides.
	 */
	public class AsyncLocalMessagesLoader extends AsyncTask<Object, Object, Object>
	{		
		private boolean IsReset = false;
		
		class MyResult
		{
			public ArrayList<FenvebexMessage> ResultItems;
			public boolean NextJob;
			public boolean NextJobReset;
			public boolean NextJobStartup;
			public int NewItemCount;
			public int PreviousItemCount;
			
			public MyResult(ArrayList items, boolean nextjob, boolean nextjobreset, boolean nextjobstartup, int newItemCount, int previousItemCount)
			{
				ResultItems = items;
				NextJob = nextjob;
				NextJobReset = nextjobreset;
				NextJobStartup = nextjobstartup;
				NewItemCount = newItemCount;
				PreviousItemCount = previousItemCount;				
			}
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected Object doInBackground(Object... params)
		{          	 
			try
			{
				CommonBase.DebugLog("PublicWall", "Load LocalMessages");
				
				_LastLoad = new Date().getTime();
				int newItemCount = 0;
				
				boolean loadup, loaddown;
				loadup = (Boolean)params[0];
				loaddown = (Boolean)params[1];
				boolean warmstart = (Boolean)params[2];
				
				
				int startCount;
				ArrayList<FenvebexMessage> tempList = CommonBase.LocalWallMessages;
				
				// The location is fetched on the worker thread and stored, so AsyncRefreshCheck
				// can later detect a provider change or a large move.
				Map loc = CommonBase.GetLocation(true);
				_LoadedLocation = loc;
	    		
	    		String firstMessageId = null;
		    	String lastMessageId = null;
		    	
			    // Get Message Count Before Load
			    if (tempList != null)
			    {
			    	startCount = tempList.size();
			    }
			    else
			    {
			    	startCount = 0;
			    }
			    
				FenvebexMessage lastMessage = null;
				
				// Load Upwards
		    	if (loadup == true && tempList != null && tempList.size() > 0) 
		    	{
		    		firstMessageId = tempList.get(0).identifier;
		    	}		
		    	// Load Downwards (endlessscroll)
		      	if (loaddown == true && tempList != null && tempList.size() > 0)
		      	{
		      		if (tempList.size() > 0) lastMessage = tempList.get(tempList.size() - 1);
		      		else lastMessage = null;
		      		
		      		if (lastMessage != null)
		      		{
		      			lastMessageId = lastMessage.identifier;	
		      		}
		      	}	
				
		    	// Get Messages
		    	tempList = CommonBase.CurrentSync.GetLocalWall(lastMessageId, firstMessageId);
		    	
		    	// Count new items above the previous first message
		    	if (tempList != null && tempList.size() > 0 && firstMessageId != null)
		    	{
		    		// Counting starts at index 0. For example, in [p12, p11, p10, ...] with anchor
		    		// p10, the count is 2.
		    		for (int i = 0; i < tempList.size(); i++)
					{
						FenvebexMessage elm = tempList.get(i);
						if (elm != null && elm.identifier != null)
						{
							if (elm.identifier.equals(firstMessageId))
							{
								break;
							}
							newItemCount += 1;
						}
					}			
		    	}
		    	
		    	// Load Downwards (endlessscroll)
		      	if ((loaddown == true && tempList == null) || (loaddown == true && tempList != null && tempList.size() == startCount)) 
		      	{
		      		// The end-of-list rule is the same as on the public wall: a downward load
		      		// returning null or no growth.
		      		_NoMore_Local = true;
		      	}
		      	else
		      	{
		      		_NoMore_Local = false;
		      	}
				
				if (tempList != null && tempList.size() > 2)
				{
					_Loaded = true;
				}
				
				_LastLoaded = new Date().getTime();
				
				return new MyResult(tempList, false, false, false, newItemCount, startCount);
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog("Obderix -> PublicWall", ex);
			}

			return null;
		}
		
		@Override
		protected void onPreExecute()
		{
			try
			{
				_Loading = true;
				
				((SlidingWrapper)getActivity()).ShowActionBarProgressBar();
				
				try
				{
					((FrameLayout)_View.findViewById(8888)).setVisibility(View.VISIBLE);
				}
				catch (Exception ef)
				{
					CommonBase.DebugLog("PublicWall", ef);
				}
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog("PublicWall", ex);
				
			}
		}

		@Override
		protected void onPostExecute(final Object result)
		{
			final MyResult res;
			
			try
			{
				try
				{
					((FrameLayout)_View.findViewById(8888)).setVisibility(View.INVISIBLE);
				}
				catch (Exception ef)
				{
					CommonBase.DebugLog("PublicWall", ef);
				}
				
				CommonBase.DebugLog("PublicWall", "Load LocalMessages - finish");

				list_main.setVerticalScrollBarEnabled(false);
				
				if (result != null && ((MyResult)result).ResultItems != null)
				{
					res = (MyResult)result;
					if (res != null)
					{
						int index = list_main.getFirstVisiblePosition() + res.NewItemCount;
						View v = list_main.getChildAt(0);
	
						int top = (v == null) ? 0 : v.getTop();
						
						CommonBase.DebugLog("PublicWall", "New Items Count: " + String.valueOf(res.ResultItems.size()));						
						CommonBase.LocalWallMessages = res.ResultItems;
						
						_LocalWallAdapter.setList(res.ResultItems);
						
						// The thresholds here are more than 2 previous entries and more than 3
						// rows above the viewport, one lower than on the public wall.
						if (IsReset == false && res.NewItemCount > 0 && res.PreviousItemCount > 2)
						{
							list_main.setSelectionFromTop(index, top);
							if (list_main.getFirstVisiblePosition() > 3 && _Mode == MODE_LOCAL)
							{
								flo_newmessages.setVisibility(View.VISIBLE);
							}
						}
						
						if (IsReset)
						{
							list_main.setSelectionFromTop(0, 0);
						}
						
						if (_Mode == MODE_LOCAL)
						{
							// Empty?
							if (res.ResultItems.size() == 0)
							{
								((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(View.VISIBLE);
								TextView txv_empty = (TextView)_View.findViewById(R.id.txv_empty);
								txv_empty.setText(getActivity().getResources().getString(R.string.public_wall_local_empty));
							}
							else
							{
								((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(View.GONE);
							}
						}
					}
				}
				else if (_Mode == MODE_LOCAL)
				{
					((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(View.GONE);
				}
				
				// The footer is shown while more posts can load and removed at the end. The
				// progress bars are hidden and the loop re-armed on every completion, because this
				// loader never chains.
				if (_Mode == MODE_LOCAL)
				{	
					if (_NoMore_Local)
					{
						((FrameLayout)_View.findViewById(8888)).setVisibility(View.GONE);
					}
					else
					{
						((FrameLayout)_View.findViewById(8888)).setVisibility(View.VISIBLE);
					}
				}
				
				((SlidingWrapper)getActivity()).HideProgressBar("PublicWall");
				
				if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
				{
					((SlidingWrapper)getActivity()).HideActionBarProgressBar();
				}
				
				// To be safe: Start Queue
				AutoRefresh();
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog(null, ex);
			}
			
			// The flag is cleared outside the try, so an error while updating views still lets
			// LoadItems and the scroll listener start new loads.
			_Loading = false;
		}
	}

	/**
	 * Loads the followed-users wall through GetFollowWall, with the same anchors and counting as
	 * the local loader. An extra end-of-list rule is described where it is applied.
	 */
	public class AsyncFollowMessagesLoader extends AsyncTask<Object, Object, Object>
	{		
		private boolean IsReset = false;
		
		class MyResult
		{
			public ArrayList<FenvebexMessage> ResultItems;
			public boolean NextJob;
			public boolean NextJobReset;
			public boolean NextJobStartup;
			public int NewItemCount;
			public int PreviousItemCount;
			
			public MyResult(ArrayList items, boolean nextjob, boolean nextjobreset, boolean nextjobstartup, int newItemCount, int previousItemCount)
			{
				ResultItems = items;
				NextJob = nextjob;
				NextJobReset = nextjobreset;
				NextJobStartup = nextjobstartup;
				NewItemCount = newItemCount;
				PreviousItemCount = previousItemCount;				
			}
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected Object doInBackground(Object... params)
		{          	 
			try
			{
				CommonBase.DebugLog("PublicWall", "Load FollowMessages");
				
				_LastLoad = new Date().getTime();
				int newItemCount = 0;
				
				boolean loadup, loaddown;
				loadup = (Boolean)params[0];
				loaddown = (Boolean)params[1];
				boolean warmstart = (Boolean)params[2];
				
				
				int startCount;
				ArrayList<FenvebexMessage> tempList = CommonBase.FollowWallMessages;
				
				Map loc = CommonBase.GetLocation(true);
				_LoadedLocation = loc;
	    		
	    		String firstMessageId = null;
		    	String lastMessageId = null;
		    	
			    // Get Message Count Before Load
			    if (tempList != null)
			    {
			    	startCount = tempList.size();
			    }
			    else
			    {
			    	startCount = 0;
			    }
			    
				FenvebexMessage lastMessage = null;
				
				// Load Upwards
		    	if (loadup == true && tempList != null && tempList.size() > 0) 
		    	{
		    		firstMessageId = tempList.get(0).identifier;
		    	}		
		    	// Load Downwards (endlessscroll)
		      	if (loaddown == true && tempList != null && tempList.size() > 0)
		      	{
		      		if (tempList.size() > 0) lastMessage = tempList.get(tempList.size() - 1);
		      		else lastMessage = null;
		      		
		      		if (lastMessage != null)
		      		{
		      			lastMessageId = lastMessage.identifier;	
		      		}
		      	}	
				
		    	// Get Messages
		    	tempList = CommonBase.CurrentSync.GetFollowWall(lastMessageId, firstMessageId);
		    	
		    	// Count new items above the previous first message
		    	if (tempList != null && tempList.size() > 0 && firstMessageId != null)
		    	{
		    		for (int i = 0; i < tempList.size(); i++)
					{
						FenvebexMessage elm = tempList.get(i);
						if (elm != null && elm.identifier != null)
						{
							if (elm.identifier.equals(firstMessageId))
							{
								break;
							}
							newItemCount += 1;
						}
					}			
		    	}
		    	
		    	// Load Downwards (endlessscroll)
		      	if ((loaddown == true && tempList == null) || (loaddown == true && tempList != null && tempList.size() == startCount) || (tempList != null && tempList.size() == 0 && (CommonBase.FollowWallMessages == null || CommonBase.FollowWallMessages.size() == 0))) 
		      	{
		      		// An empty result while the cached list is null or empty also marks the end,
		      		// even on a full reload, so an empty follow feed is not paged.
		      		// CommonBase.FollowWallMessages still holds the previous list here, because
		      		// onPostExecute replaces it later.
		      		_NoMore_Follow = true;
		      	}
		      	else
		      	{
		      		_NoMore_Follow = false;
		      	}
				
				if (tempList != null && tempList.size() > 2)
				{
					_Loaded = true;
				}
				
				_LastLoaded = new Date().getTime();
				
				return new MyResult(tempList, false, false, false, newItemCount, startCount);
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog("Obderix -> PublicWall", ex);
			}

			return null;
		}
		
		@Override
		protected void onPreExecute()
		{
			try
			{
				_Loading = true;
				
				((SlidingWrapper)getActivity()).ShowActionBarProgressBar();
				
				try
				{
					((FrameLayout)_View.findViewById(8888)).setVisibility(View.VISIBLE);
				}
				catch (Exception ef)
				{
					CommonBase.DebugLog("PublicWall", ef);
				}
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog("PublicWall", ex);
				
			}
		}

		@Override
		protected void onPostExecute(final Object result)
		{
			final MyResult res;
			
			try
			{
				try
				{
					((FrameLayout)_View.findViewById(8888)).setVisibility(View.INVISIBLE);
				}
				catch (Exception ef)
				{
					CommonBase.DebugLog("PublicWall", ef);
				}
				
				CommonBase.DebugLog("PublicWall", "Load FollowMessages - finish");

				list_main.setVerticalScrollBarEnabled(false);
				
				if (result != null && ((MyResult)result).ResultItems != null)
				{
					res = (MyResult)result;
					if (res != null)
					{
						int index = list_main.getFirstVisiblePosition() + res.NewItemCount;
						View v = list_main.getChildAt(0);
	
						int top = (v == null) ? 0 : v.getTop();
						
						CommonBase.DebugLog("PublicWall", "New Items Count: " + String.valueOf(res.ResultItems.size()));						
						// The cached list and the adapter are updated together, so a mode switch
						// back to this wall shows what was last loaded.
						CommonBase.FollowWallMessages = res.ResultItems;
						
						_FollowWallAdapter.setList(res.ResultItems);
						
						if (IsReset == false && res.NewItemCount > 0 && res.PreviousItemCount > 2)
						{
							list_main.setSelectionFromTop(index, top);
							if (list_main.getFirstVisiblePosition() > 3 && _Mode == MODE_FOLLOW)
							{
								flo_newmessages.setVisibility(View.VISIBLE);
							}
						}
						
						if (IsReset)
						{
							list_main.setSelectionFromTop(0, 0);
						}
						
						if (_Mode == MODE_FOLLOW)
						{
							// Empty?
							if (res.ResultItems.size() == 0)
							{
								((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(View.VISIBLE);
								TextView txv_empty = (TextView)_View.findViewById(R.id.txv_empty);
								txv_empty.setText(getActivity().getResources().getString(R.string.public_wall_follow_empty));
							}
							else
							{
								((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(View.GONE);
							}
						}
					}
				}
				else if (_Mode == MODE_FOLLOW)
				{
					((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(View.GONE);
				}
				
				if (_Mode == MODE_FOLLOW)
				{	
					if (_NoMore_Follow)
					{
						((FrameLayout)_View.findViewById(8888)).setVisibility(View.GONE);
					}
					else
					{
						((FrameLayout)_View.findViewById(8888)).setVisibility(View.VISIBLE);
					}
				}
				
				((SlidingWrapper)getActivity()).HideProgressBar("PublicWall");
				
				if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
				{
					((SlidingWrapper)getActivity()).HideActionBarProgressBar();
				}
				
				// To be safe: Start Queue
				AutoRefresh();
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog(null, ex);
			}
			
			// Like the other non-chaining loaders, this releases _Loading after all view work,
			// even when that work throws.
			_Loading = false;
		}
	}
	
	/**
	 * Loads the highlights wall through GetHighlightsWall. Its anchors, counting, end rule and
	 * view handling match the local loader, with the highlights empty text.
	 */
	public class AsyncHighlightsMessagesLoader extends AsyncTask<Object, Object, Object>
	{		
		private boolean IsReset = false;
		
		class MyResult
		{
			public ArrayList<FenvebexMessage> ResultItems;
			public boolean NextJob;
			public boolean NextJobReset;
			public boolean NextJobStartup;
			public int NewItemCount;
			public int PreviousItemCount;
			
			public MyResult(ArrayList items, boolean nextjob, boolean nextjobreset, boolean nextjobstartup, int newItemCount, int previousItemCount)
			{
				ResultItems = items;
				NextJob = nextjob;
				NextJobReset = nextjobreset;
				NextJobStartup = nextjobstartup;
				NewItemCount = newItemCount;
				PreviousItemCount = previousItemCount;				
			}
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected Object doInBackground(Object... params)
		{          	 
			try
			{
				CommonBase.DebugLog("PublicWall", "Load HighlightsMessages");
				
				_LastLoad = new Date().getTime();
				int newItemCount = 0;
				
				boolean loadup, loaddown;
				loadup = (Boolean)params[0];
				loaddown = (Boolean)params[1];
				boolean warmstart = (Boolean)params[2];
				
				
				int startCount;
				ArrayList<FenvebexMessage> tempList = CommonBase.HighlightsWallMessages;
				
				Map loc = CommonBase.GetLocation(true);
				
				_LoadedLocation = loc;
	    		
	    		String firstMessageId = null;
		    	String lastMessageId = null;
		    	
			    // Get Message Count Before Load
			    if (tempList != null)
			    {
			    	startCount = tempList.size();
			    }
			    else
			    {
			    	startCount = 0;
			    }
			    
				FenvebexMessage lastMessage = null;
				
				// Load Upwards
		    	if (loadup == true && tempList != null && tempList.size() > 0) 
		    	{
		    		firstMessageId = tempList.get(0).identifier;
		    	}		
		    	// Load Downwards (endlessscroll)
		      	if (loaddown == true && tempList != null && tempList.size() > 0)
		      	{
		      		if (tempList.size() > 0) lastMessage = tempList.get(tempList.size() - 1);
		      		else lastMessage = null;
		      		
		      		if (lastMessage != null)
		      		{
		      			lastMessageId = lastMessage.identifier;	
		      		}
		      	}	
				
		    	// Get Messages
		    	tempList = CommonBase.CurrentSync.GetHighlightsWall(lastMessageId, firstMessageId);
		    	
		    	// Count new items above the previous first message
		    	if (tempList != null && tempList.size() > 0 && firstMessageId != null)
		    	{
		    		for (int i = 0; i < tempList.size(); i++)
					{
						FenvebexMessage elm = tempList.get(i);
						if (elm != null && elm.identifier != null)
						{
							if (elm.identifier.equals(firstMessageId))
							{
								break;
							}
							newItemCount += 1;
						}
					}			
		    	}
		    	
		    	// Load Downwards (endlessscroll)
		      	if ((loaddown == true && tempList == null) || (loaddown == true && tempList != null && tempList.size() == startCount)) 
		      	{
		      		// The end-of-list rule is a downward load returning null or no growth.
		      		_NoMore_Highlights = true;
		      	}
		      	else
		      	{
		      		_NoMore_Highlights = false;
		      	}
				
				if (tempList != null && tempList.size() > 2)
				{
					_Loaded = true;
				}
				
				_LastLoaded = new Date().getTime();
				
				return new MyResult(tempList, false, false, false, newItemCount, startCount);
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog("Obderix -> PublicWall", ex);
			}

			return null;
		}
		
		@Override
		protected void onPreExecute()
		{
			try
			{
				_Loading = true;
				
				((SlidingWrapper)getActivity()).ShowActionBarProgressBar();
				
				try
				{
					((FrameLayout)_View.findViewById(8888)).setVisibility(View.VISIBLE);
				}
				catch (Exception ef)
				{
					CommonBase.DebugLog("PublicWall", ef);
				}
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog("PublicWall", ex);
				
			}
		}

		@Override
		protected void onPostExecute(final Object result)
		{
			final MyResult res;
			
			try
			{
				try
				{
					((FrameLayout)_View.findViewById(8888)).setVisibility(View.INVISIBLE);
				}
				catch (Exception ef)
				{
					CommonBase.DebugLog("PublicWall", ef);
				}
				
				CommonBase.DebugLog("PublicWall", "Load HighlightsMessages - finish");

				list_main.setVerticalScrollBarEnabled(false);
				
				if (result != null && ((MyResult)result).ResultItems != null)
				{
					res = (MyResult)result;
					if (res != null)
					{
						int index = list_main.getFirstVisiblePosition() + res.NewItemCount;
						View v = list_main.getChildAt(0);
	
						int top = (v == null) ? 0 : v.getTop();
						
						CommonBase.DebugLog("PublicWall", "New Items Count: " + String.valueOf(res.ResultItems.size()));						
						CommonBase.HighlightsWallMessages = res.ResultItems;
						
						_HighlightsWallAdapter.setList(res.ResultItems);
						
						if (IsReset == false && res.NewItemCount > 0 && res.PreviousItemCount > 2)
						{
							list_main.setSelectionFromTop(index, top);
							if (list_main.getFirstVisiblePosition() > 3 && _Mode == MODE_HIGHLIGHTS)
							{
								flo_newmessages.setVisibility(View.VISIBLE);
							}
						}
						
						if (IsReset)
						{
							list_main.setSelectionFromTop(0, 0);
						}
						
						if (_Mode == MODE_HIGHLIGHTS)
						{
							// Empty?
							if (res.ResultItems.size() == 0)
							{
								((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(View.VISIBLE);
								TextView txv_empty = (TextView)_View.findViewById(R.id.txv_empty);
								txv_empty.setText(getActivity().getResources().getString(R.string.public_wall_highlights_empty));
							}
							else
							{
								((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(View.GONE);
							}
						}
					}
				}
				else if (_Mode == MODE_HIGHLIGHTS)
				{
					((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(View.GONE);
				}
				
				if (_Mode == MODE_HIGHLIGHTS)
				{	
					if (_NoMore_Highlights)
					{
						((FrameLayout)_View.findViewById(8888)).setVisibility(View.GONE);
					}
					else
					{
						((FrameLayout)_View.findViewById(8888)).setVisibility(View.VISIBLE);
					}
				}
				
				((SlidingWrapper)getActivity()).HideProgressBar("PublicWall");
				
				if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
				{
					((SlidingWrapper)getActivity()).HideActionBarProgressBar();
				}
				
				// To be safe: Start Queue
				AutoRefresh();
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog(null, ex);
			}
			
			_Loading = false;
		}
	}
	
	/**
	 * Loads the user's own posts through GetMyWall. It works like the local loader, except that a
	 * downward load returning fewer than 9 entries also ends paging. For example, a load that
	 * brings the list to 8 entries stops further scroll requests.
	 */
	public class AsyncMyMessagesLoader extends AsyncTask<Object, Object, Object>
	{		
		private boolean IsReset = false;
		
		class MyResult
		{
			public ArrayList<FenvebexMessage> ResultItems;
			public boolean NextJob;
			public boolean NextJobReset;
			public boolean NextJobStartup;
			public int NewItemCount;
			public int PreviousItemCount;
			
			public MyResult(ArrayList items, boolean nextjob, boolean nextjobreset, boolean nextjobstartup, int newItemCount, int previousItemCount)
			{
				ResultItems = items;
				NextJob = nextjob;
				NextJobReset = nextjobreset;
				NextJobStartup = nextjobstartup;
				NewItemCount = newItemCount;
				PreviousItemCount = previousItemCount;				
			}
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected Object doInBackground(Object... params)
		{          	 
			try
			{
				CommonBase.DebugLog("PublicWall", "Load MyWallMessages");
				
				_LastLoad = new Date().getTime();
				int newItemCount = 0;
				
				boolean loadup, loaddown;
				loadup = (Boolean)params[0];
				loaddown = (Boolean)params[1];
				boolean warmstart = (Boolean)params[2];
				
				
				int startCount;
				ArrayList<FenvebexMessage> tempList = CommonBase.MyWallMessages;
				
				Map loc = CommonBase.GetLocation(true);
				_LoadedLocation = loc;
	    		
	    		String firstMessageId = null;
		    	String lastMessageId = null;
		    	
			    // Get Message Count Before Load
			    if (tempList != null)
			    {
			    	startCount = tempList.size();
			    }
			    else
			    {
			    	startCount = 0;
			    }
			    
				FenvebexMessage lastMessage = null;
				
				// Load Upwards
		    	if (loadup == true && tempList != null && tempList.size() > 0) 
		    	{
		    		firstMessageId = tempList.get(0).identifier;
		    	}		
		    	// Load Downwards (endlessscroll)
		      	if (loaddown == true && tempList != null && tempList.size() > 0)
		      	{
		      		if (tempList.size() > 0) lastMessage = tempList.get(tempList.size() - 1);
		      		else lastMessage = null;
		      		
		      		if (lastMessage != null)
		      		{
		      			lastMessageId = lastMessage.identifier;	
		      		}
		      	}	
				
		    	// Get Messages
		    	tempList = CommonBase.CurrentSync.GetMyWall(lastMessageId, firstMessageId);
		    	
		    	// Count new items above the previous first message
		    	if (tempList != null && tempList.size() > 0 && firstMessageId != null)
		    	{
		    		for (int i = 0; i < tempList.size(); i++)
					{
						FenvebexMessage elm = tempList.get(i);
						if (elm != null && elm.identifier != null)
						{
							if (elm.identifier.equals(firstMessageId))
							{
								break;
							}
							newItemCount += 1;
						}
					}			
		    	}
		    	
		    	// Load Downwards (endlessscroll)
		      	if ((loaddown == true && tempList == null) || (loaddown == true && tempList != null && tempList.size() < 9) || (loaddown == true && tempList != null && tempList.size() == startCount)) 
		      	{
		      		// There are three ways to reach the end: a null result, fewer than 9 entries,
		      		// or no growth. All three apply only to downward loads.
		      		_NoMore_My = true;
		      	}
		      	else
		      	{
		      		_NoMore_My = false;
		      	}
				
				if (tempList != null && tempList.size() > 2)
				{
					_Loaded = true;
				}
				
				_LastLoaded = new Date().getTime();
				
				return new MyResult(tempList, false, false, false, newItemCount, startCount);
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog("Obderix -> PublicWall", ex);
			}

			return null;
		}
		
		@Override
		protected void onPreExecute()
		{
			try
			{
				_Loading = true;
				
				if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
				{
					((SlidingWrapper)getActivity()).ShowActionBarProgressBar();
				}
				
				// The footer change is posted with runOnUiThread. onPreExecute runs on the thread
				// that started the task, normally the UI thread, where the runnable runs
				// immediately.
				getActivity().runOnUiThread(new Runnable()
				{
					public void run()
					{
						try
						{
							((FrameLayout)_View.findViewById(8888)).setVisibility(View.VISIBLE);
						}
						catch (Exception ef)
						{
							CommonBase.DebugLog("PublicWall", ef);
						}
					}
				});
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog("PublicWall", ex);
				
			}
		}

		@Override
		protected void onPostExecute(final Object result)
		{
			final MyResult res;
			
			try
			{
				CommonBase.DebugLog("PublicWall", "Load MyMessages - finish");

				((SlidingWrapper)getActivity()).HideProgressBar("PublicWall");
				
				// Unlike the other loaders, progress bars are hidden before the result is applied.
				// They are also hidden when the result is null.
				if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
				{
					((SlidingWrapper)getActivity()).HideActionBarProgressBar();
				}
				
				try
				{
					((FrameLayout)_View.findViewById(8888)).setVisibility(View.INVISIBLE);
				}
				catch (Exception ef)
				{
					CommonBase.DebugLog("PublicWall", ef);
				}
				
				list_main.setVerticalScrollBarEnabled(false);
				
				if (result != null && ((MyResult)result).ResultItems != null)
				{
					res = (MyResult)result;
					if (res != null)
					{
						int index = list_main.getFirstVisiblePosition() + res.NewItemCount;
						View v = list_main.getChildAt(0);
	
						int top = (v == null) ? 0 : v.getTop();
						
						CommonBase.DebugLog("PublicWall", "New Items Count: " + String.valueOf(res.ResultItems.size()));						
						CommonBase.MyWallMessages = res.ResultItems;
						
						_MyWallAdapter.setList(res.ResultItems);
						
						if (IsReset == false && res.NewItemCount > 0 && res.PreviousItemCount > 2)
						{
							list_main.setSelectionFromTop(index, top);
							if (list_main.getFirstVisiblePosition() > 3 && _Mode == MODE_MY)
							{
								flo_newmessages.setVisibility(View.VISIBLE);
							}
						}
						
						if (IsReset)
						{
							list_main.setSelectionFromTop(0, 0);
						}
						
						// In my-posts mode the footer is always removed once a result arrives,
						// whether or not it is empty.
						if (_Mode == MODE_MY)
						{
							// Empty?
							if (res.ResultItems.size() == 0)
							{
								((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(View.VISIBLE);
								TextView txv_empty = (TextView)_View.findViewById(R.id.txv_empty);
								txv_empty.setText(getActivity().getResources().getString(R.string.public_wall_myposts_empty));
								((FrameLayout)_View.findViewById(8888)).setVisibility(View.GONE);
							}
							else
							{
								((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(View.GONE);
								((FrameLayout)_View.findViewById(8888)).setVisibility(View.GONE);
							}
						}
					}
				}
				else if (_Mode == MODE_MY)
				{
					((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(View.GONE);
				}
				
				// To be safe: Start Queue
				AutoRefresh();
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog(null, ex);
			}
			
			_Loading = false;
		}
	}
	
	/**
	 * Deletes a post on the server by identifier. It returns the identifier on success and null on
	 * failure. onPostExecute removes that identifier from the adapter of whichever mode is active
	 * when the task finishes. With a null result, toString throws, the catch logs it, and nothing
	 * is removed.
	 */
	public class AsyncDeleteMessage extends AsyncTask<Object, Object, Object>
	{		
		@Override
		protected Object doInBackground(Object... params)
		{          	 
			try
			{
				ObderixApi.DeleteMessage(params[0].toString());
				
				return params[0].toString();
			}
			catch (Exception ex1)
			{
				CommonBase.DebugLog("Obderix -> Community", "Error: " + ex1.getMessage());
			}

			return null;
		}
		
		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected void onPostExecute(final Object result)
		{
			try
			{
				if (_Mode == MODE_PUBLIC)
				{
					_PublicWallAdapter.removeItem(result.toString());
				}
				else if (_Mode == MODE_LOCAL)
				{
					_LocalWallAdapter.removeItem(result.toString());
				}
				else if (_Mode == MODE_FOLLOW)
				{
					_FollowWallAdapter.removeItem(result.toString());
				}
				else if (_Mode == MODE_HIGHLIGHTS)
				{
					_HighlightsWallAdapter.removeItem(result.toString());
				}
				else
				{
					_MyWallAdapter.removeItem(result.toString());
				}
			}
			catch (Exception e)
			{
				CommonBase.DebugLog("PublicWall", e);
			}
		}
	}
	
	/**
	 * Always returns false, so the editor falls back to its default handling for every action.
	 */
	class SendOnEditorActionListener implements TextView.OnEditorActionListener  
	{
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
		{
			return false;
		}
	}
	
	/**
	 * On the search action it hides the keyboard and consumes the event. Every other action is
	 * left to default handling.
	 */
	class SearchOnEditorActionListener implements TextView.OnEditorActionListener  
	{
		@Override
		public boolean onEditorAction(android.widget.TextView v,
				int actionId,
				android.view.KeyEvent event)
		{
			if (actionId == EditorInfo.IME_ACTION_SEARCH)
	    	{
		        InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		        
				return true;
	    	}
		
			return false;
		}
	}
	
	/**
	 * Downloads a picture from the URL in params[0], records the file as a previous chat image,
	 * and posts it publicly with the text in params[1]. Unlike the composer, it puts the raw bytes
	 * under "photo" and not a path under "photo_local", using the same service code 15.
	 * onPostExecute clears the composer and hides the progress bar whether or not the work
	 * succeeded.
	 */
	public class AsyncDownloadAndSendPicture extends AsyncTask<Object, Object, Object>
	{		
		ChatViewHolder viewHolder = null;
		
		@Override
		protected Object doInBackground(Object... params)
		{          	 
			try
			{
				File picture = ObderixApi.DownloadWebDataToFile(params[0].toString());				
				byte[] photoToSend = null;
				photoToSend = CommonBase.ReadFile(picture);
				CommonBase.CurrentSync.AddPreviousChatImage(picture.getAbsolutePath());
				
				Bundle data = new Bundle();
				data.putString("type", "photo");
				data.putBoolean("ispublic", true);
				data.putString("text", params[1].toString());
				data.putBoolean("gps", false);
				data.putByteArray("photo", photoToSend);
				AppService.NotifyService(15, data);
			}
			catch (Exception ex1)
			{
				CommonBase.DebugLog("Obderix -> Community", "Error: " + ex1.getMessage());
			}

			return null;
		}
		
		@Override
		protected void onPreExecute()
		{
			if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
			{
				((SlidingWrapper)getActivity()).ShowProgressBar();
			}
			
		}

		@Override
		protected void onPostExecute(final Object result)
		{
			((TTFEditText)_View.findViewById(R.id.etx_message)).setText("");
			((SlidingWrapper)getActivity()).HideProgressBar("PublicWall");
		}
	}

	/**
	 * Decides in the background whether a full reload is due, and the UI thread acts on the
	 * answer. On true, only the public cache is cleared and the current mode is fully reloaded.
	 * reason holds the cause for logging only. An exception yields false.
	 */
	public class AsyncRefreshCheck extends AsyncTask<Object, Object, Object>
	{	
		String reason = "";
		
		@Override
		protected Object doInBackground(Object... params)
		{          	 
			try
			{
				if (_Loaded == true || _Loading == true)
				{
					CommonBase.DebugLog("PublicWall", "## AsyncRefreshCheck LastLoaded: " + String.valueOf((new Date().getTime() - _LastLoaded) / 1000) + " = " + String.valueOf(new Date().getTime()) + " - " + String.valueOf(_LastLoaded));
				}

				// A reload is due when nothing is loaded or loading, or when the last load is more
				// than 3 hours old (10800 seconds). It is also due when the location provider
				// changed since the load, or when the position moved more than 10000 as measured
				// by MyLocationManager.GetDistance. For example, a load 4 hours ago gives 14400 >
				// 10800, which is true.
				if (_Loaded == false && _Loading == false)
				{
					// Not loaded yet
					return true;
				}
				else if (_LastLoaded > 0 && ((new Date().getTime() - _LastLoaded) / 1000) > (60 * 60 * 3))
				{
					// Perform Refresh - more than 3 hours
					return true;
				}
				else if (_LoadedLocation != null)
				{
					Map loc = CommonBase.GetLocation(false);
					if (loc != null)
					{
						// Location Provider Changed? Full Reset
						if (loc.get("provider").toString().equals(_LoadedLocation.get("provider").toString()) == false)
						{
							reason = "FULLREFRESH CAUSE OF location provider changed from " + _LoadedLocation.get("provider").toString() + " to " + loc.get("provider").toString();
							CommonBase.DebugLog("PublicWall", reason);
							return true; // perform FULL refresh...
						}
						else if (_LoadedLocation != null)
						{
							// The distance is computed once for the test and again for the log
							// message. Both use the same four parsed coordinates, so the two
							// values agree.
							if (MyLocationManager.GetDistance(Double.parseDouble(loc.get("geo_lat").toString()), Double.parseDouble(loc.get("geo_lng").toString()), Double.parseDouble(_LoadedLocation.get("geo_lat").toString()), Double.parseDouble(_LoadedLocation.get("geo_lng").toString())) > 10000)
							{
								reason = "FULLREFRESH CAUSE OF new location distance: " + String.valueOf(MyLocationManager.GetDistance(Double.parseDouble(loc.get("geo_lat").toString()), Double.parseDouble(loc.get("geo_lng").toString()), Double.parseDouble(_LoadedLocation.get("geo_lat").toString()), Double.parseDouble(_LoadedLocation.get("geo_lng").toString())));
								CommonBase.DebugLog("PublicWall", reason);
								return true; // perform FULL refresh...
							}
						}
					}
				}
			}
			catch (Exception ex)
			{
				reason = "EXCEPTION: " + ex.getMessage();
				CommonBase.DebugLog(null, ex);
			}

			return false;
		}
		
		@Override
		protected void onPreExecute()
		{
			
		}

		@Override
		protected void onPostExecute(final Object result)
		{
			// The result is unboxed without a null check. doInBackground returns a Boolean on
			// every path, so this is always a Boolean.
			if ((Boolean)result == true)
			{
				CommonBase.DebugLog("PublicWall", "## AsyncRefreshCheck performing full refresh");
				
				// Reset Messages
				CommonBase.PublicWallMessages = null;
				
				// Refresh PublicWall
				LoadItems(false, false);
			}
		}
	}
}
