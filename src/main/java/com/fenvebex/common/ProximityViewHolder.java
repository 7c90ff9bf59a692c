/*
 * A View subclass that holds only public fields and a constructor. The fields are widget
 * references for eight numbered profile slots (01 to 08), plus a search box, a clear-search image,
 * a banner image and one position counter. Nothing here assigns them, so every reference starts
 * null and lastPosition starts at 0 until a caller fills them in.
 */
package com.fenvebex.common;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProximityViewHolder extends View {
	public EditText 		etxSearch;
	public ImageView 		imgClearSearch;
	/**
	 * Each group below has one field per slot, and the same two-digit suffix ties the fields of
	 * one slot together across groups.
	 */
	public ImageView 		imvBirthday01,imvBirthday02,imvBirthday03,imvBirthday04,imvBirthday05,imvBirthday06,imvBirthday07,imvBirthday08;
	public FrameLayout		floProfile01, floProfile02, floProfile03, floProfile04, floProfile05, floProfile06, floProfile07, floProfile08;
	public FrameLayout 		profileverified01,profileverified02,profileverified03,profileverified04,profileverified05,profileverified06,profileverified07,profileverified08;
	/**
	 * This group has only the 01 slot, so slots 02 to 08 have no field of this kind.
	 */
	public FrameLayout 		profileStealth01; 
	/**
	 * Each slot has two info text fields, named with the pattern profileNNinfo1 and
	 * profileNNinfo2.
	 */
	public TextView			profile01info1, profile01info2, profile02info1, profile02info2, profile03info1, profile03info2, profile04info1, profile04info2, profile05info1, profile05info2, profile06info1, profile06info2, profile07info1, profile07info2, profile08info1, profile08info2;
	public ImageView		imgViewProfile01, imgViewProfile02, imgViewProfile03, imgViewProfile04, imgViewProfile05, imgViewProfile06, imgViewProfile07, imgViewProfile08;
	public FrameLayout 		profilestamp01, profilestamp02, profilestamp03, profilestamp04, profilestamp05, profilestamp06, profilestamp07, profilestamp08;
	public FrameLayout		profileflag01, profileflag02, profileflag03, profileflag04, profileflag05, profileflag06, profileflag07, profileflag08;
	public FrameLayout 		profileBubble01, profileBubble02, profileBubble03, profileBubble04, profileBubble05, profileBubble06, profileBubble07, profileBubble08;
	public TextView			profileBubbleTxt01, profileBubbleTxt02, profileBubbleTxt03, profileBubbleTxt04, profileBubbleTxt05, profileBubbleTxt06, profileBubbleTxt07, profileBubbleTxt08; 
	public ImageView		imgViewState01, imgViewState02, imgViewState03, imgViewState04, imgViewState05, imgViewState06, imgViewState07, imgViewState08;
	public TextView			profilestatus01, profilestatus02, profilestatus03, profilestatus04, profilestatus05, profilestatus06, profilestatus07, profilestatus08;
	public TextView			txtViewName01, txtViewName02, txtViewName03, txtViewName04, txtViewName05, txtViewName06, txtViewName07, txtViewName08;
	public ProgressBar		pgrProfile01, pgrProfile02, pgrProfile03, pgrProfile04, pgrProfile05, pgrProfile06, pgrProfile07, pgrProfile08;
	/**
	 * Plain string ids kept next to the widgets of the same slot number; they stay null until
	 * assigned.
	 */
	public String			profileId01, profileId02, profileId03, profileId04, profileId05, profileId06, profileId07, profileId08; 
	public ImageView		imgBannerImage;
	public int				lastPosition;
	
	/**
	 * Passes the context to View and sets no field.
	 */
	public ProximityViewHolder(Context context) {
		super(context);
	}
}
