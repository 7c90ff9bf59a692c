/*
 * Lists vouchers from the process-wide CommonBase.Vouchers list and lets the user mark a voucher
 * as used. LoadItems starts an AsyncItemsLoader, which calls CurrentSync.GetVouchers off the UI
 * thread. Its onPostExecute then rebuilds or extends the shared list, switches the empty view and
 * hides the progress bars. ListAdapter keeps no copy of its own: it reads CommonBase.Vouchers on
 * every call, so whatever that field points to is what is drawn. A row's toggle starts
 * AsyncUseVoucher with the voucher identifier. The _BackMode flag, set by NotifyMe and cleared by
 * onShow, decides which left button GetActionBarSettings returns.
 */
package com.fenvebex.fragments;

import android.app.Activity;
import android.content.Context;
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
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.FenvebexVoucher;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class Vouchers extends BaseFragment {
	
	private View _View;
	private ListView list_main;
	private ListAdapter adapterList;
	/**
	 * Blocks overlapping loads. It is set before a load starts and is cleared at the start of
	 * AsyncItemsLoader.onPostExecute.
	 */
	private boolean _Loading = false;
	/**
	 * True only after a NotifyMe call whose bundle holds the BACKMODE key. In that state the
	 * action bar shows BACK and no right buttons.
	 */
	private boolean _BackMode = false;
	
	@Override
	public void NotifyMe(int what, Bundle data)
	{
		// Only the presence of the key matters, not its value. The bundle must not be null,
		// because there is no catch here.
		if (data.containsKey("BACKMODE"))
			_BackMode = true;
	}
	
	/**
	 * loadmore and reset are passed to the task as params[0] and params[1]. The flag is set on the
	 * UI thread before execute, so a second call arriving before the task's onPreExecute is still
	 * turned away.
	 */
	private void LoadItems(boolean loadmore, boolean reset)
	{
		try
		{
			if (!_Loading)
			{
				_Loading = true;	
				CommonBase.DebugLog("Obderix -> Vouchers", "LoadItems");
	            AsyncItemsLoader loader = new AsyncItemsLoader();
	            loader.execute(loadmore, reset);
			}
		}
		catch (Exception ex)
		{
			CommonBase.DebugLog("Vouchers", ex);
		}
	}
	
	@Override
	public void onShow()
	{
		try
		{
			_BackMode = false;
			// Each later showing drops back mode and reloads the whole list from scratch (reset is
			// true).
			LoadItems(false, true);
		}
		catch (Exception ex)
		{
			CommonBase.DebugLog("Vouchers", ex);
		}
	}
	
	@Override
	public void onHide() { }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// This cast, and the others in this class, require the host activity to be a
		// SlidingWrapper.
		_View = inflater.inflate(R.layout.vouchers, container, false);
		((SlidingWrapper) getActivity()).ShowProgressBar();
		
		adapterList = new ListAdapter(getActivity(), _View.getContext());
		list_main = (ListView) _View.findViewById(R.id.lst);

		list_main.setAdapter(adapterList);
		
		list_main.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override	    
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	  
				 // Asks for more rows once the last visible row reaches the end and the list holds
				 // at least 10 rows. For example, first 5 + visible 5 >= total 10 loads more, but
				 // a total of 9 never does. This callback also fires after layout passes, not only
				 // on user scrolls.
				 boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount && totalItemCount >= 10;
				 if (loadMore)
				 {
					 if (!_Loading)
						 LoadItems(true, false);
				 }
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) { }
		});
		
		return _View;
	}

	@Override
	public void onFirstShow()
	{
		((SlidingWrapper) getActivity()).ShowProgressBar();
		LoadItems(false, true);
	}

	public void onPause()
	{
		super.onPause();
		CommonBase.HandlePause(this);
	}
	
	@Override
	public ActionBarSettings GetActionBarSettings()
	{
		ActionBarSettings actionbar = null;
		
		try
		{
			// Both branches start from the DEFAULT setting with the vouchers title and then change
			// only the left button.
			actionbar = new ActionBarSettings(ActionBarSettings.ActionBarSetting.DEFAULT, getResources().getString(R.string.classified_vouchers));
			
			if (_BackMode)
			{
				actionbar.LeftButton = ActionBarSettings.ActionBarButton.BACK;
				actionbar.RightButtons.clear();
			}
			else
				actionbar.LeftButton = ActionBarSettings.ActionBarButton.SLIDEMENU;
		}
		catch (Exception ex)
		{
			CommonBase.DebugLog("Events", ex);
			// Fallback if building the settings throws. The left button stays as the DEFAULT
			// setting leaves it.
			actionbar = new ActionBarSettings(ActionBarSettings.ActionBarSetting.DEFAULT, getResources().getString(R.string.classified_vouchers));
		}
		
		return actionbar;
	}

	/**
	 * Reads CommonBase.Vouchers for its count and its rows. Code elsewhere that reassigns or
	 * changes that list changes what this adapter shows after the next notify.
	 */
	public class ListAdapter extends BaseAdapter {
   
        private Context mContext;
        private Activity activity;
        
        public static final int ACTIVITY_CREATE = 10;
        private static final int TYPE_ITEM = 0;
        private static final int TYPE_MAX_COUNT = TYPE_ITEM + 1;
        public int pageSize = 28;

        public ListAdapter(Activity activity, Context context) {
                mContext = context;
                this.activity = activity;
        }
        
        @Override
        public int getItemViewType(int position) {
              return TYPE_ITEM;
        }

        @Override
        public int getCount() {
        	return CommonBase.Vouchers.size();
        }
        
        public void addList (ArrayList newlist) {
        	
        	if (newlist != null) {
        		// Appends to the end of the shared list, so rows already there stay in place. A
        		// null argument only triggers the change notice.
        		CommonBase.Vouchers.addAll(CommonBase.Vouchers.size(), newlist);
        	}
    		super.notifyDataSetChanged();

        	
        }

        @Override
        public int getViewTypeCount() {
              return TYPE_MAX_COUNT;
        }

        @Override
        public Object getItem(int position) {
                // Returns the position number, not the voucher. getView looks the voucher up in
                // the shared list by position instead.
                return position ;
        }

        @Override
        public long getItemId(int position) {
                return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
                VoucherListViewHolder holder;
                int rowType = getItemViewType(position);
                final LayoutInflater inflator = activity.getLayoutInflater();
                
                try {
                
                	// A new row inflates the layout once and caches its child views in the holder,
                	// stored as the view's tag. Recycled rows reuse that holder without looking
                	// the views up again.
                	if (convertView == null) {
                		
                		holder = new VoucherListViewHolder(mContext);
                		
                		convertView = inflator.inflate(R.layout.voucherlistitem, null);
                		holder.llo_row = (LinearLayout)convertView.findViewById(R.id.llo_row);
                		holder.imv_voucherimage = (ImageView)convertView.findViewById(R.id.imv_voucherimage);
                		holder.txv_poiname = (TextView)convertView.findViewById(R.id.txv_poiname);
                		holder.txv_poidistance = (TextView)convertView.findViewById(R.id.txv_poidistance);
                		holder.txv_voucherdesc = (TextView)convertView.findViewById(R.id.txv_voucherdesc);
                		holder.txv_vouchervalidthru = (TextView)convertView.findViewById(R.id.txv_vouchervalidthru);
                		holder.tgl_use = (ToggleButton)convertView.findViewById(R.id.tgl_use);
                		convertView.setTag(holder);
                		convertView.setClickable(true);
                		
                	} else
                		holder = (VoucherListViewHolder) convertView.getTag();
                	
                	FenvebexVoucher voucher = CommonBase.Vouchers.get(position);
                	holder.lastPosition = position;
                	holder.voucher = voucher;

                	
                	// A used voucher shows a checked, disabled toggle. Disabled views get no
                	// clicks, so it cannot be sent a second time.
                	if(voucher.used){
                		holder.tgl_use.setChecked(true);
                		holder.tgl_use.setEnabled(false);
                	}
                	else{
                		// a recycled row may still show the state of a used voucher
                		holder.tgl_use.setChecked(false);
                		holder.tgl_use.setEnabled(true);
                		// The click handler reads the identifier from the toggle's tag at click
                		// time. A recycled toggle therefore sends the voucher it is currently
                		// bound to.
                		holder.tgl_use.setTag(voucher.voucherIdentifier);
                		holder.tgl_use.setOnClickListener(new View.OnClickListener() {
                 			@Override
                 			public void onClick(View v) {
                 				
                 				try {
									AsyncUseVoucher asyncItemsLoader = new AsyncUseVoucher();
									asyncItemsLoader.execute(v.getTag().toString());
                 				}
                             	catch (Exception ex)
                 				{
                 					CommonBase.DebugLog("Vouchers", ex);
                 				}
                 			}
                 		});
                	}
                		

             		holder.txv_poiname.setText(voucher.nickname);
             		holder.txv_poidistance.setText("Unknown");
             		holder.txv_voucherdesc.setText(voucher.voucherDescription);
             		holder.txv_poidistance.setText(voucher.distanceString);
             		Date validDate;
                	// Parses a value shaped like year-month-day, then 'T', then
                	// hour:minute:second, in the device time zone. The date is shown as
                	// day.month.year after the voucher_valid_date string.
                	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                	format.setTimeZone(TimeZone.getDefault());
                	SimpleDateFormat toDateFormat = new SimpleDateFormat("dd.MM.yyyy");
                	toDateFormat.setTimeZone(TimeZone.getDefault());
                	// A null or malformed value throws here. The date text is then cleared and the
                	// image is still loaded.
                	try {
                		validDate = format.parse(voucher.voucherValidThru);
                		holder.txv_vouchervalidthru.setText(holder.getContext().getResources().getString(R.string.voucher_valid_date)+" "+toDateFormat.format(validDate));
                	} catch (Exception ex) {
                		holder.txv_vouchervalidthru.setText("");
                	}
             		
             		// With a null or empty URL, no image load is started for this row.
             		if (voucher.voucherImage != null && !voucher.voucherImage.equals(""))
    	        	{
    	        		CommonBase.ImageLoader_2.displayImage(voucher.voucherImage, holder.imv_voucherimage);
    	        	}
                	convertView.setTag(holder); 
                	
                }
                catch (Exception ex)
                {
                	CommonBase.DebugLog(null, ex);
                }
                
                
                return convertView;
        }
	}  
	
	/**
	 * The task parameters are untyped: params[0] is the load-more flag and params[1] is the reset
	 * flag. Both are kept in fields so that onPostExecute, on the UI thread, can act on them.
	 */
	public class AsyncItemsLoader extends AsyncTask
    {
		private boolean _LoadMore = false;
		private boolean _Reset = false;
		
        protected Object doInBackground(Object... params)
        {
        	ArrayList<FenvebexVoucher> data = null;
            
        	try
        	{
        		_LoadMore = (Boolean)params[0];
        		_Reset = (Boolean)params[1];
 
                data = CommonBase.CurrentSync.GetVouchers();
                
                // An empty fetch, a null fetch and a thrown exception all reach onPostExecute as
                // null, which shows the empty view (unless this was a load-more).
                if (data != null && data.size() == 0)
                	return null;
        	}
        	catch (Exception ex)
        	{
        		CommonBase.DebugLog("Vouchers", ex);
        	}
            
            return data;
        }
        
        protected void onPreExecute()
        {
        	 _Loading = true;
        	 // The class is checked for equality, so a subclass of SlidingWrapper does not get the
        	 // action bar progress bar here.
        	 if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
             	((SlidingWrapper) getActivity()).ShowActionBarProgressBar();
        }
        
        protected void onPostExecute(Object data)
        {
        	_Loading = false;
        	try
        	{
        		if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
            		((SlidingWrapper) getActivity()).HideActionBarProgressBar();
	        	
	            // The fetch returns the full list, which is already shown, so a load-more keeps
	            // the rows as they are: a change notice would lay the list out again, and its
	            // scroll callback would load once more at once. Any other null result replaces
	            // the shared list with an empty one. Adding that list to itself changes nothing.
	            if (_LoadMore)
	            {
	            	((SlidingWrapper) getActivity()).HideProgressBar();
	            }
	            else if (data == null)
	            {
	            	CommonBase.Vouchers = new ArrayList<FenvebexVoucher>();
	            	adapterList.addList(CommonBase.Vouchers);
		        	adapterList.notifyDataSetChanged();
		        	((FrameLayout) _View.findViewById(R.id.flo_empty)).setVisibility(View.VISIBLE);
		        	((SlidingWrapper) getActivity()).HideActionBarProgressBar();
	            	((SlidingWrapper) getActivity()).HideProgressBar();
	            	// The flag is also cleared at the start of onPostExecute, so an exception here
	            	// does not leave it set.
	            	_Loading = false;
	            }
	            else
	            {
	            	// A reset replaces the shared list before appending. Without this, the full
	            	// list fetched on reload would be added after the rows already shown, giving
	            	// each voucher twice.
	            	if (_Reset)
	            		CommonBase.Vouchers = new ArrayList<FenvebexVoucher>();
	            	if (CommonBase.Vouchers == null)
	            		CommonBase.Vouchers = new ArrayList<FenvebexVoucher>();

	            	((FrameLayout) _View.findViewById(R.id.flo_empty)).setVisibility(View.GONE);
	            	
		        	adapterList.addList((ArrayList) data);
		        	adapterList.notifyDataSetChanged();
		        	
		        	((SlidingWrapper) getActivity()).HideActionBarProgressBar();
	            	((SlidingWrapper) getActivity()).HideProgressBar();
	            	_Loading = false;
	            }
        	}
        	catch (Exception ex)
        	{
        		CommonBase.DebugLog("Events", ex);
        	}
        }
    }
	
	/**
	 * Sends one voucher identifier to CurrentSync.SaveVoucherUsed. A failure is only logged, and
	 * the progress bar is hidden in either case. The list is not reloaded afterwards.
	 */
	public class AsyncUseVoucher extends AsyncTask
    {
        protected Object doInBackground(Object... params)
        {
            try
            {
            	CommonBase.CurrentSync.SaveVoucherUsed(params[0].toString());
            }
            catch (Exception ex)
            {
    			CommonBase.DebugLog("Vouchers", ex);
            }
            
            return null;
        }
        
        protected void onPreExecute()
        {
        	 ((SlidingWrapper) getActivity()).ShowProgressBar();
        }
        
        protected void onPostExecute(Object data)
        {
        	try
        	{
        		((SlidingWrapper) getActivity()).HideProgressBar();
        	}
        	catch (Exception ex)
        	{
        		CommonBase.DebugLog(null, ex);
        	}
        }
    }

	/**
	 * Extends View only so that it carries a Context. getView uses holder.getContext() to read the
	 * voucher_valid_date string.
	 */
	public class VoucherListViewHolder extends View {
	    public LinearLayout llo_row = null;
	    public ImageView imv_voucherimage = null;
	    public TextView txv_poiname = null;
	    public TextView txv_poidistance = null;
	    public TextView txv_vouchername = null;
	    public TextView txv_voucherdesc = null;
	    public TextView txv_vouchervalidthru = null;
	    public ToggleButton tgl_use = null;
	    public FenvebexVoucher voucher = null;
	    public int lastPosition = 0;
	    
	    public VoucherListViewHolder(Context context)
	    {
	        super(context);
	    }
	}
}
