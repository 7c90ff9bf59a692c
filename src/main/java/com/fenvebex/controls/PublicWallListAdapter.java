/*
 * Drives a scrolling social wall list. Each entry in the item list is a FenvebexMessage whose
 * WallType picks one of several row layouts. getView inflates or recycles a
 * PublicWallListViewHolder, binds text, images, click handlers and recommendation carousels to it,
 * then calls queueJob. queueJob fills in missing sender, place and recommendation profiles on a
 * five-thread pool and, when anything changed, posts back to the UI thread to call
 * notifyDataSetChanged, which binds the rows again. The nested AsyncTask classes toggle likes,
 * follows, flags, reports and deletions through the remote API and refresh the list afterwards.
 */
package com.fenvebex.controls;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rockerhieu.emojicon.EmojiconTextView;
import com.fenvebex.activities.ChatAttachmentImage;
import com.fenvebex.activities.ChatAttachmentVStream;
import com.fenvebex.activities.ProfileHost;
import com.fenvebex.activities.WebViewer;
import com.fenvebex.common.AsyncTooltipCheck;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.common.ObderixBannerManager;
import com.fenvebex.common.ProfileCache;
import com.fenvebex.common.PublicWallTypes;
import com.fenvebex.common.PublicWallListViewHolder;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.common.FenvebexMessage;
import com.fenvebex.fragments.CommonDialogFragment;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * List adapter for the public wall. The item list is a raw ArrayList, but every method that reads
 * it casts each entry to FenvebexMessage; getItemViewType, getView and queueJob all depend on that
 * cast succeeding.
 */
public class PublicWallListAdapter extends BaseAdapter {

	public int _PageSize = 28;
	/**
	 * Backing list of wall entries. setList stores the caller's list object itself, so later
	 * changes the caller makes to it show here once notifyDataSetChanged runs. Background jobs in
	 * queueJob read it by index from pool threads.
	 */
	private ArrayList _Items = new ArrayList();
	private Context _Context;
	private Activity _Activity;
	/**
	 * Five worker threads shared by every queueJob call. At most five profile lookups or
	 * recommendation fetches run at once; the rest wait in the executor queue.
	 */
	private ExecutorService _Pool;
	/**
	 * Reference to this adapter that the nested AsyncTask classes use to call notifyDataSetChanged
	 * from onPostExecute.
	 */
	private PublicWallListAdapter _This;
	/**
	 * Bound to the looper of the thread that constructs the adapter. AutoScrollRecommendations
	 * posts its delayed carousel steps here, so those steps run on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Position most recently passed to getView. The auto-scroll loop reschedules itself only while
	 * this is below 8, so the carousel stops cycling once rows further down have been built.
	 */
	private int _CurrentPosition = 0;
	/**
	 * Banner image size in pixels. The constructor replaces these defaults with the device width
	 * and a height at a fixed 640:100 ratio, and recycled banner rows are resized to these values.
	 */
	private int _BannerHeight = 100;
	private int _BannerWidth = 640;
	/**
	 * Newest and previous horizontal offsets reported by a POI scroller's scroll listener. The
	 * snap logic compares them to decide whether the last movement went right or left. Every POI
	 * row shares them, so they reflect whichever scroller moved last.
	 */
	private int _RecommendationsScrollX = 0;
	private int _RecommendationsScrollXOld = 0;
	
	/**
	 * Optional callback that AsyncDeleteMessage fires after a delete, before it removes the entry
	 * from the list. When it is null, nothing is notified.
	 */
	private NeedRefreshListener _NeedRefreshListener = null;
	/**
	 * Image variant keys passed into the image URL helpers for message attachments and sender
	 * avatars.
	 */
	private String _MessageImageType = "image";
	private String _ProfileImageType = "image";
	/**
	 * Auto-scroll state. The wait flag stays true while one delayed step is pending, so repeated
	 * getView calls do not stack extra timers. The view field is the holder that the pending step
	 * will scroll.
	 */
	private boolean _AutoScrollWait = false;
	private PublicWallListViewHolder _AutoScrollView = null;
	/**
	 * Recommendation and new-user messages that have already triggered one extra refresh because
	 * their profile list was short. Set.add returns false for a message already present, so each
	 * such message forces at most one refresh by this route. The set is synchronized because pool
	 * threads add to it concurrently.
	 */
	private final Set<FenvebexMessage> _IncompleteRefreshed = Collections.synchronizedSet(new HashSet<FenvebexMessage>());
	
	/**
	 * Takes both an Activity and a Context. The Activity inflates rows, starts screens and is cast
	 * to SlidingWrapper by most tasks; AsyncDeleteMessage casts the Context instead, so both must
	 * be of that type for those calls to work.
	 */
	public PublicWallListAdapter(Activity activity, Context context) {
		_Context = context;
		_Activity = activity;
		_Pool = Executors.newFixedThreadPool(5);
		_This = this;
		if(CommonBase.AppMaximalMemory()>40){
			CommonBase.AppFreeMemory();
		}
		// The banner keeps the 640 by 100 shape scaled to the screen width. On a 1080 pixel wide
		// screen the height is 1080 * 100 / 640 = 168 after integer division.
		_BannerWidth = CommonBase.DevicePixelWidth;
		_BannerHeight = _BannerWidth * 100 / 640;
	}

	/**
	 * Registers the callback that AsyncDeleteMessage fires after a delete; each call replaces the
	 * earlier listener.
	 */
	public void setOnNeedRefreshListener(NeedRefreshListener listener){
		_NeedRefreshListener = listener;
	}
	
	private String ProfileImageType(){
		if((CommonBase.FastConnectionSpeed && CommonBase.AppFreeMemory()>=5) || !_ProfileImageType.equals("image")){
			if(CommonBase.AppMaximalMemory()>40){
				if(CommonBase.AppFreeMemory()>10){
					_ProfileImageType = "image";
					_MessageImageType = "image";
				}
			}
		}else{
			_ProfileImageType = "imagethumb";
			_MessageImageType = "imagethumb";
		}
		return _ProfileImageType;
	}
	
	/**
	 * Returns zero when the list is null, which happens if setList was passed null.
	 */
	public int getCount() {
		if (_Items == null) {
			return 0;
		}
		return _Items.size();
	}
	
	public void addItem(HashMap<String, Object> item){
		 _Items.add(item);
	     super.notifyDataSetChanged();
	}

	/**
	 * Appends the new entries after the existing ones and redraws. The passed list object itself
	 * is not kept.
	 */
	public void addList(ArrayList newlist){
		_Items.addAll(_Items.size(), newlist);
	    super.notifyDataSetChanged();
	}
	
	/**
	 * Empties the current list object in place, so a list handed in through setList is also
	 * cleared for the caller.
	 */
	public void clear(){
		if(CommonBase.AppMaximalMemory()>40){
			CommonBase.AppFreeMemory();
		}
		_Items.clear();
		super.notifyDataSetChanged();
	}
	
	/**
	 * Stores the list reference rather than copying it, so the adapter and the caller share one
	 * list from here on.
	 */
	public void setList(ArrayList newlist){
		if(CommonBase.AppMaximalMemory()>40){
			CommonBase.AppFreeMemory();
		}
		_Items = newlist;		
		super.notifyDataSetChanged();
	}
	
	/**
	 * Scans from the top and removes only the first entry whose identifier matches. With
	 * identifiers 7, 9, 9 and input 9, only the entry at index 1 is removed. The list redraws even
	 * when nothing matched. Any exception, such as a null identifier argument, is logged instead
	 * of thrown.
	 */
	public void removeItem(String identifier){
		try{
			for(int x=0;x<_Items.size();x++){
				if(_Items!=null && identifier.equals(((FenvebexMessage)_Items.get(x)).identifier)){
					_Items.remove(x);
					break;
				}
			}
			notifyDataSetChanged();
		}catch(Exception e){
			CommonBase.DebugLog(null, e);
		}
	}

	/**
	 * Must exceed every WallType value. ListView keeps one recycle pool per type and requires
	 * getItemViewType to return a value from zero to this count minus one.
	 */
	public int getViewTypeCount(){
		//CHECKIN=4,5
		//BANNER=7
		//RECOMMENDATION_USER=8
		//RECOMMENDATION_POI=9
		//SPACER=19
		//CHANNELCATEGORYSCROLLER=21
		//NEWUSERS=25
		return PublicWallTypes.TYPE_COUNT;
	}
	
	/**
	 * Returns null for an index at or past the end instead of throwing; a negative index still
	 * reaches ArrayList.get and throws.
	 */
	public Object getItem(int index) {
		if (_Items == null || (_Items!=null && _Items.size()<=index)) {
			return null;
		}
		return _Items.get(index);
	}
	
	/**
	 * Uses the message identifier, parsed as a number, as the row id. A null message or identifier
	 * gives 0. An identifier that is not a decimal integer makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public long getItemId(int index) {
		if (_Items == null || (_Items!=null && _Items.size()<=index)) {
			return 0l;
		}
		FenvebexMessage message = (FenvebexMessage)_Items.get(index);
		if(message!=null && message.identifier!=null){
			return Integer.parseInt(message.identifier);
		}else{
			return 0l;
		}
		
	}
	
	/**
	 * Reads the row type straight from the message's WallType. Positions past the end, and any
	 * failure such as an entry of another class, fall back to type 0.
	 */
	public int getItemViewType(int position) {
		try{
			if (_Items != null && _Items.size()>position) {
				FenvebexMessage message = (FenvebexMessage)_Items.get(position);
				return message.WallType;
			}
			return 0;
		}catch(Exception e){
			CommonBase.DebugLog("PublicWallListAdapter", e);
			return 0;
		}
	}
	
	private String GetDistanceString(String distanceMeters){		
		return distanceMeters;
	}
	
	
	/**
	 * Builds a relative age from whole seconds elapsed. The divisions are integer divisions, so
	 * Math.round only sees an already truncated value: 150 seconds gives 2 minutes, 7,199 seconds
	 * gives 1 hour, and 90,000 seconds gives 1 day. Under an hour uses the minutes string, under a
	 * day the hours string, and anything else the days string. Each string is a format pattern
	 * that receives the count as text.
	 */
	private String GetCreationString(Date datetime){
		String output = "";
		try{
			if(datetime==null){
				output = "";
			}else{
				String DAYS_AGO = _Context.getResources().getString(R.string.interval_days_ago);
				String HOURS_AGO = _Context.getResources().getString(R.string.interval_hours_ago);
				String MINS_AGO = _Context.getResources().getString(R.string.interval_minutes_ago);
				
				long diff = (new Date().getTime() - datetime.getTime()) / 1000;
				if(diff<60 * 60){
					int mins = Math.round(diff / 60);
					output = String.format(MINS_AGO, String.valueOf(mins));
				}else if(diff < 24 * 60 * 60){
					int hours = Math.round(diff / 3600);
					output = String.format(HOURS_AGO, String.valueOf(hours));
				}else{
					int days = Math.round(diff / 3600 / 24);
					output = String.format(DAYS_AGO, String.valueOf(days));
				}
			}
		}catch(Exception e){
			CommonBase.DebugLog("PublicWallListAdapter", e);
			output = "";
		}
		return output;
	}
	
	/**
	 * Schedules one carousel step five seconds ahead for the given POI recommendation holder. Each
	 * step moves the scroller one screen width right until its offset reaches two screen widths,
	 * then jumps back to 0; on a 1080 pixel screen the offsets go 0, 1080, 2160, then 0. After
	 * each step the method calls itself again, but only while _CurrentPosition is below 8.
	 */
	private void AutoScrollRecommendations(final PublicWallListViewHolder view){
		try{
			// Only one step may be pending at a time. While _AutoScrollWait is set, further calls
			// return at once, and nothing is scheduled once the activity is finishing.
			if(!_AutoScrollWait && !_Activity.isFinishing()){
				_AutoScrollWait = true;
				_AutoScrollView = view;
				handler.postDelayed(new Runnable() {
	                public void run() {
	                	try{
	                		// The scroll bar is hidden during the programmatic scroll and shown
	                		// again afterwards.
	                		_AutoScrollView.setHorizontalScrollBarEnabled(false);
	                		if(_AutoScrollView.PoiRecommendationScroller.getScrollX()<CommonBase.DevicePixelWidth*2){
		                		_AutoScrollView.PoiRecommendationScroller.smoothScrollTo(_AutoScrollView.PoiRecommendationScroller.getScrollX() + CommonBase.DevicePixelWidth, 0);
		                	}else{
		                		_AutoScrollView.PoiRecommendationScroller.smoothScrollTo(0, 0);
		                	}	
	                		_AutoScrollView.setHorizontalScrollBarEnabled(true);
	                	}
	                	catch(Exception e){
	                		CommonBase.DebugLog("PublicWallListAdapter", e);
	                	}
	                	// Cleared even when the step failed, so a later getView or the recursive
	                	// call below can schedule the next step.
	                	_AutoScrollWait = false;
	                	if(_CurrentPosition<8){ AutoScrollRecommendations(_AutoScrollView); }	 
	                }
	            }, 5000);
			}
		}catch(Exception e){ 
			CommonBase.DebugLog("PublicWallListAdapter", e);
		}
	}
	
