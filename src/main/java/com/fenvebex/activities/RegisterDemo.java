/*
 * An Android screen that signs up a new account, either as a demo profile from a nickname, city
 * and optional gender, or through a Facebook login. Register(false) first geocodes the typed city
 * with AsyncGeoLoader, which fills _City, _Country, _Lat and _Lng and then calls Register(true) to
 * validate the form and run AsyncCreateAccount. AsyncCreateAccount posts the profile, writes the
 * results to CommonBase.AppSettings and uploads CommonBase.NewUploadImage. The picture comes from
 * the gallery or camera through onActivityResult, goes through the photo effects SDK and is saved
 * by AsyncSaveUploadImage. Facebook session changes lead to AsyncFacebookLogin, and a resume after
 * an earlier attempt runs AsyncCheckAccount and AsyncRecoverAccount; the successful paths set
 * RESULT_OK and finish.
 */
package com.fenvebex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.maps.GeoPoint;
import com.valdedex.effects_sdk.R1PhotoEffectsSDK;
import com.valdedex.effects_sdk.R1PhotoEffectsSDK.PhotoEffectsListener;
import com.fenvebex.common.BaseActivity;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.CommonBase.AppEnvironment;
import com.fenvebex.common.ImageHelper;
import com.fenvebex.common.ImageUtils;
import com.fenvebex.common.MyLocationManager;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.common.ObderixCache;
import com.fenvebex.common.ObderixSession;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.controls.CommonDialog;
import com.fenvebex.controls.CommonDialogButton;
import com.fenvebex.controls.CommonDialogButton.DialogButton;
import com.fenvebex.controls.CommonDialogButton.DialogButtonPosition;
import com.fenvebex.controls.TTFEditText;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.service.AppService;
import com.fenvebex.views.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Pattern;

public class RegisterDemo extends BaseActivity {
	
	private ProgressDialog dialog = null;
	/**
	 * Request codes for startActivityForResult; onActivityResult branches on
	 * ACTION_SELECT_PICTURE, ACTION_TAKE_PICTURE, ACTION_CROP, ACTION_LOGON and ACTION_FACEBOOK.
	 */
	private static int ACTION_TAKE_PICTURE = 1;
	private static int ACTION_SELECT_PICTURE = 2;
	private static int ACTION_POSITION = 3;
	private static int ACTION_STATUS = 5;
	private static int ACTION_CROP = 6;
	private static int ACTION_CODE = 7;
	private static int ACTION_GENDER = 8;
	private static int ACTION_LOGON = 9;
	private static int ACTION_FACEBOOK = 10;
	private Activity ActivityInstance = null;
	/**
	 * Picture-source chooser built once in onCreate and shown each time the picture view is
	 * tapped.
	 */
	private static AlertDialog _UploadAlert = null;
	private static ArrayList<String> _RegisterLogLines = new ArrayList<String>();
	/**
	 * These four fields are written only by AsyncGeoLoader after a usable geocode. Register(true)
	 * refuses to continue while _City is null, and AsyncCreateAccount sends empty or zero strings
	 * for the others when they are null.
	 */
	private String _Country = null;
	private String _City = null;
	private String _Lat = null;
	private String _Lng = null;
	/**
	 * "m", "f" or null, set by the gender radio group, which is wired up only in the MyEnergy
	 * environment, where Register(true) also requires it.
	 */
	private String _Gender = null;
	/**
	 * Set by onActivityResult so that the onResume following a return from a started activity
	 * skips AsyncCheckAccount; each onResume clears it again.
	 */
	private boolean _BlockResume = false;
	/**
	 * Added to the active session in onStart and removed in onStop; every state change it reports
	 * calls updateFacebookView.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	/**
	 * Set from the Facebook /me request; while non-null, AsyncCreateAccount posts a Facebook
	 * profile with its id, email and token instead of a demo profile.
	 */
	private GraphUser _FacebookMe = null;
	private static Toast _UploadInfoToast = null;
	/**
	 * Gates the repeated toast shows in showUploadInfoToast; hideUploadInfoToast clears it.
	 */
	private static boolean _UpdateInfoToastVisible = false;
	/**
	 * Keeps the MyLocationManager.OnNewLocation handler that was installed before this screen.
	 * _OnNewLocation puts it back on the first location fix, and onDestroy puts it back if this
	 * screen's handler is still installed.
	 */
	private static Runnable _PreviousOnNewLocation = null;
	private Runnable _OnNewLocation = null;
	/**
	 * True from AsyncCreateAccount.onPreExecute until its onPostExecute.
	 */
	private boolean _RegisterRunning = false;
	/**
	 * matches() needs the whole trimmed nickname to be 3 to 50 letters, digits, '-', '.', '_' or
	 * '*'. For example, "ab" fails on length, "jo.doe" passes, and "jo doe" fails on the space.
	 */
	public final Pattern NICK_PATTERN = Pattern.compile("[a-zA-Z0-9\\-\\.\\_\\*]{3,50}");
	
	/**
	 * Geocodes the city text off the UI thread. params[0] is the text and params[1] is a Boolean
	 * telling onPostExecute whether to go on to Register(true).
	 */
	public class AsyncGeoLoader extends AsyncTask<Object, Void, Object>  {
		GeoPoint point = null;
		private boolean _registerAfterLoad = false;
		
		@Override
		protected Object doInBackground(Object... params) {
			try {
				// The flag is read before the empty check, so it is set even when the text is
				// empty and null is returned; null also comes back from any exception or an empty
				// lookup.
				_registerAfterLoad = (Boolean)params[1];
				if (params[0].toString().equals(""))
					return null;
				return CommonBase.Geocode(params[0].toString());
			} catch (Exception e) {
			}
			return null;
		}
		
		protected void onPreExecute() {
			RegisterDemo.this.showProgressDialog();
		}
		
