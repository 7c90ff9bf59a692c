/*
 * Tests CommonBase rules that run on the device alone under Robolectric. The rules covered are
 * flag strings parsed to maps and back, the source GetLocation picks for a position, and the
 * restart guard that sends screens to the launcher. Each test first runs CommonBase.Init on the
 * application context and then sets CommonBase's static fields (AppSettings, AppGeocoder,
 * CurrentLocation, CurrentSelectedPosition) directly to steer each case.
 */
package com.fenvebex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Location;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local rules of CommonBase that need no server. */
@RunWith(RobolectricTestRunner.class)
public class CommonBaseTest {
	private Context ctx;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		// The tests read AppSettings and AppGeocoder only after this call.
		CommonBase.Init(ctx);
	}

	/** Blocking and unblocking a profile keeps its other flags, the stamp id of "top" included. */
	@Test
	public void flagsSurviveTheRoundTripOfABlockToggle() {
		// The string mixes a bare flag, a flag with a value after a colon, an empty entry between
		// commas and another bare flag. GetFlags must map "top" to "12" and keep "block" as a key.
		String flagstatus = "follow,top:12,,block";
		HashMap<String, String> flags = CommonBase.GetFlags(flagstatus);
		assertTrue(flagstatus.contains("block") && flags.containsKey("block"));
		assertEquals("12", flags.get("top"));

		flags.remove("block");
		// Rebuilding the string and parsing it again must give an equal map, so the round trip
		// loses no flag and no value.
		String unblocked = CommonBase.GetStringFromFlags(flags);
		assertFalse(unblocked.contains("block"));
		assertEquals(flags, CommonBase.GetFlags(unblocked));

		// HasFlag only asks whether the name is present in the rebuilt string; the value "1" put
		// with it does not matter for the check.
		flags.put("block", "1");
		assertTrue(CommonBase.HasFlag(CommonBase.GetStringFromFlags(flags), "block"));
	}

	/** The position of the nearby screens: selected, else the device (city from the geocoder), else the home city. */
	@Test
	public void locationPrefersSelectedThenDeviceThenHomebase() {
		// Before any source is set, GetLocation returns null rather than an empty map.
		assertNull(CommonBase.GetLocation(false));

		// commit writes synchronously, so the very next GetLocation reads the home city.
		CommonBase.AppSettings.edit().putString("obderixCity", "Wien").putString("obderixCityLat", "48.2")
			.putString("obderixCityLng", "16.37").commit();
		HashMap<String, String> loc = CommonBase.GetLocation(false);
		assertEquals("homebase", loc.get("provider"));
		assertEquals("48.2", loc.get("geo_lat"));
		assertEquals("Wien", loc.get("city"));

		Address graz = new Address(Locale.GERMANY);
		graz.setLocality("Graz");
		graz.setAddressLine(0, "Hauptplatz 1");
		graz.setLatitude(47.07);
		graz.setLongitude(15.44);
		// The shadow geocoder answers lookups with this list, so GetLocation(true) can fill city
		// and street, and Geocode("Graz") returns 47.07 from the same list.
		shadowOf(CommonBase.AppGeocoder).setFromLocation(Arrays.asList(graz));
		Location device = new Location("gps");
		device.setLatitude(47.07);
		device.setLongitude(15.44);
		device.setAccuracy(10);
		CommonBase.CurrentLocation = device;
		// A gps fix with an accuracy of 10 outranks the home city and reports ranking "2".
		loc = CommonBase.GetLocation(true);
		assertEquals("hardware", loc.get("provider"));
		assertEquals("2", loc.get("ranking"));
		assertEquals("Graz", loc.get("city"));
		assertEquals("Hauptplatz 1", loc.get("street"));
		assertEquals("47.07", CommonBase.Geocode("Graz").get("lat"));

		HashMap<String, Object> selected = new HashMap<String, Object>();
		selected.put("geo_lat", "46.6");
		selected.put("geo_lng", "14.3");
		selected.put("city", "Klagenfurt");
		// A selected position outranks the device fix still held in CurrentLocation, and its
		// fields come back exactly as given.
		CommonBase.CurrentSelectedPosition = selected;
		loc = CommonBase.GetLocation(false);
		assertEquals("selected", loc.get("provider"));
		assertEquals("46.6", loc.get("geo_lat"));
		assertEquals("Klagenfurt", loc.get("city"));
	}

	/** A process started without the launcher sends every screen back to it. */
	@Test
	public void restartSendsTheScreenToTheLauncher() {
		Activity screen = Robolectric.buildActivity(Activity.class).create().get();
		// Before any restart has been requested, CheckRestart lets a screen stay.
		assertFalse(CommonBase.CheckRestart(screen));

		CommonBase.RestartFirstActivity(screen);
		assertTrue(screen.isFinishing());
		// RestartFirstActivity finishes the screen and starts the App activity in
		// ACTIVITIESNAMESPACE.
		assertEquals(CommonBase.ACTIVITIESNAMESPACE + ".App", shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		Activity next = Robolectric.buildActivity(Activity.class).create().get();
		// After the restart, CheckRestart also finishes a screen created later, so the restart
		// state outlives the screen that set it.
		assertTrue(CommonBase.CheckRestart(next));
		assertTrue(next.isFinishing());
	}
}
