package com.fenvebex.common;

import java.util.HashMap;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.fenvebex.service.AppService;

/**
 * The device location through the platform LocationManager. Each new fix becomes
 * CommonBase.CurrentLocation and the last position in the settings, goes to the server through
 * AppService (21: not in stealth mode; the lists reload on its answer 20), and then OnNewLocation runs.
 */
public class MyLocationManager {
	public static Runnable OnNewLocation;

	private static final LocationListener _Listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			NewLocation(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	/**
	 * Asks the enabled providers (GPS and network) for one new fix, which arrives through the
	 * listener. False when no provider is enabled or the app may not use the location.
	 */
	public static boolean Update(Context ctx) {
		boolean requested = false;
		try {
			LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
				if (lm.isProviderEnabled(provider)) {
					lm.requestSingleUpdate(provider, _Listener, Looper.getMainLooper());
					requested = true;
				}
			}
		} catch (Exception e) {
			CommonBase.DebugLog("MyLocationManager", e);
		}
		return requested;
	}

	private static void NewLocation(Location location) {
		CommonBase.CurrentLocation = location;
		if (CommonBase.DebugGpsOutput)
			CommonBase.DebugLog("MyLocationManager", "new location " + location);
		if (CommonBase.AppSettings != null) {
			SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
			editor.putString("LastPositionLat", String.valueOf(location.getLatitude()));
			editor.putString("LastPositionLng", String.valueOf(location.getLongitude()));
			editor.commit();
		}
		AppService.NotifyService(21, "");
		if (OnNewLocation != null)
			OnNewLocation.run();
	}

	/** Reports the position the app works with (CommonBase.GetLocation) to the server, off the UI thread. */
	public static void updateServerPosition() {
		new Thread(new Runnable() {
			public void run() {
				HashMap<String, String> loc = CommonBase.GetLocation(true);
				if (loc != null)
					SendPosition(loc.get("geo_lat"), loc.get("geo_lng"), loc.get("city"), loc.get("street"));
			}
		}).start();
	}

	/** Reports this location, with its city and street from the geocoder, to the server, off the UI thread. */
	public static void updateServerPosition(final Location loc) {
		new Thread(new Runnable() {
			public void run() {
				String lat = String.valueOf(loc.getLatitude());
				String lng = String.valueOf(loc.getLongitude());
				HashMap<String, Object> address = CommonBase.Geocode(lat, lng);
				SendPosition(lat, lng, address != null ? (String) address.get("locality") : null,
					address != null ? (String) address.get("addressLine") : null);
			}
		}).start();
	}

	private static void SendPosition(String lat, String lng, String city, String street) {
		try {
			ObderixApi.CurrentPosition(lat, lng, city != null ? city : "", street != null ? street : "");
		} catch (Exception e) {
			CommonBase.DebugLog("MyLocationManager", e);
		}
	}

	/** Distance between two positions in metres. */
	public static double GetDistance(double lat1, double lng1, double lat2, double lng2) {
		float[] result = new float[1];
		Location.distanceBetween(lat1, lng1, lat2, lng2, result);
		return result[0];
	}
}