		protected void onPostExecute(Object result) {
			RegisterDemo.this.dismissProgressDialog();
			try {
				// With no result, an error dialog is shown and a pending registration is dropped;
				// the location fields keep their earlier values.
				if (result == null) {
					CommonDialog dialog = new CommonDialog(
							RegisterDemo.this, 
							RegisterDemo.this.getResources().getString(R.string.error), 
							RegisterDemo.this.getResources().getString(R.string.register_city_no_results));
					dialog.SetButtons(null, null, new CommonDialogButton(
							RegisterDemo.this, 
							DialogButton.OKAY, 
							DialogButtonPosition.CENTER));
					dialog.Show();
					return;
				}
				HashMap<String, Object> pos = (HashMap<String, Object>)result;
				// A result also needs non-blank lat and lng entries to count as found.
				if (pos == null || pos.get("lat") == null || pos.get("lat").toString().equals("") ||
						pos.get("lng") == null || pos.get("lng").toString().equals("")) {
					CommonDialog dialog = new CommonDialog(
							RegisterDemo.this, 
							RegisterDemo.this.getResources().getString(R.string.error), 
							RegisterDemo.this.getResources().getString(R.string.register_city_no_results));
					dialog.SetButtons(null, null, new CommonDialogButton(
							RegisterDemo.this, 
							DialogButton.OKAY, 
							DialogButtonPosition.CENTER));
					dialog.Show();
					return;
				}

				String city = null;
				String street = null;
				String country = null;
				String city_iso = null;
				// Both coordinates are parsed before any field is written, so a non-numeric lat or
				// lng jumps to the catch below and leaves _City, _Country, _Lat and _Lng
				// unchanged.
				GeoPoint location = new GeoPoint((int)(Double.parseDouble(pos.get("lat").toString()) * 1E6), (int)(Double.parseDouble(pos.get("lng").toString()) * 1E6));
				if (pos.containsKey("locality") && pos.get("locality") != null)
					city = pos.get("locality").toString();
				if (pos.containsKey("addressLine") && pos.get("addressLine") != null)
					street = pos.get("addressLine").toString();
				if (pos.containsKey("countryRegion") && pos.get("countryRegion") != null)
					country = pos.get("countryRegion").toString();
				if (pos.containsKey("countryIso") && pos.get("countryIso") != null)
					city_iso = pos.get("countryIso").toString();
				
				//Write to location-settings
				RegisterDemo.this._City = city;
				// _Country takes the ISO country code, not the country name held in country.
				// AsyncCreateAccount sends this value to the server and stores it as
				// obderixCountry.
				RegisterDemo.this._Country = city_iso;
				// Coordinates are kept as trimmed strings and passed on to the server and settings
				// in that form.
				RegisterDemo.this._Lat = pos.get("lat").toString().trim();
				RegisterDemo.this._Lng = pos.get("lng").toString().trim();

				//Show the resolved city
				EditText etx_city = (TTFEditText)findViewById(R.id.etx_city);
				// The field now shows the resolved locality, not what was typed; a result without
				// a locality sets _City to null and clears the field, so Register(true) then
				// reports the city error.
				etx_city.setText(RegisterDemo.this._City);
				
				// Only Register(false) passes true. The city field's Done action passes false, so
				// there it only resolves the city.
				if (_registerAfterLoad) {
					RegisterDemo.this.Register(true);
				}
			} catch (Exception e) {
				CommonBase.DebugLog("RegisterDemo", e);
			}

		}		
	}
	
	/**
	 * Reverse-geocodes a latitude and longitude (params[0] and params[1], as strings) and puts the
	 * locality into the city field. It does not set _City; the typed or filled text is geocoded
	 * again by AsyncGeoLoader when the user presses Done or registers.
	 */
	public class AsyncGpsLoader extends AsyncTask<Object, Void, Object>  {
		
		@Override
		protected Object doInBackground(Object... params) {
			HashMap<String, Object> result = null;
			try {
				result = CommonBase.Geocode(params[0].toString(), params[1].toString());			
			} catch (Exception e) {
			}
			return result;
		}
		
		protected void onPreExecute() {
			RegisterDemo.this.showProgressDialog();
		}
		
		protected void onPostExecute(Object result) {
			RegisterDemo.this.dismissProgressDialog();
			try {
				// A failed lookup leaves the city field untouched and shows nothing.
				if (result == null) {
					return;
				}
				HashMap<String, Object> pos = (HashMap<String, Object>)result;
				String city = null;
				if (pos.containsKey("locality") && pos.get("locality") != null)
					city = pos.get("locality").toString();
				
				EditText etx_city = (TTFEditText)RegisterDemo.this.findViewById(R.id.etx_city);
				etx_city.setText(city == null ? "" : city);
			} catch (Exception e) {
			}
		}		
	}
	
	/**
	 * Creates the account from the params built in Register(true): 0 nickname, 1 city, 2 lat, 3
	 * lng, 4 gender. It returns Integer 1 on success, the server's status code when that code is
	 * neither 200 nor 201, and Boolean false on any exception.
	 */
	public class AsyncCreateAccount extends AsyncTask<Object, Void, Object>  {
		
		@Override
		protected Object doInBackground(Object... params) {
			try {
				int result = 0;
				ObderixApi.SessionInit();
				// The Facebook branch sends the email property, the Facebook id and the active
				// session token, and sends no coordinates.
				if (RegisterDemo.this._FacebookMe != null) {
					result = ObderixApi.PostNewProfile(
							RegisterDemo.this._FacebookMe.getProperty("email").toString(), 
							params[0].toString(), 
							RegisterDemo.this._FacebookMe.getId(), 
							Session.getActiveSession().getAccessToken(), 
							params[1].toString(), 
							params[4].toString(), 
							RegisterDemo.this._Country != null ? RegisterDemo.this._Country : "");
				}
				else {
					// The demo branch reads _Country, _Lat and _Lng directly and falls back to ""
					// and "0", while the stored settings below use params 2 and 3, where
					// Register(true) substituted "0.0".
					result = ObderixApi.PostNewDemoProfile(params[0].toString(), params[1].toString(), RegisterDemo.this._Country != null ? RegisterDemo.this._Country : "", RegisterDemo.this._Lat != null ? RegisterDemo.this._Lat : "0", RegisterDemo.this._Lng != null ? RegisterDemo.this._Lng : "0", params[4].toString());
				}
				// Both 200 and 201 count as a created profile.
				if (result == 201 || result == 200) {
					SharedPreferences.Editor e = CommonBase.AppSettings.edit();
					
					e.putBoolean("obderixDemoMode", true);
					e.putString("obderixNickname", params[0] != null ? params[0].toString() : "");
					e.putString("obderixCity", params[1] != null ? params[1].toString() : "");
					e.putString("obderixCountry", RegisterDemo.this._Country);
					// params 2 and 3 are never null as built by Register(true); a blank coordinate
					// arrives here as "0.0".
					e.putString("obderixCityLat", params[2] != null ? params[2].toString() : "");
					e.putString("obderixCityLng", params[3] != null ? params[3].toString() : "");
					e.putString("obderixGender", params[4] != null ? params[4].toString() : "");
					// This first commit writes a demo-mode profile. For a Facebook sign-up, the
					// block below reuses the same editor and overrides obderixDemoMode with false,
					// so the two writes must stay in this order.
					e.commit();
					
					//Facebook-Session
					if (RegisterDemo.this._FacebookMe != null) {
						e.putBoolean("fb_account", true);
						e.putBoolean("obderixAccountConfirmed", true);
						e.putBoolean("obderixDemoMode", false);
						e.putString("obderixFacebookId", RegisterDemo.this._FacebookMe.getId());
						e.putString("obderixFacebookToken", Session.getActiveSession().getAccessToken());
						e.putString("obderixEmail", RegisterDemo.this._FacebookMe.getProperty("email").toString());
						e.commit();
					}
					
					//Init the new currentsession
					if (CommonBase.CurrentSession == null)
						CommonBase.CurrentSession = new ObderixSession();
					CommonBase.CurrentSession.Initialise();
					
					//Upload the photo
					try {
						// An upload failure is swallowed, so a missing or rejected picture does
						// not undo a successful registration.
						if (CommonBase.NewUploadImage != null && CommonBase.NewUploadImage.exists())
							ObderixApi.PostProfileImage("imagefull", "0", CommonBase.ReadFile(CommonBase.NewUploadImage));
					} catch (Exception e1) {
					}

					//Do an initial location update to make sure it's available
					try {
						// When MyLocationManager.Update returns false, the position from
						// CommonBase.GetLocation(false) is sent to the server instead, as a
						// Location built from its geo_lat and geo_lng entries.
						if (!MyLocationManager.Update(RegisterDemo.this)) {
							HashMap<String, String> myLoc = CommonBase.GetLocation(false);
							Location loc = new Location("HOMEBASE");
							loc.setLatitude(Double.parseDouble(myLoc.get("geo_lat")));
							loc.setLongitude(Double.parseDouble(myLoc.get("geo_lng")));
							MyLocationManager.updateServerPosition(loc);
						}
					} catch (Exception ex)
					{
					}
					// Returns 1 rather than the HTTP code so onPostExecute can tell success from
					// an error status.
					return 1;
				} else {
					return result;
				}
			} catch (Exception e) {
				// Boolean false is mapped to the 404 message in onPostExecute.
				return false;
			}
		}
		
