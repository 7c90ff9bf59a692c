/*
 * Shows the guests of one profile as a scrolling list where each row holds up to three profile
 * tiles, loading more pages as the user nears the end. onCreate reads the profile id from the
 * intent, wires the adapter and scroll listener, then starts the first load. LoadMoreItems guards
 * on the loading and _NoMoreItems flags and starts an AsyncGridItemLoader. The loader extends the
 * shared _GuestsData off the UI thread, then on the UI thread copies its row count into _RowCount
 * and refreshes GridAdapter. GridAdapter renders int[] rows as three tiles and Integer or String
 * rows as banners; tapping a tile opens ProfileHost.
 */
package com.fenvebex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.fenvebex.common.BaseActivity;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ObderixBannerManager;
import com.fenvebex.common.ProfileListObject;
import com.fenvebex.common.ProximityViewHolder;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.views.R;

import java.util.HashMap;

/**
 * Shares its fields between the activity, the background loader and the adapter, so each load runs
 * in the order LoadMoreItems, doInBackground, onPostExecute, then adapter redraw.
 */
public class ProfileGuestList extends BaseActivity {

	/**
	 * Stays null when the starting intent carries no "profileId" extra; it is passed unchanged to
	 * every FillProfilesList call.
	 */
	private String _ProfileId = null;
	private HashMap<String, Object> _Profile = null;

	/**
	 * True from the moment a load is requested until onPostExecute runs, so scroll events cannot
	 * start a second loader over the same _GuestsData.
	 */
	private boolean loading = false;
	/**
	 * Set once a load leaves ProfileCount unchanged; after that LoadMoreItems does nothing.
	 */
	private boolean _NoMoreItems = false;
	private GridAdapter userAdapter;
	private ListView list_main;
	/**
	 * Static, so every instance shares the value; onCreate recomputes it before the adapter uses
	 * it as the tile image height.
	 */
	private static int ROWHEIGHT = 120;

	/**
	 * Replaced and extended on the loader's background thread and read by the adapter on the UI
	 * thread.
	 */
	private ProfileListObject _GuestsData = null;
	/**
	 * Written only in onPostExecute on the UI thread, so the adapter's count changes only together
	 * with notifyDataSetChanged.
	 */
	private int _RowCount = 0;
	
	
	
	/**
	 * Starts at most one load at a time and none after the end of the list; any exception, such as
	 * a missing progress bar, is logged and the flags stay as they were.
	 */
	private void LoadMoreItems() {
		try {
			if (loading!=true && _NoMoreItems!=true) {
				// Set before execute so a scroll callback arriving before onPreExecute sees the
				// flag and does not queue a second task.
				loading = true;
				ProgressBar progbar = (ProgressBar) findViewById(R.id.rightProgressBar);
				progbar.setVisibility(ProgressBar.VISIBLE);
				CommonBase.DebugLog("Obderix -> Visitor", "LoadMoreItems");
				// From here the local name hides the field; the field was already set above, so
				// nothing reads it in this method afterwards.
				AsyncGridItemLoader loading = new AsyncGridItemLoader();
				loading.execute();		
			}
		}
		catch (Exception exx)
		{
			CommonBase.DebugLog(null,exx);
		}		
	}
	
