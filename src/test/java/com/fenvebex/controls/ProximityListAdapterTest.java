/*
 * Binds ProximityListAdapter over a two-profile ProfileListObject and checks row buttons, follow
 * labels and what a profile click starts. Rows holds four entries of three kinds: int arrays of
 * indices into Items, an Integer and a Boolean. The adapter gives one view per entry. The
 * adapter's data comes from CommonBase.VisitorData or VisitData, so each test sets those statics
 * before building it.
 */
package com.fenvebex.controls;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvebex.common.CommonBase;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.common.ProfileListObject;
import com.fenvebex.views.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The visitors/visits list: rows of one profile, banner rows and the prime hint row. */
@RunWith(RobolectricTestRunner.class)
public class ProximityListAdapterTest {

    private Activity activity;
    private ProfileListObject data;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Init runs with the activity, since the adapter reads CommonBase fields.
        CommonBase.Init(activity);
        data = new ProfileListObject();
        data.Items = new ArrayList<>(Arrays.asList(customer("11", "Anna", ""), customer("12", "Ben", ",follow")));
        // Ben's profileIndex "1" comes back as the "position" extra when his row opens ProfileHost
        // from the visitors list.
        data.Items.get(1).profileIndex = "1";
        // The raw ArrayList lets Rows mix types. Entry 2, the int array {1}, is Ben's row, and
        // entry 0 is Anna's.
        data.Rows = new ArrayList(Arrays.asList(new int[] { 0 }, 0, new int[] { 1 }, true));
    }

    private static FenvebexCustomer customer(String id, String nick, String flags) {
        FenvebexCustomer c = new FenvebexCustomer();
        c.identifier = id;
        c.nickname = nick;
        c.flagstatus = flags;
        // Every customer gets non-null flagstatus and payload strings.
        c.payload = "";
        return c;
    }

    private View[] bindAll(ProximityListAdapter adapter) {
        View[] views = new View[adapter.getCount()];
        ListView parent = new ListView(activity);
        // A null convertView makes each call build a new view; the ListView is given as parent.
        for (int i = 0; i < views.length; i++) views[i] = adapter.getView(i, null, parent);
        return views;
    }

    /** Visitors: 1 opens the chat, 2 toggles following, each with the profile of its own row. */
    @Test
    public void rowButtonsReachTheListenerWithTheirRowsProfile() {
        CommonBase.VisitorData = data;
        // Only VisitorData is set here, so with last argument 2 the rows come from it.
        ProximityListAdapter adapter = new ProximityListAdapter(activity, activity, 100, 1, 2);
        final List<String> got = new ArrayList<>();
        adapter.setLayoutButtonListener((clicked, profile, row) -> got.add(clicked + ":" + profile.identifier));
        View[] views = bindAll(adapter);
        // Four Rows entries give four views, non-profile rows included.
        assertEquals(4, views.length);
        views[2].findViewById(R.id.txv_chat).performClick();
        views[2].findViewById(R.id.txv_follow).performClick();
        views[0].findViewById(R.id.txv_follow).performClick();
        // Each click reports its own code with the profile of its own row: Ben's row twice, then
        // Anna's.
        assertEquals(Arrays.asList("1:12", "2:12", "2:11"), got);
        // The follow button tells the current state: Ben is followed, Anna is not.
        assertEquals(activity.getString(R.string.profile_unfollow), ((TextView) views[2].findViewById(R.id.txv_follow)).getText().toString());
        assertEquals(activity.getString(R.string.profile_follow), ((TextView) views[0].findViewById(R.id.txv_follow)).getText().toString());
    }

    /** A visitor opens ProfileHost on the visitors list; a visit passes the profile itself. */
    @Test
    public void profileOpensProfileHostFromItsList() {
        CommonBase.VisitorData = data;
        CommonBase.VisitData = data;
        // With last argument 2, clicking Ben's profile area starts ProfileHost with source
        // "visitors" and his profileIndex as position.
        bindAll(new ProximityListAdapter(activity, activity, 100, 1, 2))[2].findViewById(R.id.llo_profile01).performClick();
        Intent visitor = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommonBase.ACTIVITIESNAMESPACE + ".ProfileHost", visitor.getComponent().getClassName());
        assertEquals("visitors", visitor.getStringExtra("source"));
        assertEquals("1", visitor.getStringExtra("position"));

        // With 6, the intent carries source "none" and the whole customer as a Serializable extra,
        // read back here as Ben.
        bindAll(new ProximityListAdapter(activity, activity, 100, 1, 6))[2].findViewById(R.id.llo_profile01).performClick();
        Intent visit = shadowOf(activity).getNextStartedActivity();
        assertEquals("none", visit.getStringExtra("source"));
        assertEquals("12", ((FenvebexCustomer) visit.getSerializableExtra("FenvebexCustomer")).identifier);
    }
}
