/*
 * A plain holder of view references for one grid row with four profile slots, numbered 01 to 04,
 * each made of the same nine members: an identifier string, a frame, name text, two info texts,
 * category text, an image, a progress bar and a flag frame. Apart from the Context constructor it
 * adds no behaviour to View, and nothing here links the slots together.
 */
package com.fenvebex.common;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class PoiGridViewHolder extends View{

	
	public String profileId01;
	public FrameLayout flo_profile01;
	public TextView profilename01;
	public TextView profile01info1;
	public TextView profile01info2;
    public ImageView profileimage01;
    public ProgressBar profileProgressBar01;
    public FrameLayout profileflag01;
    public TextView profile01categoryname;
    
    public String profileId02;
    public FrameLayout flo_profile02;
    public TextView profilename02;
    public TextView profile02info1;
    public TextView profile02info2;
    public ImageView profileimage02;
    public ProgressBar profileProgressBar02;
    public FrameLayout profileflag02;    
    public TextView profile02categoryname;
    
    
    public String profileId03;
    public FrameLayout flo_profile03;
    public TextView profilename03;
    public TextView profile03info1;
    public TextView profile03info2;
    public ImageView profileimage03;
    public ProgressBar profileProgressBar03;
    public FrameLayout profileflag03;    
    public TextView profile03categoryname;
    
    
    public String profileId04;
    public FrameLayout flo_profile04;
    public TextView profilename04;
    public TextView profile04info1;
    public TextView profile04info2;
    public ImageView profileimage04;
    public ProgressBar profileProgressBar04;
    public FrameLayout profileflag04; 
    public TextView profile04categoryname;
    
	/**
	 * Set and read from outside; this class itself never updates it.
	 */
	public int lastPosition;
    
	
	public PoiGridViewHolder(Context context) {
		super(context);
	}
	
	
}
