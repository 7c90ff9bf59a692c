/*
 * Keeps a process-wide, in-memory cache of customer profiles keyed by identifier, each stored in a
 * small map holding the profile under "profile" and its insert time under "created". Public calls
 * first create the map if needed, then use Exists to test freshness against MAX_PROFILE_AGE, Get
 * to read entries, and ExtendedProfile to fetch misses, which Add stores. RefreshStatus updates
 * fresh cached profiles in place from GetCustomerOnlineStatuses and refetches the rest. Errors are
 * caught, logged and turned into null or no action.
 */
package com.fenvebex.common;

import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileCache {
	

	/**
	 * 600,000 ms, that is ten minutes, after which an entry no longer counts as fresh.
	 */
	final public static int MAX_PROFILE_AGE = 1000 * 60 * 10;

	/**
	 * Null until a public method first runs; the private helpers assume it exists, which is why
	 * each public entry point creates it before calling them.
	 */
	public static HashMap<String, HashMap<String, Object>> _Profiles;
	
	/**
	 * Add profile to the profile cache
	 * @param pProfile
	 */
	private static void Add(FenvebexCustomer pProfile) {
		// Memory and size are handled by dropping everything rather than evicting single entries:
		// below 2 from AppFreeMemory the map is replaced by an empty one and this profile is not
		// stored; above 100 entries the map is cleared first. Since the check runs before the
		// insert, the count peaks at 101.
		CommonBase.DebugLog("ProfileCache", "Add to Cache " + pProfile.identifier);
		
		if(CommonBase.AppFreeMemory() < 2) {
			synchronized(_Profiles) {
				_Profiles = new HashMap<String, HashMap<String, Object>>();
			}
			
			CommonBase.DebugLog("ProfileCache", "Failed add to Cache " + pProfile.identifier + " too low memory");
			
		} else {
			if(_Profiles.size() > 100) {
				CommonBase.DebugLog("ProfileCache", "ProfileCache count > 100, clearing");
				synchronized(_Profiles) {
					_Profiles.clear();
				}
			}
			
			HashMap<String, Object> pWrapper = new HashMap<String, Object>();
			pWrapper.put("profile", pProfile);
			pWrapper.put("created", new Date().getTime());

			synchronized(_Profiles) {
				// A repeated identifier overwrites its entry and so resets the created time.
				_Profiles.put(pProfile.identifier, pWrapper);
			}
		}
		
	}
	
	/**
	 * Get profile from the cache, returns null if not in the cache
	 * @param pIdentifier
	 * @return
	 */
	private static FenvebexCustomer Get(String pIdentifier) {
		// Returns the cached profile whatever its age, or null when absent; callers that need
		// freshness check Exists first.
		FenvebexCustomer pProfile = null;
		
		if(_Profiles.containsKey(pIdentifier)) {
			synchronized(_Profiles) {
				pProfile = (FenvebexCustomer)_Profiles.get(pIdentifier).get("profile");
			}
		}
		
		return pProfile;
	}
	
	/**
	 * Check whether a fresh version of the profile exists in the cache
	 * @param pIdentifier
	 * @return
	 */
	private static boolean Exists(String pIdentifier) {
		boolean bExists = false;
		
		if(_Profiles.containsKey(pIdentifier)) {
			HashMap<String, Object> wrapper = _Profiles.get(pIdentifier);
			// Example: an entry stored 599,000 ms ago is fresh; at exactly 600,000 ms the strict
			// less-than makes it stale.
			long age = new Date().getTime() - (Long)wrapper.get("created");
			
			if(age < MAX_PROFILE_AGE) bExists = true;
		}
		
		return bExists;
	}
	
	
	
	/**
	 * Cached-or-fetched lookup with neither cache-only nor forced refresh.
	 */
	public static FenvebexCustomer GetProfile(String pIdentifier) {
		return GetProfile(pIdentifier, false, false);
	}
	
	/**
	 * Fetch a single profile and add if to the cache
	 * @param pIdentifier
	 * @param pCacheOnly
	 * @return
	 */
	public static FenvebexCustomer GetProfile(String pIdentifier, boolean pCacheOnly, boolean pForceRefresh) {
		
		// Decision order: a fresh entry is returned unless pForceRefresh; otherwise pCacheOnly
		// returns null even when a stale entry exists; otherwise the first fetched profile is
		// cached and returned, and an empty or null fetch gives null.
		try {
			if(_Profiles == null) {
				_Profiles = new HashMap<String, HashMap<String, Object>>();
			}
			
			if(Exists(pIdentifier) && !pForceRefresh) {
				return Get(pIdentifier);
			} else {
				if(!pCacheOnly) {
					ArrayList<FenvebexCustomer> profiles = ObderixApi.ExtendedProfile(pIdentifier);
					if (profiles != null && profiles.size() > 0) {
						FenvebexCustomer pTemp = profiles.get(0);
						
						Add(pTemp);
						
						return pTemp;
					} else 
						return null;
				} else {
					return null;
				}		
			}
		} catch(Exception e) {
			CommonBase.DebugLog("ProfileCache", e);
			return null;
		}
	}
	
	/**
	 * Fetch a list of profiles and add them to the cache
	 * @param pIdentifiers
	 * @param pCacheOnly
	 * @return
	 */
	public static ArrayList<FenvebexCustomer> GetProfiles(String pIdentifiers, boolean pCacheOnly, boolean pForceRefresh) {
		// Cached hits go into the result first, in input order; misses are gathered into
		// comma-joined batches fetched afterwards, so fetched profiles follow the cached ones.
		// With pCacheOnly, misses are simply left out.
		ArrayList<FenvebexCustomer> pResultList = new ArrayList<FenvebexCustomer>();
		
		try {
			if(_Profiles == null) {
				_Profiles = new HashMap<String,HashMap<String,Object>>();
			}

			ArrayList<String> loadList = new ArrayList<String>();
			
			int cnt = 0;
			int loadIndex = 0;
			
			String loadString = "";
			for(String identifier: pIdentifiers.split(",")) {
				if(Exists(identifier) && !pForceRefresh) {
					pResultList.add(Get(identifier));
				} else {
					if(!pCacheOnly) {
						// add to load list
						loadString += identifier + ",";
												
						// The current batch slot is rewritten after every miss and closed once cnt
						// reaches 10, so each batch holds 11 identifiers: 25 misses become batches
						// of 11, 11 and 3.
						if(cnt >= 10) {
							// Add the entries to the list
							cnt = 0;
							
							if(loadList.size() == loadIndex + 1) {
								loadList.set(loadIndex, loadString);
							} else {
								loadList.add(loadIndex, loadString);
							}

							loadIndex +=1;
							loadString = "";
						} else {
							cnt += 1;
							if(loadList.size() == loadIndex + 1) {
								loadList.set(loadIndex, loadString);
							} else {
								loadList.add(loadIndex, loadString);
							}
						}			
					}
				}
			}
			
			for(int i = 0; i < loadList.size(); i++) {
				String pList = loadList.get(i);
				
				if(!pList.equals("")) {
					// Drops the trailing comma, so "a,b," becomes "a,b".
					pList = pList.substring(0, pList.length() - 1);
					
					ArrayList<FenvebexCustomer> profiles = ObderixApi.ExtendedProfile(pList);
					// A null list from the fetch makes this loop throw, and the catch then returns
					// null instead of the profiles gathered so far.
					for(FenvebexCustomer pTemp : profiles) {
						Add(pTemp);
						pResultList.add(pTemp);
					}
				}
			}
			
			return pResultList;
		} catch(Exception e) {
			CommonBase.DebugLog("ProfileCache", e);
			
			try {
				return null;
			}catch(Exception iex) {
				return null;
			}
		}
	}
	
	/**
	 * Add existing profile to the cache
	 * @param pProfile
	 */
	public static void Put(FenvebexCustomer pProfile) {
		// Stores the given profile with a new created time, subject to Add's memory and size
		// clearing.
		try {
			if(_Profiles == null) {
				_Profiles = new HashMap<String, HashMap<String, Object>>();
			}
			
			Add(pProfile);
		} catch(Exception e) {
			CommonBase.DebugLog("ProfileCache", e);
		}
	}
	
	/**
	 * Refresh the profile data for a cached profile
	 * @param pIdentifier
	 */
	public static void Refresh(String pIdentifier) {
		// Fetches regardless of freshness; only the first result is cached, and an empty or null
		// result leaves the cache untouched.
		try {
			if(_Profiles == null) {
				_Profiles = new HashMap<String, HashMap<String, Object>>();
			}
			
			ArrayList<FenvebexCustomer> profiles = ObderixApi.ExtendedProfile(pIdentifier);
			if (profiles != null && profiles.size() > 0) {
				FenvebexCustomer pTemp = profiles.get(0);
				Add(pTemp);
			}
		} catch(Exception e) {
			CommonBase.DebugLog("ProfileCache", e);
		}
	}
	
	/**
	 * A selected position, when set, overrides the device location; its geo_lat and geo_lng values
	 * are parsed from their string form. RefreshStatus treats a null result as having no location.
	 */
	private static Location CurrentLocation() {
		Location pLocation;
		
		if(CommonBase.CurrentSelectedPosition == null) {
			pLocation = CommonBase.CurrentLocation;
		} else {
			pLocation = new Location("SELECTED");
			pLocation.setLatitude(Double.parseDouble(CommonBase.CurrentSelectedPosition.get("geo_lat").toString()));
			pLocation.setLongitude(Double.parseDouble(CommonBase.CurrentSelectedPosition.get("geo_lng").toString()));
		}
		
		return pLocation;
	}
	
	/**
	 * Refresh the status and location for a cached list of profiles
	 * @param pIdentifiers
	 */
	public static void RefreshStatus(String pIdentifiers) {
		// Fresh entries get their status fields updated in place, stale or missing ones a full
		// refetch through ExtendedProfile. In-place updates leave the created time alone, so they
		// do not extend an entry's freshness.
		try {
			if(_Profiles == null) {
				_Profiles = new HashMap<String, HashMap<String, Object>>();
			}
			
			// A single identifier has no comma and takes the else branch below, which makes the
			// same split between status update and refetch.
			if(pIdentifiers.contains(",")) {			
				String onlineString = "";
				String fetchString = "";		
				for(String identifier : pIdentifiers.split(",")) {
					if(Exists(identifier)) {
						onlineString += identifier + ",";						
					} else {
						fetchString += identifier + ",";
					}
				}
				
				if(!onlineString.equals("")) {
					onlineString = onlineString.substring(0, onlineString.length() - 1);
					
					JSONObject statuses = ObderixApi.GetCustomerOnlineStatuses(onlineString);
					
					if(statuses != null) {
						JSONArray jaUsers = statuses.getJSONArray("statuses");
						if(jaUsers != null) {
							if(jaUsers.length() > 0) {
								for(int i = 0; i < jaUsers.length(); i++) {
									JSONObject jaUser = jaUsers.getJSONObject(i);
									if(jaUser != null) {					
										// Only profiles already in the cache are updated; status
										// entries for unknown identifiers are skipped.
										FenvebexCustomer pPoi = Get(jaUser.optString("identifier"));
										if(pPoi == null) {
											continue;
										} else if(!pPoi.identifier.equals(jaUser.getString("identifier"))) {
											continue;
										}
										
										// getString throws JSONException when a key is missing,
										// which ends the whole refresh through the outer catch.
										pPoi.city = jaUser.getString("city");
										pPoi.lastactivity = jaUser.getString("lastactivity");
										pPoi.geo_lat = jaUser.getString("geo_lat");
										pPoi.geo_lng = jaUser.getString("geo_lng");
										pPoi.status = jaUser.getString("status");
										 
										
										if(pPoi.lastactivity != null) {
											SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
											//Setting the timezone of the simpledate format to UTC
											sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
											//Parsing the UTC timestamp
											Date date01 = sdf.parse(pPoi.lastactivity);
											
											Date now = new Date();
											// Integer division happens before the cast, so seconds
											// are truncated: 754,000 ms gives 754 s, then 12
											// minutes, which falls in the profile_ico_2 band. Each
											// band includes its upper limit, so exactly 10 minutes
											// still gives profile_ico_4 and exactly 1440 gives
											// profile_ico_3.
											float minutes = (float)(((now.getTime() - date01.getTime()) / 1000) / 60);
											pPoi.lastactivity_minutes = Math.round(minutes);
																	
											if(minutes <= 10f) {
												pPoi.lastactivity_image = "profile_ico_4"; // < 10 min
											} else if (minutes <= 60f) {
												pPoi.lastactivity_image = "profile_ico_2"; // < 60 min
											} else if(minutes <= 1440f) {
												pPoi.lastactivity_image = "profile_ico_3"; // < 1440 min
											} else {  
												pPoi.lastactivity_image = "profile_ico_1"; // > 1440 min
											}
										}
										
										Location pLocation = CurrentLocation();
					    				
					    		    	// No position, or one at exactly 0,0, blanks the distance
					    		    	// text; the continue only moves on to the next status
					    		    	// entry.
					    		    	if(pLocation == null) {
					    		    		pPoi.distance_text = "";
				    						continue;
					    		    	} else if ((pLocation.getLatitude() == 0 && pLocation.getLongitude() == 0)) {
					    		    		pPoi.distance_text = "";
				    						continue;
					    				}
					    				else {
					    					double cu1_lat = Double.parseDouble(pPoi.geo_lat);
							    	    	double cu1_lon = Double.parseDouble(pPoi.geo_lng);
							    	    	
							    	    	if(cu1_lat == 0 || cu1_lon == 0) {
							    	    		// No coordinates, show the city instead
							    	    		pPoi.distance_text = pPoi.city;
							    	    	} else {
								    	    	Location cu1Location = new Location("reverseGeocoded");
								    			cu1Location.setLatitude(cu1_lat);
								    			cu1Location.setLongitude(cu1_lon);
									    		
								    			// The raw float is kept in distance, while
								    			// GetCountryDistance formats the shown text.
								    			float distance = pLocation.distanceTo(cu1Location);
								    			
								    			pPoi.distance = String.valueOf(distance);
								    			// distance is in meters
								    			pPoi.distance_text = CommonBase.GetCountryDistance(String.valueOf(distance));
							    	    	}
							    	    }
									}
								}
							}
						}
					}
				}
				
				// Stale and missing profiles are refetched in one call and cached with a new time;
				// their activity and distance fields are not recomputed here.
				if(!fetchString.equals("")) {
					fetchString = fetchString.substring(0, fetchString.length() - 1);
					ArrayList<FenvebexCustomer> profiles = ObderixApi.ExtendedProfile(fetchString);
					
					for(FenvebexCustomer poi : profiles) {
						Add(poi);
					}
				}	
			} else {
				if(Exists(pIdentifiers)) {
					// fetch status
					JSONObject statuses = ObderixApi.GetCustomerOnlineStatuses(pIdentifiers);
					
					if(statuses != null) {
						JSONArray jaUsers = statuses.getJSONArray("statuses");
						if(jaUsers != null ) {
							if(jaUsers.length() > 0) {
								for(int i = 0; i < jaUsers.length(); i++) {
									JSONObject jaUser = jaUsers.getJSONObject(i);
									if(jaUser != null) {					
										// Here the profile is looked up by the requested
										// identifier, so the mismatch check below skips any status
										// entry that belongs to another identifier.
										FenvebexCustomer pPoi = Get(pIdentifiers);
										if(pPoi == null) {
											continue;
										} else if(!pPoi.identifier.equals(jaUser.getString("identifier"))) {
											continue;
										}
										
										pPoi.city = jaUser.getString("city");
										pPoi.lastactivity = jaUser.getString("lastactivity");
										pPoi.geo_lat = jaUser.getString("geo_lat");
										pPoi.geo_lng = jaUser.getString("geo_lng");
										pPoi.status = jaUser.getString("status");
										
										if(pPoi.lastactivity != null) {
											SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
											//Setting the timezone of the simpledate format to UTC
											sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
											//Parsing the UTC timestamp
											Date date01 = sdf.parse(pPoi.lastactivity);
											
											Date now = new Date();
											float minutes = (float)(((now.getTime() - date01.getTime()) / 1000) / 60);
											pPoi.lastactivity_minutes = Math.round(minutes);
											
																						
											if(minutes <= 10f) {
												pPoi.lastactivity_image = "profile_ico_4"; // < 10 min
											} else if (minutes <= 60f) {
												pPoi.lastactivity_image = "profile_ico_2"; // < 60 min
											} else if(minutes <= 1440f) {
												pPoi.lastactivity_image = "profile_ico_3"; // < 1440 min
											} else {  
												pPoi.lastactivity_image = "profile_ico_1"; // > 1440 min
											}
										}

										Location pLocation = CurrentLocation();
					    				
					    		    	if(pLocation == null) {
					    		    		pPoi.distance_text = "";
				    						continue;
					    		    	} else if ((pLocation.getLatitude() == 0 && pLocation.getLongitude() == 0)) {
					    		    		pPoi.distance_text = "";
				    						continue;
					    				}
					    				else {
					    					double cu1_lat = Double.parseDouble(pPoi.geo_lat);
							    	    	double cu1_lon = Double.parseDouble(pPoi.geo_lng);
							    	    	
							    	    	if(cu1_lat == 0 || cu1_lon == 0) {
							    	    		// No coordinates, show the city instead
							    	    		pPoi.distance_text = pPoi.city;
							    	    	} else {
								    	    	Location cu1Location = new Location("reverseGeocoded");
								    			cu1Location.setLatitude(cu1_lat);
								    			cu1Location.setLongitude(cu1_lon);
									    		
								    			float distance = pLocation.distanceTo(cu1Location);
								    			
								    			pPoi.distance = String.valueOf(distance);
								    			// distance is in meters
								    			pPoi.distance_text = CommonBase.GetCountryDistance(String.valueOf(distance));
							    	    	}
							    	    }
									}
								}
							}
						}
					}
				} else {
					// fetch update	
					ArrayList<FenvebexCustomer> profiles = ObderixApi.ExtendedProfile(pIdentifiers);
					
					// A null list from the fetch throws here and is only logged by the outer
					// catch.
					for(FenvebexCustomer profile : profiles) {
						Add(profile);
					}
				}
			}
		} catch(Exception e) {
			// Updates already applied to earlier profiles stay in place when a later step throws.
			CommonBase.DebugLog("ProfileCache", e);
			
		}
	}
}
