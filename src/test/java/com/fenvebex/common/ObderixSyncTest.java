package com.fenvebex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;

import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.fenvebex.server.ObderixServer;
import com.fenvebex.server.TestServer;

/** The local rules of ObderixSync on the database that DbHelper builds, and the prime check. */
@RunWith(RobolectricTestRunner.class)
public class ObderixSyncTest {
	private ObderixSync sync;

	@Before
	public void setUp() {
		CommonBase.Init(RuntimeEnvironment.getApplication());
		sync = CommonBase.CurrentSync;
	}

	private static HashMap<String, Object> position(String name, String lat, String lng, String city, String street) {
		HashMap<String, Object> p = new HashMap<String, Object>();
		p.put("name", name);
		p.put("geo_lat", lat);
		p.put("geo_lng", lng);
		p.put("city", city);
		p.put("street", street);
		return p;
	}

	/** A stored position, once selected, is the app's position until it is removed. */
	@Test
	public void selectedPositionLeadsUntilRemoved() {
		String id = sync.AddPosition(position("Office", "46.6", "14.3", "Klagenfurt", "Ring 1"));
		assertEquals(id, sync.AddPosition(position("Office again", "0", "0", "Klagenfurt", "Ring 1")));

		ArrayList<HashMap<String, Object>> positions = sync.GetPositions();
		assertEquals(2, positions.size());
		HashMap<String, Object> office = positions.get(1);
		assertEquals(id, office.get("Id"));
		sync.SelectPosition(office);
		assertEquals("selected", CommonBase.GetLocation(false).get("provider"));

		CommonBase.CurrentSelectedPosition = null;
		positions = sync.GetPositions();
		assertEquals("N", positions.get(0).get("selected"));
		assertEquals("Klagenfurt", CommonBase.GetLocation(false).get("city"));

		sync.RemovePosition(positions.get(1));
		assertNull(CommonBase.CurrentSelectedPosition);
		assertEquals(1, sync.GetPositions().size());
	}

	/** The community filter: set values are stored, an emptied one is dropped, and its hash follows. */
	@Test
	public void proximityFilterKeepsSetValuesOnly() {
		String emptyHash = sync.GetFilterHash();
		HashMap<String, Object> filter = new HashMap<String, Object>();
		filter.put("gender", "f");
		filter.put("agefrom", "20");
		sync.UpdateFilter(filter);
		filter.put("agefrom", "25");
		sync.UpdateFilter(filter);
		assertEquals("25", sync.GetFilter().get("agefrom"));
		assertNotEquals(emptyHash, sync.GetFilterHash());

		HashMap<String, Object> change = new HashMap<String, Object>();
		change.put("gender", "");
		sync.UpdateFilter(change);
		assertFalse(sync.GetFilter().containsKey("gender"));
		assertEquals("25", sync.GetFilter().get("agefrom"));

		sync.ResetFilter();
		assertEquals(emptyHash, sync.GetFilterHash());
	}

	/** A voucher used on the device is recorded and leaves the badge count. */
	@Test
	public void usedVoucherIsRecordedAndUncounted() {
		CommonBase.ValidVoucherCount = 2;
		sync.SaveVoucherUsed("v7");
		assertEquals(1, CommonBase.ValidVoucherCount);
		Cursor c = CommonBase.DatabaseHelper.getWritableDatabase().rawQuery("SELECT identifier FROM vouchers", null);
		assertTrue(c.moveToFirst());
		assertEquals("v7", c.getString(0));
		c.close();
	}

	/** Prime comes from the account's active subscriptions on the server, or the debug test code. */
	@Test
	public void primeFollowsTheServersSubscriptions() throws Exception {
		ObderixServer server = TestServer.Start();
		TestServer.SignUp("primetester");
		sync.SyncSettings();
		assertFalse(CommonBase.HasPrime());

		CommonBase.AppSettings.edit().putString("primeTestCode", "2" + CommonBase.MyProfile.identifier).commit();
		assertTrue(CommonBase.HasPrime());
		CommonBase.AppSettings.edit().remove("primeTestCode").commit();

		server.AddSubscription(CommonBase.MyProfile.identifier, "prime_month", "prime", "2099-01-01T00:00:00Z");
		sync.SyncSettings();
		assertTrue(CommonBase.HasPrime());
	}

	/** Profiles not in the cache are fetched from the server in batches: each one once, none left out. */
	@Test
	public void profilesPastTheFirstBatchAreEachFetchedOnce() throws Exception {
		ObderixServer server = TestServer.Start();
		TestServer.SignUp("contacts");
		ArrayList<String> ids = new ArrayList<String>();
		for (int i = 0; i < 12; i++)
			ids.add(server.AddProfile("user", "nickname", "User" + i));
		ArrayList<String> got = new ArrayList<String>();
		for (FenvebexCustomer p : ProfileCache.GetProfiles(String.join(",", ids), false, false))
			got.add(p.identifier);
		assertEquals(ids, got);
	}
}
