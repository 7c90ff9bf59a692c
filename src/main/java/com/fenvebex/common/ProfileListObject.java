package com.fenvebex.common;

import android.location.Location;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;


/**
 * Accumulates fetched profiles in Items and groups their Items indexes into Rows for grid display.
 * ProfileCount is kept equal to the number of profiles added, so indexes line up across calls.
 */
public class ProfileListObject{
	/**
	 * Shared by all instances. Each AddProfilesWith... call refreshes it and ResetLocation clears
	 * it.
	 */
	private static Location _CurrentLocation=null;
	
	private int RowSize=3;
	
	public int					ProfileCount = 0;
	public ArrayList<FenvebexCustomer>	Items = null;
	/**
	 * Holds int[] rows of Items indexes, with -1 in empty slots, and Integer 0 entries that mark a
	 * banner row.
	 */
	public ArrayList			Rows = null;
	public String				Search = null;
	public boolean				IsCached = false;
	public Date					FetchedDate = null;
	public HashMap<String, String> LoadedLocation = null;
	
	/**
	 * Resets the ListObjects central location object
	 */
	public static void ResetLocation() {
		_CurrentLocation = null;
	}

	/**
	 * Returns null when no location map is available. Otherwise it builds a Location from geo_lat
	 * and geo_lng parsed as doubles.
	 */
	private static Location CurrentLocation() {
    	Location cLocation = null;
    	Map curLocation = CommonBase.GetLocation(false);
    	if (curLocation == null) {
    		return null;
    	}
    	cLocation = new Location("SELECTED");
    	cLocation.setLatitude(Double.parseDouble(curLocation.get("geo_lat").toString()));
    	cLocation.setLongitude(Double.parseDouble(curLocation.get("geo_lng").toString()));
    	return cLocation;
	}
	
