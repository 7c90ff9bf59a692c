/*
 * Loads the "poi" categories on a background task and fills a collapsible box with one tappable
 * row per category, placing a separator after each row. The task fetches the list in
 * doInBackground, and onPostExecute rebuilds the rows on the UI thread. Tapping a row stores that
 * row's identifier in the shared CommonBase.LocationCategoryFilter and then asks the host activity
 * to finish. The progress bar is shown before the load and hidden after it, but only when the host
 * activity's class is exactly SlidingWrapper.
 */
package com.fenvebex.fragments;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CollapsableBox;
import com.fenvebex.common.CommonBase;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.util.ArrayList;
import java.util.HashMap;

public class LocationFilter extends BaseFragment
{
	
	/**
	 * Root of the inflated layout. The loader's onPostExecute finds the category container through
	 * it, so it is assigned before the loader is started.
	 */
	private View _View;
	
	@Override
	public void onShow(){}

	@Override
	public void onHide(){}

	@Override
	public void onFirstShow(){}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		_View = inflater.inflate(R.layout.locationfilter, container, false);
		
		// The inner LinearLayout passed here is the same container that the loader later clears
		// and fills with category rows.
		CollapsableBox CategoriesCollapsableBox = new CollapsableBox(getActivity(), 
				(FrameLayout)_View.findViewById(R.id.flo_categoriesfilter), 
				(LinearLayout)_View.findViewById(R.id.llo_categoriesfilter), 
				true);
		
		// A new task is created on each view creation because an AsyncTask instance can be
		// executed only once.
		AsyncCategoriesLoader GetCategories = new AsyncCategoriesLoader();
		GetCategories.execute();
		
		return _View;
	}
	
	@Override
	public ActionBarSettings GetActionBarSettings()
    {
		return new ActionBarSettings(ActionBarSettings.ActionBarSetting.BACK, getResources().getString(R.string.spring_board_help));
    }
	
	public class AsyncCategoriesLoader extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			try {
				// onPostExecute casts the result to ArrayList<HashMap<String,Object>>, and each
				// map must hold "name" and "identifier". Any exception is logged and null is
				// returned, which leaves the container as it was.
				return CommonBase.CurrentSync.GetCategories("poi");
			} catch (Exception e) {
				CommonBase.DebugLog("CommunityFilter", e);
			}

			return null;
		}

	    @Override
	    protected void onPreExecute() {
	    	// The check uses exact class equality, so a subclass of SlidingWrapper gets no
	    	// progress bar.
	    	if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class){
	    		((SlidingWrapper)getActivity()).ShowProgressBar();
	    	}
	    }

	    /**
	     * Builds a new separator on every call because a view can belong to only one parent. Each
	     * row needs its own separator.
	     */
	    private ImageView getSeperator(){
	    	ImageView imvSeperator = new ImageView(getActivity());
			LayoutParams llp_imvSeperator = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			llp_imvSeperator.leftMargin = CommonBase.DisplayPixel(5);
			llp_imvSeperator.rightMargin = CommonBase.DisplayPixel(5);
			imvSeperator.setBackgroundColor(Color.WHITE);
			imvSeperator.setPadding(CommonBase.DisplayPixel(20), 0, CommonBase.DisplayPixel(20), 0);
			imvSeperator.setImageResource(R.drawable.box_seperater_gray);
			imvSeperator.setScaleType(ScaleType.CENTER_INSIDE);
			imvSeperator.setLayoutParams(llp_imvSeperator);
			
			return imvSeperator;
	    }
	    
	    @Override
	    protected void onPostExecute(Object result) {
	    	try{
	    	
	    		// The progress bar is hidden before the null check, so it also goes away when the
	    		// load failed.
	    		if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class){
	    			((SlidingWrapper)getActivity()).HideProgressBar();
	    		}
	    		
	    		if (result!=null){
	    			@SuppressWarnings("unchecked")
	    			ArrayList<HashMap<String,Object>> items = (ArrayList<HashMap<String,Object>>)result;
	    			
	    			LinearLayout llo_categoriesfilter = (LinearLayout)_View.findViewById(R.id.llo_categoriesfilter);
	    			
	    			// Clearing first stops a repeated load from duplicating rows.
	    			llo_categoriesfilter.removeAllViews();
	    			
	    			// After the loop this holds the separator that follows the final row, or null
	    			// if the list was empty.
	    			ImageView lastSeperator = null;
	    			for(HashMap<String, Object> interest:items){
	    				LayoutParams llp_floBox = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    				llp_floBox.leftMargin = CommonBase.DisplayPixel(5);
	    				llp_floBox.rightMargin = CommonBase.DisplayPixel(5);
	    				
	    				FrameLayout floBox = new FrameLayout(getActivity());
	    				floBox.setLayoutParams(llp_floBox);
	    				floBox.setPadding(0, CommonBase.DisplayPixel(10), 0, CommonBase.DisplayPixel(10));
	    				floBox.setBackgroundResource(R.drawable.box_single_gray);
	    				
	    				FrameLayout.LayoutParams llp_lloInner = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
	    				llp_lloInner.gravity = Gravity.CENTER;
	    				
	    				LinearLayout lloInner = new LinearLayout(getActivity());
	    				lloInner.setLayoutParams(llp_lloInner);
	    				lloInner.setPadding(CommonBase.DisplayPixel(10), 0, CommonBase.DisplayPixel(5), 0);
	    				lloInner.setOrientation(LinearLayout.HORIZONTAL);
	    				// With a weight sum of 1 and the name given width 0 and weight 1, the text
	    				// takes the full remaining width of the row.
	    				lloInner.setWeightSum(1);
	    				
	    				LinearLayout.LayoutParams llp_txvName = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
	    				llp_txvName.weight = 1;
	    				llp_txvName.gravity = Gravity.CENTER_VERTICAL;
	    				
	    				TTFTextView txvName = new TTFTextView(getActivity());
	    				txvName.setLayoutParams(llp_txvName);
	    				txvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
	    				txvName.setTextColor(Color.BLACK);
	    				// If a map has no "name" key, get returns null and toString throws. The
	    				// outer catch logs it, the rows added so far stay, and the last separator
	    				// is not hidden.
	    				txvName.setText(interest.get("name").toString());
	    				lloInner.addView(txvName);
	    				
	    				floBox.addView(lloInner);
	    				
	    				llo_categoriesfilter.addView(floBox);
	    				
	    				lastSeperator = getSeperator();	    				
	    				llo_categoriesfilter.addView(lastSeperator);
	    				
	    				// The identifier is kept on the view as its tag, so the click listener
	    				// reads it back from the clicked view.
	    				floBox.setTag(interest.get("identifier").toString());
	    				floBox.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								try{
									// The filter is stored before FinishControl runs, so it is
									// already in place when the host finishes.
									CommonBase.LocationCategoryFilter = arg0.getTag().toString();
									
									if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class){
										((SlidingWrapper)getActivity()).FinishControl();
						    		}
								
								}catch(Exception ex){
									CommonBase.DebugLog("CommunityUsers",ex);
								}	
							}
						});
	    				
	    			}
	    			
	    			// hide the separator after the last entry
	    			if (lastSeperator != null){
	    				// For three categories the container holds row, separator, row, separator,
	    				// row, separator. Hiding the last one leaves two visible separators, one
	    				// between each pair of rows.
	    				lastSeperator.setVisibility(View.GONE);
	    			}
	    		}
	    	
	    	}catch(Exception ex){
	    		CommonBase.DebugLog("CommunityUsers",ex);
	    	}
	    	
	    }
	}
	
}
