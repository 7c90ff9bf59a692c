package com.fenvebex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvebex.activities.App;
import com.fenvebex.activities.ProfileHost;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.controls.CommonDialogButton.DialogButton;
import com.fenvebex.fragments.Chat;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** D: the community, profiles, ranking and visitors. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest extends Jobs {

	private String Anna, Bea;

	/** Anna and Bea live nearby (and do what is given) before the app starts. */
	private void StartWithNeighbours(Callable<?> before) throws Exception {
		Server = Host.Server();
		MyId = SignUp("Mona");
		Anna = Other("Anna", null);
		Bea = Other("Bea", null);
		if (before != null)
			before.call();
		Sw = (SlidingWrapper) Host.Launch(App.class);
	}

	/** The profile tile (grid cell) showing this nickname, below root. */
	protected static View Tile(View root, String nick) {
		View v = Find(root, nick);
		while (v != null && !(v.getTag() instanceof FenvebexCustomer))
			v = v.getParent() instanceof View ? (View) v.getParent() : null;
		return v;
	}

	/** The visible page (ProfileNew) of the profile host showing this nickname. */
	private static View Page(String nick) {
		ViewPager pager = (ViewPager) Host.Top().findViewById(R.id.viewpager);
		for (int i = 0; i < pager.getChildCount(); i++)
			if (Find(pager.getChildAt(i), nick) != null)
				return pager.getChildAt(i);
		return null;
	}

	/** Anna's profile, opened from her post on the wall. */
	private View OpenAnna() throws Exception {
		Click(WallRow("Hello wall, a post of Anna").findViewById(R.id.txv_headline));
		return Page("Anna");
	}

	/** The wall row showing this text. */
	private View WallRow(String text) {
		ListView wall = List(Shown().getView());
		View row = Find(wall, text);
		while (row.getParent() != wall)
			row = (View) row.getParent();
		return row;
	}

	private static String AnnaPosts() throws Exception {
		return Other("Anna", () -> Send(null, "Hello wall, a post of Anna"));
	}

	/** D2: the nick search of the filter leaves only Bea in the grid; the filter button then resets it. */
	@Test
	public void nickSearchFiltersTheGrid() throws Exception {
		StartWithNeighbours(null);
		Menu(R.string.community_title);
		Bar(R.drawable.filter_icon);
		assertEquals("CommunityFilter", CommonBase.CurrentSlidingFragment);
		((EditText) Shown().getView().findViewById(R.id.etx_filter_search)).setText("Bea");
		Click(Shown().getView().findViewById(R.id.flo_search));
		assertEquals("CommunityUsers", CommonBase.CurrentSlidingFragment);
		assertNotNull(Tile(Shown().getView(), "Bea"));
		assertNull(Tile(Shown().getView(), "Anna"));
		Bar(R.drawable.filter_icon_active);
		assertEquals("all", CommonBase.AppSettings.getString("ACTIVE_PROXIMITY_FILTER", ""));
		assertNotNull(Tile(Shown().getView(), "Anna"));
	}

	/** D4: a thumb rates the shown profile on the server and moves on to the next one. */
	@Test
	public void rankMeRatesAndMovesOn() throws Exception {
		StartWithNeighbours(null);
		Sw.LoadContent("RankMe");
		Host.Settle();
		String first = ((TextView) Shown().getView().findViewById(R.id.txv_info)).getText().toString();
		Click(Shown().getView().findViewById(R.id.flo_thumb));
		assertTrue(Host.Until(() -> ObderixApi.GetLatestProfiles("10", "0", -1, -1).size() == 1, 10000));
		assertTrue(!first.equals(((TextView) Shown().getView().findViewById(R.id.txv_info)).getText().toString()));
	}

	/** D5, D6: a profile seen for a second counts as a visit; follow flags it on the server. */
	@Test
	public void openedProfileIsVisitedAndFollowed() throws Exception {
		StartWithNeighbours(() -> AnnaPosts());
		View page = OpenAnna();
		Thread.sleep(1500); // the visit timer's second runs on its own thread, with my session
		assertEquals(1, As("Anna", () -> ObderixApi.ProximityProfiles(10, 0, "visitors", null, null, true)).size());
		Click(page.findViewById(R.id.rlo_follow));
		assertTrue(ObderixApi.ExtendedProfile(Anna).get(0).flagstatus.contains("follow"));
	}

	/** D6: the chat button of a profile opens the chat with her in the main window. */
	@Test
	public void profileChatButtonOpensTheChat() throws Exception {
		StartWithNeighbours(() -> AnnaPosts());
		Click(OpenAnna().findViewById(R.id.rlo_chat));
		assertTrue(Host.Top() instanceof SlidingWrapper);
		assertEquals("Chat", CommonBase.CurrentSlidingFragment);
		assertEquals(Anna, ((Chat) Shown())._ProfileId);
	}

	/** D9: Anna's visit shows in my visitors; the trash clears them after the question. */
	@Test
	public void visitorsListAndClear() throws Exception {
		StartWithNeighbours(() -> Other("Anna", () -> ObderixApi.PostVisitors(MyId)));
		Menu(R.string.springboard_visits_title);
		assertNotNull(Find(Shown().getView(), "Anna"));
		Bar(R.drawable.trash);
		Press(DialogButton.YES);
		assertTrue(ObderixApi.ProximityProfiles(10, 0, "visitors", null, null, true).isEmpty());
		assertNull(Find(Shown().getView(), "Anna"));
	}

	/** D11: the likes of a post open who liked it. */
	@Test
	public void likesOfAPostShowWhoLiked() throws Exception {
		String[] post = new String[1];
		StartWithNeighbours(() -> Other("Anna", () -> post[0] = Send(null, "Hello wall, a post of Anna"))
				+ Other("Bea", () -> ObderixApi.FlagMessage(post[0], "top", null)));
		Click(WallRow("Hello wall, a post of Anna").findViewById(R.id.txv_likes));
		assertEquals("MessageLikes", CommonBase.CurrentSlidingFragment);
		assertNotNull(Tile(Shown().getView(), "Bea"));
	}
}