	/**
	 * Builds or recycles one row in three stages. First it picks a layout and holder for the row
	 * type, or resets a recycled holder that shows a different message. Next it binds everything
	 * the message carries. Finally it records the message on the holder and queues a background
	 * job to fill in missing profiles. Some recommendation rows return a separate empty layout
	 * instead of the row when they have nothing to show.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			LayoutInflater inflator = _Activity.getLayoutInflater();
			final int type = getItemViewType(position);
			// Stored for the auto-scroll loop, which stops rescheduling once rows beyond position
			// 7 have been built.
			_CurrentPosition = position;
			final FenvebexMessage message = (FenvebexMessage)_Items.get(position);
			
			PublicWallListViewHolder view;
			// A view without a holder tag is treated like a fresh one: a new holder is made and
			// the layout for the row type is inflated.
			if ((convertView == null) || (convertView.getTag() == null)) {
				view = new PublicWallListViewHolder(_Context);								
				view.Type = type;
				// All ordinary posting types share one layout with header, attachment, like,
				// comment and visitor widgets. Later binding code reaches several of these widgets
				// without null checks, so these types depend on this layout.
				if(type==PublicWallTypes.TYPE_DEFAULT || type==PublicWallTypes.TYPE_USERPOSTING || type==PublicWallTypes.TYPE_COMMENT || type==PublicWallTypes.TYPE_COMMENT_PARENT || type==PublicWallTypes.TYPE_CHANNEL || type==PublicWallTypes.TYPE_NEWSPOSTING || type==PublicWallTypes.TYPE_VISIT
						|| type==PublicWallTypes.TYPE_POICREATION || type==PublicWallTypes.TYPE_POIPOSTING || type==PublicWallTypes.TYPE_STATUSUPDATE || type==PublicWallTypes.TYPE_PROFILEUPDATE || type==PublicWallTypes.TYPE_POSTINGLIKE || type==PublicWallTypes.TYPE_POSTINGCOMMENT
						|| type==PublicWallTypes.TYPE_POIRECOMMENDATION || type==PublicWallTypes.TYPE_USERRECOMMENDATION ){
									
					convertView = inflator.inflate(R.layout.publicwallrow_default, null);
					
					view.Row = (RelativeLayout)convertView.findViewById(R.id.rlo_row);
					view.RowTop = (RelativeLayout)convertView.findViewById(R.id.rlo_top);
					view.ProfileImage01 = (ImageView)convertView.findViewById(R.id.imv_profileimage);
					view.HeaderText = (TTFTextView)convertView.findViewById(R.id.txv_header);
					view.Headline = (TTFTextView)convertView.findViewById(R.id.txv_headline);					
					view.Subline = (TTFTextView)convertView.findViewById(R.id.txv_bottomline);					
					view.FollowText = (TTFTextView)convertView.findViewById(R.id.txv_follow);	
					view.Attachments = (RelativeLayout)convertView.findViewById(R.id.rlo_attachments);
					view.AttachmentImage = (ImageView)convertView.findViewById(R.id.imv_attachment);
					view.AttachmentText = (EmojiconTextView)convertView.findViewById(R.id.txv_attachment);
					view.AttachmentWeb = (WebView)convertView.findViewById(R.id.web_attachment);
					view.Like = (RelativeLayout)convertView.findViewById(R.id.rlo_like);
					view.ButtonLikeIcon = (ImageView)convertView.findViewById(R.id.imv_like);
					view.ButtonLikeText = (TTFTextView)convertView.findViewById(R.id.txv_likes);
					view.ButtonCommentIcon = (ImageView)convertView.findViewById(R.id.imv_comment);
					view.ButtonCommentText = (TTFTextView)convertView.findViewById(R.id.txv_comments);
					view.ButtonVisitorsIcon = (ImageView)convertView.findViewById(R.id.imv_visitors);
					view.ButtonVisitorsText = (TTFTextView)convertView.findViewById(R.id.txv_visitors);
					view.ColorLine = convertView.findViewById(R.id.vline);
					
				}else if(type==PublicWallTypes.TYPE_CHECKIN_LOCATION || type==PublicWallTypes.TYPE_CHECKIN_EVENT){
					
					// Check-in rows add a place image, place name, address and a small calendar
					// block to the shared header and like widgets.
					convertView = inflator.inflate(R.layout.publicwallrow_checkin, null);
					
					view.Row = (RelativeLayout)convertView.findViewById(R.id.rlo_row);
					view.RowTop = (RelativeLayout)convertView.findViewById(R.id.rlo_top);
					view.ProfileImage01 = (ImageView)convertView.findViewById(R.id.imv_profileimage);
					view.Headline = (TTFTextView)convertView.findViewById(R.id.txv_headline);
					view.Subline = (TTFTextView)convertView.findViewById(R.id.txv_bottomline);	
					view.Attachments = (RelativeLayout)convertView.findViewById(R.id.rlo_attachments);
					view.AttachmentImage = (ImageView)convertView.findViewById(R.id.imv_attachment);
					view.AttachmentText = (EmojiconTextView)convertView.findViewById(R.id.txv_attachment);
					view.Like = (RelativeLayout)convertView.findViewById(R.id.rlo_like);
					view.ButtonLikeIcon = (ImageView)convertView.findViewById(R.id.imv_like);
					view.ButtonLikeText = (TTFTextView)convertView.findViewById(R.id.txv_likes);
					view.ButtonCommentIcon = (ImageView)convertView.findViewById(R.id.imv_comment);
					view.ButtonCommentText = (TTFTextView)convertView.findViewById(R.id.txv_comments);
					
					view.CheckinPoiImage = (ImageView)convertView.findViewById(R.id.imv_poiimage);
					view.CheckinPoiName = (TTFTextView)convertView.findViewById(R.id.txv_poiname);
					view.CheckinPoiInfo = (TTFTextView)convertView.findViewById(R.id.txv_poiinfo);
					view.CheckinCalendar = (RelativeLayout)convertView.findViewById(R.id.rlo_calendar);
					view.CheckinCalendarDayname = (TTFTextView)convertView.findViewById(R.id.txv_calendar_dayname);
					view.CheckinCalendarDate = (TTFTextView)convertView.findViewById(R.id.txv_calendar_date);
					view.CheckinCalendarMonthname = (TTFTextView)convertView.findViewById(R.id.txv_calendar_monthname);
					
						}else if(type==PublicWallTypes.TYPE_BANNER){
							
					CommonBase.DebugLog("PublicWallListAdapter", "CREATED BANNER ROW AT " + String.valueOf(position) );
					
					// Banner rows hold only a label and an image slot that the banner manager
					// fills.
					convertView = inflator.inflate(R.layout.publicwallrow_banner, null);
					
					view.Row = (RelativeLayout)convertView.findViewById(R.id.rlo_row);					
					view.Headline = (TTFTextView)convertView.findViewById(R.id.txv_headline);
					view.ProfileImage01 = (ImageView)convertView.findViewById(R.id.imv_profileimage);
					
						}else if(type==PublicWallTypes.TYPE_SPACER){
							
					// Spacer and channel category rows bind no holder fields; the category row is
					// driven by the background scroller set up below.
					convertView = inflator.inflate(R.layout.publicwallrow_spacer, null);
					
						}else if(type==PublicWallTypes.TYPE_CHANNELCATEGORY){
							
					convertView = inflator.inflate(R.layout.channelcategoryscroller, null);
						
						}else if(type==PublicWallTypes.TYPE_RECOMMENDATIONS_USER){
														
			        // User recommendation rows carry seven avatar slots, an action button and an
			        // empty-state block.
			        convertView = inflator.inflate(R.layout.publicwallrow_recommendation_user, null);
					
					view.Row = (RelativeLayout)convertView.findViewById(R.id.rlo_row);
					view.ProfileImage01 = (ImageView)convertView.findViewById(R.id.imv_profileimage1);
					view.ProfileImage02 = (ImageView)convertView.findViewById(R.id.imv_profileimage2);
					view.ProfileImage03 = (ImageView)convertView.findViewById(R.id.imv_profileimage3);
					view.ProfileImage04 = (ImageView)convertView.findViewById(R.id.imv_profileimage4);
					view.ProfileImage05 = (ImageView)convertView.findViewById(R.id.imv_profileimage5);
					view.ProfileImage06 = (ImageView)convertView.findViewById(R.id.imv_profileimage6);
					view.ProfileImage07 = (ImageView)convertView.findViewById(R.id.imv_profileimage7);
					view.ButtonAction = (FrameLayout)convertView.findViewById(R.id.flo_action);
					view.ButtonActionText = (TTFTextView)convertView.findViewById(R.id.txv_action);
					view.EmptyMessage = (RelativeLayout)convertView.findViewById(R.id.rlo_no_profiles);
					
						}else if(type==PublicWallTypes.TYPE_RECOMMENDATIONS_POI){
							
					// POI recommendation rows hold a horizontal scroller with three page blocks,
					// each with an image and three text lines.
					convertView = inflator.inflate(R.layout.publicwallrow_recommendation_poi, null);
					
					view.Row = (RelativeLayout)convertView.findViewById(R.id.rlo_row);
					
					view.PoiRecommendationScroller = (ObservableHoizontalScrollView)convertView.findViewById(R.id.hsv_scroller);
					view.EmptyMessage = (RelativeLayout)convertView.findViewById(R.id.rlo_no_profiles);
					
					view.rlo_profile01 = (RelativeLayout)convertView.findViewById(R.id.rlo_profile01);
					view.imv_profileimage01 = (ImageView)convertView.findViewById(R.id.imv_profileimage01);
					view.txv_headline01 = (TextView)convertView.findViewById(R.id.txv_headline01);
					view.txv_headline01_2 = (TextView)convertView.findViewById(R.id.txv_headline01_2);
					view.txv_headline01_3 = (TextView)convertView.findViewById(R.id.txv_headline01_3);
					view.rlo_profile02 = (RelativeLayout)convertView.findViewById(R.id.rlo_profile02);
					view.imv_profileimage02 = (ImageView)convertView.findViewById(R.id.imv_profileimage02);
					view.txv_headline02 = (TextView)convertView.findViewById(R.id.txv_headline02);
					view.txv_headline02_2 = (TextView)convertView.findViewById(R.id.txv_headline02_2);
					view.txv_headline02_3 = (TextView)convertView.findViewById(R.id.txv_headline02_3);
					view.rlo_profile03 = (RelativeLayout)convertView.findViewById(R.id.rlo_profile03);
					view.imv_profileimage03 = (ImageView)convertView.findViewById(R.id.imv_profileimage03);
					view.txv_headline03 = (TextView)convertView.findViewById(R.id.txv_headline03);
					view.txv_headline03_2 = (TextView)convertView.findViewById(R.id.txv_headline03_2);
					view.txv_headline03_3 = (TextView)convertView.findViewById(R.id.txv_headline03_3);
					
						}else if (type==PublicWallTypes.TYPE_NEWUSERS){
						
					// New-user rows carry five avatar slots, an action button and two empty-state
					// blocks.
					convertView = inflator.inflate(R.layout.publicwallrow_newusers, null);
					
					view.Row = (RelativeLayout)convertView.findViewById(R.id.rlo_row);
					view.ProfileImage01 = (ImageView)convertView.findViewById(R.id.imv_profileimage1);
					view.ProfileImage02 = (ImageView)convertView.findViewById(R.id.imv_profileimage2);
					view.ProfileImage03 = (ImageView)convertView.findViewById(R.id.imv_profileimage3);
					view.ProfileImage04 = (ImageView)convertView.findViewById(R.id.imv_profileimage4);
					view.ProfileImage05 = (ImageView)convertView.findViewById(R.id.imv_profileimage5);
					view.ButtonAction = (FrameLayout)convertView.findViewById(R.id.flo_action);
					view.ButtonActionText = (TTFTextView)convertView.findViewById(R.id.txv_action);
					view.EmptyMessage = (RelativeLayout)convertView.findViewById(R.id.rlo_no_profiles);
					view.EmptyNewUsers = (FrameLayout)convertView.findViewById(R.id.flo_empty);
					
		}
				// queueJob reads LastPosition when its job runs, so it has to be set before the
				// job is queued.
				view.LastPosition = position;				
				// The holder goes into the view tag so the next getView that receives this
				// convertView can reuse it.
				convertView.setTag(view);					
			}
			else {
				view = (PublicWallListViewHolder)convertView.getTag();
				// Recycled banner rows get the current banner size and a black placeholder before
				// the banner manager attaches new content.
				if(type==PublicWallTypes.TYPE_BANNER && view.ProfileImage01!=null){
					CommonBase.DebugLog("PublicWallListAdapter", "REUSED BANNER ROW AT " + String.valueOf(position) );
					RelativeLayout.LayoutParams rlo = (RelativeLayout.LayoutParams)view.ProfileImage01.getLayoutParams();
					rlo.width = _BannerWidth;
					rlo.height = _BannerHeight;
					view.ProfileImage01.setLayoutParams(rlo);
					view.ProfileImage01.setImageResource(R.drawable.black);
				}
				// When the recycled holder last showed another message, or none, the likes,
				// attachments, click target and texts are cleared, so stale content does not show
				// while the new binding runs. For the same message the old content stays and is
				// overwritten in place.
				if(view.LastMessageId==null || (view.LastMessageId!=null && !view.LastMessageId.equals(message.identifier))){
					if(view.Like!=null){view.Like.setVisibility(View.GONE);}
					if(view.Attachments!=null){view.Attachments.setVisibility(View.GONE);}
					if(view.Attachments!=null){view.Attachments.setOnClickListener(null);}
					if(view.AttachmentImage!=null){view.AttachmentImage.destroyDrawingCache();view.AttachmentImage.setImageDrawable(null);}
					if(view.AttachmentText!=null){view.AttachmentText.setText("");}
					if(view.Headline!=null){view.Headline.setText("");}
					if(view.Subline!=null){view.Subline.setText("");}
				}
				view.LastPosition = position;
				// Message is cleared here and set again only at the end of a complete bind.
				// AsyncMatchMe and AsyncReport read the holder's Message, so a row that failed
				// partway through its bind has none.
				view.Message = null;		
				view.Type = type;
			}

			// Keep the category scroller moving
			if(type==PublicWallTypes.TYPE_CHANNELCATEGORY){
				// For channel category rows, a background thread moves the scroller 200 pixels
				// right every two seconds until the activity finishes. The thread is stored in the
				// scroller's tag, so each scroller view gets only one thread even when the row is
				// bound again. The thread stops on any exception, including an interrupt during
				// sleep.
				final HorizontalScrollView hsv_category = (HorizontalScrollView)convertView.findViewById(R.id.hsv_category);  
				  
				    if(hsv_category.getTag()==null){
				    Thread background = new Thread(new Runnable() {
				        public void run() {		  	    	 
				    	   try{
				    		   while(!_Activity.isFinishing()){
			    	    		hsv_category.smoothScrollTo(hsv_category.getScrollX() + 200, 0);
								Thread.sleep(2000);
				    		   }
			    	    	} catch (Exception e) { return; }
				        }
				    });
	
				    hsv_category.setTag(background);
				    background.start();
				    }
			}
			
			if(message!=null){
				// Sets the avatar, the profile click targets and the time and distance subline for
				// every type that uses the shared default or check-in layout.
				if(type==PublicWallTypes.TYPE_DEFAULT || type==PublicWallTypes.TYPE_USERPOSTING || type==PublicWallTypes.TYPE_COMMENT || type==PublicWallTypes.TYPE_COMMENT_PARENT || type==PublicWallTypes.TYPE_CHANNEL || type==PublicWallTypes.TYPE_NEWSPOSTING || type==PublicWallTypes.TYPE_VISIT
						|| type==PublicWallTypes.TYPE_CHECKIN_LOCATION || type==PublicWallTypes.TYPE_CHECKIN_EVENT || type==PublicWallTypes.TYPE_POICREATION || type==PublicWallTypes.TYPE_POIPOSTING || type==PublicWallTypes.TYPE_STATUSUPDATE || type==PublicWallTypes.TYPE_POSTINGLIKE || type==PublicWallTypes.TYPE_POSTINGCOMMENT
						|| type==PublicWallTypes.TYPE_PROFILEUPDATE || type==PublicWallTypes.TYPE_POIRECOMMENDATION || type==PublicWallTypes.TYPE_USERRECOMMENDATION ){
					// Use Profile Image
					if(view.ProfileImage01!=null && (view.LastSenderId==null || (view.LastSenderId!=null && !(view.LastSenderId.equals(message.sender_id))))){
						// Reached only when the sender changed since this holder was last bound,
						// which avoids fetching the same avatar again while scrolling. The image
						// variant comes from _ProfileImageType.
						view.ProfileImage01.setTag(null);
						view.ProfileImage01.destroyDrawingCache();
						view.ProfileImage01.setImageDrawable(null);
						CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(message.sender_id, message.sender_payload, 0, _ProfileImageType), view.ProfileImage01);
					}					
					// The position goes into the tag, and the click listener below reads it back
					// at click time. A recycled view therefore opens the profile of the message it
					// currently shows.
					view.ProfileImage01.setTag(position);
					
					// Opens the sender's profile screen, passing the profile object along when the
					// message already has one loaded.
					view.ProfileImage01.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							FenvebexMessage message = (FenvebexMessage)_Items.get((Integer)v.getTag());
							Intent intent = new Intent(_Activity, ProfileHost.class);
				      		intent.putExtra("REFERENCE", "PublicWall");
							intent.putExtra("profileId", message.sender_id);
			        		intent.putExtra("profileNick", message.sender_name);
			        		intent.putExtra("profilePayloads", "");
			        		intent.putExtra("position", "0");
			        		intent.putExtra("source", "none");
			        		if(message.Profile!=null){
			        			intent.putExtra("FenvebexCustomer", message.Profile);
			        		}
							_Activity.startActivity(intent);
						}
					});	
					
					// RowTop carries the position tag too. Posting-like and posting-comment rows
					// later replace its click listener with one that opens the comment thread.
					view.RowTop.setTag(position);
					
					// The default row-top tap opens the sender's profile, the same as tapping the
					// avatar.
					view.RowTop.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							FenvebexMessage message = (FenvebexMessage)_Items.get((Integer)v.getTag());
							Intent intent = new Intent(_Activity, ProfileHost.class);
				      		intent.putExtra("REFERENCE", "PublicWall");
							intent.putExtra("profileId", message.sender_id);
			        		intent.putExtra("profileNick", message.sender_name);
			        		intent.putExtra("profilePayloads", "");
			        		intent.putExtra("position", "0");
			        		intent.putExtra("source", "none");
			        		if(message.Profile!=null){
			        			intent.putExtra("FenvebexCustomer", message.Profile);
			        		}
							_Activity.startActivity(intent);
						}
					});
					
					// News postings show only the age. Other types add a distance line, but only
					// once the sender profile is loaded; until queueJob fills in message.Profile,
					// the subline shows the age alone.
					if(type==PublicWallTypes.TYPE_NEWSPOSTING){
						view.Subline.setText(GetCreationString(message.created_at_date));
					}else{
						// When both profile coordinates start with 0.00, the profile's own
						// distance text is used even if the message carries a distance. Otherwise
						// the message distance wins and the profile text is the fallback.
						if(message.Profile!=null && message.Profile.geo_lat!=null && message.Profile.geo_lat.startsWith("0.00") && message.Profile.geo_lng!=null && message.Profile.geo_lng.startsWith("0.00")){ 							
							view.Subline.setText(GetCreationString(message.created_at_date) + "\n" + message.Profile.distance_text);
						}else{
						view.Subline.setText(GetCreationString(message.created_at_date) + (message.Profile!=null ? "\n" + (message.distance!=null ? message.distance : message.Profile.distance_text) : ""));
						}
					}
				}
				// The colored side line marks the post category. Types not listed here keep
				// whatever color the view already had.
				if(view.ColorLine!=null){
					if(type==PublicWallTypes.TYPE_USERPOSTING || type==PublicWallTypes.TYPE_COMMENT || type==PublicWallTypes.TYPE_COMMENT_PARENT){
						view.ColorLine.setBackgroundColor(Color.parseColor("#f2d16c"));
					}else if(type==PublicWallTypes.TYPE_NEWSPOSTING){
						view.ColorLine.setBackgroundColor(Color.parseColor("#f4a65b"));
					}else if(type==PublicWallTypes.TYPE_CHECKIN_LOCATION || type==PublicWallTypes.TYPE_CHECKIN_EVENT){
						view.ColorLine.setBackgroundColor(Color.parseColor("#b89cee"));
					}else if(type==PublicWallTypes.TYPE_VISIT){
						view.ColorLine.setBackgroundColor(Color.parseColor("#61cd9b"));
					}else if(type==PublicWallTypes.TYPE_STATUSUPDATE || type==PublicWallTypes.TYPE_PROFILEUPDATE){
						view.ColorLine.setBackgroundColor(Color.parseColor("#80c8e9"));
					}
				}
				if(view.FollowText!=null){
					// The follow marker shows only when ifollow is exactly the string true; any
					// other value hides it.
					if(message.ifollow.equals("true")){
						view.FollowText.setVisibility(View.VISIBLE);
						view.FollowText.setTextColor(view.getResources().getColor(R.color.activeText));
					}else{
						view.FollowText.setVisibility(View.GONE);
						view.FollowText.setTextColor(Color.BLACK);
					}
				}
				
				// Visit rows swap the like and comment controls for the visitors counter. Every
				// other type shows like and comment and hides the visitors counter.
				if(type==PublicWallTypes.TYPE_VISIT){
					// SHOW VISITORS ICON
					if(view.ButtonVisitorsIcon!=null){view.ButtonVisitorsIcon.setVisibility(View.VISIBLE);}
					if(view.ButtonVisitorsText!=null){view.ButtonVisitorsText.setVisibility(View.VISIBLE);}
					if(view.ButtonCommentIcon!=null){view.ButtonCommentIcon.setVisibility(View.GONE);}
					if(view.ButtonCommentText!=null){view.ButtonCommentText.setVisibility(View.GONE);}
					if(view.ButtonLikeIcon!=null){view.ButtonLikeIcon.setVisibility(View.GONE);}
					if(view.ButtonLikeText!=null){view.ButtonLikeText.setVisibility(View.GONE);}					
				}else{
					// HIDE VISITORS ICON
					if(view.ButtonVisitorsIcon!=null){view.ButtonVisitorsIcon.setVisibility(View.GONE);}
					if(view.ButtonVisitorsText!=null){view.ButtonVisitorsText.setVisibility(View.GONE);}
					if(view.ButtonCommentIcon!=null){view.ButtonCommentIcon.setVisibility(View.VISIBLE);}
					if(view.ButtonCommentText!=null){view.ButtonCommentText.setVisibility(View.VISIBLE);}
					if(view.ButtonLikeIcon!=null){view.ButtonLikeIcon.setVisibility(View.VISIBLE);}
					if(view.ButtonLikeText!=null){view.ButtonLikeText.setVisibility(View.VISIBLE);}					
				}
				
				// Banner content comes from the banner manager, which attaches its view to the
				// image slot.
				if(type==PublicWallTypes.TYPE_BANNER){ 
					CommonBase.DebugLog("PublicWallListAdapter", "FILLED BANNER ROW AT " + String.valueOf(position) );
					view.Headline.setText(_Context.getResources().getString(R.string.Advertisement));
					CommonBase.BannerManager.AttachBannerView(view.ProfileImage01,ObderixBannerManager.ProximityOrigin.PUBLICWALL);
				}
								
				// The sponsored header appears only on news postings whose sender has a numeric
				// premium level of 1 or more and whose flags do not contain follow; every other
				// case hides it. A premium level that is not a number throws and lands in the
				// outer catch.
				if(type==PublicWallTypes.TYPE_NEWSPOSTING && view.HeaderText!=null){
					if(message.Profile!=null && message.Profile.premiumLevel!=null
							&& !message.Profile.premiumLevel.equals("") && !message.Profile.flagstatus.contains("follow")){
						int level = Integer.parseInt(message.Profile.premiumLevel);
						if(level>=1){
							view.HeaderText.setVisibility(View.VISIBLE);
							view.HeaderText.setText(_Activity.getResources().getString(R.string.public_wall_body_sponsored_post));
						}else if(view.HeaderText!=null){
							view.HeaderText.setVisibility(View.GONE);
						}
					}else if(view.HeaderText!=null){
						view.HeaderText.setVisibility(View.GONE);
					}
				}else{
					if(view.HeaderText!=null){ view.HeaderText.setVisibility(View.GONE); }	
				}
				
				// Sets the headline text and click targets. Check-in rows get their own text at
				// the end. The types excluded by the next condition share one branch that can add
				// an advertisement marker. The remaining types each get a specific phrase.
				if(type!=PublicWallTypes.TYPE_CHECKIN_LOCATION && type!=PublicWallTypes.TYPE_CHECKIN_EVENT){
					if(type!=PublicWallTypes.TYPE_USERPOSTING && type!=PublicWallTypes.TYPE_STATUSUPDATE && type!=PublicWallTypes.TYPE_POICREATION && type!=PublicWallTypes.TYPE_POIPOSTING && type!=PublicWallTypes.TYPE_COMMENT_PARENT && type!=PublicWallTypes.TYPE_COMMENT && type!=PublicWallTypes.TYPE_CHANNEL){
						if(type==PublicWallTypes.TYPE_PROFILEUPDATE){
							view.Headline.setTag(position);
					    	// Profile update headline: the bold sender name followed by the
					    	// profile-posting phrase. Tapping it opens the sender's profile.
					    	view.Headline.setText(Html.fromHtml("<b>" + message.sender_name + "</b> " + _Context.getResources().getString(R.string.public_wall_body_profile_posting)));
					    	view.Headline.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									FenvebexMessage message = (FenvebexMessage)_Items.get((Integer)v.getTag());
									Intent intent = new Intent(_Activity, ProfileHost.class);
						      		intent.putExtra("REFERENCE", "PublicWall");
									intent.putExtra("profileId", message.sender_id);
					        		intent.putExtra("profileNick", message.sender_name);
					        		intent.putExtra("profilePayloads", "");
					        		intent.putExtra("position", "0");
					        		intent.putExtra("source", "none");
					        		if(message.Profile!=null){
					        			intent.putExtra("FenvebexCustomer", message.Profile);
					        		}
									_Activity.startActivity(intent);
								}
							});
						}else if(type==PublicWallTypes.TYPE_POSTINGLIKE){
							view.Headline.setTag(position);
							// Quoted text is cut to 20 characters plus an ellipsis. A 25-character
							// post shows its first 20 characters and three dots; shorter text and
							// null pass through unchanged.
							view.Headline.setText(Html.fromHtml("<b>" + message.sender_name + "</b>" + " " + _Context.getResources().getString(R.string.public_wall_body_like_posting) + ": \""
									+ ((message.textPayload!=null && message.textPayload.length()>20) ? message.textPayload.substring(0, 20) + "..." : message.textPayload) + "\""));
							// The headline, and the row top below, open the comment thread of the
							// liked post. They use child_id as the message and recipient_id as its
							// original sender, not this message's own identifier and sender.
							view.Headline.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									FenvebexMessage message = (FenvebexMessage)_Items.get((Integer)v.getTag());
									HashMap<String, Object> arguments = new HashMap<String, Object>();
									arguments.put("messageId", message.child_id);
									arguments.put("originalSenderId", message.recipient_id);
									((SlidingWrapper)CommonBase.SlideWrapper).LoadContent("PublicWallComments", arguments);
								}
							});
							// Replaces the profile listener set on RowTop earlier and uses the
							// position tag placed there.
							view.RowTop.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									FenvebexMessage message = (FenvebexMessage)_Items.get((Integer)v.getTag());
									HashMap<String, Object> arguments = new HashMap<String, Object>();
									arguments.put("messageId", message.child_id);
									arguments.put("originalSenderId", message.recipient_id);
									((SlidingWrapper)CommonBase.SlideWrapper).LoadContent("PublicWallComments", arguments);
								}
							});
						}else if(type==PublicWallTypes.TYPE_POSTINGCOMMENT){
				    		// Any premium level other than the string 0 turns the follow marker
				    		// into an advertisement label.
				    		if(message.Profile!=null && !message.Profile.premiumLevel.equals("0") && view.FollowText!=null){
				    			view.FollowText.setVisibility(View.VISIBLE);
				    			view.FollowText.setText(_Context.getResources().getString(R.string.Advertisement));
				    		}
							view.Headline.setTag(position);
							view.Headline.setText(Html.fromHtml("<b>" + message.sender_name + "</b>" + " " + _Context.getResources().getString(R.string.public_wall_body_comment_posting) + ": \""
									+ ((message.textPayload!=null && message.textPayload.length()>20) ? message.textPayload.substring(0, 20) + "..." : message.textPayload) + "\""));
							view.Headline.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									FenvebexMessage message = (FenvebexMessage)_Items.get((Integer)v.getTag());
									HashMap<String, Object> arguments = new HashMap<String, Object>();
									arguments.put("messageId", message.child_id);
									arguments.put("originalSenderId", message.recipient_id);
									((SlidingWrapper)CommonBase.SlideWrapper).LoadContent("PublicWallComments", arguments);
								}
							});
							view.RowTop.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									FenvebexMessage message = (FenvebexMessage)_Items.get((Integer)v.getTag());
									HashMap<String, Object> arguments = new HashMap<String, Object>();
									arguments.put("messageId", message.child_id);
									arguments.put("originalSenderId", message.recipient_id);
									((SlidingWrapper)CommonBase.SlideWrapper).LoadContent("PublicWallComments", arguments);
								}
							});
						}else if(type==PublicWallTypes.TYPE_NEWSPOSTING){
				    		if(message.Profile!=null && !message.Profile.premiumLevel.equals("0") && view.FollowText!=null){
				    			view.FollowText.setVisibility(View.VISIBLE);
				    			view.FollowText.setText(_Context.getResources().getString(R.string.Advertisement));
				    		}
				    		view.Headline.setTag(position);
					    	// The news headline reuses the user-posting phrase and opens the
					    	// sender's profile on tap.
					    	view.Headline.setText(Html.fromHtml("<b>" + message.sender_name + "</b> " + _Context.getResources().getString(R.string.public_wall_body_user_posting)));
					    	view.Headline.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									FenvebexMessage message = (FenvebexMessage)_Items.get((Integer)v.getTag());
									Intent intent = new Intent(_Activity, ProfileHost.class);
						      		intent.putExtra("REFERENCE", "PublicWall");
									intent.putExtra("profileId", message.sender_id);
					        		intent.putExtra("profileNick", message.sender_name);
					        		intent.putExtra("profilePayloads", "");
					        		intent.putExtra("position", "0");
					        		intent.putExtra("source", "none");
					        		if(message.Profile!=null){
					        			intent.putExtra("FenvebexCustomer", message.Profile);
					        		}
									_Activity.startActivity(intent);
								}
							});
						}else if(type!=PublicWallTypes.TYPE_POIRECOMMENDATION && type!=PublicWallTypes.TYPE_USERRECOMMENDATION){
							// Among the remaining types, only visit rows set a headline here, and
							// their like area opens the visitors screen. Other types that reach
							// this branch, such as banners, leave the headline as it was.
							if(type==PublicWallTypes.TYPE_VISIT){
								view.Like.setVisibility(View.VISIBLE);
								view.Like.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										((SlidingWrapper)CommonBase.SlideWrapper).LoadContent("Visitors");
									}
								});
								view.Headline.setTag(position);
						    	view.Headline.setText(Html.fromHtml("<b>" + message.sender_name + "</b> " + _Context.getResources().getString(R.string.public_wall_body_visit_posting)));
						    	view.Headline.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										FenvebexMessage message = (FenvebexMessage)_Items.get((Integer)v.getTag());
										Intent intent = new Intent(_Activity, ProfileHost.class);
							      		intent.putExtra("REFERENCE", "PublicWall");
										intent.putExtra("profileId", message.sender_id);
						        		intent.putExtra("profileNick", message.sender_name);
						        		intent.putExtra("profilePayloads", "");
						        		intent.putExtra("position", "0");
						        		intent.putExtra("source", "none");
						        		if(message.Profile!=null){
						        			intent.putExtra("FenvebexCustomer", message.Profile);
						        		}
										_Activity.startActivity(intent);
									}
								});
							}
						}else{
				    		// USER RECOMMEND USER
				    		view.Headline.setTag(position);
					    	view.Headline.setText(Html.fromHtml("<b>" + message.sender_name + "</b> " + _Context.getResources().getString(R.string.public_wall_body_user_recommend_posting)));
					    	view.Headline.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									FenvebexMessage message = (FenvebexMessage)_Items.get((Integer)v.getTag());
									Intent intent = new Intent(_Activity, ProfileHost.class);
						      		intent.putExtra("REFERENCE", "PublicWall");
									intent.putExtra("profileId", message.sender_id);
					        		intent.putExtra("profileNick", message.sender_name);
					        		intent.putExtra("profilePayloads", "");
					        		intent.putExtra("position", "0");
					        		intent.putExtra("source", "none");
					        		if(message.Profile!=null){
					        			intent.putExtra("FenvebexCustomer", message.Profile);
					        		}
									_Activity.startActivity(intent);
								}
							});	
						}
					}else{
			    		if(message.Profile!=null && !message.Profile.premiumLevel.equals("0") && view.FollowText!=null){
			    			view.FollowText.setVisibility(View.VISIBLE);
			    			view.FollowText.setText(_Context.getResources().getString(R.string.Advertisement));
			    		}
						// Posting, status, place, comment and channel rows share this branch; the
						// headline position tag is set once for all of them.
						view.Headline.setTag(position);
						if(type==PublicWallTypes.TYPE_USERPOSTING){
					    	view.Headline.setText(Html.fromHtml("<b>" + message.sender_name + "</b> " + _Context.getString(R.string.public_wall_body_user_posting)));
						}else if(type==PublicWallTypes.TYPE_STATUSUPDATE){
				    		// USER CHANGED STATUS
							try{
								// The status text comes from the synced status dictionary, keyed
								// by the message's status field. An unknown key leaves the
								// headline unchanged, and lookup errors are only logged.
								String status = CommonBase.CurrentSync.GetStatusDictionary().get(message.i_customerstatus);
								if(status!=null){
									view.Headline.setText(Html.fromHtml("<b>" + message.sender_name + "</b> " + _Context.getResources().getString(R.string.public_wall_body_status_posting) + " " + status));
								}
							}catch(Exception e){
								CommonBase.DebugLog("PublicWallListAdapter", e);
							}
						}else{
							// Place, comment and channel rows show the bold sender name alone.
							view.Headline.setText(Html.fromHtml("<b>" + message.sender_name + "</b>"));
						}
						view.Headline.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								FenvebexMessage message = (FenvebexMessage)_Items.get((Integer)v.getTag());
								Intent intent = new Intent(_Activity, ProfileHost.class);
					      		intent.putExtra("REFERENCE", "PublicWall");
								intent.putExtra("profileId", message.sender_id);
				        		intent.putExtra("profileNick", message.sender_name);
				        		intent.putExtra("profilePayloads", "");
				        		intent.putExtra("position", "0");
				        		intent.putExtra("source", "none");
				        		if(message.Profile!=null){
				        			intent.putExtra("FenvebexCustomer", message.Profile);
				        		}
								_Activity.startActivity(intent);
							}
						});
					}
				}else{
					// Check-in rows always use the check-in phrase.
					view.Headline.setTag(position);
			    	view.Headline.setText(Html.fromHtml("<b>" + message.sender_name + "</b> " + _Context.getResources().getString(R.string.public_wall_body_checkin_posting)));
			    	view.Headline.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							FenvebexMessage message = (FenvebexMessage)_Items.get((Integer)v.getTag());
							Intent intent = new Intent(_Activity, ProfileHost.class);
				      		intent.putExtra("REFERENCE", "PublicWall");
							intent.putExtra("profileId", message.sender_id);
			        		intent.putExtra("profileNick", message.sender_name);
			        		intent.putExtra("profilePayloads", "");
			        		intent.putExtra("position", "0");
			        		intent.putExtra("source", "none");
			        		if(message.Profile!=null){
			        			intent.putExtra("FenvebexCustomer", message.Profile);
			        		}
							_Activity.startActivity(intent);
						}
					});			    	
				}
				// Like and comment counters for the post types that support likes. The icon
				// follows ilike, and both counters are formatted from message fields, so after
				// AsyncLike updates topcount a redraw shows the new number.
				if(type==PublicWallTypes.TYPE_USERPOSTING || type==PublicWallTypes.TYPE_NEWSPOSTING || type==PublicWallTypes.TYPE_POIPOSTING || type==PublicWallTypes.TYPE_PROFILEUPDATE || type==PublicWallTypes.TYPE_CHECKIN_LOCATION || type==PublicWallTypes.TYPE_CHECKIN_EVENT || type==PublicWallTypes.TYPE_STATUSUPDATE){
					
					// SHOW LIKE BUTTON
					view.Like.setVisibility(View.VISIBLE);					
					
					// Compares with the exact string true, which is what AsyncLike writes.
					if(message.ilike.equals("true")){
						view.ButtonLikeIcon.setImageResource(R.drawable.publicwall_like_active);
					}else{
						view.ButtonLikeIcon.setImageResource(R.drawable.publicwall_like);
					}
										
			    	view.ButtonLikeIcon.setTag(position);
			    	// A like tap starts AsyncLike for the message at the stored position and,
			    	// alongside it, the tooltip check for the walllike key.
			    	view.ButtonLikeIcon.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							FenvebexMessage message = (FenvebexMessage)_Items.get((Integer)v.getTag());
							AsyncLike likeTask = new AsyncLike();
							likeTask.execute(message);
							AsyncTooltipCheck tooltipCheck = new AsyncTooltipCheck();
							tooltipCheck.execute((SlidingWrapper)CommonBase.SlideWrapper, "walllike");
						}
					});	
			    	// The like and comment strings are format patterns filled with the count
			    	// strings topcount and comment_count.
			    	view.ButtonLikeText.setText(String.format(_Context.getResources().getString(R.string.public_wall_liked), message.topcount));
			    	view.ButtonLikeText.setTag(position);
			    	view.ButtonLikeText.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							FenvebexMessage message = (FenvebexMessage)_Items.get((Integer)v.getTag());
							HashMap<String, Object> arguments = new HashMap<String, Object>();
							arguments.put("messageId", message.identifier);
							arguments.put("originalSenderId", message.sender_id);
							arguments.put("FenvebexMessage", CommonBase.CloneSerializeableObject(message));
							// the likes of a post show who liked it
							((SlidingWrapper)CommonBase.SlideWrapper).LoadContent("MessageLikes", arguments);
						}
					});						    	
			    	view.ButtonCommentText.setText(String.format(_Context.getResources().getString(R.string.public_wall_commented), message.comment_count));
			    	view.ButtonCommentText.setTag(position);
			    	view.ButtonCommentText.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							FenvebexMessage message = (FenvebexMessage)_Items.get((Integer)v.getTag());
							HashMap<String, Object> arguments = new HashMap<String, Object>();
							arguments.put("messageId", message.identifier);
							arguments.put("originalSenderId", message.sender_id);
							arguments.put("FenvebexMessage", CommonBase.CloneSerializeableObject(message));
							((SlidingWrapper)CommonBase.SlideWrapper).LoadContent("PublicWallComments", arguments);
						}
					});						    	
				}
				
				// Attachment area for postings, comments, profile updates and news. The payload
				// field is a descriptor string checked by substring: image, vstream, text and html
				// each switch on a part. The flags set here decide at the end whether the
				// attachment block is shown.
				if(type == PublicWallTypes.TYPE_USERPOSTING || type == PublicWallTypes.TYPE_COMMENT || type == PublicWallTypes.TYPE_PROFILEUPDATE || type == PublicWallTypes.TYPE_COMMENT_PARENT || type == PublicWallTypes.TYPE_NEWSPOSTING){
					
					// Check if additional infos in payload available
					if(!message.payload.contains("image")){
						// The image view is hidden when the descriptor lacks image; a view that is
						// gone receives no taps, so its old listener does not fire.
						view.HasAttachmentImage = false;
						view.AttachmentImage.setVisibility(View.GONE);
					}else{			
						// The flag, rather than the view state, tells the final step that an image
						// is present.
						view.HasAttachmentImage = true;				
						view.AttachmentImage.setVisibility(View.VISIBLE);
						CommonBase.ImageLoader_2.displayImage(CommonBase.GetMessagePayloadUrl(message.identifier, message.publicUser, _MessageImageType), view.AttachmentImage, CommonBase.MessageImageLoaderOptions);
						view.AttachmentImage.setTag(position);
						// For news postings, an image tap is gated by premium level: level 2 needs
						// a subscription to the sender, any other level passes, and a missing
						// profile denies access. An allowed tap opens the first link in the text
						// if any, otherwise the additionalinfo link, otherwise the full-size image
						// viewer.
						view.AttachmentImage.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								try{
									FenvebexMessage message = (FenvebexMessage)_Items.get((Integer)v.getTag());
									if(message.WallType==PublicWallTypes.TYPE_NEWSPOSTING){
										 // CHECK IF PREMIUM
						                 boolean canAccess = false;
						                 if(message.Profile!=null){
						                	   if(message.Profile.premiumLevel.equals("2")){
						                		   canAccess = CommonBase.CurrentSync.IsSubscriptedTo(null, message.Profile.identifier, null);
							                   }else{
							                	   canAccess = true;
							                   }
						                 }
						                 if(canAccess){
						                	 if(message.Profile!=null){
									    		if(message.payload.contains("text")){
									    			ArrayList lnks = CommonBase.PullLinks(message.textPayload);
							    					if(lnks!=null && lnks.size()>0){
							    						Intent give = new Intent(_Activity, WebViewer.class);
							    						give.putExtra("url", lnks.get(0).toString());
							    						_Activity.startActivity(give);
							    					}else{
									    				Intent intent = new Intent(_Activity, ChatAttachmentImage.class);
									    				intent.putExtra("REFERENCE", "PublicWall");
											    	    intent.putExtra("message_id", message.identifier);
											    	    _Activity.startActivity(intent);
							    					}
									    		}else{
									    			// An additionalinfo value that starts with the
									    			// wall's own message prefix is not opened in the web
									    			// viewer; the image viewer opens instead.
									    			if(message.additionalinfo!=null && !(message.additionalinfo.equals("")) && !message.additionalinfo.startsWith("http://www.socialwall.example/mobile/PublicWallMessage/")){
									    				Intent give = new Intent(_Activity, WebViewer.class);
									    				give.putExtra("url", message.additionalinfo);				    		
														_Activity.startActivity(give);
								        			}else{	
									    				Intent intent = new Intent(_Activity, ChatAttachmentImage.class);
									    				intent.putExtra("REFERENCE", "PublicWall");
											    	    intent.putExtra("message_id", message.identifier);
											    	    _Activity.startActivity(intent);
									    			}
								        		}
									    	}
						                 }else{
						                	 // Without access, a dialog offers the premium
						                	 // channel. Confirming opens the goodies screen in
						                	 // channel mode with the payload the dialog returns.
						                	 PremiumChannelDialog dlg = new PremiumChannelDialog(_Activity, message.Profile.identifier, message.Profile.nickname, message.Profile.additionalinfo);
						                     dlg.setOnButtonListener(new PremiumChannelDialog.ButtonListener() {
						                         public void onClicked(Dialog dialog, boolean okButton, String payload){					                        	
						                          	dialog.dismiss();
						                         	if(okButton){
						                         		HashMap<String, Object> args = new HashMap<String, Object>();
						              		       		args.put("MODE", "CHANNELS");
						              		       		args.put("CHANNEL", payload);
						              		       		((SlidingWrapper)CommonBase.SlideWrapper).LoadContent("Goodies", args);					
						             		       		}
						         	        		}
							                    });
							                 dlg.Show();    
						                 }			        						        		
									}else{
										// Non-news rows skip the premium check and use the same
										// order: a link in the text, then additionalinfo, then the
										// image viewer.
										if(message.payload.contains("text")){
								    		ArrayList lnks = CommonBase.PullLinks(message.textPayload);
									    	if(lnks!=null && lnks.size()>0){
										    	Intent give = new Intent(_Activity, WebViewer.class);
										    	give.putExtra("url", lnks.get(0).toString());
										    	_Activity.startActivity(give);
									        }else{
									        	Intent intent = new Intent(_Activity, ChatAttachmentImage.class);
										    	intent.putExtra("REFERENCE", "PublicWall");
										    	intent.putExtra("message_id", message.identifier);
										    	_Activity.startActivity(intent);
									        }
										}else{
											if(message.additionalinfo!=null && !(message.additionalinfo.equals("")) && !message.additionalinfo.startsWith("http://www.socialwall.example/mobile/PublicWallMessage/")){
							        			Intent give = new Intent(_Activity, WebViewer.class);
							        			give.putExtra("url", message.additionalinfo);				    		
												_Activity.startActivity(give);
											}else{	
								        		Intent intent = new Intent(_Activity, ChatAttachmentImage.class);
										    	intent.putExtra("REFERENCE", "PublicWall");
										    	intent.putExtra("message_id", message.identifier);
										    	_Activity.startActivity(intent);
							        		}
										}
									}
								}catch(Exception e){
									CommonBase.DebugLog("PublicWallListAdapter", e);
								}									
							}
						});
					}
					
					// Video attachments reuse the image slot to show a poster picture. This runs
					// after the image branch, so when the descriptor names both, this click
					// listener replaces the image one. It does not set HasAttachmentImage.
					if(message.payload.contains("vstream")){
						view.AttachmentImage.setVisibility(View.VISIBLE);
						CommonBase.ImageLoader_2.displayImage(CommonBase.GetMessagePayloadUrl(message.identifier, message.publicUser, "poster_pic"), view.AttachmentImage, CommonBase.MessageImageLoaderOptions);
						view.AttachmentImage.setTag(position);
						view.AttachmentImage.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								try{
									FenvebexMessage message = (FenvebexMessage)_Items.get((Integer)v.getTag());
									// CHECK IF PREMIUM
					                 boolean canAccess = false;
					                 // Uses the same premium gate as images; an allowed tap opens
					                 // the video player screen for this message.
					                 if(message.Profile!=null){
					                	   if(message.Profile.premiumLevel.equals("2")){
					                		   canAccess = CommonBase.CurrentSync.IsSubscriptedTo(null, message.Profile.identifier, null);
						                   }else{
						                	   canAccess = true;
						                   }
					                 }
					                 if(canAccess){
					    				Intent intent = new Intent(_Activity, ChatAttachmentVStream.class);
							    		intent.putExtra("REFERENCE", "PublicWall");
							    	    intent.putExtra("message_id", message.identifier);
							    	    _Activity.startActivity(intent);
					    				 
					                 }else{
					                	 PremiumChannelDialog dlg = new PremiumChannelDialog(_Activity, message.Profile.identifier, message.Profile.nickname, message.Profile.additionalinfo);
					                     dlg.setOnButtonListener(new PremiumChannelDialog.ButtonListener() {
					                         public void onClicked(Dialog dialog, boolean okButton, String payload){					                        	
					                          	dialog.dismiss();
					                         	if(okButton){
					                         		HashMap<String, Object> args = new HashMap<String, Object>();
					              		       		args.put("MODE", "CHANNELS");
					              		       		args.put("CHANNEL", payload);
					              		       		((SlidingWrapper)CommonBase.SlideWrapper).LoadContent("Goodies", args);					
					             		       		}
					         	        		}
						                    });
						                 dlg.Show();    
					                 }			        						        		
					
								}catch(Exception e){ 
									CommonBase.DebugLog("PublicWallListAdapter", e);
								}								
							}					
						});
					}
					
					// Without text, both the text view and the web view are hidden and the text is
					// cleared, so a recycled row shows no old text.
					if(!message.payload.contains("text")){
						view.HasAttachmentText = false;
						view.AttachmentText.setVisibility(View.GONE);
						view.AttachmentText.setText("");
						view.AttachmentWeb.setVisibility(View.GONE);
					}else{
						// HasAttachmentText is set for both the html and the plain text path.
						view.HasAttachmentText = true;			    	
				    	// HTML text renders in the web view with JavaScript and plugins off. The
				    	// web view tag remembers the last loaded HTML, so the page reloads only
				    	// when the text changes, not on every bind.
				    	if(message.payload.contains("html")){
				    		view.HasAttachmentText = true;			    	
				    		view.AttachmentWeb.setVisibility(View.VISIBLE);
				    		view.AttachmentText.setVisibility(View.GONE);
							view.AttachmentWeb.getSettings().setJavaScriptEnabled(false);
							view.AttachmentWeb.getSettings().setPluginState(WebSettings.PluginState.OFF);  
							view.AttachmentWeb.setWebChromeClient(new WebChromeClient());	
							if(view.AttachmentWeb.getTag()==null || (view.AttachmentWeb.getTag()!=null && !view.AttachmentWeb.getTag().toString().equals(message.textPayload)) ){
								view.AttachmentWeb.loadDataWithBaseURL(null, message.textPayload, "text/html", "UTF-8", null);
								view.AttachmentWeb.setTag(message.textPayload);
							}							
							final int htmlPosition = position;
							if(message.additionalinfo!=null && !(message.additionalinfo.equals(""))){
								// Acts on action 1, which is MotionEvent.ACTION_UP, and uses the
								// bind-time position captured in htmlPosition instead of a tag.
								// Returning false for other actions, or when nothing opens, lets
								// the web view handle the touch itself, for example to scroll.
								view.AttachmentWeb.setOnTouchListener(new View.OnTouchListener() {						
								    @Override						    			
								    public boolean onTouch(View v, MotionEvent event) {	
								    	if(event.getAction()==1){
								    		try{
										    	FenvebexMessage message = (FenvebexMessage)_Items.get(htmlPosition);
										    	if(message.WallType==PublicWallTypes.TYPE_NEWSPOSTING){
									        		 // CHECK IF PREMIUM
									                 boolean canAccess = false;
									                 if(message.Profile!=null){
									                	   if(message.Profile.premiumLevel.equals("2")){
									                		   canAccess = CommonBase.CurrentSync.IsSubscriptedTo(null, message.Profile.identifier, null);
										                   }else{
										                	   canAccess = true;
										                   }
									                 }
									                 if(canAccess){
									                	 Intent give = new Intent(_Activity, WebViewer.class);
										        		 give.putExtra("url", message.additionalinfo);
										        		_Activity.startActivity(give);
										        		 // Returning true marks the tap as handled, so the
										        		 // web view does not process it as well.
										        		 return true;
									                 }else{
									                	 PremiumChannelDialog dlg = new PremiumChannelDialog(_Activity, message.Profile.identifier, message.Profile.nickname, message.Profile.additionalinfo);
									                     dlg.setOnButtonListener(new PremiumChannelDialog.ButtonListener() {
									                         public void onClicked(Dialog dialog, boolean okButton, String payload){					                        	
									                          	dialog.dismiss();
									                         	if(okButton){
									                         		HashMap<String, Object> args = new HashMap<String, Object>();
									              		       		args.put("MODE", "CHANNELS");
									              		       		args.put("CHANNEL", payload);
									              		       		((SlidingWrapper)CommonBase.SlideWrapper).LoadContent("Goodies", args);					
									             		       		}
									         	        		}
										                    });
										                 dlg.Show();  
										                 return true;
									                 }
										    	}else{
												    	ArrayList lnks = CommonBase.PullLinks(message.textPayload);
												    	if(lnks!=null && lnks.size()>0){
												    		Intent give = new Intent(_Activity, WebViewer.class);
												    		give.putExtra("url", lnks.get(0).toString());
												    		_Activity.startActivity(give);
												    		return true;
												    	}
										    	}
								    		}catch(Exception e){ CommonBase.DebugLog("PublicWallListAdapter", e); }
								    	}
								         return false;						          
								    }
								});	
							}else{
								// Without additionalinfo the listener is removed, so a handler
								// left from an earlier message does not fire.
								view.AttachmentWeb.setOnTouchListener(null);
							}
						}else{
					    	// Plain text path. For news postings the text is parsed as HTML, and a
					    	// read-more line in the highlight color is appended when there is an
					    	// additionalinfo value or a link in the text. Other types show the raw
					    	// text.
					    	view.AttachmentText.setVisibility(View.VISIBLE);
							view.AttachmentText.setLinkTextColor(_Context.getResources().getColor(R.color.defaultText));
					    	ArrayList lnks = CommonBase.PullLinks(message.textPayload);				    	
					    	if(type == PublicWallTypes.TYPE_NEWSPOSTING){
					    		if( (message.additionalinfo!=null && !(message.additionalinfo.equals(""))) || (lnks.size()>0) ){
					    			view.AttachmentText.setText(Html.fromHtml(message.textPayload + "<br/>" + "<font color=\"" + view.getResources().getString(R.string.highlightcolor) + "\">" + _Context.getResources().getString(R.string.read_more) + "</font>"));
					    		}else{
					    			view.AttachmentText.setText(Html.fromHtml(message.textPayload));
					    		}
				    		}else{
				    			view.AttachmentText.setText(message.textPayload);
				    		}
				    		// Link clicking is turned off and the movement method removed before
				    		// Linkify runs. With linksClickable false, Linkify only styles the
				    		// URLs and installs no link movement method, so taps reach the click
				    		// listener set below.
				    		view.AttachmentText.setLinksClickable(false);
				    		view.AttachmentText.setMovementMethod(null);
				    		Linkify.addLinks(view.AttachmentText, Linkify.ALL);
				    	
					    	if(lnks!=null && lnks.size()>0){  						    		
						    	// When the first link is a YouTube link, the web view shows a
						    	// cover image for that video id, and a tap opens the link in the
						    	// web viewer. JavaScript and plugins are enabled on this path,
						    	// unlike the HTML path above.
						    	String ytId = CommonBase.GetYoutubeVideoId(lnks.get(0).toString());						    
						    	if(ytId!=null && !ytId.equals("")){
								    int imgwidth = CommonBase.DevicePixelWidth/4;
								    String html = "<div style=\"width: 100%;\"><img width=\"100%\" src=\"http://www.socialwall.example/youtubecover?videoid=" + ytId + "\" /></div>";	
						    		view.AttachmentWeb.getSettings().setJavaScriptEnabled(true);
									view.AttachmentWeb.getSettings().setPluginState(WebSettings.PluginState.ON);  
									view.AttachmentWeb.setWebChromeClient(new WebChromeClient());
						    		// The tag holds the link whose cover was loaded, so the cover
						    		// loads again only for a different link. The touch handler
						    		// reads the link back from the same tag.
						    		if(view.AttachmentWeb.getTag()==null || (view.AttachmentWeb.getTag()!=null && !view.AttachmentWeb.getTag().toString().equals(lnks.get(0).toString())) ){
						    			view.AttachmentWeb.loadData(html, "text/html", "UTF8");
						    		}						    		
						    		view.AttachmentWeb.setVisibility(View.VISIBLE);
						    		view.AttachmentWeb.setTag((Object)lnks.get(0).toString());				
						    		view.AttachmentWeb.setClickable(true);
								    view.AttachmentWeb.setOnTouchListener(new View.OnTouchListener() {						
									    @Override						    			
									    public boolean onTouch(View v, MotionEvent event) {	
									    	if(event.getAction()==1){
									    		// Opens the link stored in the web view tag at touch
									    		// time.
									    		Intent give = new Intent(_Activity, WebViewer.class);
									    		give.putExtra("url", v.getTag().toString());
									    		_Activity.startActivity(give);
									    		return true;
									    	}
									         return false;						          
									    }
									});						    		
						    	}else{
						    		// Links that are not videos, and text without links, hide the
						    		// web view.
						    		view.AttachmentWeb.setVisibility(View.GONE);
						    	}
						    }else{
						    	view.AttachmentWeb.setVisibility(View.GONE);
						    }
					    	
					    	// The text tap handler reads the message at click time through the
					    	// position tag.
					    	view.AttachmentText.setTag(position);
					    	view.AttachmentText.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									try{
										FenvebexMessage message = (FenvebexMessage)_Items.get((Integer)v.getTag());
										// For news and comment-parent rows, the premium gate runs
										// first; then an additionalinfo value wins over a link
										// found in the text, and if neither exists nothing opens.
										// Other row types open the first link in the text, if
										// there is one.
										if(message.WallType==PublicWallTypes.TYPE_NEWSPOSTING || message.WallType==PublicWallTypes.TYPE_COMMENT_PARENT){
											 String link = null;
											 // CHECK IF PREMIUM
							                 boolean canAccess = false;
							                 if(message.Profile!=null){
							                	   if(message.Profile.premiumLevel.equals("2")){
							                		   canAccess = CommonBase.CurrentSync.IsSubscriptedTo(null, message.Profile.identifier, null);
								                   }else{
								                	   canAccess = true;
								                   }
							                 }
							                 if(canAccess){
							        			// An empty additionalinfo counts as missing.
							        			if(message.additionalinfo!=null && !(message.additionalinfo.equals(""))){ link = message.additionalinfo; }
							            		if(link==null){
								            		ArrayList lnks = CommonBase.PullLinks(message.textPayload);
									    	    	if(lnks!=null && lnks.size()>0){
									    	    		link = lnks.get(0).toString();
									    	        }
							            		}
												if(link!=null){
								    		    	Intent give = new Intent(_Activity, WebViewer.class);
								    		    	give.putExtra("url", link);
								    		    	_Activity.startActivity(give);		
												}
							                 }else{
							                	 PremiumChannelDialog dlg = new PremiumChannelDialog(_Activity, message.Profile.identifier, message.Profile.nickname, message.Profile.additionalinfo);
							                     dlg.setOnButtonListener(new PremiumChannelDialog.ButtonListener() {
							                         public void onClicked(Dialog dialog, boolean okButton, String payload){					                        	
							                          	dialog.dismiss();
							                         	if(okButton){
							                         		HashMap<String, Object> args = new HashMap<String, Object>();
							              		       		args.put("MODE", "CHANNELS");
							              		       		args.put("CHANNEL", payload);
							              		       		((SlidingWrapper)CommonBase.SlideWrapper).LoadContent("Goodies", args);					
							             		       		}
							         	        		}
								                    });
								                 dlg.Show();    
							                 }			        						        		
										}else{
									    	ArrayList lnks = CommonBase.PullLinks(message.textPayload);
									    	if(lnks!=null && lnks.size()>0){
									    		Intent give = new Intent(_Activity, WebViewer.class);
									    		give.putExtra("url", lnks.get(0).toString());
									    		_Activity.startActivity(give);
									        }
										}
									}catch(Exception e){ CommonBase.DebugLog("PublicWallListAdapter", e); }
								}
							});						    										    	
						}						
					}									
				
					// Nothing in this block hides the area. Hiding comes from the reset in the
					// recycle path when the message changes.
					if(view.HasAttachmentImage || view.HasAttachmentText){ view.Attachments.setVisibility(View.VISIBLE); }
				}
				
				// INITIALIZE RECOMMENDATIONS
				if(type==PublicWallTypes.TYPE_RECOMMENDATIONS_USER){

					// For user recommendations, the empty message hides once six or more profiles
					// exist. With fewer it shows, unless the holder's StartUp flag is set.
					// queueJob pads a fetched list to exactly seven entries, using nulls for
					// missing ones.
					try{
					    // SHOW
						if(message.Profiles!=null && message.Profiles.size()>=6){
							view.EmptyMessage.setVisibility(View.GONE);
					    }else{
					    	if(!view.StartUp){
					    		view.EmptyMessage.setVisibility(View.VISIBLE);					    		
					    	}
					    }				
						
				    	view.ButtonActionText.setText(R.string.public_wall_all_users);
				    	// The action button opens the community user list.
				    	view.ButtonAction.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
				    			HashMap<String, Object> params = new HashMap<String, Object>();
								params.put("REFERENCE", "PublicWall");
								((SlidingWrapper)_Activity).LoadContent("CommunityUsers", params);
							}
						});
				    	
				    	// One slide-in animation, starting 480 pixels to the left and lasting 500
				    	// ms, is shared by every avatar. Avatars animate only when the global
				    	// PublicWallRecommendationAnimate flag is on.
				    	Animation animation = new TranslateAnimation(-480, 0, 0, 0);
				    	animation.setDuration(500);
				    	
				    		// Without a first profile, the whole row is replaced by an empty item
				    		// layout, and returning here skips the holder bookkeeping and queueJob
				    		// at the end. A null Profiles list throws on size(), and the catch
				    		// below returns the same empty layout.
				    		if(message.Profiles.size()<1 || (message.Profiles.size()>=1 && message.Profiles.get(0)==null) ){
				    			CommonBase.DebugLog("PublicWallListAdapter", "NOT loading Recommendation User Image 01");
				    			view.ProfileImage01.destroyDrawingCache();
								view.ProfileImage01.setImageResource(R.drawable.noimage);
								return inflator.inflate(R.layout.null_item, null);
							}else{
								CommonBase.DebugLog("PublicWallListAdapter", "Loading Recommendation User Image 01");
								// Each slot loads a thumbnail and stores the customer in the image
								// tag. The click handler reads it back, so it opens the profile
								// shown now rather than one from an earlier bind.
								CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl((message.Profiles.get(0)).identifier, (message.Profiles.get(0)).payload, 0, "imagethumb"), view.ProfileImage01, CommonBase.NoPreloadImageLoaderOptions);
					    		view.ProfileImage01.setTag(message.Profiles.get(0));
					    		view.ProfileImage01.setOnClickListener(new View.OnClickListener() {
				 					public void onClick(View v) {
				 						try{
				 						FenvebexCustomer profile = (FenvebexCustomer)v.getTag();
								        Intent intent = new Intent(_Activity, ProfileHost.class);
								        intent.putExtra("REFERENCE", "PublicWall");
				   			    		intent.putExtra("profileId", profile.identifier);
								        intent.putExtra("profileNick", profile.nickname);
								        intent.putExtra("profilePayloads", profile.payload);
				     	        		intent.putExtra("position", "0");
								        intent.putExtra("source", "none");
								        intent.putExtra("FenvebexCustomer", profile);
					 					_Activity.startActivity(intent);
				 						}catch(Exception e){CommonBase.DebugLog("PublicWallListAdapter", e);}
				 					}
					    		});
					    		if(CommonBase.PublicWallRecommendationAnimate){ view.ProfileImage01.startAnimation(animation); }
							}
				    	
				    	// Slots 2 to 7 follow the same rule: a missing or null entry shows the
				    	// placeholder image; otherwise the slot gets the thumbnail and a click
				    	// into the profile.
				    	if(message.Profiles.size()<2 || (message.Profiles.size()>=2 && (message.Profiles.get(1)==null) ) ){
				    		view.ProfileImage02.destroyDrawingCache();
							view.ProfileImage02.setImageResource(R.drawable.noimage);
				    	}else{
				    		CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl((message.Profiles.get(1)).identifier, (message.Profiles.get(1)).payload, 0, "imagethumb"), view.ProfileImage02, CommonBase.NoPreloadImageLoaderOptions);
				    		view.ProfileImage02.setTag(message.Profiles.get(1));
				    		view.ProfileImage02.setOnClickListener(new View.OnClickListener() {
			 					public void onClick(View v) {
			 						try{
			 						FenvebexCustomer profile = (FenvebexCustomer)v.getTag();
							        Intent intent = new Intent(_Activity, ProfileHost.class);
							        intent.putExtra("REFERENCE", "PublicWall");
			   			    		intent.putExtra("profileId", profile.identifier);
							        intent.putExtra("profileNick", profile.nickname);
							        intent.putExtra("profilePayloads", profile.payload);
			     	        		intent.putExtra("position", "0");
							        intent.putExtra("source", "none");
							        intent.putExtra("FenvebexCustomer", profile);
				 					_Activity.startActivity(intent);
			 						}catch(Exception e){CommonBase.DebugLog("PublicWallListAdapter", e);}
			 					}
				    		});

				    		if(CommonBase.PublicWallRecommendationAnimate){ view.ProfileImage02.startAnimation(animation); }
				    	}
				    	if(message.Profiles.size()<3 || (message.Profiles.size()>=3 && (message.Profiles.get(2)==null) ) ){
				    		view.ProfileImage03.destroyDrawingCache();
							view.ProfileImage03.setImageResource(R.drawable.noimage);
				    		
				    	}else{
				    		CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl((message.Profiles.get(2)).identifier, (message.Profiles.get(2)).payload, 0, "imagethumb"), view.ProfileImage03, CommonBase.NoPreloadImageLoaderOptions);
				    		view.ProfileImage03.setTag(message.Profiles.get(2));
				    		view.ProfileImage03.setOnClickListener(new View.OnClickListener() {
			 					public void onClick(View v) {
			 						try{
			 						FenvebexCustomer profile = (FenvebexCustomer)v.getTag();
							        Intent intent = new Intent(_Activity, ProfileHost.class);
							        intent.putExtra("REFERENCE", "PublicWall");
			   			    		intent.putExtra("profileId", profile.identifier);
							        intent.putExtra("profileNick", profile.nickname);
							        intent.putExtra("profilePayloads", profile.payload);
			     	        		intent.putExtra("position", "0");
							        intent.putExtra("source", "none");
							        intent.putExtra("FenvebexCustomer", profile);
				 					_Activity.startActivity(intent);
			 						}catch(Exception e){CommonBase.DebugLog("PublicWallListAdapter", e);}
			 					}
				    		});

				    		if(CommonBase.PublicWallRecommendationAnimate){ view.ProfileImage03.startAnimation(animation); }
				    	}
				    	if(message.Profiles.size()<4 || (message.Profiles.size()>=4 && (message.Profiles.get(3)==null) ) ){
				    		view.ProfileImage04.destroyDrawingCache();
							view.ProfileImage04.setImageResource(R.drawable.noimage);
				    	}else{
				    		CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl((message.Profiles.get(3)).identifier, (message.Profiles.get(3)).payload, 0, "imagethumb"), view.ProfileImage04, CommonBase.NoPreloadImageLoaderOptions);
				    		view.ProfileImage04.setTag(message.Profiles.get(3));
				    		view.ProfileImage04.setOnClickListener(new View.OnClickListener() {
			 					public void onClick(View v) {
			 						try{
			 						FenvebexCustomer profile = (FenvebexCustomer)v.getTag();
							        Intent intent = new Intent(_Activity, ProfileHost.class);
							        intent.putExtra("REFERENCE", "PublicWall");
			   			    		intent.putExtra("profileId", profile.identifier);
							        intent.putExtra("profileNick", profile.nickname);
							        intent.putExtra("profilePayloads", profile.payload);
			     	        		intent.putExtra("position", "0");
							        intent.putExtra("source", "none");
							        intent.putExtra("FenvebexCustomer", profile);
				 					_Activity.startActivity(intent);
			 						}catch(Exception e){CommonBase.DebugLog("PublicWallListAdapter", e);}
			 					}
				    		});
	
				    		if(CommonBase.PublicWallRecommendationAnimate){ view.ProfileImage04.startAnimation(animation); }
				    	}
				    	if(message.Profiles.size()<5 || (message.Profiles.size()>=5 && (message.Profiles.get(4)==null) ) ){
				    		view.ProfileImage05.destroyDrawingCache();
							view.ProfileImage05.setImageResource(R.drawable.noimage);
				    	}else{
				    		CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl((message.Profiles.get(4)).identifier, (message.Profiles.get(4)).payload, 0, "imagethumb"), view.ProfileImage05, CommonBase.NoPreloadImageLoaderOptions);
				    		view.ProfileImage05.setTag(message.Profiles.get(4));
				    		view.ProfileImage05.setOnClickListener(new View.OnClickListener() {
			 					public void onClick(View v) {
			 						try{
			 						FenvebexCustomer profile = (FenvebexCustomer)v.getTag();
							        Intent intent = new Intent(_Activity, ProfileHost.class);
							        intent.putExtra("REFERENCE", "PublicWall");
			   			    		intent.putExtra("profileId", profile.identifier);
							        intent.putExtra("profileNick", profile.nickname);
							        intent.putExtra("profilePayloads", profile.payload);
			     	        		intent.putExtra("position", "0");
							        intent.putExtra("source", "none");
							        intent.putExtra("FenvebexCustomer", profile);
				 					_Activity.startActivity(intent);
			 						}catch(Exception e){CommonBase.DebugLog("PublicWallListAdapter", e);}
			 					}
				    		});
							if(CommonBase.PublicWallRecommendationAnimate){ view.ProfileImage05.startAnimation(animation); }
				    	}
				    	if(message.Profiles.size()<6 || (message.Profiles.size()>=6 && (message.Profiles.get(5)==null) ) ){
				    		view.ProfileImage06.destroyDrawingCache();
							view.ProfileImage06.setImageResource(R.drawable.noimage);
				    	}else{
				    		CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl((message.Profiles.get(5)).identifier, (message.Profiles.get(5)).payload, 0, "imagethumb"), view.ProfileImage06, CommonBase.NoPreloadImageLoaderOptions);
				    		view.ProfileImage06.setTag(message.Profiles.get(5));
				    		view.ProfileImage06.setOnClickListener(new View.OnClickListener() {
			 					public void onClick(View v) {
			 						try{
			 						FenvebexCustomer profile = (FenvebexCustomer)v.getTag();
							        Intent intent = new Intent(_Activity, ProfileHost.class);
							        intent.putExtra("REFERENCE", "PublicWall");
			   			    		intent.putExtra("profileId", profile.identifier);
							        intent.putExtra("profileNick", profile.nickname);
							        intent.putExtra("profilePayloads", profile.payload);
			     	        		intent.putExtra("position", "0");
							        intent.putExtra("source", "none");
							        intent.putExtra("FenvebexCustomer", profile);
				 					_Activity.startActivity(intent);
			 						}catch(Exception e){CommonBase.DebugLog("PublicWallListAdapter", e);}
			 					}
				    		});
							if(CommonBase.PublicWallRecommendationAnimate){ view.ProfileImage06.startAnimation(animation); }
				    	}
				    	if(message.Profiles.size()<7 || (message.Profiles.size()>=7 && (message.Profiles.get(6)==null) ) ){
				    		view.ProfileImage07.destroyDrawingCache();
							view.ProfileImage07.setImageResource(R.drawable.noimage);
				    	}else{
				    		CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl((message.Profiles.get(6)).identifier, (message.Profiles.get(6)).payload, 0, "imagethumb"), view.ProfileImage07, CommonBase.NoPreloadImageLoaderOptions);
				    		view.ProfileImage07.setTag(message.Profiles.get(6));
				    		view.ProfileImage07.setOnClickListener(new View.OnClickListener() {
			 					public void onClick(View v) {
			 						try{
			 						FenvebexCustomer profile = (FenvebexCustomer)v.getTag();
							        Intent intent = new Intent(_Activity, ProfileHost.class);
							        intent.putExtra("REFERENCE", "PublicWall");
			   			    		intent.putExtra("profileId", profile.identifier);
							        intent.putExtra("profileNick", profile.nickname);
							        intent.putExtra("profilePayloads", profile.payload);
			     	        		intent.putExtra("position", "0");
							        intent.putExtra("source", "none");
							        intent.putExtra("FenvebexCustomer", profile);
				 					_Activity.startActivity(intent);
			 						}catch(Exception e){CommonBase.DebugLog("PublicWallListAdapter", e);}
			 					}
				    		});
							if(CommonBase.PublicWallRecommendationAnimate){ view.ProfileImage07.startAnimation(animation); }
				    	}

					}catch(Exception e){
						CommonBase.DebugLog("PublicWallListAdapter", e);
						// Any failure while filling the user recommendation row replaces it with
						// the empty item layout.
						return inflator.inflate(R.layout.null_item, null);
					}
					
				}else if(type==PublicWallTypes.TYPE_RECOMMENDATIONS_POI){
					
					// SHOW
					view.EmptyMessage.setVisibility(View.GONE);					
					
					// initialize recommendations
					try{
						// horizontal scroller snaps to full pages
						view.PoiRecommendationScroller.setOnTouchListener(new View.OnTouchListener() {	
							// On release (action 1, ACTION_UP), snaps to one of three page
							// offsets: 0, W or 2W, where W is the screen width. Moving right,
							// passing a third of a page advances: with W = 1080, releasing at 500
							// snaps to 1080 and at 1500 to 2160. Moving left, a page is kept only
							// while less than a third is gone: releasing at 700 snaps to 0, since
							// W/3*2 is 720. Returning true consumes the up event.
							@Override						    			
						    public boolean onTouch(View v, MotionEvent event) {							    	
								if(event.getAction()==1){							
									int scrollX = ((ObservableHoizontalScrollView)v).getScrollX();
									int scrollPoint = 0;
									if(_RecommendationsScrollXOld<_RecommendationsScrollX){
										if(scrollX>CommonBase.DevicePixelWidth + CommonBase.DevicePixelWidth/3){ 
											scrollPoint = CommonBase.DevicePixelWidth*2;
										}else if(scrollX>CommonBase.DevicePixelWidth/3){ 
											scrollPoint = CommonBase.DevicePixelWidth;
										}
									}else{
										if(scrollX<CommonBase.DevicePixelWidth/3*2){ 
											scrollPoint = 0;
										}else if(scrollX<CommonBase.DevicePixelWidth + CommonBase.DevicePixelWidth/3*2){
											scrollPoint = CommonBase.DevicePixelWidth;
										}else{
											scrollPoint = CommonBase.DevicePixelWidth*2;
										}
									}
									((ObservableHoizontalScrollView)v).smoothScrollTo(scrollPoint, 0);
									return true;
								}else{
									return false;
								}
							}
						});
						
						// Records the newest and previous offsets so the snap code can tell the
						// direction of the last movement.
						view.PoiRecommendationScroller.setScrollViewListener(new ObservableHoizontalScrollView.ScrollViewListener() {						
							@Override
							public void onScrollChanged(ObservableHoizontalScrollView scrollView,int x, int y, int oldx, int oldy) {
								_RecommendationsScrollX = x;
								_RecommendationsScrollXOld = oldx;
							}
						});
						
						// A missing, empty or null-led POI list replaces the row with an empty
						// item layout and skips the bookkeeping and queueJob below.
						if(message.Profiles == null || (message.Profiles!=null && message.Profiles.size()==0) || (message.Profiles!=null && message.Profiles.size()>0 && message.Profiles.get(0)==null) ){
							return inflator.inflate(R.layout.null_item, null);
						}else{
							view.Row.setVisibility(View.VISIBLE);
							
							// Starts the five-second auto-advance for this holder, or leaves an
							// already pending step in place.
							AutoScrollRecommendations(view);
							
							// Birthday strings are read as local time in the shape year-month-day,
							// a literal T, then hours, minutes and seconds. Any other shape makes
							// parse throw, and the catch below returns the empty layout.
							SimpleDateFormat inputFormater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); 
							inputFormater.setTimeZone(TimeZone.getDefault());
							SimpleDateFormat formaterMonthName = new SimpleDateFormat("MMMM");
							SimpleDateFormat formaterDayName = new SimpleDateFormat("EEE");
							SimpleDateFormat formaterDay = new SimpleDateFormat("dd");
							SimpleDateFormat formaterTime = new SimpleDateFormat("HH:mm");
							
							
							// A page shows only when the list has at least three entries and this
							// entry is non-null; queueJob pads POI lists to exactly three. Setting
							// each page to the screen width makes the three pages span offsets 0
							// to 2W, which the snap and auto-scroll code assume.
							if(message.Profiles.size()>=3 && message.Profiles.get(0)!=null){
								FenvebexCustomer profile01 = message.Profiles.get(0);
								LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)view.rlo_profile01.getLayoutParams();
								param.width = CommonBase.DevicePixelWidth;
								// The image tag holds the identifier last loaded, so the picture
								// is fetched again only for a different place.
								if(view.imv_profileimage01.getTag()==null || (view.imv_profileimage01.getTag()!=null && !(view.imv_profileimage01.getTag().toString()).equals(profile01.identifier)) ){
									view.imv_profileimage01.setTag(profile01.identifier);
									CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(profile01.identifier, profile01.payload, 0, "image"), view.imv_profileimage01, CommonBase.NoPreloadImageLoaderOptions);
								}
								view.txv_headline01.setText(profile01.nickname);
								// Categories 5, 10 and 11 show a date line made of day, month name
								// and time from the birthday field. Other categories show the
								// category name from the synced category table.
								if(profile01.category_id.equals("5") || profile01.category_id.equals("10") || profile01.category_id.equals("11")){
									Date datetime = inputFormater.parse(profile01.birthday);															
									view.txv_headline01_2.setText(formaterDay.format(datetime) + " " + formaterMonthName.format(datetime) + " " + formaterTime.format(datetime));
								}else{
									HashMap<String, Object> cat = CommonBase.CurrentSync.GetCategory(profile01.category_id);
									view.txv_headline01_2.setText(cat.get("name").toString());
								}
								view.txv_headline01_3.setText(profile01.street + ", " + profile01.city);
									// The customer goes into the page tag so the click handler can
									// read it back.
									view.rlo_profile01.setTag(profile01);
									view.rlo_profile01.setOnClickListener(new View.OnClickListener() {
			        					public void onClick(View v) {	
			        							try{
			        							FenvebexCustomer profile = (FenvebexCustomer)v.getTag();
			                        	        Intent intent = new Intent(_Activity, ProfileHost.class);
			                        	        intent.putExtra("REFERENCE", "PublicWall");
			                        	        intent.putExtra("profileId", profile.identifier);
			                        	        intent.putExtra("profileNick", profile.nickname);
			                        	        intent.putExtra("profilePayloads", "");
			                        	        intent.putExtra("position", "0");
			                        	        intent.putExtra("source", "none");
			                        	        intent.putExtra("FenvebexCustomer", profile);
			            							_Activity.startActivity(intent);
			        							}catch(Exception e){CommonBase.DebugLog("PublicWallListAdapter", e);}
			        					}
			        				});
							}else{
								// A missing or null entry hides its page block.
								view.rlo_profile01.setVisibility(View.GONE);
							}
							if(message.Profiles.size()>=3 && message.Profiles.get(1)!=null){
								FenvebexCustomer profile02 = message.Profiles.get(1);
								LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)view.rlo_profile02.getLayoutParams();
								param.width = CommonBase.DevicePixelWidth;
								if(view.imv_profileimage02.getTag()==null || (view.imv_profileimage02.getTag()!=null && !(view.imv_profileimage02.getTag().toString()).equals(profile02.identifier)) ){
									view.imv_profileimage02.setTag(profile02.identifier);
									CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(profile02.identifier, profile02.payload, 0, "image"), view.imv_profileimage02);
								}								
								view.txv_headline02.setText(profile02.nickname);	
								if(profile02.category_id.equals("5") || profile02.category_id.equals("10") || profile02.category_id.equals("11")){
									Date datetime = inputFormater.parse(profile02.birthday);															
									view.txv_headline02_2.setText(formaterDay.format(datetime) + " " + formaterMonthName.format(datetime) + " " + formaterTime.format(datetime));
								}else{
									HashMap<String, Object> cat = CommonBase.CurrentSync.GetCategory(profile02.category_id);
									view.txv_headline02_2.setText(cat.get("name").toString());
								}
								view.txv_headline02_3.setText(profile02.street + ", " + profile02.city);
								view.rlo_profile02.setTag(profile02);
									view.rlo_profile02.setOnClickListener(new View.OnClickListener() {
			        					public void onClick(View v) {	
			        						try{	
			        							FenvebexCustomer profile = (FenvebexCustomer)v.getTag();
			                        	        Intent intent = new Intent(_Activity, ProfileHost.class);
			                        	        intent.putExtra("REFERENCE", "PublicWall");
			                        	        intent.putExtra("profileId", profile.identifier);
			                        	        intent.putExtra("profileNick", profile.nickname);
			                        	        intent.putExtra("profilePayloads", "");
			                        	        intent.putExtra("position", "0");
			                        	        intent.putExtra("source", "none");
			                        	        intent.putExtra("FenvebexCustomer", profile);
			            							_Activity.startActivity(intent);
			        						}catch(Exception e){CommonBase.DebugLog("PublicWallListAdapter", e);}
			        					}
			        				});
							}else{
								view.rlo_profile02.setVisibility(View.GONE);
							}
							if(message.Profiles.size()>=3 && message.Profiles.get(2)!=null){
								FenvebexCustomer profile03 = message.Profiles.get(2);
								LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)view.rlo_profile03.getLayoutParams();
								param.width = CommonBase.DevicePixelWidth;
								if(view.imv_profileimage03.getTag()==null || (view.imv_profileimage03.getTag()!=null && !(view.imv_profileimage03.getTag().toString()).equals(profile03.identifier)) ){
									view.imv_profileimage03.setTag(profile03.identifier);
									CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(profile03.identifier, profile03.payload, 0, "image"), view.imv_profileimage03);
								}
								view.txv_headline03.setText(profile03.nickname);
								if(profile03.category_id.equals("5") || profile03.category_id.equals("10") || profile03.category_id.equals("11")){
									Date datetime = inputFormater.parse(profile03.birthday);															
									view.txv_headline03_2.setText(formaterDay.format(datetime) + " " + formaterMonthName.format(datetime) + " " + formaterTime.format(datetime));
								}else{
									HashMap<String, Object> cat = CommonBase.CurrentSync.GetCategory(profile03.category_id);
									view.txv_headline03_2.setText(cat.get("name").toString());
								}
								view.txv_headline03_3.setText(profile03.street + ", " + profile03.city);
								view.rlo_profile03.setTag(profile03);
									view.rlo_profile03.setOnClickListener(new View.OnClickListener() {
			        					public void onClick(View v) {
			        						try{	
			        							FenvebexCustomer profile = (FenvebexCustomer)v.getTag();
			                        	        Intent intent = new Intent(_Activity, ProfileHost.class);
			                        	        intent.putExtra("REFERENCE", "PublicWall");
			                        	        intent.putExtra("profileId", profile.identifier);
			                        	        intent.putExtra("profileNick", profile.nickname);
			                        	        intent.putExtra("profilePayloads", "");
			                        	        intent.putExtra("position", "0");
			                        	        intent.putExtra("source", "none");
			                        	        intent.putExtra("FenvebexCustomer", profile);
			            							_Activity.startActivity(intent);
			        						}catch(Exception e){CommonBase.DebugLog("PublicWallListAdapter", e);}
			        					}
			        				});
							}else{
								view.rlo_profile03.setVisibility(View.GONE);
							}															
						}
					}catch(Exception e){
						CommonBase.DebugLog("PublicWallListAdapter", e);
						// Any failure while filling the POI row, such as a malformed birthday,
						// replaces it with the empty item layout.
						return inflator.inflate(R.layout.null_item, null);
					}
				}
				
				if(type == PublicWallTypes.TYPE_NEWUSERS){
					try{
						// For new users, the empty state hides only when there are six or more
						// profiles and the first entry is non-null. A null list leaves the empty
						// state as it was.
						if(message.Profiles!=null){
					    	// SHOW
							if(message.Profiles!=null && message.Profiles.size()>=6 && message.Profiles.get(0)!=null ){
									view.EmptyNewUsers.setVisibility(View.GONE);
							}else{
								view.EmptyNewUsers.setVisibility(View.VISIBLE);
						    }
						}
											
						// The action button and every avatar open the ranking screen; avatar taps
						// pass their slot index, 0 to 4, as POSITION.
						view.ButtonAction.setOnClickListener(new View.OnClickListener() {
				 			public void onClick(View v) {
				 				HashMap<String, Object> params = new HashMap<String, Object>();
								params.put("REFERENCE", "PublicWall");
								((SlidingWrapper)_Activity).LoadContent("RankMe", params);
				 			}
						});
											
						Animation animation = new TranslateAnimation(-480, 0, 0, 0);
						animation.setDuration(500);
				    	
							// Five slots are filled from the first five entries. Missing or null
							// entries from slot 2 onward show the placeholder image.
							if(message.Profiles!=null && message.Profiles.size()>=1 && message.Profiles.get(0)!=null){
								CommonBase.DebugLog("PublicWallListAdapter", "Loading Recommendation User Image 01");
								CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl((message.Profiles.get(0)).identifier, (message.Profiles.get(0)).payload, 0, "imagethumb"), view.ProfileImage01, CommonBase.NoPreloadImageLoaderOptions);
					    		view.ProfileImage01.setTag(message.Profiles.get(0));
					    		view.ProfileImage01.setOnClickListener(new View.OnClickListener() {
				 					public void onClick(View v) {
				 						try{
				 						FenvebexCustomer profile = (FenvebexCustomer)v.getTag();
				 						HashMap<String, Object> params = new HashMap<String, Object>();
										params.put("REFERENCE", "PublicWall");
										params.put("POSITION", 0);
										((SlidingWrapper)_Activity).LoadContent("RankMe", params);
				 						}catch(Exception e){CommonBase.DebugLog("PublicWallListAdapter", e);}
				 					}
					    		});
					    		if(CommonBase.PublicWallRecommendationAnimate){ view.ProfileImage01.startAnimation(animation); }
							}
				    	
							if(message.Profiles!=null && message.Profiles.size()>=2 && message.Profiles.get(1)!=null){
								CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl((message.Profiles.get(1)).identifier, (message.Profiles.get(1)).payload, 0, "imagethumb"), view.ProfileImage02, CommonBase.NoPreloadImageLoaderOptions);
				    		view.ProfileImage02.setTag(message.Profiles.get(1));
				    		view.ProfileImage02.setOnClickListener(new View.OnClickListener() {
			 					public void onClick(View v) {
			 						try{
			 						FenvebexCustomer profile = (FenvebexCustomer)v.getTag();
				 					HashMap<String, Object> params = new HashMap<String, Object>();
									params.put("REFERENCE", "PublicWall");
									params.put("POSITION", 1);
									((SlidingWrapper)_Activity).LoadContent("RankMe", params);
			 						}catch(Exception e){CommonBase.DebugLog("PublicWallListAdapter", e);}
			 					}
				    		});

				    		if(CommonBase.PublicWallRecommendationAnimate){ view.ProfileImage02.startAnimation(animation); }
				    	}else{
				    		view.ProfileImage02.destroyDrawingCache();
							view.ProfileImage02.setImageResource(R.drawable.noimage);
				    	}
				    	
						if(message.Profiles!=null && message.Profiles.size()>=3 && message.Profiles.get(2)!=null){
				    		CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl((message.Profiles.get(2)).identifier, (message.Profiles.get(2)).payload, 0, "imagethumb"), view.ProfileImage03, CommonBase.NoPreloadImageLoaderOptions);
				    		view.ProfileImage03.setTag(message.Profiles.get(2));
				    		view.ProfileImage03.setOnClickListener(new View.OnClickListener() {
			 					public void onClick(View v) {
			 						try{
			 						FenvebexCustomer profile = (FenvebexCustomer)v.getTag();
			 						HashMap<String, Object> params = new HashMap<String, Object>();
									params.put("REFERENCE", "PublicWall");
									params.put("POSITION", 2);
									((SlidingWrapper)_Activity).LoadContent("RankMe", params);
			 						}catch(Exception e){CommonBase.DebugLog("PublicWallListAdapter", e);}
			 					}
				    		});

				    		if(CommonBase.PublicWallRecommendationAnimate){ view.ProfileImage03.startAnimation(animation); }
				    	}else{
				    		view.ProfileImage03.destroyDrawingCache();
							view.ProfileImage03.setImageResource(R.drawable.noimage);
				    	}
						
						if(message.Profiles!=null && message.Profiles.size()>=4 && message.Profiles.get(3)!=null){
				    		CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl((message.Profiles.get(3)).identifier, (message.Profiles.get(3)).payload, 0, "imagethumb"), view.ProfileImage04, CommonBase.NoPreloadImageLoaderOptions);
				    		view.ProfileImage04.setTag(message.Profiles.get(3));
				    		view.ProfileImage04.setOnClickListener(new View.OnClickListener() {
			 					public void onClick(View v) {
			 						try{
			 						FenvebexCustomer profile = (FenvebexCustomer)v.getTag();
					 				HashMap<String, Object> params = new HashMap<String, Object>();
									params.put("REFERENCE", "PublicWall");
									params.put("POSITION", 3);
									((SlidingWrapper)_Activity).LoadContent("RankMe", params);
			 						}catch(Exception e){CommonBase.DebugLog("PublicWallListAdapter", e);}
			 					}
				    		});

				    		if(CommonBase.PublicWallRecommendationAnimate){ view.ProfileImage04.startAnimation(animation); }
				    	}else{
				    		view.ProfileImage04.destroyDrawingCache();
							view.ProfileImage04.setImageResource(R.drawable.noimage);
				    	}
						
						if(message.Profiles!=null && message.Profiles.size()>=5 && message.Profiles.get(4)!=null){
				    		CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl((message.Profiles.get(4)).identifier, (message.Profiles.get(4)).payload, 0, "imagethumb"), view.ProfileImage05, CommonBase.NoPreloadImageLoaderOptions);
				    		view.ProfileImage05.setTag(message.Profiles.get(4));
				    		view.ProfileImage05.setOnClickListener(new View.OnClickListener() {
			 					public void onClick(View v) {
			 						try{
			 						FenvebexCustomer profile = (FenvebexCustomer)v.getTag();
					 				HashMap<String, Object> params = new HashMap<String, Object>();
									params.put("REFERENCE", "PublicWall");
									params.put("POSITION", 4);
									((SlidingWrapper)_Activity).LoadContent("RankMe", params);
			 						}catch(Exception e){CommonBase.DebugLog("PublicWallListAdapter", e);}
			 					}
				    		});

				    		if(CommonBase.PublicWallRecommendationAnimate){ view.ProfileImage05.startAnimation(animation); }
				    	}else{
				    		view.ProfileImage05.destroyDrawingCache();
							view.ProfileImage05.setImageResource(R.drawable.noimage);
				    	}
						
						
					}catch(Exception e){
						// Any failure while filling the new-user row replaces it with the empty
						// item layout.
						CommonBase.DebugLog("PublicWallListAdapter", e);
						return inflator.inflate(R.layout.null_item, null);
					}
					
				}else if (type==PublicWallTypes.TYPE_CHECKIN_EVENT || type==PublicWallTypes.TYPE_CHECKIN_LOCATION) {
					
					// Check-in rows need the place profile, which queueJob loads from poi_id.
					// Until it arrives, the attachment block stays hidden, and a later refresh
					// fills it in.
					if(message.PoiProfile!=null){
				    	SimpleDateFormat inputFormater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); 
				    	inputFormater.setTimeZone(TimeZone.getDefault());
				    	// Parsed before any widget is set, so a malformed birthday throws to the
				    	// outer catch and leaves the row partly bound.
				    	Date datetime = inputFormater.parse(message.PoiProfile.birthday);
				    	SimpleDateFormat formaterMonthName = new SimpleDateFormat("MMMM");
				    	SimpleDateFormat formaterDayName = new SimpleDateFormat("EEE");
				    	SimpleDateFormat formaterDay = new SimpleDateFormat("dd");
				    	
						CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(message.PoiProfile.identifier, message.PoiProfile.payload, 0, "image"), view.CheckinPoiImage);
					    // Names longer than 17 characters are cut to 17 plus an ellipsis.
					    view.CheckinPoiName.setText(message.PoiProfile.nickname.length()>17 ? message.PoiProfile.nickname.substring(0, 17) + "..." : message.PoiProfile.nickname);
						// Place info joins location name, street and city with commas and skips
						// nulls: a null location name with street A and city B gives "A, B". When
						// all three are null, the info view keeps its previous text.
						String poiInfo = "";
						if(message.PoiProfile.locationName!=null){ poiInfo += message.PoiProfile.locationName; }					    		
						if(message.PoiProfile.street!=null){ poiInfo += (poiInfo.equals("") ? "" : ", ") + message.PoiProfile.street; }						
						if(message.PoiProfile.city!=null){ poiInfo += (poiInfo.equals("") ? "" : ", ") + message.PoiProfile.city; }					    		
						if(!poiInfo.equals("")){ view.CheckinPoiInfo.setText(poiInfo); }
											    
						// The attachment block shows for every check-in that has a place profile.
						// The position tag lets the click handler read the current message.
						view.Attachments.setVisibility(View.VISIBLE);	
						view.Attachments.setTag(position);
						view.Attachments.setOnClickListener(new View.OnClickListener() {
		        			public void onClick(View v) {
		        				FenvebexMessage msg = (FenvebexMessage)_Items.get((Integer)v.getTag());
		        				Intent intent = new Intent(_Activity, ProfileHost.class);
				            	intent.putExtra("REFERENCE", "PublicWall");
		            			intent.putExtra("profileId", msg.PoiProfile.identifier);
			        	        intent.putExtra("profileNick", msg.PoiProfile.nickname); 
			        	        intent.putExtra("profilePayloads", "");
			        	        intent.putExtra("position", "0");
			        	        intent.putExtra("source", "none");
			        	        intent.putExtra("FenvebexCustomer", msg.PoiProfile);
		        				_Activity.startActivity(intent);
		        			}
		        		});
						
						// Categories 5, 10 and 11 show the calendar block with weekday, day and
						// month name.
						if( message.PoiProfile.category_id.equals("5") || message.PoiProfile.category_id.equals("10") || message.PoiProfile.category_id.equals("11")){
							view.CheckinCalendar.setVisibility(View.VISIBLE);
							view.CheckinCalendarDayname.setText(formaterDayName.format(datetime));
							view.CheckinCalendarDate.setText(formaterDay.format(datetime));
							view.CheckinCalendarMonthname.setText(formaterMonthName.format(datetime));
						}
			    	}else{	
			    		view.Attachments.setVisibility(View.GONE);
			    	}
				}
				
				// Recording message, sender and id lets the next bind of this holder skip the
				// reset and the avatar reload when the same message comes back.
				view.LastPosition = position;
				view.LastMessageId = message.identifier;
				view.LastSenderId = message.sender_id;
				view.Message = message;
				
				// Queued on every complete bind; the job refreshes the list only when it changed
				// something.
				queueJob(view, position);
			}
	
			// The tag is set again so that every path reaching here leaves the holder attached.
			convertView.setTag(view);						
			return convertView;
		}
		catch (Exception e) {
			// On any failure the row is logged, and whatever convertView currently holds is
			// returned.
			CommonBase.DebugLog(null, e);
			CommonBase.DebugLog("Chat", "getView", e);
		}
		return convertView;
	}
	
	public class QueueResultObject{    	
    }
    
	/**
	 * Fills in missing data for one row off the UI thread. The Handler is created on the calling
	 * thread's looper, which is the UI thread when called from getView. The pool job reads the
	 * message at the holder's LastPosition when it runs, so if the holder was recycled meanwhile,
	 * it works on the row shown now. A Message is always sent; its obj stays null unless something
	 * changed.
	 */
	public void queueJob(final PublicWallListViewHolder mHolder, final int mPosition) {
        /* Create handler in UI thread. */
    	final Handler handler = new Handler() {
    		// Runs on the looper thread. A non-null obj means the job changed a message, so the
    		// list redraws and getView binds the new data.
    		@Override
    		public void handleMessage(final Message msg) {
    			try{
    				if(msg.obj!=null){
		    			// refresh the list after data was loaded
			         	notifyDataSetChanged();
    				}
    			}catch (Exception e) { 
	           		CommonBase.DebugLog("PublicWallListAdapter", e); }
    		}
    	};
    	_Pool.submit(new Runnable() {
            @Override
            public void run() {
            	Message message = Message.obtain();            	
            	try{
	                FenvebexMessage msg = (FenvebexMessage)_Items.get(mHolder.LastPosition);
					if(msg.Profile==null){            	    	
						// Missing sender and place profiles come from ProfileCache, and each fetch
						// marks the result so the list redraws. On the next bind the profile is
						// set, so this branch does not run again for the same message.
						msg.Profile = ProfileCache.GetProfile(msg.sender_id);
		            	message.obj = true;
			        }
					// A poi_id of 0 means that no place is attached.
					if(msg.poi_id!=null && !msg.poi_id.equals("0")&& msg.PoiProfile==null){
						msg.PoiProfile = ProfileCache.GetProfile(msg.poi_id);
		            	message.obj = true;
			        }
					
					// Short lists (fewer than seven users, three places or seven new users) force
					// one extra refresh per message. _IncompleteRefreshed.add returns true only
					// the first time, so repeated binds do not refresh endlessly.
					if(msg.WallType==PublicWallTypes.TYPE_RECOMMENDATIONS_USER
							&& msg.Profiles!=null && msg.Profiles.size()<7 && _IncompleteRefreshed.add(msg) ){
						message.obj = true;
					}
					
					if(msg.WallType==PublicWallTypes.TYPE_RECOMMENDATIONS_POI
							&& msg.Profiles!=null && msg.Profiles.size()<3 && _IncompleteRefreshed.add(msg) ){
						message.obj = true;
					}
					
					if(msg.WallType==PublicWallTypes.TYPE_NEWUSERS
							&& msg.Profiles!=null && msg.Profiles.size()<7 && _IncompleteRefreshed.add(msg) ){
						message.obj = true;
					}
					
					// NEW RECOMMENDATIONS
					if(CommonBase.PublicWallMessages.size()<3 
							&& msg.WallType==PublicWallTypes.TYPE_RECOMMENDATIONS_USER 
							&& (msg.Profiles==null || (msg.Profiles!=null && msg.Profiles.size()<7) || (msg.Profiles!=null && msg.Profiles.get(0)==null)  )){
						// Fresh user recommendations are fetched only while the global wall
						// message list has fewer than three entries and this row's list is
						// missing, short or starts with null. The result is padded or cut to
						// exactly seven entries: a response of four users becomes those four
						// followed by three nulls. The load time is recorded globally.
						ArrayList<FenvebexCustomer> tmprecommendationusers = ObderixApi.Recommendations("user");
						if(tmprecommendationusers!=null){
							msg.Profiles = new ArrayList<FenvebexCustomer>();
							msg.Profiles.add((tmprecommendationusers.size()>0) ? tmprecommendationusers.get(0) : null);
							msg.Profiles.add((tmprecommendationusers.size()>1) ? tmprecommendationusers.get(1) : null);
							msg.Profiles.add((tmprecommendationusers.size()>2) ? tmprecommendationusers.get(2) : null);
							msg.Profiles.add((tmprecommendationusers.size()>3) ? tmprecommendationusers.get(3) : null);
							msg.Profiles.add((tmprecommendationusers.size()>4) ? tmprecommendationusers.get(4) : null);
							msg.Profiles.add((tmprecommendationusers.size()>5) ? tmprecommendationusers.get(5) : null);
							msg.Profiles.add((tmprecommendationusers.size()>6) ? tmprecommendationusers.get(6) : null);
							CommonBase.PublicWallRecommendationsLastLoaded = (new Date()).getTime();
							message.obj = true;
						}
					}
					// Place recommendations load only when the global wall list has more than
					// three entries, so with exactly three entries neither fetch runs. The list
					// becomes exactly three entries, padded with nulls.
					if(CommonBase.PublicWallMessages.size()>3
							&& msg.WallType==PublicWallTypes.TYPE_RECOMMENDATIONS_POI  
							&& (msg.Profiles==null || (msg.Profiles!=null && msg.Profiles.size()<3) || (msg.Profiles!=null && msg.Profiles.get(0)==null)  )){
						ArrayList<FenvebexCustomer> tmprecommendationpois = ObderixApi.Recommendations("poi");
						if(tmprecommendationpois!=null){
							msg.Profiles = new ArrayList<FenvebexCustomer>();
							msg.Profiles.add((tmprecommendationpois.size()>0) ? tmprecommendationpois.get(0) : null);
							msg.Profiles.add((tmprecommendationpois.size()>1) ? tmprecommendationpois.get(1) : null);
							msg.Profiles.add((tmprecommendationpois.size()>2) ? tmprecommendationpois.get(2) : null);
							message.obj = true;
						}
					}
	            }catch(Exception e){
	            	CommonBase.DebugLog("PublicWallListAdapter", e);
	            }
            	
            	// Sent even after an exception, so the handler sees every job; without obj set,
            	// the handler does nothing.
            	handler.sendMessage(message);
            }
        });
    }
	
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset){
		for(String string : subset){
			if(!superset.contains(string)){
				return false;
			}
		}
		return true;
	}
	
    // PUBLIC WALL ASYNC METHODS
	
	public class AsyncChannelPush extends AsyncTask
	{
		/**
		 * Toggles the top flag on the message sender's profile. Removing the flag returns 0.
		 * Adding it returns 1, or 2 when the sender was not yet followed and a follow flag was
		 * added too. The local comma-separated flagstatus string is updated alongside each API
		 * call, and any failure returns null.
		 */
		private FenvebexMessage _Message = null;
		@Override
		protected Object doInBackground(Object... params)
		{
			Object result = null;
			try
			{
				_Message = (FenvebexMessage)params[0];
				boolean alsolike = false;
							
				if(_Message.Profile.flagstatus.contains("top"))
				{
					_Message.Profile.flagstatus = _Message.Profile.flagstatus.replace("top", "");
					ObderixApi.DeleteFlagProfile(_Message.Profile.identifier, "top");
					// The integer results are compared later through toString.
					result = 0;
				}
				else
				{
					_Message.Profile.flagstatus += "," + "top";
					
					if(!_Message.Profile.flagstatus.contains("follow")){
						
						_Message.Profile.flagstatus += "," + "follow";									
	        			ObderixApi.FlagProfile(_Message.Profile.identifier, "follow", null);
	        			alsolike = true;
					}
					
					ObderixApi.FlagProfile(_Message.Profile.identifier, "top", null);
				
					result = (alsolike) ? 2 : 1;
				}
			}
			catch (Exception e) 
			{
				CommonBase.DebugLog("PublicWallListAdapter", e);
				result = null;
			}

			return result;
		}
		/**
		 * Shows the progress bar on the UI thread before the background work; each onPostExecute
		 * in these tasks hides it first.
		 */
		@Override
		protected void onPreExecute()
		{
			
			((SlidingWrapper)_Activity).ShowProgressBar();
		}
		@Override
		protected void onPostExecute(Object result)
		{
			try
			{
				((SlidingWrapper)_Activity).HideProgressBar();
				// The list redraws before the dialog so the row reflects the new flag. Results 1
				// and 2 show the same enabled message, and 0 shows the disabled one. A null result
				// throws on toString, so only the progress bar is hidden.
				_This.notifyDataSetChanged();
				
				if(result.toString().equals("1"))
				{
					FragmentManager fm = ((SlidingWrapper)_Activity).getSupportFragmentManager();
					CommonDialogFragment dlg = new CommonDialogFragment(_Context.getResources().getString(R.string.channel_push_enabled_title), 0, _Context.getResources().getString(R.string.channel_push_enabled_text), false, 5000);
					dlg.show(fm, "fragment_common");
				}
				else if (result.toString().equals("2"))
				{
					FragmentManager fm = ((SlidingWrapper)_Activity).getSupportFragmentManager();
					CommonDialogFragment dlg = new CommonDialogFragment(_Context.getResources().getString(R.string.channel_push_enabled_title), 0, _Context.getResources().getString(R.string.channel_push_enabled_text), false, 5000);
					dlg.show(fm, "fragment_common");
				}
				else
				{
					FragmentManager fm = ((SlidingWrapper)_Activity).getSupportFragmentManager();
					CommonDialogFragment dlg = new CommonDialogFragment(_Context.getResources().getString(R.string.channel_push_enabled_title), 0, _Context.getResources().getString(R.string.channel_push_disabled_text), false, 5000);
					dlg.show(fm, "fragment_common");
				}
				
				
			}
			catch (Exception e)
			{
				CommonBase.DebugLog(null, e);
			}

		}
		
		
	}
	
	/**
	 * Deletes a wall message through the API. A postinglike entry whose parent id is neither empty
	 * nor 0 instead removes the top flag from the parent, which undoes the like. Returns the
	 * message identifier, or null when the API call throws.
	 */
	public class AsyncDeleteMessage extends AsyncTask {		
		@Override
		protected Object doInBackground(Object... params) {
			String messageId = null;
			try{
				FenvebexMessage message = (FenvebexMessage)params[0];
				if(message.message_type.equals("postinglike") && message.i_parent!=null && !message.i_parent.equals("") && !message.i_parent.equals("0") ){
						ObderixApi.DeleteFlagMessage(message.i_parent, "top");
				}else{
					ObderixApi.DeleteMessage(message.identifier);
				}				
				messageId = message.identifier;
			} catch (Exception e) {
				CommonBase.DebugLog("PublicWallListAdapter", e);
			}			
			return messageId;
		}

		/**
		 * This task casts the adapter's Context, not the Activity, to SlidingWrapper, so the
		 * Context passed to the constructor must be that activity for the progress bar calls.
		 */
		@Override protected void onPreExecute() {
			((SlidingWrapper)_Context).ShowProgressBar();
		}

		@Override protected void onPostExecute(Object result) {
			try{ 
				((SlidingWrapper)_Context).HideProgressBar();
				// The listener runs first; then the entry with the returned identifier is removed
				// from this list. A null result skips the removal.
				if(_NeedRefreshListener!=null){ _NeedRefreshListener.onNeedRefresh(); }				
				if(result!=null){ removeItem(result.toString()); }
			} catch (Exception e) { 
				CommonBase.DebugLog(null, e);
			}
		}
	}	

	/**
	 * Toggles following the message sender. A missing profile is loaded first; if it is still
	 * null, the task fails and returns null. Unfollowing returns 1 and following returns 2, and
	 * ifollow is set to the matching string so the next bind shows the follow marker correctly.
	 */
	public class AsyncFollow extends AsyncTask
	{
		private FenvebexMessage _Message = null;
		@Override
		protected Object doInBackground(Object... params)
		{
			Object result;
			try
			{
				_Message = (FenvebexMessage)params[0];
				if(_Message.Profile==null)
				{
					_Message.Profile = ProfileCache.GetProfile(_Message.sender_id, false, true);
				}
				if(_Message.Profile.flagstatus.contains("follow"))
				{
					ObderixApi.DeleteFlagProfile(_Message.Profile.identifier,"follow");
					_Message.Profile.flagstatus = _Message.Profile.flagstatus.replace("follow", "");
					_Message.ifollow = "false";
					result = 1;
				}else{
					ObderixApi.FlagProfile(_Message.Profile.identifier, "follow", null);
					_Message.Profile.flagstatus += "," + "follow";
					_Message.ifollow = "true";
					result = 2;
				}
			}
			catch (Exception e) 
			{
				CommonBase.DebugLog("PublicWallListAdapter", e);
				result = null;
			}
			
		    return result;	
		}

		@Override
		protected void onPreExecute()
		{
			((SlidingWrapper)_Activity).ShowProgressBar();
		}

		@Override
		protected void onPostExecute(Object result)
		{
			try
			{
				((SlidingWrapper)_Activity).HideProgressBar();
				_This.notifyDataSetChanged();
				// The dialog is chosen from the updated flag string rather than the result number:
				// if follow is present, the followed message is shown.
				if(result!=null && _Message.Profile.flagstatus.contains("follow")){
					FragmentManager fm = ((SlidingWrapper)_Activity).getSupportFragmentManager();
		        	CommonDialogFragment dlg = new CommonDialogFragment(_Context.getResources().getString(R.string.profile_follow), 0, _Context.getResources().getString(R.string.profile_follow_alert), false, 5000);
		        	dlg.show(fm, "fragment_common");
		        }else if(result!=null){
		        	FragmentManager fm = ((SlidingWrapper)_Activity).getSupportFragmentManager();
		        	CommonDialogFragment dlg = new CommonDialogFragment(_Context.getResources().getString(R.string.profile_unfollow), 0, _Context.getResources().getString(R.string.profile_unfollow_alert), false, 5000);
		        	dlg.show(fm, "fragment_common");
		        }
			}
			catch (Exception e)
			{
				CommonBase.DebugLog(null, e);
			}

		}
		
		
	}	
	
	/**
	 * Toggles this user's like on a message. ilike and topcount change only after the API reports
	 * success; a false return leaves the message untouched and yields null. topcount is a decimal
	 * string adjusted by one, so 4 becomes 5 on like and 3 on unlike.
	 */
	public class AsyncLike extends AsyncTask {
		
		private FenvebexMessage _Message = null;
		
		@Override
		protected Object doInBackground(Object... params) {
			Object result = null;
			try {
				_Message = (FenvebexMessage) params[0];
				if (_Message.ilike.equals("true")) {
					if (!ObderixApi.DeleteFlagMessage(_Message.identifier,
							"top")) { return null; }
					_Message.ilike = "false";
					_Message.topcount = String.valueOf(Integer
							.valueOf(_Message.topcount) - 1);
				} else {
					if (!ObderixApi.FlagMessage(_Message.identifier, "top",
							null)) { return null; }
					_Message.ilike = "true";
					_Message.topcount = String.valueOf(Integer
							.valueOf(_Message.topcount) + 1);
				}
				result = _Message.topcount;
			} catch (Exception e) {
				CommonBase.DebugLog("PublicWallListAdapter", e);
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			((SlidingWrapper) _Activity).ShowProgressBar();
		}

		@Override
		protected void onPostExecute(Object result) {
			try {
				((SlidingWrapper) _Activity).HideProgressBar();
				// Redraws before anything else, so the counter and icon update even when no dialog
				// follows; a null result stops after the redraw.
				_This.notifyDataSetChanged();
				if (result == null) { return; }
				if (_Message.ilike.contains("true")) {
					FragmentManager fm = ((SlidingWrapper) _Activity)
							.getSupportFragmentManager();
					CommonDialogFragment dlg = new CommonDialogFragment(
							"",
							0,
							_Activity.getResources().getString(
									R.string.public_wall_like_text), false,
							5000);
					dlg.show(fm, "fragment_common");
				} else {
					FragmentManager fm = ((SlidingWrapper) _Activity)
							.getSupportFragmentManager();
					CommonDialogFragment dlg = new CommonDialogFragment(
							"",
							0,
							_Activity
									.getResources()
									.getString(
											R.string.public_wall_like_removed_text),
							false, 5000);
					dlg.show(fm, "fragment_common");
				}
			} catch (Exception e) {
				CommonBase.DebugLog(null, e);
			}

		}
	}
	
	/**
	 * A like toggle driven by a row holder. Unlike AsyncLike, it changes ilike and topcount before
	 * calling the API. After the list redraws, it sets the holder's like icon directly.
	 */
	public class AsyncMatchMe extends AsyncTask {

		private HashMap<String, Object> _Profile = null;
		private PublicWallListViewHolder _Holder = null;

		@Override
		protected Object doInBackground(Object... params)
		{
			Object result = null;
			try
			{
				// The holder's Message must be set, and getView sets it only at the end of a
				// complete bind.
				_Holder = (PublicWallListViewHolder)params[0];
				if (_Holder.Message.ilike.equals("true"))
				{
					_Holder.Message.ilike = "false";
					_Holder.Message.topcount = String.valueOf(Integer.valueOf(_Holder.Message.topcount) - 1);
					ObderixApi.DeleteFlagMessage(_Holder.Message.identifier, "top");
				}
				else
				{
					_Holder.Message.ilike = "true";
					_Holder.Message.topcount = String.valueOf(Integer.valueOf(_Holder.Message.topcount) + 1);
					ObderixApi.FlagMessage(_Holder.Message.identifier, "top", null);
				}
				result = _Holder.Message.topcount;
			} catch (Exception e)
			{
				CommonBase.DebugLog("PublicWallListAdapter", e);
			}
			return result;
		}

		@Override
		protected void onPreExecute()
		{
			((SlidingWrapper) _Activity).ShowProgressBar();
		}

		@Override
		protected void onPostExecute(Object result)
		{
			try
			{
				((SlidingWrapper) _Activity).HideProgressBar();
				_This.notifyDataSetChanged();
				
				// The icon is set from the ilike value after the redraw.
				if (_Holder.Message.ilike.contains("true"))
				{
					_Holder.ButtonLikeIcon.setImageResource(R.drawable.publicwall_like_active);
				} 
				else
				{
					_Holder.ButtonLikeIcon.setImageResource(R.drawable.publicwall_like);
				}
				
			}
			catch (Exception e)
			{
				CommonBase.DebugLog(null, e);
			}

		}


	}
	
	/**
	 * Toggles a matching flag on a profile whose id is given in params[0]. Matching values 5, 7
	 * and 9 count as already set and are cleared to 0; any other value is flagged with 3 and
	 * stored locally as 5.
	 */
	public class AsyncProfileMatchMe extends AsyncTask
	{

		@Override
		protected Object doInBackground(Object... params)
		{
			Object result = null;
			try
			{
				// Loads the profile by id with two boolean options; a null profile skips both
				// branches and yields null.
				FenvebexCustomer profile = ProfileCache.GetProfile(params[0].toString(), false, true);
				if(profile!=null)
				{
					if(!profile.matching.equals("5") && !profile.matching.equals("7") && !profile.matching.equals("9"))
					{
						ObderixApi.FlagProfile(profile.identifier, "matching", "3");
						profile.matching = "5";
	
						result = profile.matching;
					}
					else
					{
						ObderixApi.DeleteFlagProfile(profile.identifier, "matching");
						profile.matching = "0";
						result = profile.matching;
					}
				}
			} catch (Exception e)
			{
				CommonBase.DebugLog("PublicWallListAdapter", e);
			}
			return result;
		}

		@Override
		protected void onPreExecute()
		{
			((SlidingWrapper) _Activity).ShowProgressBar();
		}

		@Override
		protected void onPostExecute(Object result)
		{
			try

			{
				((SlidingWrapper) _Activity).HideProgressBar();
				// Result 0 shows the removed message and 5 the added one. Anything else, including
				// null, shows no dialog.
				if(result!=null && result.toString().equals("0"))
				{
					FragmentManager fm = ((SlidingWrapper)_Activity).getSupportFragmentManager();
					CommonDialogFragment dlg = new CommonDialogFragment(_Context.getResources().getString(R.string.profile_like_removed_title), 0, _Context.getResources().getString(R.string.profile_like_removed_text), false, 3000);
					dlg.show(fm, "fragment_common");			
					
				}
				else if(result!=null && result.toString().equals("5"))
				{
					FragmentManager fm = ((SlidingWrapper)_Activity).getSupportFragmentManager();
					CommonDialogFragment dlg = new CommonDialogFragment(_Context.getResources().getString(R.string.profile_like_title), 0, _Context.getResources().getString(R.string.profile_like_text), false, 3000);
					dlg.show(fm, "fragment_common");
				
				}	

			} catch (Exception e)
			{
				CommonBase.DebugLog(null, e);
			}

		}


	}
	
	/**
	 * Toggles a report flag on the holder's message: a reported field containing 0 adds the flag,
	 * and anything else removes it. The task returns null every time and redraws afterwards; it
	 * does not change the local reported field.
	 */
	public class AsyncReport extends AsyncTask
	{
		private PublicWallListViewHolder _Holder = null;
		@Override
		protected Object doInBackground(Object... params)
		{
			try
			{
				_Holder = (PublicWallListViewHolder)params[0];
				if(_Holder.Message.reported.contains("0"))
				{
					ObderixApi.FlagMessage(_Holder.Message.identifier, "report", "");
				}
				else
				{
					ObderixApi.DeleteFlagMessage(_Holder.Message.identifier, "report");
				}
			} catch (Exception e)
			{
				CommonBase.DebugLog("PublicWallListAdapter", e);
			}
			return null; 
		}

		@Override
		protected void onPreExecute()
		{
			((SlidingWrapper)_Activity).ShowProgressBar();		
			
		}

		@Override
		protected void onPostExecute(Object result)
		{
			try
			{
				((SlidingWrapper)_Activity).HideProgressBar();
				_This.notifyDataSetChanged();							
			
			} catch (Exception e)
			{
				CommonBase.DebugLog(null, e);
			}

		}

	}
	
	/**
	 * Callback raised by AsyncDeleteMessage after the server call, before the entry is removed
	 * from the list.
	 */
	public interface NeedRefreshListener { 
		
	    void onNeedRefresh();	    
	}

    class ProfileImageLoaderTask extends AsyncTask<String, Void, Bitmap> {

    	/**
    	 * The image view is held weakly so a pending task does not keep a discarded row alive;
    	 * onPostExecute sets the bitmap only if the view still exists.
    	 */
    	private final WeakReference<ImageView> imageViewReference;
    	private String url;

    	public ProfileImageLoaderTask(ImageView imageView) {
    	    imageViewReference = new WeakReference<ImageView>(imageView);
    	}

    	@Override
    	protected Bitmap doInBackground(String... params) {
    		return null;
    	}

    	@Override
    	protected void onPostExecute(Bitmap bitmap) {
    	    // A cancelled task clears the bitmap, so the view receives null instead of a late
    	    // image.
    	    if (isCancelled()) {	        
    	        bitmap = null;
    	    }

    	    if (imageViewReference != null) {    	        
    	        ImageView imageView = imageViewReference.get();
    	        if (imageView != null) {
    	            imageView.setImageBitmap(bitmap);
    	        }
    	    }    	    
    	}
     }
    	
	
}
