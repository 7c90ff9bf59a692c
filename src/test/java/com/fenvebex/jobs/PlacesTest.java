package com.fenvebex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Address;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.fenvebex.activities.App;
import com.fenvebex.activities.Homebase;
import com.fenvebex.activities.ProfileHost;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Locale;

/** E: places and positions. */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest extends ScreenJobs {

	/** The events of the menu row, a search that finds none and its cancel, an event's profile. */
	@Test
	public void eventsAreListedSearchedAndOpened() throws Exception {
		Start();
		String jazz = Server.AddProfile("poi", "nickname", "Jazz Night", "category_id", "10", "birthday", "2099-06-01T20:00:00",
				"geo_lat", "52.51", "geo_lng", "13.39");
		Server.AddProfile("poi", "nickname", "Cafe Blau", "category_id", "1", "geo_lat", "52.52", "geo_lng", "13.40");
		Menu(R.string.nearby_events);
		assertEquals("Events", CommonBase.CurrentSlidingFragment);
		View events = Shown().getView();
		assertEquals(1, Count(events, "Jazz Night"));
		assertEquals(0, Count(events, "Cafe Blau"));

		EditText search = (EditText) events.findViewById(R.id.txt_search);
		search.setText("Opera");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Host.Settle();
		assertEquals(View.VISIBLE, events.findViewById(R.id.flo_empty).getVisibility());
		assertEquals(0, Count(events, "Jazz Night"));
		Click(events.findViewById(R.id.btn_cancelsearch));
		assertEquals(1, Count(events, "Jazz Night"));

		Tap(events, "Jazz Night");
		assertTrue(Host.Top() instanceof ProfileHost);
		assertEquals(jazz, Host.Top().getIntent().getStringExtra("profileId"));
		assertEquals("events", Host.Top().getIntent().getStringExtra("source"));
	}

	/** Events a week apart in one month are listed by date, a premium one after an earlier plain one. */
	@Test
	public void eventsOnTheSameWeekdayAreListedByDate() throws Exception {
		Start();
		Server.AddProfile("poi", "nickname", "Jazz Night", "category_id", "10", "birthday", "2099-06-01T20:00:00",
				"geo_lat", "52.51", "geo_lng", "13.39");
		Server.AddProfile("poi", "nickname", "Opera Gala", "category_id", "10", "birthday", "2099-06-08T20:00:00",
				"premiumLevel", "1", "geo_lat", "52.51", "geo_lng", "13.39");
		Menu(R.string.nearby_events);
		ListView list = List(Shown().getView());
		assertNotNull(Find(list.getChildAt(0), "Jazz Night"));
		assertNotNull(Find(list.getChildAt(1), "Opera Gala"));
	}

	/** Scrolling past the last page keeps the events listed, and the list comes to rest. */
	@Test
	public void eventsStayAfterTheLastPage() throws Exception {
		Start();
		for (int i = 0; i < 12; i++)
			Server.AddProfile("poi", "nickname", "Event " + i, "category_id", "10", "birthday", "2099-06-01T20:00:00",
					"geo_lat", "52.51", "geo_lng", "13.39");
		Menu(R.string.nearby_events);
		ListView list = List(Shown().getView());
		list.setSelection(list.getCount() - 1); // the second page
		Host.Settle();
		int rows = list.getCount();
		list.setSelection(rows - 1); // no more
		assertTrue(Host.Until(null, 30000));
		assertEquals(rows, list.getCount());
		assertEquals(View.GONE, Shown().getView().findViewById(R.id.flo_empty).getVisibility());
	}

	/** Without any position: the home city is asked for, then the events load around it. */
	@Test
	public void eventsWithoutPositionAskForTheHomeCity() throws Exception {
		EventsWithoutHomeCity();
		Activity homebase = Host.Top();
		assertTrue(homebase instanceof Homebase);
		shadowOf(CommonBase.AppGeocoder).setFromLocation(Arrays.asList(Berlin()));
		((EditText) homebase.findViewById(R.id.etx_city)).setText("Berlin");
		Click(homebase.findViewById(R.id.flo_save));
		assertEquals(Sw, Host.Top());
		assertEquals("Berlin", Pref("obderixCity"));
		assertEquals("homebase", CommonBase.GetLocation(false).get("provider"));
		assertEquals(1, Count(Shown().getView(), "Jazz Night"));
	}

	/** Without any position and the home city not given: a refresh once a position is there loads the events. */
	@Test
	public void eventsLoadOnRefreshAfterTheHomeCityWasLeft() throws Exception {
		EventsWithoutHomeCity();
		assertTrue(Host.Top() instanceof Homebase);
		Host.Top().finish();
		Host.Settle();
		Bar(false, 0); // refresh, still without a position
		assertEquals(Sw, Host.Top());
		CommonBase.CurrentLocation = Device(52.52, 13.40);
		Bar(false, 0);
		assertEquals(1, Count(Shown().getView(), "Jazz Night"));
	}

	private static Address Berlin() {
		Address berlin = new Address(Locale.GERMANY);
		berlin.setLocality("Berlin");
		berlin.setLatitude(52.52);
		berlin.setLongitude(13.40);
		return berlin;
	}

	/** The places grid, filtered by a category and cleared again, a tile's profile, the title menu. */
	@Test
	public void placesAreFilteredByCategoryAndOpened() throws Exception {
		Start();
		String cafe = Server.AddProfile("poi", "nickname", "Cafe Blau", "category_id", "1", "geo_lat", "52.52", "geo_lng", "13.40");
		Server.AddProfile("poi", "nickname", "Club Rot", "category_id", "3", "geo_lat", "52.53", "geo_lng", "13.41");
		Menu(R.string.nearby_locations);
		assertEquals("Locations", CommonBase.CurrentSlidingFragment);
		assertEquals(1, Count(Shown().getView(), "Cafe Blau"));
		assertEquals(1, Count(Shown().getView(), "Club Rot"));

		BarIcon(R.drawable.filter_icon);
		assertEquals("LocationFilter", CommonBase.CurrentSlidingFragment);
		assertEquals(View.VISIBLE, Shown().getView().findViewById(R.id.llo_categoriesfilter).getVisibility());
		Tap(Shown().getView(), "Club");
		assertEquals("Locations", CommonBase.CurrentSlidingFragment);
		assertEquals("3", CommonBase.LocationCategoryFilter);
		assertEquals(0, Count(Shown().getView(), "Cafe Blau"));
		assertEquals(1, Count(Shown().getView(), "Club Rot"));
		BarIcon(R.drawable.filter_icon_active);
		assertEquals(null, CommonBase.LocationCategoryFilter);
		assertEquals(1, Count(Shown().getView(), "Cafe Blau"));

		Tap(Shown().getView(), "Cafe Blau");
		assertTrue(Host.Top() instanceof ProfileHost);
		assertEquals(cafe, Host.Top().getIntent().getStringExtra("profileId"));
		assertEquals("locations", Host.Top().getIntent().getStringExtra("source"));
		Host.Top().finish();
		Host.Settle();
		TitleMenu(R.id.item_change_position);
		assertEquals("MyProfilePositions", CommonBase.CurrentSlidingFragment);
		Bar(true, 0); // no reference: back to the screen before
		assertEquals("Locations", CommonBase.CurrentSlidingFragment);

		// a search row among the places' rows gets a view of its own
		CommonBase.LocationData.Rows.add(0, "search");
		ListView list = List(Shown().getView());
		assertNotNull(list.getAdapter().getView(0, null, list));
	}

	/** A position added, selected for the wall, then removed; the current position instead. */
	@Test
	public void positionsAreAddedSelectedAndRemoved() throws Exception {
		Start();
		MyProfileRow(R.string.nearby_my_locations);
		assertEquals("MyProfilePositions", CommonBase.CurrentSlidingFragment);
		Click(Shown().getView().findViewById(R.id.flo_add));
		Activity add = Host.Top();
		Address graz = new Address(Locale.GERMANY);
		graz.setLocality("Graz");
		graz.setAddressLine(0, "Hauptplatz 1");
		graz.setLatitude(47.07);
		graz.setLongitude(15.44);
		shadowOf(CommonBase.AppGeocoder).setFromLocation(Arrays.asList(graz));
		((EditText) add.findViewById(R.id.etx_name)).setText("Office");
		((EditText) add.findViewById(R.id.etx_address)).setText("Hauptplatz 1, Graz");
		Click(add.findViewById(R.id.flo_save));
		assertTrue(add.isFinishing());
		assertEquals("MyProfile", CommonBase.CurrentSlidingFragment); // the list closes after an add

		Tap(R.string.nearby_my_locations);
		Tap(Shown().getView(), "Office");
		assertEquals("PublicWall", CommonBase.CurrentSlidingFragment);
		assertEquals("selected", CommonBase.GetLocation(false).get("provider"));
		assertEquals("Graz", CommonBase.GetLocation(false).get("city"));

		MyProfileRow(R.string.nearby_my_locations);
		View row = Find(Shown().getView(), "Office");
		while (row.getId() != R.id.row)
			row = (View) row.getParent();
		Click(row.findViewById(R.id.imv_remove));
		assertEquals(0, Count(Shown().getView(), "Office"));
		assertEquals("homebase", CommonBase.GetLocation(false).get("provider"));
		assertEquals(1, CommonBase.CurrentSync.GetPositions().size());
		Click(Shown().getView().findViewById(R.id.flo_gps)); // no device fix: the home city stands in
		assertEquals(Sw.getString(R.string.gps_deactivated_using_homebase), ShadowToast.getTextOfLatestToast());
		assertEquals("MyProfile", CommonBase.CurrentSlidingFragment);
	}

	/** Stealth needs prime; on, the server shows me in the ocean and a refresh keeps me there; off, back home. */
	@Test
	public void stealthNeedsPrimeAndHidesMyPosition() throws Exception {
		Start();
		MyProfileRow(R.string.nearby_my_locations);
		Click(Shown().getView().findViewById(R.id.tgl_stealth));
		assertEquals("Goodies", CommonBase.CurrentSlidingFragment);
		assertFalse(CommonBase.AppSettings.getBoolean("settingStealth", false));
		assertFalse(CommonBase.InStealthMode);

		Server.AddSubscription(MyId, "prime_month", "prime", "2099-01-01T00:00:00Z");
		CommonBase.CurrentSync.SyncSettings();
		MyProfileRow(R.string.nearby_my_locations);
		Click(Shown().getView().findViewById(R.id.tgl_stealth));
		assertTrue(CommonBase.AppSettings.getBoolean("settingStealth", false));
		assertTrue(Until(() -> MyServerLat().equals("20.0")));
		Click(Shown().getView().findViewById(R.id.flo_gps)); // current position: the service is asked to report it
		assertFalse(Host.Until(() -> !MyServerLat().equals("20.0"), 2000));

		MyProfileRow(R.string.nearby_my_locations);
		ToggleButton stealth = (ToggleButton) Shown().getView().findViewById(R.id.tgl_stealth);
		assertTrue(stealth.isChecked());
		Click(stealth);
		assertFalse(CommonBase.InStealthMode);
		assertTrue(Until(() -> MyServerLat().equals("52.52")));
	}

	private static String MyServerLat() {
		return ObderixApi.ExtendedProfile(null).get(0).geo_lat;
	}

	/** Starts without any position or home city, with one event near Berlin, and opens the events. */
	private void EventsWithoutHomeCity() throws Exception {
		Server = Host.Server();
		MyId = SignUp("Mona");
		CommonBase.AppSettings.edit().remove("obderixCity").remove("obderixCityLat").remove("obderixCityLng").commit();
		Sw = (SlidingWrapper) Host.Launch(App.class);
		Server.AddProfile("poi", "nickname", "Jazz Night", "category_id", "10", "birthday", "2099-06-01T20:00:00",
				"geo_lat", "52.51", "geo_lng", "13.39");
		Menu(R.string.nearby_events);
	}
}