	  /** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.profileguestlist);
	    CommonBase.CheckRestart(this);
	    
	    // The density multiplies and then divides, so it cancels and the height is width / 3.5 *
	    // 1.25. For example, width 1080 gives 385.71, which rounds to 386. Math.round returns a
	    // long, hence the int cast.
	    ROWHEIGHT = (int)Math.round(((Double)(((double)CommonBase.DevicePixelWidth*CommonBase.DevicePixelDensity)/3.5d*1.25d)/(double)CommonBase.DevicePixelDensity));
	    ImageView img_goback = (ImageView) findViewById(R.id.img_goback);
	    img_goback.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		// The caller receives RESULT_FIRST_USER when the user leaves through the back
        		// image.
        		setResult(RESULT_FIRST_USER);
            	finish();
            }
        });
	    
	    // The dialog is dismissed in onPostExecute once the first load finishes.
	    showProgressDialog();
	    
	    try {
	    	// With no extras, or no "profileId" key, _ProfileId keeps its null default.
	    	Bundle extras = getIntent().getExtras();
			if (extras!=null) {
				if (extras.containsKey("profileId")) {
					_ProfileId = extras.getString("profileId");
				}
			}
	    }
	    catch (Exception ex)
	    {
	    	CommonBase.DebugLog(null, ex);
	    }
	    
	    userAdapter = new GridAdapter(this,this);
	    list_main = (android.widget.ListView)findViewById(R.id.profileslistview);
	    list_main.setDescendantFocusability(ListView.FOCUS_AFTER_DESCENDANTS);
	    LinearLayout llp = new LinearLayout(this);
		ListView.LayoutParams llpP = new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT);
		llp.setWeightSum(10);
		llp.setLayoutParams(llpP);
		
	    // The adapter reports zero rows until the first load completes, so the list starts empty.
	    list_main.setAdapter(userAdapter);
	    list_main.setOnScrollListener(new AbsListView.OnScrollListener(){

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// True when the last visible index reaches the next-to-last item and the list
				// holds at least 7 rows. For example, first 10 + visible 6 = 16 >= 17 - 1. With
				// fewer than 7 rows, scrolling never asks for more, so only the first load runs.
				boolean loadMore =
			    firstVisibleItem + visibleItemCount >= totalItemCount -
			    1 && totalItemCount >= 7;
			    // The loading check here avoids the call; LoadMoreItems repeats it and also checks
			    // _NoMoreItems.
			    if(loadMore && !loading)
			    {
			    	LoadMoreItems();
			    }
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
				
			}});
	    
	    // Issues the first load directly, since onScroll needs rows before it can trigger one.
	    LoadMoreItems();
    }

  	@Override
	protected void onResume() {
		// The shared CommonBase handler runs before the framework's onResume; onPause below
		// mirrors this order.
		CommonBase.HandleResume(this);
		super.onResume();
	}
	@Override
	protected void onPause() {
    	CommonBase.HandlePause(this);
		super.onPause();
	}

	
	/**
	 * Inner class, so it reads and writes the activity's fields directly; doInBackground runs off
	 * the UI thread, and the other two methods run on it.
	 */
	public class AsyncGridItemLoader extends AsyncTask<Object, Void, Object> {
		
		@Override    
		protected void onPreExecute() {
	       ProgressBar progbar = (ProgressBar) findViewById(R.id.rightProgressBar);
		   progbar.setVisibility(ProgressBar.VISIBLE);
		   // Repeats what LoadMoreItems already set, so the flag also holds if the task is
		   // executed from elsewhere.
		   loading = true;
		}
		@Override
		protected Object doInBackground(Object... params) {
			try
			{
				// Holds the profile count before this load, or 0 on the first load, when an empty
				// ProfileListObject is created so there is always an object to pass in.
				int nPCount = 0;
				if (_GuestsData!=null) {
					nPCount = _GuestsData.ProfileCount;
				}
				else {
					_GuestsData = new ProfileListObject();
				}
				// Hands the current object to FillProfilesList and keeps whatever it returns, so
				// the list accumulates across loads.
				_GuestsData = CommonBase.CurrentSync.FillProfilesList(false, 24, "checkins", null, _ProfileId, true, true, false, _GuestsData);
				// No growth means no more guests. For example, a count of 48 before and 48 after
				// sets the flag, while 72 after clears it.
				if (_GuestsData.ProfileCount<=nPCount) {
					_NoMoreItems = true;
				}
				else
					_NoMoreItems = false;
				return true;
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog("ProfileGuestList", ex);
				// The result is not read by onPostExecute. After an exception _NoMoreItems keeps
				// its old value, so a later scroll can try again.
				return false;
			}
		}
		@Override
		protected void onPostExecute(final Object result) {
			// The count is taken from Rows rather than ProfileCount, because the adapter addresses
			// Rows by position.
			_RowCount = (_GuestsData!=null && _GuestsData.Rows!=null) ? _GuestsData.Rows.size() : 0;
			userAdapter.notifyDataSetChanged();
			loading = false;
			// Runs after every load, so later loads also dismiss the dialog, whether or not it is
			// still shown.
			dismissProgressDialog();
		    ProgressBar progbar = (ProgressBar) findViewById(R.id.rightProgressBar);
			progbar.setVisibility(ProgressBar.INVISIBLE);
		}
	}	
	
