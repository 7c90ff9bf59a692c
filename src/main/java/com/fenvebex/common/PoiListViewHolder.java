/*
 * Holds the view references and data for one list row: header, name, info and image views, follow
 * and check state widgets, calendar date texts and the customer profile it shows, plus Id, TYPE
 * and lastPosition. Like the grid holder it adds only the Context constructor to View.
 */
package com.fenvebex.common;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PoiListViewHolder extends View{
	
	public String Id;
	public int TYPE;
	public TextView categoryname;
	public TextView txvFollowState;
	public FrameLayout floButtons;
	public ImageView imgBannerImage;
	public ImageView imgFollowState;
	public TextView txvCheckState;
	public ImageView imgCheckState;
	public TextView txvHeader ;
	public TextView txvName ;
	public TextView txvInfo ;
	public ImageView imgImage ;
	public int lastPosition;
	public RelativeLayout rloRow;
	public FrameLayout floPremium;
	public FrameLayout frame;
	
	public FenvebexCustomer poi;
	
	
	public TextView calDate;
	public TextView calDayname;
	public TextView calMonth;
	
	public PoiListViewHolder(Context context) {
		super(context);
		
		
	}
	
	
}
