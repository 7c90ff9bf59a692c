/*
 * Drives ObderixApi against TestServer, a local server started before each test. The cases are
 * demo sign-up with a later email log-on, follow and block flags, visits, and the proximity filter
 * kept in AppSettings. TestServer.SignUp makes the new profile the one the following calls act as,
 * and leaves its identifier in CommonBase.MyProfile, which the tests read right after each
 * sign-up. The value SignUp returns is what LogOn takes to act as that profile again.
 */
package com.fenvebex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvebex.server.TestServer;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObderixApiTest
{
    @Before
    public void SetUp() throws Exception
    {
        CommonBase.Init(RuntimeEnvironment.getApplication());
        TestServer.Start();
    }

    @Test
    public void DemoSignUpThenLogOnWithEmailAndPassword()
    {
        // With no profile yet, SessionInit gives "404"; after the demo sign-up and Initialise it
        // gives a session longer than three characters.
        assertEquals("404", ObderixApi.SessionInit());
        assertEquals(201, ObderixApi.PostNewDemoProfile("alice", "Berlin", "DE", "52.52", "13.40", "f"));
        new ObderixSession().Initialise();
        // A null id asks ExtendedProfile for the profile of the current session.
        FenvebexCustomer me = ObderixApi.ExtendedProfile(null).get(0);
        assertEquals("alice", me.nickname);
        assertTrue(ObderixApi.SessionInit().length() > 3);
        // "Alice" differs from the taken "alice" only in case yet gets 409, so nicknames clash
        // regardless of case; "a!" is refused with 414.
        assertEquals(409, ObderixApi.PostNewDemoProfile("Alice", "Berlin", "DE", "0", "0", "f"));
        assertEquals(414, ObderixApi.PostNewDemoProfile("a!", "Berlin", "DE", "0", "0", "f"));

        assertTrue(ObderixApi.PostCustomerProperty("email", "alice@example.org"));
        assertTrue(ObderixApi.PostCustomerProperty("password", "secret"));
        // A wrong password gives "421" instead of a session. The right one gives a session under
        // which the same identifier comes back.
        assertEquals("421", ObderixApi.SessionInit("alice@example.org", "wrong"));
        String session = ObderixApi.SessionInit("alice@example.org", "secret");
        new ObderixSession().Initialise(session);
        assertEquals(me.identifier, ObderixApi.ExtendedProfile(null).get(0).identifier);

        new ObderixSession().Initialise("no such session");
        // An unknown session makes ExtendedProfile return null rather than a list.
        assertNull(ObderixApi.ExtendedProfile(null));
    }

    @Test
    public void FollowAndBlockChangeTheFlagsTheProfilesShow()
    {
        String bob = TestServer.SignUp("bob");
        String bobId = CommonBase.MyProfile.identifier;
        TestServer.SignUp("alice");
        String aliceId = CommonBase.MyProfile.identifier;
        ObderixApi.FlagProfile(bobId, "follow", null);
        ObderixApi.FlagProfile(bobId, "block", null);
        FenvebexCustomer shown = ProfileCache.GetProfile(bobId, false, true);
        // After alice flags bob, his profile as shown to her carries both flags and a follow count
        // of "1". The "follow" proximity list for bob then names alice first.
        assertTrue(CommonBase.HasFlag(shown.flagstatus, "follow") && CommonBase.HasFlag(shown.flagstatus, "block"));
        assertEquals("1", shown.followCount);
        assertEquals(aliceId, ObderixApi.ProximityProfiles(9, 0, "follow", null, bobId, true).get(0).identifier);

        ObderixApi.DeleteFlagProfile(bobId, "follow");
        shown = ProfileCache.GetProfile(bobId, false, true);
        // Deleting follow leaves exactly "block" and sets the count back to "0".
        assertEquals("block", shown.flagstatus);
        assertEquals("0", shown.followCount);

        // The flags are alice's own: bob sees none on her, and her block refuses his messages.
        TestServer.LogOn(bob);
        assertEquals("", ObderixApi.ExtendedProfile(aliceId).get(0).flagstatus);
        ObderixMessage m = new ObderixMessage();
        m.RecipientId = aliceId;
        m.Text = "hello";
        assertNull(ObderixApi.SendMessage(m));
    }

    @Test
    public void AVisitShowsUpUnderVisitors()
    {
        String bob = TestServer.SignUp("bob");
        String bobId = CommonBase.MyProfile.identifier;
        TestServer.SignUp("alice");
        String aliceId = CommonBase.MyProfile.identifier;
        ObderixApi.PostVisitors(bobId);

        TestServer.LogOn(bob);
        // SyncSettings runs before the list is filled, after switching to bob.
        CommonBase.CurrentSync.SyncSettings();
        ProfileListObject visitors = CommonBase.CurrentSync.FillProfilesList(true, 9, "visitors", null, null, true, false, false, null);
        assertEquals(1, visitors.Items.size());
        assertEquals(aliceId, visitors.Items.get(0).identifier);
        // The visit must carry a time that does not start with "0001".
        assertFalse(visitors.Items.get(0).last_visited.startsWith("0001"));

        ObderixApi.DeleteVisitors();
        // After DeleteVisitors the visitors list is empty, not null.
        assertTrue(ObderixApi.ProximityProfiles(9, 0, "visitors", null, null, true).isEmpty());
    }

    @Test
    public void TheCommunityFilterKeptOnTheDeviceSelectsTheProfiles()
    {
        TestServer.SignUp("bob");
        String bobId = CommonBase.MyProfile.identifier;
        TestServer.SignUp("carol");
        String carolId = CommonBase.MyProfile.identifier;
        TestServer.SignUp("alice");
        // Alice, signed up last, sees the two other profiles and not herself.
        assertEquals(2, ObderixApi.ProximityProfiles(24, 0, "user", null, null, true).size());

        ObderixApi.FlagProfile(bobId, "follow", null);
        // ACTIVE_PROXIMITY_FILTER chooses the filter ProximityProfiles applies; "follow" narrows
        // the list to bob.
        CommonBase.AppSettings.edit().putString("ACTIVE_PROXIMITY_FILTER", "follow").commit();
        assertEquals(bobId, ObderixApi.ProximityProfiles(24, 0, "user", null, null, true).get(0).identifier);

        HashMap<String, Object> filter = new HashMap<String, Object>();
        filter.put("nick", "car");
        // UpdateFilter stores the custom filter on the device. "car" matches only carol, so the
        // nick filter matches a leading part of the name.
        CommonBase.CurrentSync.UpdateFilter(filter);
        CommonBase.AppSettings.edit().putString("ACTIVE_PROXIMITY_FILTER", "custom").commit();
        ArrayList<FenvebexCustomer> found = ObderixApi.ProximityProfiles(24, 0, "user", null, null, true);
        assertEquals(1, found.size());
        assertEquals(carolId, found.get(0).identifier);
    }
}
