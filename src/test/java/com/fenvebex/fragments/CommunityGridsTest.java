/*
 * Runs the app's profile grids against the test server: the top-users grid, the RankMe ranking and
 * the mutual-match results. Each test signs in through Start, creates other profiles with Other
 * and then opens a screen from the menu or by name. It then checks CommonBase's current sliding
 * fragment, its loaded data and the extras of any activity that opens. Tap is static so that other
 * tests can tap grid cells and rows the same way.
 */
package com.fenvebex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;

import com.fenvebex.activities.ProfileHost;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.jobs.Host;
import com.fenvebex.jobs.Jobs;
import com.fenvebex.views.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** The profile grids: top users (CommunityHighlights), the RankMe ranking and my matches. */
@RunWith(RobolectricTestRunner.class)
public class CommunityGridsTest extends Jobs {

	/** Taps the grid cell, list row or button that shows this text. */
	static void Tap(View root, String text) throws Exception {
		// Starts from the view that shows the text and walks up toward the root until it reaches a
		// view with its own click listener.
		View v = Find(root, text);
		while (v != null && !v.hasOnClickListeners()) {
			// A view inside an AdapterView has no listener of its own. For example, a TextView in
			// a grid cell has the GridView as parent, so the grid gets an item click at that
			// cell's position instead, and the walk ends there.
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				// Lets the work started by the item click finish before the caller asserts.
				Host.Settle();
				return;
			}
			// The walk stops at the root, whose parent is not a View.
			v = v.getParent() instanceof View ? (View) v.getParent() : null;
		}
		// Reached only when no AdapterView was met. It clicks the first ancestor, or the view
		// itself, that has a click listener.
		Click(v);
	}

	/** The menu's top users show the others ranked; a tile opens the profile that pages on in "highlights". */
	@Test
	public void topUsersFromTheMenuOpenProfiles() throws Exception {
		Start();
		Other("Anna", null);
		Other("Bert", null);
		Menu(R.string.highlights_title);
		assertEquals("CommunityHighlights", CommonBase.CurrentSlidingFragment);
		// Two other profiles exist, and the count is expected to be 2, so my own profile is not in
		// the top users.
		assertEquals(2, CommonBase.HighlightData.ProfileCount);
		View grid = Shown().getView();
		// The tiles show the rank numbers 1 and 2.
		assertTrue(Find(grid, "1") != null && Find(grid, "2") != null);
		Tap(grid, "Bert");
		assertTrue(Host.Top() instanceof ProfileHost);
		// The extra "source" tells the opened profile where it came from, and here it must be
		// "highlights".
		assertEquals("highlights", Host.Top().getIntent().getStringExtra("source"));
		assertEquals("Bert", ((ProfileHost) Host.Top()).getIntent().getStringExtra("profileNick"));
	}

	/** RankMe's HIGHLIGHTS opens the top users with a back button that returns to RankMe. */
	@Test
	public void topUsersFromRankMeGoBack() throws Exception {
		Start();
		Other("Anna", null);
		HashMap<String, Object> args = new HashMap<String, Object>();
		// RankMe is loaded with PublicWall as its REFERENCE argument.
		args.put("REFERENCE", "PublicWall");
		Sw.LoadContent("RankMe", args);
		Host.Settle();
		Click(Find(Sw.findViewById(R.id.llo_right), Sw.getString(R.string.springboard_highlights_title)));
		assertEquals("CommunityHighlights", CommonBase.CurrentSlidingFragment);
		// The back press from the top users must land on RankMe, not on the start screen.
		Bar(true, 0);
		assertEquals("RankMe", CommonBase.CurrentSlidingFragment);
	}

	/** The ranking orders profiles by their pictures' RankMe scores; my matches are only mutual likes. */
	@Test
	public void rankingByScoreAndMatchesOnlyMutual() throws Exception {
		Start();
		// Both profiles upload the same bytes, so only the scores differ between them.
		final byte[] picture = new byte[] { 1, 2, 3 };
		final String anna = Other("Anna", new java.util.concurrent.Callable<Object>() {
			public Object call() { return ObderixApi.PostProfileImage("imagefull", "0", picture); }
		});
		final String bert = Other("Bert", new java.util.concurrent.Callable<Object>() {
			public Object call() { return ObderixApi.PostProfileImage("imagefull", "0", picture); }
		});
		// Bert gets 3 and Anna gets 1, in the reverse of the order the profiles were made. Bert
		// first in the ranking therefore follows from the score, not from creation order.
		ObderixApi.PostRankMeScore(bert, "0", "3");
		ObderixApi.PostRankMeScore(anna, "0", "1");
		Sw.LoadContent("RankMeRanking");
		Host.Settle();
		assertEquals("Bert", CommonBase.RankMeRankingData.Items.get(0).nickname);
		assertEquals("Anna", CommonBase.RankMeRankingData.Items.get(1).nickname);

		final String me = MyId;
		ObderixApi.FlagProfile(anna, "matching", "3");
		ObderixApi.FlagProfile(bert, "matching", "3");
		Other("Anna", new java.util.concurrent.Callable<Object>() {
			public Object call() { return ObderixApi.FlagProfile(me, "matching", "3"); }
		});
		Sw.LoadContent("MatchMeResults");
		Host.Settle();
		View grid = Shown().getView();
		assertTrue(Find(grid, "Anna") != null);
		// Bert was flagged by me alone and must not appear among the matches.
		assertNull(Find(grid, "Bert"));
	}
}
