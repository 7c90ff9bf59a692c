/*
 * Integer codes for public wall entry kinds, running from 0 to 25. No constant has the value 18.
 */
package com.fenvebex.common;

public class PublicWallTypes {
	public static final int TYPE_DEFAULT = 0;
	public static final int TYPE_USERPOSTING = 1; 
	public static final int TYPE_NEWSPOSTING = 2;
	public static final int TYPE_VISIT = 3;
	public static final int TYPE_CHECKIN_LOCATION = 4;
	public static final int TYPE_CHECKIN_EVENT = 5;
	public static final int TYPE_STATUSUPDATE = 6; 
	public static final int TYPE_BANNER = 7;
	public static final int TYPE_RECOMMENDATIONS_USER = 8;
	public static final int TYPE_RECOMMENDATIONS_POI = 9;
	public static final int TYPE_USERRECOMMENDATION = 10;
	public static final int TYPE_POIRECOMMENDATION = 11;
	public static final int TYPE_EVENTADD = 12;
	public static final int TYPE_EVENTUPDATE = 13;
	public static final int TYPE_POICREATION = 14;
	public static final int TYPE_POIPOSTING = 15;
	public static final int TYPE_COMMENT = 16;
	public static final int TYPE_CHANNEL = 17;
	public static final int TYPE_SPACER = 19;
	public static final int TYPE_COMMENT_PARENT = 20;
	public static final int TYPE_CHANNELCATEGORY = 21;
	public static final int TYPE_PROFILEUPDATE = 22; //profile update
	public static final int TYPE_POSTINGLIKE = 23;
	public static final int TYPE_POSTINGCOMMENT = 24;
	public static final int TYPE_NEWUSERS = 25; //new users
	
	/**
	 * This is one more than the highest code, 25, so any code can index an array of TYPE_COUNT
	 * length. For example, TYPE_NEWUSERS = 25 maps to the last slot of a 26-slot array.
	 */
	public static final int TYPE_COUNT = 26; //number of types
}