	/**
	 * Turns _GuestsData.Rows into list rows. The Context builds view holders, and the Activity
	 * supplies the layout inflater.
	 */
	public class GridAdapter extends BaseAdapter  {

	    private Context mContext;

	    private Activity activity;
	    
	    public static final int ACTIVITY_CREATE = 10;
	    
	    /**
	     * The view type values must stay within 0 to TYPE_MAX_COUNT - 1 because ListView uses them
	     * to index its recycled views.
	     */
	    private static final int TYPE_ROW = 0;
	    private static final int TYPE_BANNER = 1;
	    private static final int TYPE_SEARCH = 2;
	    private static final int TYPE_MAX_COUNT = TYPE_SEARCH + 1;
	    
	    public GridAdapter(Activity activity, Context c) {
	        mContext = c;
	        this.activity = activity;
	    }

	    /**
	     * Returns 0 until a load has finished with a non-null Rows list.
	     */
	    public int getCount() {
	        // This reports the row count recorded on the UI thread after the last finished load.
	        if (_GuestsData!=null && _GuestsData.Rows!=null) {
	        	return _RowCount;
	        }
	        else
	        	return 0;
	    }

	    /**
	     * Rows are not returned as items; position doubles as the item and as its id.
	     */
	    public Object getItem(int position) {
	        return position;
	    }

	    public long getItemId(int position) {
	        return position;
	    }
	    
	    /**
	     * An Integer entry becomes a banner and a String entry a search row. Anything else is a
	     * profile row and must be an int[], because getView casts it.
	     */
	    public int getItemViewType(int position) {
	    	return _GuestsData.Rows.get(position) instanceof Integer ? TYPE_BANNER : _GuestsData.Rows.get(position) instanceof String ? TYPE_SEARCH : TYPE_ROW;
	    }
	    
	    /**
	     * Gives banner, search and profile rows separate recycle pools, so a reused convertView
	     * always came from a row of the same type.
	     */
	    public int getViewTypeCount() {
	    	return TYPE_MAX_COUNT;
	    }