		protected void onPreExecute() {
			try {
				RegisterDemo.this._RegisterRunning = true;
				RegisterDemo.this.showProgressDialog();
			} catch (Exception e) {
			}
		}
		
		protected void onPostExecute(Object result) {
			try {
				RegisterDemo.this.dismissProgressDialog();
			} catch (Exception e) {
			}
			
			try {
				RegisterDemo.this._RegisterRunning = false;
				// Integer 1 finishes with RESULT_OK. Any other Integer is shown through
				// OnRegisterError, for example 409 as "nickname taken", and the Boolean from an
				// exception is shown as 404.
				if (result.getClass().equals(Integer.class) && (Integer)result == 1) {
					//Report and exit
					RegisterDemo.this.setResult(RESULT_OK);
					RegisterDemo.this.finish();					
				} else if (result.getClass().equals(Integer.class)){
					RegisterDemo.this.OnRegisterError((Integer)result);
				} else {
					RegisterDemo.this.OnRegisterError(404);
				}
			} catch (Exception e2) {
				
			}
		}		
	}	

	/**
	 * Takes the GraphUser in params[0] and tries to open a server session with the Facebook id and
	 * token. On success it stores the Facebook settings and the profile nickname and returns true.
	 * Otherwise it downloads the Facebook picture into CommonBase.NewUploadImage and returns false
	 * so onPostExecute can prefill the form.
	 */
	public class AsyncFacebookLogin extends AsyncTask<Object, Void, Object>  {
		@Override
		protected Object doInBackground(Object... params) {
			try {
	    		String result = ObderixApi.SessionInit_Facebook(((GraphUser)params[0]).getId(), Session.getActiveSession().getAccessToken());
	    		// A session reply of three characters or fewer is treated as no existing account
	    		// for this Facebook user.
	    		if (result.length() > 3) {
					SharedPreferences.Editor e = CommonBase.AppSettings.edit();
		    		e.putBoolean("fb_account", true);
		    		e.putBoolean("obderixAccountConfirmed", true);
		    		e.putBoolean("obderixDemoMode", false);
		    		e.putString("obderixFacebookId", ((GraphUser)params[0]).getId());
		    		e.putString("obderixFacebookToken", Session.getActiveSession().getAccessToken());
		    		e.putString("obderixEmail", ((GraphUser)params[0]).getProperty("email").toString());
		    		e.commit();
		    		// Replaces any existing shared session with one for the Facebook account.
		    		CommonBase.CurrentSession = new ObderixSession();
		    		CommonBase.CurrentSession.Initialise();
		    		
		    		//Initialise the users profile
		    		String profileNickname = "";
		    		// The nickname comes from the first profile entry, or stays empty when the
		    		// profile list is null or empty.
		    		ArrayList<HashMap<String, Object>> profile = ObderixApi.Profile(null);
		    		if (profile != null && profile.size() > 0) {
		    			profileNickname = profile.get(0).get("nickname").toString();
		    		}
		    		//Set nickname and password
		    		e.putString("obderixNickname", profileNickname);
		    		// The password is blanked because this account signs in through Facebook.
		    		e.putString("obderixPassword", "");
		    		e.commit();

		    		return true;
	    		} else {
	    			// The picture downloaded with the session token becomes the pending upload,
	    			// which onPostExecute shows and AsyncCreateAccount later uploads.
	    			CommonBase.NewUploadImage = CommonBase.DownloadToTempFile("https://graph.facebook.com/me/picture?type=large&method=GET&width=320&height=400&access_token=" + Session.getActiveSession().getAccessToken());
	    			return false;
	    		}
			} catch (Exception e3)
			{ return false; }
		}
		protected void onPreExecute() {}
		protected void onPostExecute(Object result) {
			try {
				// False, whether from the server or from an exception, leaves the form open and
				// prefills the nickname with the Facebook name.
				if ((Boolean)result) {
					//Report and exit
					RegisterDemo.this.setResult(RESULT_OK);
					RegisterDemo.this.finish();
				} else {
					//Put pieces of data into the available fields
					EditText etx_nick = (TTFEditText)RegisterDemo.this.findViewById(R.id.etx_nick);
					etx_nick.setText(_FacebookMe.getName());
					
					if (CommonBase.NewUploadImage != null) {
						try {
							ImageView imv_picture = (ImageView)RegisterDemo.this.findViewById(R.id.imv_picture);
							imv_picture.setScaleType(ScaleType.CENTER_INSIDE);
							// Scaled to 80 by 100 density-independent pixels; at a density of 2.0,
							// that is 160 by 200 pixels.
							imv_picture.setImageBitmap(Bitmap.createScaledBitmap(
									BitmapFactory.decodeFile(CommonBase.NewUploadImage.getPath(), 
											ObderixCache.getBitmapOptions(CommonBase.NewUploadImage.getPath(), (ImageView)RegisterDemo.this.findViewById(R.id.imv_picture))), 
									Math.round(80 * CommonBase.DevicePixelDensity),
									Math.round(100 * CommonBase.DevicePixelDensity),
									false));
						} catch (Exception e) {
							CommonBase.DebugLog("RegisterDemo", "Could not put the image to the imageview");
							CommonBase.DebugLog("RegisterDemo", e);
						}
					}
				}
			} catch (Exception e4) {
				CommonBase.DebugLog("RegisterDemo", e4);
			}
		}		
	}
	
