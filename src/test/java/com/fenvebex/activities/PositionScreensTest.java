/*
 * Tests the home city screen and the add-position screen against a fresh test server with anna
 * signed up. setUp gives the geocoder an empty answer, so lookups find nothing until a test calls
 * Found. Results are read from CommonBase.GetLocation, the positions kept by
 * CommonBase.CurrentSync, and anna's server profile.
 */
package com.fenvebex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Address;
import android.widget.EditText;

import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.server.TestServer;
import com.fenvebex.views.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

/** Where I am: the home city and my own positions. */
@RunWith(RobolectricTestRunner.class)
public class PositionScreensTest {

	@Before
	public void setUp() throws Exception {
		CommonBase.Init(RuntimeEnvironment.getApplication());
		TestServer.Start();
		TestServer.SignUp("anna");
		shadowOf(CommonBase.AppGeocoder).setFromLocation(Collections.<Address>emptyList());
	}

	/**
	 * Replaces the geocoder's answer with this single address in country AT, with street as its
	 * first address line.
	 */
	private static void Found(String city, String street, double lat, double lng) {
		Address a = new Address(Locale.GERMANY);
		a.setLocality(city);
		a.setAddressLine(0, street);
		a.setLatitude(lat);
		a.setLongitude(lng);
		a.setCountryCode("AT");
		shadowOf(CommonBase.AppGeocoder).setFromLocation(Arrays.asList(a));
	}

	@Test
	public void theHomeCityBecomesTheLocationAndTheServersPosition() throws Exception {
		// No location is known before a home city is saved.
		assertNull(CommonBase.GetLocation(true));
		Homebase home = Screens.Open(Homebase.class);
		((EditText) home.findViewById(R.id.etx_city)).setText("Nowhere");
		home.findViewById(R.id.flo_save).performClick();
		// With the empty geocoder answer the city search fails, so a dialog appears and the screen
		// stays open.
		assertEquals(Screens.Text(R.string.register_city_no_results), Screens.DialogMessage());
		assertFalse(home.isFinishing());

		Found("Wien", "Stephansplatz 1", 48.2, 16.37);
		home.findViewById(R.id.flo_save).performClick();
		// Once Wien is found, saving finishes OK, and GetLocation(true) reports provider homebase
		// with Wien and 48.2. Until then waits for the same latitude to reach the server profile.
		assertTrue(Screens.Until(home::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(home).getResultCode());
		HashMap<String, String> location = CommonBase.GetLocation(true);
		assertEquals("homebase", location.get("provider"));
		assertEquals("Wien", location.get("city"));
		assertEquals("48.2", location.get("geo_lat"));
		assertTrue(Screens.Until(() -> "48.2".equals(ObderixApi.ExtendedProfile(null).get(0).geo_lat)));

		Homebase back = Screens.Open(Homebase.class);
		// Going back finishes with -2 rather than RESULT_OK.
		back.findViewById(R.id.img_goback).performClick();
		assertEquals(-2, shadowOf(back).getResultCode());
	}

	@Test
	public void anAddedPositionIsStoredAndItsIdReturned() throws Exception {
		MyProfilePositionAdd add = Screens.Open(MyProfilePositionAdd.class);
		((EditText) add.findViewById(R.id.etx_address)).setText("Nowhere 1");
		add.findViewById(R.id.flo_save).performClick();
		// No geocoder match gives the same no-results dialog as the home city screen.
		assertEquals(Screens.Text(R.string.register_city_no_results), Screens.DialogMessage());

		Found("Graz", "Hauptplatz 1", 47.07, 15.44);
		((EditText) add.findViewById(R.id.etx_name)).setText("Office");
		((EditText) add.findViewById(R.id.etx_address)).setText("Hauptplatz 1, Graz");
		add.findViewById(R.id.flo_save).performClick();
		assertTrue(Screens.Until(add::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		// The returned Id is searched for among the stored positions, and the match must carry the
		// typed name and the found latitude.
		String id = shadowOf(add).getResultIntent().getStringExtra("Id");
		HashMap<String, Object> stored = null;
		for (HashMap<String, Object> p : CommonBase.CurrentSync.GetPositions())
			if (id.equals(p.get("Id")))
				stored = p;
		assertEquals("Office", stored.get("name"));
		assertEquals("47.07", String.valueOf(stored.get("geo_lat")));

		MyProfilePositionAdd cancel = Screens.Open(MyProfilePositionAdd.class);
		cancel.findViewById(R.id.img_goback).performClick();
		// Going back still returns an Id extra, set to the empty string.
		assertEquals("", shadowOf(cancel).getResultIntent().getStringExtra("Id"));
	}
}