	    // profile rows show up to three guests; every other row type shows a banner
	    public View getView(final int position, View convertView, ViewGroup parent) {
	    	// Search rows fall into the non-row branches and are drawn with the banner layout.
	    	final LayoutInflater inflator = activity.getLayoutInflater();
	    	int type = getItemViewType(position);
	    	
	        try {
	
		        ProximityViewHolder view;
		        
		        // A new view gets a fresh ProximityViewHolder stored as its tag; a reused view
		        // brings its holder back through getTag.
		        if (convertView==null)
		        {
		        	view = new ProximityViewHolder(mContext);
		        	if (type == TYPE_ROW)
		        	{
				        convertView = inflator.inflate(R.layout.proximityrow_3,null);
				        view.floProfile01 = (FrameLayout)convertView.findViewById(R.id.flo_profile01);
				        view.profileflag01 = (FrameLayout)convertView.findViewById(R.id.profileflag01);
			            view.imgViewProfile01 = (ImageView)convertView.findViewById(R.id.profileimage01);
			            view.imgViewState01 = (ImageView)convertView.findViewById(R.id.onlinestateimage01);
			            view.txtViewName01 = (TTFTextView)convertView.findViewById(R.id.profilename01);
			            view.pgrProfile01 = (ProgressBar)convertView.findViewById(R.id.profileProgressBar01);
			            view.profilestatus01 = (TTFTextView)convertView.findViewById(R.id.profilestatus01);
				        
				        view.floProfile02 = (FrameLayout)convertView.findViewById(R.id.flo_profile02);
				        view.profileflag02 = (FrameLayout)convertView.findViewById(R.id.profileflag02);
			            view.imgViewProfile02 = (ImageView)convertView.findViewById(R.id.profileimage02);
			            view.imgViewState02 = (ImageView)convertView.findViewById(R.id.onlinestateimage02);
			            view.txtViewName02 = (TTFTextView)convertView.findViewById(R.id.profilename02);
			            view.pgrProfile02 = (ProgressBar)convertView.findViewById(R.id.profileProgressBar02);
			            view.profilestatus02 = (TTFTextView)convertView.findViewById(R.id.profilestatus02);
				        
				        view.floProfile03 = (FrameLayout)convertView.findViewById(R.id.flo_profile03);
				        view.profileflag03 = (FrameLayout)convertView.findViewById(R.id.profileflag03);
			            view.imgViewProfile03 = (ImageView)convertView.findViewById(R.id.profileimage03);
			            view.imgViewState03 = (ImageView)convertView.findViewById(R.id.onlinestateimage03);
			            view.txtViewName03 = (TTFTextView)convertView.findViewById(R.id.profilename03);
			            view.pgrProfile03 = (ProgressBar)convertView.findViewById(R.id.profileProgressBar03);
			            view.profilestatus03 = (TTFTextView)convertView.findViewById(R.id.profilestatus03);
				        
			            view.lastPosition = position;
				        convertView.setTag(view);
		        	}
		        	else 
		        	{
				        convertView = inflator.inflate(R.layout.bannerrow, null);
			            view.imgBannerImage = (ImageView)convertView.findViewById(R.id.bannerimage);
			            view.lastPosition = position;
				        convertView.setTag(view);
		        	}
		        }
		        else
		        {
		        	// Binding below only makes flags visible and only hides empty frames, so every
		        	// slot is first reset. Without this, a recycled row would keep the previous
		        	// row's flags, status, image or hidden frame.
		        	if (type == TYPE_ROW)
		        	{
				        view = (ProximityViewHolder)convertView.getTag();
	                	view.imgViewProfile01.setTag(null);
	                	view.imgViewProfile02.setTag(null);
	                	view.imgViewProfile03.setTag(null);
	                	view.profileflag01.setVisibility(View.GONE);
	                	view.profileflag02.setVisibility(View.GONE);
	                	view.profileflag03.setVisibility(View.GONE);
	                	view.pgrProfile01.setVisibility(ProgressBar.INVISIBLE);
	                	view.pgrProfile02.setVisibility(ProgressBar.INVISIBLE);
	                	view.pgrProfile03.setVisibility(ProgressBar.INVISIBLE);
	                	view.imgViewProfile01.destroyDrawingCache();
	                	view.imgViewProfile02.destroyDrawingCache();
	                	view.imgViewProfile03.destroyDrawingCache();
	                	view.imgViewProfile01.setImageResource(0);
	                	view.imgViewProfile02.setImageResource(0);
	                	view.imgViewProfile03.setImageResource(0);
	                	view.profilestatus01.setVisibility(View.INVISIBLE);
	                	view.profilestatus02.setVisibility(View.INVISIBLE);
	                	view.profilestatus03.setVisibility(View.INVISIBLE);
	                	view.floProfile01.setVisibility(View.VISIBLE);
	                	view.floProfile02.setVisibility(View.VISIBLE);
	                	view.floProfile03.setVisibility(View.VISIBLE);
		        	}
		        	else 
		        	{
				        // Releases the banner from this image before it is attached again further
				        // down, so each banner image view is attached once at a time.
				        view = (ProximityViewHolder)convertView.getTag();
				        CommonBase.BannerManager.DetachBannerView(view.imgBannerImage,ObderixBannerManager.ProximityOrigin.USER);
				        view.imgBannerImage.destroyDrawingCache();
				        view.imgBannerImage.setTag(null);
		        	}
		        }
		        
		        if (type == TYPE_ROW)
		        {
			        // One LayoutParams object, ROWHEIGHT pixels high, is shared by all three tile
			        // images.
			        FrameLayout.LayoutParams llo_img = new FrameLayout.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ROWHEIGHT);
			        view.imgViewProfile01.setLayoutParams(llo_img);
				    view.imgViewProfile02.setLayoutParams(llo_img);
			        view.imgViewProfile03.setLayoutParams(llo_img);
			    	
		        	// Each entry of the int[] indexes into _GuestsData.Items, and a negative entry
		        	// marks an empty slot. For example, {30, 31, -1} shows two guests and makes
		        	// the third frame INVISIBLE, so the first two keep their width.
		        	int[] row = (int[])_GuestsData.Rows.get(position);

		        	if (row[0]>=0)
		        	{
			        	final FenvebexCustomer profile01 = _GuestsData.Items.get(row[0]);
			        	
			        	// The click listener reads the profile back from the tag, so it always
			        	// opens the guest currently bound to this tile.
			        	view.imgViewProfile01.setTag(profile01);
			            view.imgViewProfile01.setOnClickListener(new View.OnClickListener() {
			                public void onClick(View v) {
			                	FenvebexCustomer profile = (FenvebexCustomer)v.getTag();
	
			                	Intent intent = new Intent(v.getContext(),ProfileHost.class);
			                    
			        			intent.putExtra("REFERENCE", "ProfileGuestList");
								intent.putExtra("profileId", profile.identifier);
								intent.putExtra("profileNick", profile.nickname);
								intent.putExtra("profilePayloads", profile.payload);
								// The target activity is always opened with position "0" and
								// source "none" from this list, plus the full FenvebexCustomer.
								intent.putExtra("position", "0");
								intent.putExtra("source", "none");
								intent.putExtra("FenvebexCustomer", profile);
								
			        			v.getContext().startActivity(intent);
			                }
			            });
			            
			            view.profileId01 = profile01.identifier;
			            // The flag is shown only for a flagstatus containing "directory"; the
			            // reset above hides it otherwise.
			            if (profile01.flagstatus.contains("directory"))
			            	view.profileflag01.setVisibility(View.VISIBLE);
			            // The name text view shows distance_text.
			            view.txtViewName01.setText(profile01.distance_text);
				        // A status label appears only when status_id is set and not "0".
				        if (profile01.status_id != null && !profile01.status_id.equals("0")) {
				            view.profilestatus01.setText(profile01.status_name);
				            view.profilestatus01.setVisibility(View.VISIBLE);
				        }
				        else
				        {
				        	view.profilestatus01.setVisibility(View.INVISIBLE);
				        }
			            // The image view was cleared in the reset, so a previous guest's picture
			            // is not shown while this one is fetched.
			            CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(profile01.identifier, profile01.payload, 0, "image"), view.imgViewProfile01); 
			            // A value of "-1" hides the state icon. Any other value is looked up by
			            // name among the app's drawables.
			            if (!profile01.lastactivity_image.equals("-1"))
			            {
			        		view.imgViewState01.setImageResource(getResources().getIdentifier(profile01.lastactivity_image, "drawable", getPackageName()));
			        		view.imgViewState01.setVisibility(View.VISIBLE);
			            }
			            else
			        		view.imgViewState01.setVisibility(View.INVISIBLE);
		        	}
			        else
			        	view.floProfile01.setVisibility(View.INVISIBLE);
		        	
		        	
		        	// The second slot repeats the first slot's binding exactly, so changes to one
		        	// slot must be made to all three.
		        	if (row[1]>=0)
		        	{
			        	final FenvebexCustomer profile02 = _GuestsData.Items.get(row[1]);

			        	view.imgViewProfile02.setTag(profile02);
			            view.imgViewProfile02.setOnClickListener(new View.OnClickListener() {
			                public void onClick(View v) {
			                	FenvebexCustomer profile = (FenvebexCustomer)v.getTag();

			                	Intent intent = new Intent(v.getContext(),ProfileHost.class);
			                    
			        			intent.putExtra("REFERENCE", "ProfileGuestList");
								intent.putExtra("profileId", profile.identifier);
								intent.putExtra("profileNick", profile.nickname);
								intent.putExtra("profilePayloads", profile.payload);
								intent.putExtra("position", "0");
								intent.putExtra("source", "none");
								intent.putExtra("FenvebexCustomer", profile);
								
			        			v.getContext().startActivity(intent);
			                }
			            });
			            
			            view.profileId02 = profile02.identifier;
			            if (profile02.flagstatus.contains("directory"))
			            	view.profileflag02.setVisibility(View.VISIBLE);
			            view.txtViewName02.setText(profile02.distance_text);
				        if (profile02.status_id != null && !profile02.status_id.equals("0")) {
				            view.profilestatus02.setText(profile02.status_name);
				            view.profilestatus02.setVisibility(View.VISIBLE);
				        }
				        else
				        {
				        	view.profilestatus02.setVisibility(View.INVISIBLE);
				        }
			            CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(profile02.identifier, profile02.payload, 0, "image"), view.imgViewProfile02); 
			            if (!profile02.lastactivity_image.equals("-1"))
			            {
			        		view.imgViewState02.setImageResource(getResources().getIdentifier(profile02.lastactivity_image, "drawable", getPackageName()));
			        		view.imgViewState02.setVisibility(View.VISIBLE);
			            }
			            else
			        		view.imgViewState02.setVisibility(View.INVISIBLE);
		        	}
			        else
			        	view.floProfile02.setVisibility(View.INVISIBLE);