	/**
	 * Checks whether a server session can be opened with the stored credentials. It returns "2"
	 * when SessionInit gives a reply longer than three characters, which it also uses to
	 * initialise the shared session, "1" for a shorter or null reply, and "0" on an exception.
	 */
	public class AsyncCheckAccount extends AsyncTask<Object, Void, Object>  {
		@Override
		protected Object doInBackground(Object... params) {
			String result = "0";
			try {
	    		String checkSessionResult = ObderixApi.SessionInit();
	    		if (checkSessionResult != null && checkSessionResult.length() > 3) {
					CommonBase.CurrentSession = new ObderixSession();
					CommonBase.CurrentSession.Initialise(checkSessionResult);
					result = "2";
				} else
					result = "1";
			} catch (Exception e3)
			{ return "0"; }
			return result;
		}
		protected void onPreExecute() {
			try {
				RegisterDemo.this.showProgressDialog();
			} catch (Exception e) {
				
			}
		}
		protected void onPostExecute(Object result) {
			try {
				RegisterDemo.this.dismissProgressDialog();
				// Only "2" starts AsyncRecoverAccount; "1" and "0" leave the form as it is.
				if (result.toString().equals("2")) {
					//bring in account-recovery
					AsyncRecoverAccount a = new AsyncRecoverAccount();
					a.execute();
				} 
			} catch (Exception e) {
				
			}
		}		
	}
	
	/**
	 * Restores a registered account. It uploads any pending picture, loads the extended profile,
	 * geocodes the customer's street and city, and stores them as demo-mode settings. It returns
	 * Integer 1 when a profile was found and Boolean false otherwise.
	 */
	public class AsyncRecoverAccount extends AsyncTask<Object, Void, Object>  {
		@Override
		protected Object doInBackground(Object... params) {
			try {
				//Upload the photo
				if (CommonBase.NewUploadImage != null && CommonBase.NewUploadImage.exists())
					ObderixApi.PostProfileImage("imagefull", "0", ImageHelper.GetPhoto(CommonBase.NewUploadImage, false));

				ArrayList<FenvebexCustomer> profile = ObderixApi.ExtendedProfile(null);
				if (profile != null && profile.size() > 0) {
					FenvebexCustomer cust = profile.get(0);
					HashMap<String, Object> position = CommonBase.Geocode(cust.street + ", " + cust.city);

					SharedPreferences.Editor e = CommonBase.AppSettings.edit();
					e.putBoolean("obderixDemoMode", true);
					e.putString("obderixNickname", cust.nickname);
					e.putString("obderixCity", cust.city);
					// Coordinates are stored only when the street and city geocode; otherwise any
					// previous obderixCityLat and obderixCityLng stay as they were.
					if (position != null) {
						e.putString("obderixCityLat", position.get("lat").toString());
						e.putString("obderixCityLng", position.get("lng").toString());
					}
					e.putString("obderixGender", cust.gender);
					e.commit();

					//Notify the service
					try {
						// A failure to notify the service does not affect the result.
						AppService.NotifyService(21, "");
					} catch (Exception e11) {
						
					}
					
					return 1;
				} else
					return false;
			} catch (Exception e) {}
			return false;
		}
		protected void onPreExecute() {
			try {
				RegisterDemo.this.showProgressDialog();
			} catch (Exception e) {
				
			}
		}
		protected void onPostExecute(Object result) {
			try {
				RegisterDemo.this.dismissProgressDialog();
			} catch (Exception e1) {
			
			}
			
			try {
				// Same result mapping as AsyncCreateAccount, so an empty profile or an exception
				// shows the 404 message.
				if (result.getClass().equals(Integer.class) && (Integer)result == 1) {
					//Report and exit
					RegisterDemo.this.setResult(RESULT_OK);
					RegisterDemo.this.finish();					
				} else if (result.getClass().equals(Integer.class)){
					RegisterDemo.this.OnRegisterError((Integer)result);
				} else {
					RegisterDemo.this.OnRegisterError(404);
				}
			} catch (Exception e2) {
				
			}
		}		
	}
	
