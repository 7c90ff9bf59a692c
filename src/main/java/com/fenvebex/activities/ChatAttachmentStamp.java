/*
 * Shows a four-column grid of stamps and returns the one the user taps to the activity that
 * started this screen. onCreate reads the profile id and language from the intent, wires the back
 * and "more" buttons, attaches the adapter and starts the background load. AsyncItemsLoader
 * fetches the stamps through CommonBase.CurrentCache.SyncStamps on a worker thread. Its
 * onPostExecute replaces the shared CommonBase.Stamps list, which the adapter reads directly for
 * its count and its cells, and then refreshes the grid. A tap finishes with RESULT_OK and the
 * chosen stamp id, and the back button finishes with result -2.
 */
package com.fenvebex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.fenvebex.common.BaseActivity;
import com.fenvebex.common.CommonBase;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ChatAttachmentStamp extends BaseActivity {
	/**
	 * The adapter keeps no list of its own; every count and cell comes straight from the static
	 * CommonBase.Stamps, so replacing that list and calling notifyDataSetChanged is enough to
	 * refresh the grid.
	 */
	private ListAdapter adapterList;
	private GridView grid_main;
	/**
	 * LoadItems sets this before the task starts and onPostExecute clears it, so a second
	 * LoadItems call while a fetch is running does nothing.
	 */
	private boolean loading = false;
	private String _Search = null;
	private String _ProfileId = null;
	private String _ProfileLanguage = null;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chatattachmentstamp);
        CommonBase.CheckRestart(this);
        
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        
        // If reading the extras throws, the error is only logged and both fields stay null; they
        // are still passed on as null extras when a stamp is picked.
        try {
        	if (getIntent().hasExtra("profileId")) {
	        	_ProfileId = getIntent().getStringExtra("profileId");
	        }
	        if (getIntent().hasExtra("language")) {
	        	_ProfileLanguage = getIntent().getStringExtra("language");
	        }
        }
        catch(Exception e) {
        	CommonBase.DebugLog("ChatAttachmentStamp", e); 
	    }
        
        ImageView img_goback = (ImageView) findViewById(R.id.img_goback);
        img_goback.setOnClickListener(new OnClickListener() { 
        	public void onClick(View v) { 
        		// -2 is neither RESULT_OK (-1) nor RESULT_CANCELED (0), so the caller can tell
        		// that the user backed out without picking a stamp.
        		setResult(-2);
        		finish(); 
        	} 
        }); 
        
        
        FrameLayout flo_more = (FrameLayout) findViewById(R.id.flo_more);
        flo_more.setOnClickListener(new OnClickListener() { 
        	public void onClick(View v) {
        		// Opens the stamp section of the Goodies control and passes this screen's name as
        		// REFERENZ together with the current profile id.
        		Intent i = new Intent(v.getContext(), SlidingWrapper.class);
        		i.putExtra("CONTROL", "Goodies");
        		i.putExtra("MODE", "STAMPS");
                i.putExtra("REFERENZ", "ChatAttachmentStamp");
                i.putExtra("profileId", _ProfileId);
                // If a SlidingWrapper is already in the task, it is brought forward instead of a
                // second instance being stacked.
                i.addFlags(0x00020000); //FLAG_ACTIVITY_REORDER_TO_FRONT
        		v.getContext().startActivity(i);
	        } 
        }); 

        
        ProgressBar rightLoader = (ProgressBar) findViewById(R.id.rightProgressBar);
        // The spinner stays hidden until LoadItems shows it for the fetch.
        rightLoader.setVisibility(View.INVISIBLE);
        
        loading = false;        
        // The activity is passed twice: once for its layout inflater and once as the context for
        // the view holders.
        adapterList = new ListAdapter(this, this);
        
        grid_main = (GridView) findViewById(R.id.lst_stamps);
        // With four columns, ten stamps fill three rows, and the last row holds two.
        grid_main.setNumColumns(4);
        grid_main.setAdapter(adapterList);
        // The load starts only after the adapter is attached, so the notifyDataSetChanged in
        // onPostExecute has a grid to redraw. Until then the grid shows whatever CommonBase.Stamps
        // already holds, or nothing if it is null.
        LoadItems();
    }
    
    
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	
    }
    
    @Override
    protected void onResume() {
    	CommonBase.HandleResume(this);
        super.onResume();
    }

    @Override    
    protected void onPause() {
    	CommonBase.HandlePause(this);
        super.onPause();
    }    
        
        
    public class ListAdapter extends BaseAdapter {
    	private Activity activity;
    	private Context mContext;
    	
        public ListAdapter(Activity activity, Context c) {
            mContext = c;
            this.activity = activity;
        }
        /**
         * A null list counts as zero cells, so the grid is simply empty before the first
         * successful load.
         */
        public int getCount() {
            return CommonBase.Stamps == null ? 0 : CommonBase.Stamps.size();
        }

        /**
         * This returns the position instead of the stamp map; getView looks the stamp up in
         * CommonBase.Stamps itself.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }
        
        public static final int ACTIVITY_CREATE=10;
        
        
        @Override
   	    public int getItemViewType(int position) {
	    	// Every cell uses the same layout, so any recycled view can be bound to any position.
	    	return 1;
   	    }
        
        
        public View getView(int position, View convertView, ViewGroup parent) {
        	LayoutInflater inflator = activity.getLayoutInflater();
        	StampViewHolder view;
        	int type = getItemViewType(position);
        	
        	try {
	            // A new cell inflates the layout and caches its child views in a holder stored as
	            // the tag. A recycled cell gets its holder back and clears the old image, so the
	            // previous stamp does not show while LoadStamp fills in the new one.
	            if (convertView == null) {
	            	view = new StampViewHolder(mContext);
	            	convertView = inflator.inflate(R.layout.stampgriditem, null);
	            	view.imgStampImage = (ImageView)convertView.findViewById(R.id.imv_stampimage);
	            	view.txvStampName = (TTFTextView) convertView.findViewById(R.id.txv_stamptitle);
					view.llo = (LinearLayout)convertView.findViewById(R.id.llo);
					convertView.setTag(view);
	            }
	            else {
	            	view = (StampViewHolder)convertView.getTag();
	            	view.imgStampImage.destroyDrawingCache();
	            	view.imgStampImage.setImageResource(0);
	            }
	            
	            view.setClickable(true);
	            
	            // Each entry must be a map with "StampId" and "Name" keys. If either key is
	            // missing, toString throws, the catch below logs it, and the cell is returned
	            // without its new content.
	            HashMap<String, Object> stamp = (HashMap<String, Object>) CommonBase.Stamps.get(position);
	            view.stamp = stamp;
	            // The holder is tagged on the clickable layout so the listener can read the stamp
	            // the cell shows now, even after the view has been recycled for another position.
	            view.llo.setTag(view);
	            view.imgStampImage.setTag(stamp.get("StampId").toString());
	            view.txvStampName.setText(stamp.get("Name").toString());
				CommonBase.CurrentCache.LoadStamp(stamp.get("StampId").toString(), view.imgStampImage, view.txvStampName);
	            
	            view.llo.setOnClickListener(new OnClickListener() { 
		        	public void onClick(View v) { 
		        		// The holder is read from the clicked view instead of a captured position,
		        		// so the result always matches the stamp that was displayed.
		        		StampViewHolder holder = (StampViewHolder)v.getTag();
		        			
		    			Intent i = new Intent();
		    			i.putExtra("StampId", holder.stamp.get("StampId").toString());
		    			i.putExtra("ProfileId", _ProfileId);
		    			i.putExtra("ProfileLanguage", _ProfileLanguage);
		    			// RESULT_OK with these three extras, followed by finish, hands the choice
		    			// back to the caller.
		    			setResult(RESULT_OK, i);
		    			
		    			finish();
			        } 
		        });
	            
	            
        	} catch (Exception e) { 
        		// Any binding error is only logged, and the view is returned as it stands.
        		CommonBase.DebugLog("ChatAttachmentStamps", e);
        	} 
        	
            return convertView; 
        }
    }
    
    
    /**
     * The holder extends View only so it can be built with a context. It is never added to a
     * layout and serves purely as a bundle of references kept in the cell's tag.
     */
    class StampViewHolder extends View {
		public LinearLayout llo;
    	public TTFTextView txvStampName;
    	public ImageView imgStampImage;
    	public HashMap<String, Object> stamp;
    	            
        public StampViewHolder(Context context) {
            super(context);
        }
    }
    
    
    private void LoadItems() {
    	try {
	    	if (loading == false) {
	    		loading = true;
	    		ProgressBar rightLoader = (ProgressBar) findViewById(R.id.rightProgressBar);
	    		rightLoader.setVisibility(View.VISIBLE);
	            CommonBase.DebugLog("Obderix -> Locations", "LoadMoreItems");
	            AsyncItemsLoader asyncTask = new AsyncItemsLoader();
	            asyncTask.execute();
	    	}
    	}
        catch(Exception e) {
        	CommonBase.DebugLog("ChatAttachmentStamps", e); 
	    }
    }
    
    
    /**
     * doInBackground wraps the list in a one-element array. A null result therefore means the
     * fetch threw, while an array holding null means the server returned no list.
     */
    public class AsyncItemsLoader extends AsyncTask<Object, Object, Object> {
        @Override
        protected Object doInBackground(Object... params) {
            try {
            	CommonBase.DebugLog("ChatAttachmentStamp", "Loading Stamps");
            	
        		// The stamps are fetched on the background thread, and the shared list is replaced
        		// on the UI thread in onPostExecute. A null result from the server leaves the grid empty.
        		return new Object[] { CommonBase.CurrentCache.SyncStamps() };
            } catch (Exception e) {
                CommonBase.DebugLog("ChatAttachmentStamps", e);
            }
            return null;
        }

        protected void onPreExecute() {
            loading = true;
        }

        protected void onPostExecute(Object result) {
            try {
                if (result != null) {
                    // An array holding null replaces the shared list with null, so getCount drops
                    // to zero. A null result (an exception) leaves the earlier list in place.
                    CommonBase.Stamps = (ArrayList) ((Object[]) result)[0];
                    if (CommonBase.Stamps != null)
                        CommonBase.DebugLog("ChatAttachmentStamp", "Loaded " + CommonBase.Stamps.size() + " Stamps");
                    else
                        CommonBase.DebugLog("ChatAttachmentStamp", "Error receiving Stamps from Server.");
                }
                // The grid is refreshed, the spinner hidden and loading cleared even when the
                // result is null, so another LoadItems call can run.
                adapterList.notifyDataSetChanged();
                ProgressBar rightLoader = (ProgressBar) findViewById(R.id.rightProgressBar);
                rightLoader.setVisibility(View.INVISIBLE);
                loading = false;
            } catch (Exception e) { 
                CommonBase.DebugLog("ChatAttachmentStamps", e); 
            } finally { 
                // Placed in finally so it runs whether or not the update above throws.
                dismissProgressDialog(); 
            }
        }
    }
}