			        // The third slot repeats the same binding; keep it in step with the first two.
			        if (row[2]>=0)
		        	{
				        final FenvebexCustomer profile03 = _GuestsData.Items.get(row[2]);
				        
				        view.imgViewProfile03.setTag(profile03);
				        view.imgViewProfile03.setOnClickListener(new View.OnClickListener() {
			                public void onClick(View v) {
			                	FenvebexCustomer profile = (FenvebexCustomer)v.getTag();

			                	Intent intent = new Intent(v.getContext(),ProfileHost.class);
			                	
			        			intent.putExtra("REFERENCE", "ProfileGuestList");
								intent.putExtra("profileId", profile.identifier);
								intent.putExtra("profileNick", profile.nickname);
								intent.putExtra("profilePayloads", profile.payload);
								intent.putExtra("position", "0");
								intent.putExtra("source", "none");
								intent.putExtra("FenvebexCustomer", profile);
								
			        			v.getContext().startActivity(intent);
			                }
			            });
			        	
			            view.profileId03 = profile03.identifier;
			        	if (profile03.flagstatus.contains("directory"))
			            	view.profileflag03.setVisibility(View.VISIBLE);
			            view.txtViewName03.setText(profile03.distance_text);
				        if (profile03.status_id != null && !profile03.status_id.equals("0")) {
				            view.profilestatus03.setText(profile03.status_name);
				            view.profilestatus03.setVisibility(View.VISIBLE);
				        }
				        else
				        {
				        	view.profilestatus03.setVisibility(View.INVISIBLE);
				        }
			            CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(profile03.identifier, profile03.payload, 0, "image"), view.imgViewProfile03); 
			            if (!profile03.lastactivity_image.equals("-1"))
			            {
	                		view.imgViewState03.setImageResource(getResources().getIdentifier(profile03.lastactivity_image, "drawable", getPackageName()));
	                		view.imgViewState03.setVisibility(View.VISIBLE);
			            }
			            else
	                		view.imgViewState03.setVisibility(View.INVISIBLE);
		        	}
			        else
			        	view.floProfile03.setVisibility(View.INVISIBLE);
			        
			        convertView.setTag(view);
		        }
		        else
		        {
	        		// Attaches a banner with the USER origin, matching the detach done when the
	        		// view is reused.
	        		CommonBase.BannerManager.AttachBannerView(view.imgBannerImage,ObderixBannerManager.ProximityOrigin.USER);
			        
			        convertView.setTag(view);
		        }
		        
	        } catch(Exception ex) { CommonBase.DebugLog(null, ex); }
	
	        // Any exception inside the try is only logged, so this returns whatever convertView
	        // holds, even if it is only partly bound.
	        return convertView;
	    }
	}
}