	/**
	 * Writes the Bitmap in params[0] as a PNG at quality 100 over CommonBase.NewUploadImage, which
	 * must already point to a file, and returns the Bitmap, or null on failure.
	 */
	public class AsyncSaveUploadImage extends AsyncTask<Object, Void, Object>  {
		@Override
		protected Object doInBackground(Object... params) {
			try {
				FileOutputStream fos = new FileOutputStream(CommonBase.NewUploadImage);
				((Bitmap)params[0]).compress(CompressFormat.PNG, 100, fos);
				fos.close();
				return params[0];
			} catch (Exception ex) {
				return null;
			}
		}
		protected void onPreExecute() {
			RegisterDemo.this.showProgressDialog();
		}
		protected void onPostExecute(Object result) {
			RegisterDemo.this.dismissProgressDialog();
			// The view gets an 80 by 100 dp scaled copy, then the full bitmap is recycled. A null
			// result throws inside this try, which leaves the previous picture in place.
			try {
				ImageView imv_picture = (ImageView)RegisterDemo.this.findViewById(R.id.imv_picture);
				imv_picture.setScaleType(ScaleType.CENTER_INSIDE);
				imv_picture.setImageBitmap(Bitmap.createScaledBitmap((Bitmap)result, 
						Math.round(80 * CommonBase.DevicePixelDensity), 
						Math.round(100 * CommonBase.DevicePixelDensity),
						false));
				((Bitmap)result).recycle();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Takes the picture in CommonBase.NewUploadImage, turns it upright by the angle from
	 * ImageUtils.getOrientation and opens the effects editor on it. A finished edit is saved over
	 * the same file by AsyncSaveUploadImage, while a cancelled edit leaves the file as picked and
	 * the picture view unchanged.
	 */
	private void HandleUploadByRadium(){
		try {
	    	R1PhotoEffectsSDK sdk = R1PhotoEffectsSDK.getManager();
	    	
	    	//Initialise the photo effects SDK if not done yet
	    	if (!CommonBase.PhotoeffectsInitialised) {
	    		// SDK setup runs only while CommonBase.PhotoeffectsInitialised is false.
	    		sdk.enable(this.getApplicationContext(), this.getResources().getString(R.string.radiumkey), this.getResources().getString(R.string.playstorekey), 3000);
		    	String[] customTabs = {"filterpacks", "borderpacks", "textpacks", "drawpacks" };
		    	sdk.setCustomTabs(customTabs);
	    	}
	    	//Get the image in question
	    	Bitmap imageBitmap = null; 
	    	int angle = ImageUtils.getOrientation(CommonBase.NewUploadImage.getAbsolutePath());
	    	imageBitmap = sdk.getScaledBitmap(CommonBase.NewUploadImage.getAbsoluteFile());
	    	// With an angle of 90, for example, a 640 by 480 bitmap becomes 480 by 640; the
	    	// unrotated bitmap is recycled once the rotated copy exists.
	    	if (imageBitmap != null && angle != 0) {
				Matrix mat = new Matrix();
				mat.postRotate(angle);
		    	Bitmap correctBmp = Bitmap.createBitmap(imageBitmap, 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight(), mat, true);
		    	imageBitmap.recycle();
		    	imageBitmap = correctBmp;
			}

	    	sdk.launchPhotoEffects(this.getApplicationContext(), imageBitmap, true, new PhotoEffectsListener() {
	    		public void onEffectsComplete(Bitmap result) {
	    			if (result != null) {
	        			try
	    				{
	        				AsyncSaveUploadImage a = new AsyncSaveUploadImage();
	        				a.execute(result);
	    	    		} catch (Exception exx) { }}
	    		}
	    		public void onEffectsCanceled() {
	    		}
	    	});
		} catch (Exception e) { }
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	   	menu.setHeaderTitle(this.getResources().getString(R.string.setting_picture_title_messages));
	   	menu.add(0, v.getId(), 0, this.getResources().getString(R.string.setting_picture_take));
		menu.add(0, v.getId(), 1, this.getResources().getString(R.string.setting_picture_choose));
		if (CommonBase.NewUploadImage != null)
			menu.add(0, v.getId(), 2, this.getResources().getString(R.string.setting_picture_delete));
	}
	
	 /**
	  * Both patterns must match the whole nickname, so the second one adds that the first
	  * character is a letter and that there are at least two characters. For example, "A1" passes
	  * and "1ab" and "a" fail. Inside the brackets, .-_ is a character range from '.' to '_', so
	  * characters such as '/', ':' and '@' also match.
	  */
	 private boolean isValid(String nick) {
		  Pattern p1 = Pattern.compile("[a-zA-Z0-9,.-_*]+");
		  Pattern p2 = Pattern.compile("[a-zA-Z][a-zA-Z0-9,.-_*]+");
		  boolean m1 = p1.matcher(nick).matches();
		  boolean m2 = p2.matcher(nick).matches();
		  return (m1 && m2);
	 }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v("Obderix", "OnActivityResult: " + String.valueOf(resultCode));
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		_BlockResume = true;
		try {
			// A gallery pick gets a fresh temp file. Google Drive URIs are decoded from a stream
			// and re-encoded as PNG, while other providers are copied from the path that
			// CommonBase.GetImagePath resolves; a file that exists afterwards goes on to the
			// effects editor.
			if (requestCode == ACTION_SELECT_PICTURE) {
				if (resultCode == RESULT_OK && data != null) {
					Uri _uri = data.getData();
					
					if (_uri != null) {
						//Create a new temporary instance file
						CommonBase.NewUploadImage = CommonBase.GetTempFile();
						//Save data to the file
						
						if (_uri.toString().contains("com.google.android.apps.docs.storage")) {
							//For Google Drive
							InputStream is = this.getContentResolver().openInputStream(_uri);
							if (is != null) {
								FileOutputStream fos = new FileOutputStream(CommonBase.NewUploadImage);
								Bitmap bitmap = BitmapFactory.decodeStream(is);
								bitmap.compress(CompressFormat.PNG, 100, fos);
								bitmap.recycle();
								fos.close();
								is.close();
							}
						}
						else {
							//All other image providers
							CommonBase.CopyFile(new File(CommonBase.GetImagePath(this, _uri)), CommonBase.NewUploadImage);
						}
						
						if (CommonBase.NewUploadImage != null && CommonBase.NewUploadImage.exists()) {
							this.HandleUploadByRadium();
						}
					}
				}
			} else if (requestCode == ACTION_TAKE_PICTURE){
				// A camera result without a URI carries a bitmap in the "data" extra, which is
				// saved as PNG. With a URI, the file path is looked up through the MediaStore DATA
				// column. When no cursor comes back, a file that already exists is the one the
				// camera wrote to the EXTRA_OUTPUT set in onCreate.
				if (data != null) {
					Uri uri = data.getData();
					if (uri == null) {
						Bitmap bitmap = (Bitmap)data.getExtras().get("data");
						FileOutputStream fos = new FileOutputStream(CommonBase.NewUploadImage);
						bitmap.compress(CompressFormat.PNG, 100, fos);
						bitmap.recycle();
						fos.close();
					} else {
						Cursor cursor = this.getContentResolver().query(uri, new String[]{android.provider.MediaStore.Images.ImageColumns.DATA}, null, null, null);
						if (cursor == null) {
							if (CommonBase.NewUploadImage != null && CommonBase.NewUploadImage.exists())
								//new file has been created by save-setting
								;
							else
								CommonBase.CopyFile(new File(uri.getPath()), CommonBase.NewUploadImage);
						}
						else {
							String imageFilePath;
							try {
								cursor.moveToFirst();
								imageFilePath = cursor.getString(0);
							} finally {
								cursor.close();
							}
							CommonBase.CopyFile(new File(imageFilePath), CommonBase.NewUploadImage);
						}
					}
				} else {
					//no image has been delivered
					CommonBase.DisableWarmstartDetection = true;
				}
				// This check runs in every camera branch, so a camera that wrote only to the
				// EXTRA_OUTPUT file, with no data returned, still leads to the effects editor.
				if (CommonBase.NewUploadImage != null && CommonBase.NewUploadImage.exists()) {
					//HandleUploadByRadium is the next logical step for the image
					this.HandleUploadByRadium();
				}
			} else if (requestCode == ACTION_CROP){
				try { CommonBase.DisableWarmstartDetection = false; } 
				catch (Exception innerEx) {}
				
				//Take the result-image and place it into the file
				CommonBase.NewUploadImage = CommonBase.GetTempFile();
				Bundle extras = data.getExtras();
	            if (extras != null) {
	    			try
					{
	    				AsyncSaveUploadImage a = new AsyncSaveUploadImage();
	    				a.execute(extras.getParcelable("data"));
					} catch (Exception exx) { }
	            }
			} else if (requestCode == ACTION_LOGON) {
				// RESULT_OK from the logon screen is passed up and closes this screen as well.
				if(resultCode == RESULT_OK) {
					setResult(RESULT_OK);
		    		finish();					
				}
			} else if (requestCode == ACTION_FACEBOOK) {
				if(resultCode == RESULT_OK) {
					setResult(RESULT_OK);
		    		finish();					
				}			
			}
		} catch (Exception ex) { 
		}
	}
	
	/**
	 * Shows the picture hint once per opening of the chooser. A background thread posts three more
	 * show() calls to the UI thread, and each is skipped once hideUploadInfoToast has cleared the
	 * flag.
	 */
	private void showUploadInfoToast()
	{
		if (!_UpdateInfoToastVisible) {
			_UpdateInfoToastVisible = true;
			_UploadInfoToast = Toast.makeText(this, this.getResources().getString(R.string.setting_picture_title), Toast.LENGTH_LONG);
			_UploadInfoToast.show();
			new Thread( new Runnable() {
				public void run()
				{
					for (int i = 0; i < 3; i++) 
					{
						try {
							if (_UpdateInfoToastVisible) {
								runOnUiThread(new Runnable() {
									public void run() {
										if (_UpdateInfoToastVisible)
											_UploadInfoToast.show();
									}
								});
							}
						} catch (Exception ignore)
						{
							break;
						}
					}
				}
			}).start();
		}
	}
	
	private void hideUploadInfoToast()
	{
		// Only clears the flag, which stops pending re-shows; a toast already on screen stays
		// until it times out.
		_UpdateInfoToastVisible = false;
	}
	
	/**
	 * With auto false, this only starts AsyncGeoLoader on the city text with the continue flag
	 * set, and AsyncGeoLoader calls back with auto true after a usable geocode. With auto true, it
	 * checks the nickname, the city, the gender (MyEnergy only) and the terms checkbox in that
	 * order, then starts AsyncCreateAccount.
	 */
	private void Register(boolean auto)
	{
		try
		{
			
			if (!auto) {
				//get user-date and run an AsyncLocationLoad
				AsyncGeoLoader a = new AsyncGeoLoader();
				a.execute(((TTFEditText)findViewById(R.id.etx_city)).getText().toString(), true);
			} else {
				//This is what the autocall does
				EasyTracker easyTracker = EasyTracker.getInstance(this);
				 easyTracker.send(MapBuilder.createEvent("actions", 
		                  "Register account",
		                  null,
		                  null)
		                         .build());
				SharedPreferences.Editor e = CommonBase.AppSettings.edit();
				// Committed before any validation, so every later onResume runs AsyncCheckAccount
				// even if this attempt stops at a validation error.
				e.putBoolean("registerExecuted", true);
				e.commit();

				//Do Register
				EditText etx_nick = (TTFEditText)findViewById(R.id.etx_nick);
				// The trimmed text is validated, so "  bob " is checked and sent as "bob".
				String nick = etx_nick.getText().toString().trim();

				//Input validation
				if (!NICK_PATTERN.matcher(nick).matches())
				{
					CommonDialog dialog = new CommonDialog(
							this, 
							this.getResources().getString(R.string.error), 
							this.getResources().getString(R.string.register_nick_invalid));
					dialog.SetButtons(null, null, new CommonDialogButton(
							this, 
							DialogButton.OKAY, 
							DialogButtonPosition.CENTER));
					dialog.Show();
				}
				else if (_City == null)
				{
					CommonDialog dialog = new CommonDialog(
							this, 
							this.getResources().getString(R.string.error), 
							this.getResources().getString(R.string.register_city_no_results));
					dialog.SetButtons(null, null, new CommonDialogButton(
							this, 
							DialogButton.OKAY, 
							DialogButtonPosition.CENTER));
					dialog.Show();
					//set focus on city
					TTFEditText etx_city = (TTFEditText)findViewById(R.id.etx_city);
					etx_city.requestFocus();
					InputMethodManager mgr = (InputMethodManager) 
	                  getSystemService(Context.INPUT_METHOD_SERVICE);
					// Focus moves to the city field and the soft keyboard is toggled so the user
					// can correct the city.
					mgr.toggleSoftInput(0,0);
				}
				else if (CommonBase.ENVIRONMENT == AppEnvironment.MyEnergy && _Gender == null)
				{
					CommonDialog dialog = new CommonDialog(
							this, 
							this.getResources().getString(R.string.error), 
							this.getResources().getString(R.string.register_email_invalid_gender));
					dialog.SetButtons(null, null, new CommonDialogButton(
							this, 
							DialogButton.OKAY, 
							DialogButtonPosition.CENTER));
					dialog.Show();
				}
				else
				{
					//Check Terms and Conditions
					ImageView imv_checkbox = (ImageView)findViewById(R.id.imv_checkbox);
					// The checkbox listener in onCreate keeps this tag at "0" for unchecked and
					// "1" for checked.
					if (imv_checkbox.getTag().toString().equals("0"))
					{
						CommonDialog dialog = new CommonDialog(
								this, 
								this.getResources().getString(R.string.error), 
								this.getResources().getString(R.string.register_agb_not_checked));
						dialog.SetButtons(null, null, new CommonDialogButton(
								this, 
								DialogButton.OKAY, 
								DialogButtonPosition.CENTER));
						dialog.Show();
					}
					else
					{
						//You may proceed
						AsyncCreateAccount a = new AsyncCreateAccount();
						// Blank or null coordinates are replaced with "0.0" for the stored
						// settings.
						a.execute(
							nick,
							_City != null ? _City : "",
							_Lat != null && !_Lat.equals("") ? _Lat : "0.0",
							_Lng != null && !_Lng.equals("") ? _Lng : "0.0",
							_Gender != null ? _Gender : "");
					}
				}
			}
		} catch (Exception ex)
		{
			
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	
    	this.setContentView(R.layout.registerdemo);
    	
    	this.ActivityInstance = this;
    	
    	this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    	
    	//Initialise Facebook
    	String appId = this.getResources().getString(R.string.app_id);
    	// An active session is reused; otherwise one is restored from the state saved in
    	// onSaveInstanceState or created fresh, and it is made active so onStart can attach
    	// statusCallback.
    	Session session = Session.getActiveSession();
        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(this, null, statusCallback, savedInstanceState);
            }
            if (session == null) {
                session = new Session(this);
            }
            Session.setActiveSession(session);
        }   	
    	
    	CommonBase.CheckRestart(this);
    	
    	//Terms and Conditions
    	ImageView imv_checkbox = (ImageView)findViewById(R.id.imv_checkbox);
    	// Each new screen starts with the terms unchecked.
    	imv_checkbox.setTag("0");
    	imv_checkbox.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0)
			{
				if (arg0.getTag().toString().equals("0"))
				{
					arg0.setTag("1");
			    	((ImageView)arg0).setImageResource(R.drawable.checkbox_active);
				}
				else
				{
					arg0.setTag("0");
			    	((ImageView)arg0).setImageResource(R.drawable.checkbox);
				}
			}
    	});
    	
    	//City-Field
    	TTFEditText etx_city = (TTFEditText)findViewById(R.id.etx_city);
    	etx_city.setImeOptions(EditorInfo.IME_ACTION_DONE);
    	etx_city.setInputType(InputType.TYPE_CLASS_TEXT);
    	etx_city.setSingleLine(true);
    	etx_city.setClickable(true);
    	etx_city.setOnEditorActionListener(new OnEditorActionListener(){
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Done resolves the city without registering; returning false lets the editor's
				// default Done handling continue.
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					//start geocode and get the new city
					AsyncGeoLoader a = new AsyncGeoLoader();
					a.execute(((TTFEditText)findViewById(R.id.etx_city)).getText().toString(), false);
					
				}				
				return false;
			}
    	});

    	//Register facebook login
    	FrameLayout flo_facebook_login = (FrameLayout)findViewById(R.id.flo_facebook_login);
    	flo_facebook_login.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					String appId = RegisterDemo.this.getResources().getString(R.string.app_id);
					Session session = Session.getActiveSession();
			        // Without an active session, a new one is opened for read with the email
			        // permission if it already holds a loaded token. A session that is neither
			        // open nor closed is opened for read, and otherwise openActiveSession is
			        // allowed to show the login UI. statusCallback receives the outcome in every
			        // case.
			        if (session == null) {
			            session = new Session(RegisterDemo.this);
			            Session.setActiveSession(session);
			            
			            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
			                session.openForRead(new Session.OpenRequest(RegisterDemo.this).setPermissions(Arrays.asList("email")).setCallback(statusCallback));
			            }
			        }
			        if (!session.isOpened() && !session.isClosed()) {
			            session.openForRead(new Session.OpenRequest(RegisterDemo.this).setPermissions(Arrays.asList("email")).setCallback(statusCallback));
			        } else {
			            Session.openActiveSession(RegisterDemo.this, true, statusCallback);
			        }					
				} catch (Exception e) {
					
				}
			}
    	});
    	
    	//Call logon
    	FrameLayout flo_account_login = (FrameLayout)findViewById(R.id.flo_account_login);
    	flo_account_login.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The logon screen is opened for a result, and its RESULT_OK also closes this
				// screen in onActivityResult.
				Intent i = new Intent(RegisterDemo.this, Logon.class);
	    		startActivityForResult(i, ACTION_LOGON);				
			}
    	});
    	
    	//Call TC
    	TTFTextView txv_gtc = (TTFTextView)findViewById(R.id.txv_gtc);
    	txv_gtc.setText(Html.fromHtml(this.getResources().getString(R.string.register_gtc)));
    	txv_gtc.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(ActivityInstance, WebViewer.class);
				intent.putExtra("url", RegisterDemo.this.getResources().getString(R.string.TOS_URL));
				ActivityInstance.startActivity(intent);
			}
    	});

    	//Gender-Selection
    	if (CommonBase.ENVIRONMENT == AppEnvironment.MyEnergy) {
    		RadioGroup rgp_gender = (RadioGroup)findViewById(R.id.rgp_gender);
    		rgp_gender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					if (checkedId == R.id.rbtn_m) {
						RegisterDemo.this._Gender = "m";
					} else if (checkedId == R.id.rbtn_f) {
						RegisterDemo.this._Gender = "f";
					} else
						RegisterDemo.this._Gender = null;
				}
    		});
    	} else {
    		//Hide this when not in myenergy-mode
    		LinearLayout llo_gender = (LinearLayout)findViewById(R.id.llo_gender);
    		llo_gender.setVisibility(View.GONE);
    	}
    	
    	// The previous handler is saved and this screen's handler installed. On the first fix, the
    	// handler restores the previous one and reverse-geocodes CommonBase.CurrentLocation into
    	// the city field.
    	_PreviousOnNewLocation = MyLocationManager.OnNewLocation;
    	_OnNewLocation = new Runnable() {
			public void run()
			{
				MyLocationManager.OnNewLocation = _PreviousOnNewLocation;
				try
				{
					AsyncGpsLoader a = new AsyncGpsLoader();
					a.execute(String.valueOf(CommonBase.CurrentLocation.getLatitude()), String.valueOf(CommonBase.CurrentLocation.getLongitude()));
				} catch (Exception ex)
				{
					
				}
			}
    	};
    	MyLocationManager.OnNewLocation = _OnNewLocation;
    	MyLocationManager.Update(this);
    	
    	//HOOK to Register-Button
    	FrameLayout flo_register = (FrameLayout)findViewById(R.id.flo_register);
    	flo_register.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try
				{
					Register(false);
				} catch (Exception ex)
				{
					
				}
			}    		
    	});
    	
    	//Repeat hooks for register-GO
    	TTFTextView txv_go = (TTFTextView)findViewById(R.id.txv_go);
    	// The GO text clicks the register button, so both go through Register(false).
    	txv_go.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				FrameLayout flo_register = (FrameLayout)findViewById(R.id.flo_register);
				flo_register.performClick();
			}
    	});
    	
    	PackageManager pm = this.getPackageManager();
        CharSequence[] items = null;
        // With a camera, item 0 is the gallery and item 1 is the camera, matching the switch
        // below; without one, only the gallery is offered as item 0.
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA))
        	items = new CharSequence[]{this.getResources().getString(R.string.setting_picture_choose), this.getResources().getString(R.string.setting_picture_take)};
        else
        	items = new CharSequence[]{this.getResources().getString(R.string.setting_picture_choose)};
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
    	builder.setTitle(this.getResources().getString(R.string.setting_picture_title_messages));
    	builder.setItems(items, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog,
					int item) {
				hideUploadInfoToast();
				switch (item)
				{
				case 0:
					//Open the gallery
						try { 
							CommonBase.DisableWarmstartDetection = true;
						} catch (Exception e)
						{
							
						}
						//create a temporizing file
						CommonBase.NewUploadImage = CommonBase.GetTempFile("upload_imagefull.png", true);
						// When no temp file can be created, a message is shown and the picker is
						// not started.
						if (CommonBase.NewUploadImage == null) { new AlertDialog.Builder(RegisterDemo.this).setMessage(getResources().getString(R.string.recording_cannot_attach_image)).setCancelable(true).create().show(); break; }
						// Grants write permission to everybody rather than only the owner, before
						// the file is handed on.
						CommonBase.NewUploadImage.setWritable(true, false);
						Intent intent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						intent.setType("image/*");
						
						RegisterDemo.this.startActivityForResult(intent, ACTION_SELECT_PICTURE);

					break;
				case 1:
					//take picure
					try { 
						CommonBase.DisableWarmstartDetection = true;
					} catch (Exception e)
					{
						
					}
					CommonBase.NewUploadImage = CommonBase.GetTempFile("upload_imagefull.png", true);
					if (CommonBase.NewUploadImage == null) { new AlertDialog.Builder(RegisterDemo.this).setMessage(getResources().getString(R.string.recording_cannot_attach_image)).setCancelable(true).create().show(); break; }
					CommonBase.NewUploadImage.setWritable(true, false);
					Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// Both a returned bitmap and a written output file are requested;
					// onActivityResult handles either.
					intent1.putExtra("return-data", true);
					intent1.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(CommonBase.NewUploadImage));
					RegisterDemo.this.startActivityForResult(intent1, ACTION_TAKE_PICTURE);
					
					break;
				}
			}
    	});
    	// Cancelling the chooser also stops the repeated hint toast.
    	builder.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog)
			{
				hideUploadInfoToast();
			}
    	});
    	_UploadAlert = builder.create();
    	
    	ImageView imv_picture = (ImageView)findViewById(R.id.imv_picture);
    	// Long press opens the context menu, and a tap shows the hint toast and the chooser.
    	this.registerForContextMenu(imv_picture);
    	imv_picture.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				//Show the selector-dialog
				showUploadInfoToast();
				_UploadAlert.show();
			}
    	});
    	try {
        	// A picture from an earlier visit is shown at 100 by 100 dp; a decode failure keeps
        	// the layout's default image.
        	if (CommonBase.NewUploadImage != null && CommonBase.NewUploadImage.exists()) {
    	    	imv_picture.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(CommonBase.NewUploadImage.getAbsolutePath()), Math.round(100 *  CommonBase.DevicePixelDensity), Math.round(100 *  CommonBase.DevicePixelDensity), false));
    		}
    	} catch (Exception e) {
    		//unable to load previous image
    	}
    	
    }

    @Override
    public void onStart() {
      super.onStart();
      // Paired with onStop, so session changes reach updateFacebookView only while the screen is
      // started.
      Session.getActiveSession().addCallback(statusCallback);
    }

    @Override
    public void onStop() {
      super.onStop();
      Session.getActiveSession().removeCallback(statusCallback);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Session session = Session.getActiveSession();
        // Saved here so onCreate can restore the session after the activity is recreated.
        Session.saveSession(session, outState);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	//check if an account has been created, then check if this is a demo-account
    	try {
    		// The account check runs only after a registration has been attempted and not on the
    		// resume that follows onActivityResult.
    		if (!_BlockResume && CommonBase.AppSettings.getBoolean("registerExecuted", false)) {
    			AsyncCheckAccount a = new AsyncCheckAccount();
    			a.execute();
    		}
    	} catch (Exception ex) {
    		
    	}
    	_BlockResume = false;
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    }
    
    @Override
    public void onDestroy() {
    	// The previous handler is restored only if this screen's handler is still installed; the
    	// handler may already have restored it itself, or another screen may have replaced it.
    	if (MyLocationManager.OnNewLocation == _OnNewLocation)
    		MyLocationManager.OnNewLocation = _PreviousOnNewLocation;
    	super.onDestroy();
    }
    
   
   
    /**
     * Posts to the UI thread, so the background tasks' onPostExecute and other threads can call it
     * alike. Codes not listed, such as 500, keep the generic server-error text, and 416 and 401
     * share the same message.
     */
    public void OnRegisterError(final int code) {
    	this.ActivityInstance.runOnUiThread(new Runnable() {
			public void run()
			{
		    	String text = RegisterDemo.this.getResources().getString(R.string.register_server_error);
				switch (code)
		    	{
				case 414:
					//User-Name is invalid
		    		text = RegisterDemo.this.getResources().getString(R.string.register_nick_invalid);
			    	break;
				case 409:
					//A Name-Collision occured
		    		text = RegisterDemo.this.getResources().getString(R.string.register_nick_taken);
			    	break;
				case 415:
					//Email is already in use
		    		text = RegisterDemo.this.getResources().getString(R.string.register_email_used);
			    	break;
				case 416:
					//Email is invalid
		    		text = RegisterDemo.this.getResources().getString(R.string.register_confirmed_email_error);
			    	break;
				case 401:
					//Login is invalid
		    		text = RegisterDemo.this.getResources().getString(R.string.register_confirmed_email_error);
			    	break;
				case 404:
					//Unknown Server Error
					text = RegisterDemo.this.getResources().getString(R.string.register_server_error);
					break;
		    	}
				CommonDialog dialog = new CommonDialog(
						RegisterDemo.this, 
						RegisterDemo.this.getResources().getString(R.string.error), 
						text);
				dialog.SetButtons(null, null, new CommonDialogButton(
						RegisterDemo.this, 
						DialogButton.OKAY, 
						DialogButtonPosition.CENTER));
				dialog.Show();
			}
    	});
		    	
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed, so the screen closes only through a successful registration, logon or
        // recovery.
        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
      		return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Each session state change re-runs updateFacebookView, which acts only while the session is
     * open.
     */
    private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            updateFacebookView();
        }
    }
    
    /**
     * While the session is open, this requests the Facebook /me user asynchronously. It stores the
     * user in _FacebookMe and starts AsyncFacebookLogin with it, and each call while open issues a
     * new request.
     */
    private void updateFacebookView() {
    	//Activate logged-in functionality
        Session session = Session.getActiveSession();
        if (session.isOpened()) {
        	
    		// make request to the /me API
    		Request.newMeRequest(session, new Request.GraphUserCallback() {
    			@Override
    			public void onCompleted(final GraphUser user, Response response) {
    				RegisterDemo.this._FacebookMe = user;
    				//Do a semi-login
    				AsyncFacebookLogin al = new AsyncFacebookLogin();
    				al.execute(user);
    			}
    		}).executeAsync();    		

        }
    }
    
}