	/**
	 * simple add new fenvebexCustomer to the items and increases profile count
	 * @param profileList new fenvebexCustomer people
	 */
		public void AddProfiles(ArrayList<FenvebexCustomer> profileList) {
			// This path sets no profileIndex and adds nothing to Rows.
			if (Items==null) {Items=new ArrayList<FenvebexCustomer>();}
			for (int i=0; i < profileList.size(); i++) { 
				Items.add(profileList.get(i));
				ProfileCount++;
			}
		}
	/**
	 * add new fenvebexCustomer to the items and automatically add new banner at defined position
	 * @param profileList	new fenvebexCustomer people
	 * @param itemsBetween	space between the banners
	 */
		public void AddProfilesWithBanners(ArrayList<FenvebexCustomer> profileList, int itemsBetween) { AddProfilesWithBanners(profileList,itemsBetween,3);}
	/**
	 * add new fenvebexCustomer to the items and automatically add new banner at defined position
	 * @param profileList	new fenvebexCustomer people
	 * @param itemsBetween	space between the banners
	 * @param columnCount	number of columns to display in the table	
	 */
		public void AddProfilesWithBanners(ArrayList<FenvebexCustomer> profileList, int itemsBetween, int columnCount) {
			if (Items==null) {Items=new ArrayList<FenvebexCustomer>();}
			if (Rows==null) {Rows=new ArrayList();}
			HashMap<String,String> hm;
			int[] row;
			RowSize=columnCount;
			if (profileList != null) {
				hm = new HashMap<String, String>();
				hm.put("type","banner");
				int curc = 0;
				row = new int[columnCount];
				
				for (int i=0; i < columnCount; i++) {row[i] = -1;}
				int offset = ProfileCount;
				
				// bcnt becomes ProfileCount modulo itemsBetween, so banners fall at fixed
				// positions counted over all calls. Example: with 7 profiles loaded and
				// itemsBetween 5, 7/5 = 1.4 has fraction 0.4, and 0.4 times 5 rounds to 2. The
				// first banner then comes before the fourth new profile, overall index 10.
				float fpos = ((float) offset	/ (float) itemsBetween) % 1; // Calculate position in interval
				float bcnt = itemsBetween	* fpos;							// Create offset counter
				bcnt = Math.round(bcnt);
				_CurrentLocation=CurrentLocation();
					
				for (int i=0; i < profileList.size(); i++) {
					if ((i + bcnt) == itemsBetween) {//Add new banner item after provided count
						// The banner marker goes into Rows at once, ahead of any row that is still
						// only partly filled.
						Rows.add(0); //Add new banner row
						// Subtracting itemsBetween makes the test true again itemsBetween profiles
						// later. In the example bcnt becomes -3, so the next banner comes before i
						// = 8, overall index 15.
						bcnt = 0 - (itemsBetween - bcnt);
					}
					
					// Set before ProfileCount is incremented, so it equals the profile's index in
					// Items.
					profileList.get(i).profileIndex=String.valueOf(ProfileCount); //adds search position as index to be found later
					
					Items.add(profileList.get(i));
				
					ProfileCount++;
				
					if (curc == RowSize - 1) { // row is full: store it and start a new one
						// Rows store absolute Items indexes (offset + i), not positions within
						// this batch.
						row[curc] = offset + i;
						Rows.add(row);
	
						row = new int[columnCount];
						for (int p=0; p < columnCount; p++) {row[p] = -1;}
						curc = 0;
					} else {
						row[curc] = offset + i;
						curc++;
					}
	
				}
			
				// A partial last row is kept only if it holds at least one profile. The next call
				// starts a fresh row rather than filling this one. columnCount must be at least 1
				// because row[0] is read.
				if (row[0] != -1) {Rows.add(row);}
			}
		}
	/**
	 * add new fenvebexCustomer to the items
	 * @param profileList	new fenvebexCustomer people
	 * @param columnCount	number of columns to display in the table	
	 */
	public void AddProfilesWithoutBanners(ArrayList<FenvebexCustomer> profileList, int columnCount) {
		if (Items==null) {Items=new ArrayList<FenvebexCustomer>();}
		if (Rows==null) {Rows=new ArrayList();}
		HashMap<String,String> hm;
		int[] row;
		RowSize=columnCount;
		if (profileList != null) {
			hm = new HashMap<String, String>();
			hm.put("type","banner");
			int curc = 0;
			row = new int[columnCount];
			
			for (int i=0; i < columnCount; i++) {row[i] = -1;}
			int offset = ProfileCount;
				
			_CurrentLocation=CurrentLocation();
				
			for (int i=0; i < profileList.size(); i++) {
				profileList.get(i).profileIndex=String.valueOf(ProfileCount); //adds search position as index to be found later
									
				Items.add(profileList.get(i));
			
				ProfileCount++;
			
				if (curc == RowSize - 1) { // row is full: store it and start a new one
					row[curc] = offset + i;
					Rows.add(row);

					row = new int[columnCount];
					for (int p=0; p < columnCount; p++) {row[p] = -1;}
					curc = 0;
				} else {
					row[curc] = offset + i;
					curc++;
				}

			}
		
			if (row[0] != -1) {Rows.add(row);}
		}
	}
	/**
	 * returns only the Items that are instances of the fenvebexCustomer class
	 * @return list of only the people in the item list
	 */
	public ArrayList<FenvebexCustomer> GetProfilesOnly() {
		if (Items != null) {
			ArrayList<FenvebexCustomer> _arrSort = new ArrayList<FenvebexCustomer>();
			// The class must match exactly, so subclasses of FenvebexCustomer are skipped.
			for (int i=0; i < Items.size(); i++) { if (Items.get(i).getClass().equals(FenvebexCustomer.class)) { _arrSort.add(Items.get(i)); } }
			return _arrSort;
		}
		return null;
	}
	/**
	 * Returns the next instance of fenvebexCustomer in the item list
	 * @param startIndex	starting position in the item list (incremented in-function)
	 * @return	next instance of fenvebexCustomer in item list
	 */
	public FenvebexCustomer GetNextProfile(int startIndex) {
		// The search starts after startIndex, so -1 searches from the first item. A startIndex
		// past the end, or no later profile, yields null.
		if (Items != null) {
			if (startIndex < Items.size()) {
				for (int i=startIndex + 1; i < Items.size(); i++) {
					if (Items.get(i).getClass().equals(FenvebexCustomer.class)) {
						return Items.get(i);
					}
				}
			}
		}
		return null;
	}
	/**
	 * Returns the previous instance of fenvebexCustomer in the item list
	 * @param startIndex	starting position in the item list (decremented in-function)
	 * @return	previous instance of fenvebexCustomer in item list
	 */
	public FenvebexCustomer GetPrevProfile(int startIndex) {
		if (Items != null) {
			if (startIndex > 0) {
				// A startIndex past the end is clamped to the last item. A startIndex of 0 or
				// below yields null.
				for (int i=Math.min(startIndex - 1, Items.size() - 1); i >= 0; i--) {
					if (Items.get(i).getClass().equals(FenvebexCustomer.class)) {
						return Items.get(i);
					}
				}
			}
		}
		return null;
	}
}
