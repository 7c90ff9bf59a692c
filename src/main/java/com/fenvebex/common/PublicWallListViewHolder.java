/*
 * A View subclass used as a plain field container for one public wall list row. It covers check-in
 * calendar parts, action, like, comment and follow buttons, header and footer, attachments and
 * recommendation blocks. Only the constructor runs code, so each reference starts null, the ints
 * start at 0 and the booleans start at false until a caller sets them.
 */
package com.fenvebex.common;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvebex.controls.ObservableHoizontalScrollView;
import com.fenvebex.controls.TTFTextView;

public class PublicWallListViewHolder extends View {
	public RelativeLayout CheckinCalendar;
	public ImageView CheckinPoiImage;
	public TTFTextView CheckinPoiName;
	public TTFTextView CheckinPoiInfo;
	public TTFTextView CheckinCalendarDayname;
	public TTFTextView CheckinCalendarDate;
	public TTFTextView CheckinCalendarMonthname;
	public RelativeLayout Like;
	public FrameLayout ButtonAction;
	public TTFTextView ButtonActionText;
	public ImageView ButtonVisitorsIcon;
	public TTFTextView ButtonVisitorsText;
	public TTFTextView ButtonCommentText;
	public ImageView ButtonCommentIcon;
	public ImageView ButtonLikeIcon;
	public TTFTextView ButtonLikeText;
	public ImageView ButtonFollowIcon;
	public TTFTextView FollowText;
	public RelativeLayout Footer;
	public TTFTextView FooterText;
	public RelativeLayout RowTop;
	public TTFTextView HeaderText;
	public View ColorLine;
	public RelativeLayout Row;
	public RelativeLayout EmptyMessage;
	public FrameLayout EmptyNewUsers;
	/**
	 * An int with no range check here; it starts at 0.
	 */
	public int Type;
	
	/**
	 * These three start at null, 0 and null, so a first comparison against them sees no previous
	 * message, sender or position.
	 */
	public String LastMessageId = null;
	public int LastPosition = 0;
	public String LastSenderId=null;
	public TextView Headline;
	public TTFTextView Subline;
	public RelativeLayout Attachments;
	public ImageView AttachmentImage;
	public TextView AttachmentText;
	public WebView AttachmentWeb;
	/**
	 * There are seven numbered profile images here, unlike the eight profile ids and three
	 * imv_profileimage fields below, so slot counts differ between groups.
	 */
	public ImageView ProfileImage01;
	public ImageView ProfileImage02;
	public ImageView ProfileImage03;
	public ImageView ProfileImage04;
	public ImageView ProfileImage05;
	public ImageView ProfileImage06;
	public ImageView ProfileImage07;
	/**
	 * Explicitly false, which is the same as the default.
	 */
	public boolean StartUp=false;
	public FenvebexMessage Message;
	public ObservableHoizontalScrollView PoiRecommendationScroller;
	public FrameLayout flo_action01,flo_action02,flo_action03;
	public RelativeLayout rlo_profile01,rlo_profile02,rlo_profile03;
	public TextView txv_action01,txv_action02,txv_action03,txv_bottomline01,txv_bottomline02,txv_bottomline03,txv_headline01,txv_headline01_2,txv_headline01_3,
					txv_headline02,txv_headline02_2,txv_headline02_3,txv_headline03,txv_headline03_2,txv_headline03_3;
	public String profileId01,profileId02,profileId03,profileId04,profileId05,profileId06,profileId07,profileId08;
	public ImageView imv_profileimage01,imv_profileimage02,imv_profileimage03;
	/**
	 * Starts at 0 and is not changed by anything in this class.
	 */
	public int RecommendationUsersViewCount=0;
	/**
	 * Neither flag is initialised, so both start false.
	 */
	public boolean HasAttachmentImage;
	public boolean HasAttachmentText;	

	public PublicWallListViewHolder(Context context) {
		super(context);
	}
}
