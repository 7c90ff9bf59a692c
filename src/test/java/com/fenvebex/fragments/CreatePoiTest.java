/*
 * Tests the form for a new place or event, opened through the popup of the Locations title.
 * Robolectric's shadow geocoder is given either one fixed Berlin address or no result at all. Fill
 * types the fields, picks a category and presses create. The tests then check the toast text,
 * which sliding fragment is shown and what ProximityProfiles finds on the server.
 */
package com.fenvebex.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.fenvebex.common.CommonBase;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.jobs.Jobs;
import com.fenvebex.views.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/** A new place or event from the title menu of Locations. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // the menu's Locations row is on the screen
public class CreatePoiTest extends Jobs {

	/**
	 * Each call starts the app again, so a test can open the form a second time with different
	 * geocoder results.
	 */
	private View OpenForm(double lat, double lng) throws Exception {
		Start();
		ArrayList<Address> found = new ArrayList<Address>();
		// A latitude of 0 leaves the list empty, so the geocoder finds nothing for any address
		// typed.
		if (lat != 0) {
			Address address = new Address(Locale.GERMANY);
			address.setAddressLine(0, "Torstrasse 1");
			address.setLocality("Berlin");
			address.setLatitude(lat);
			address.setLongitude(lng);
			found.add(address);
		}
		// The shadow geocoder returns this list for its lookups.
		shadowOf(CommonBase.AppGeocoder).setFromLocation(found);
		Menu(R.string.nearby_locations);
		Click(Sw.findViewById(R.id.txv_actionbartitle));
		// The title click opens a popup, and the add item is taken from the latest popup window's
		// content.
		Click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.item_addpoi));
		assertEquals("CreatePoi", CommonBase.CurrentSlidingFragment);
		return Shown().getView();
	}

	private void Fill(View form, String name, int category, String address, String start) throws Exception {
		((EditText) form.findViewById(R.id.etx_name)).setText(name);
		((Spinner) form.findViewById(R.id.spn_category)).setSelection(category);
		((EditText) form.findViewById(R.id.etx_address)).setText(address);
		((EditText) form.findViewById(R.id.etx_date)).setText(start);
		// The form is submitted with whatever the four fields hold. An empty start is passed as
		// "".
		Click(form.findViewById(R.id.btn_create));
	}

	/** The place is made on the server at the geocoded address, and the form returns to Locations. */
	@Test
	public void placeIsCreatedAtTheAddress() throws Exception {
		View form = OpenForm(52.529, 13.401);
		// Spinner position 1 is expected to arrive on the server as category id "2".
		Fill(form, "Cafe Blau", 1, "Torstrasse 1, Berlin", "");
		assertEquals("Locations", CommonBase.CurrentSlidingFragment);
		FenvebexCustomer place = ObderixApi.ProximityProfiles(10, 0, "poi", "Cafe Blau", null, true).get(0);
		assertEquals("2", place.category_id);
		// Street and city come from the geocoded Address, split apart from the single typed line
		// "Torstrasse 1, Berlin".
		assertEquals("Torstrasse 1", place.street);
		assertEquals("Berlin", place.city);
		// The coordinate is compared with a tolerance of 0.0001, because the server returns it as
		// text.
		assertEquals(52.529, Double.parseDouble(place.geo_lat), 0.0001);
	}

	/** An event needs its start; an address the geocoder does not know is refused; nothing is made. */
	@Test
	public void eventNeedsStartAndAddressMustBeFound() throws Exception {
		View form = OpenForm(52.529, 13.401);
		// "next friday" is not accepted as a start and gives the invalid-date toast.
		Fill(form, "Summer Jam", 5, "Torstrasse 1, Berlin", "next friday");
		assertEquals(Sw.getString(R.string.createpoi_date_invalid), ShadowToast.getTextOfLatestToast());
		// The same form is sent again with "2099-07-01 20:00", which is stored as
		// "2099-07-01T20:00:00".
		Fill(form, "Summer Jam", 5, "Torstrasse 1, Berlin", "2099-07-01 20:00");
		assertEquals("Locations", CommonBase.CurrentSlidingFragment);
		FenvebexCustomer event = ObderixApi.ProximityProfiles(10, 0, "events", "Summer Jam", null, true).get(0);
		assertEquals("2099-07-01T20:00:00", event.birthday);

		// The form is opened again with an empty geocoder, so no address can be found.
		form = OpenForm(0, 0);
		Fill(form, "Nowhere Bar", 1, "Nowhere 99", "");
		assertEquals(Sw.getString(R.string.createpoi_address_not_found), ShadowToast.getTextOfLatestToast());
		// A refused address keeps the form open.
		assertEquals("CreatePoi", CommonBase.CurrentSlidingFragment);
		// Searching "Nowhere" among places finds nothing, so nothing was created.
		assertEquals(0, ObderixApi.ProximityProfiles(10, 0, "poi", "Nowhere", null, true).size());
	}
}
