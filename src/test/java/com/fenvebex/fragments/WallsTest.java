/*
 * Tests the postings of a profile, my own wall and the picture gallery against the test server.
 * Post builds a Callable that sends a text-only message. A test either hands it to Other, so it
 * runs as that profile, or calls it directly, so it runs as me. Taps reuse CommunityGridsTest.Tap,
 * and the tests check the current sliding fragment and which texts the shown view holds.
 */
package com.fenvebex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.fenvebex.activities.ProfileHost;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.common.ObderixMessage;
import com.fenvebex.jobs.Host;
import com.fenvebex.jobs.Jobs;
import com.fenvebex.views.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** Postings of a profile, my own postings and the pictures near me. */
@RunWith(RobolectricTestRunner.class)
public class WallsTest extends Jobs {

	/**
	 * The message has only Text set and no RecipientId, and the tests expect it to appear among
	 * postings.
	 */
	private static Callable<Object> Post(final String text) {
		return new Callable<Object>() {
			public Object call() {
				ObderixMessage post = new ObderixMessage();
				post.Text = text;
				return ObderixApi.SendMessage(post);
			}
		};
	}

	/** A profile's postings row lists that profile's posts; back reopens the profile. */
	@Test
	public void profilePostingsFromTheProfile() throws Exception {
		Start();
		// Anna posts while acting as herself, and the next line posts as me. Each wall check then
		// expects one text and not the other.
		String anna = Other("Anna", Post("Hello from Anna"));
		Post("Hello from Mona").call();
		// ProfileHost is started with the same set of extras as in the other tests, opening Anna's
		// profile with "none" as source.
		Sw.startActivity(new Intent(Sw, ProfileHost.class).putExtra("REFERENCE", "PublicWall").putExtra("profileId", anna)
			.putExtra("profileNick", "Anna").putExtra("profilePayloads", "").putExtra("position", "0").putExtra("source", "none"));
		Host.Settle();
		// The profile runs in its own activity, so the search starts at that window's decor view.
		CommunityGridsTest.Tap(Host.Top().getWindow().getDecorView(), Sw.getString(R.string.profile_postings_title));
		assertEquals("ProfilePostings", CommonBase.CurrentSlidingFragment);
		View wall = Shown().getView();
		assertNotNull(Find(wall, "Hello from Anna"));
		assertNull(Find(wall, "Hello from Mona"));

		Bar(true, 0);
		assertTrue(Host.Top() instanceof ProfileHost);
		// Back must reopen the profile of the same id.
		assertEquals(anna, Host.Top().getIntent().getStringExtra("profileId"));
		assertEquals("PublicWall", CommonBase.CurrentSlidingFragment);
	}

	/** My wall shows my posts only. */
	@Test
	public void myWallShowsMyPosts() throws Exception {
		Start();
		Other("Anna", Post("Hello from Anna"));
		Post("Hello from Mona").call();
		Sw.LoadContent("MyWall");
		Host.Settle();
		View wall = Shown().getView();
		assertNotNull(Find(wall, "Hello from Mona"));
		assertNull(Find(wall, "Hello from Anna"));
	}

	/** A picture near me opens full size in the gallery viewer. */
	@Test
	public void galleryPictureOpensInTheViewer() throws Exception {
		Start();
		final String anna = Other("Anna", new Callable<Object>() {
			public Object call() { return ObderixApi.PostProfileImage("imagefull", "0", new byte[] { 1, 2, 3 }); }
		});
		// Anna's picture is given score 2, and the gallery cell is later found by that score text.
		ObderixApi.PostRankMeScore(anna, "0", "2");
		Sw.LoadContent("Galleries");
		Host.Settle();
		// The cell is located by the formatted score label "2", and Tap turns that into an item
		// click on the gallery.
		CommunityGridsTest.Tap(Shown().getView(), String.format(Sw.getString(R.string.galleries_score), "2"));
		assertEquals("GalleryWebViewer", CommonBase.CurrentSlidingFragment);
		WebView web = (WebView) Shown().getView().findViewById(R.id.web);
		// The viewer must load the URL that GetProfileImageUrl builds for Anna's full image.
		assertEquals(CommonBase.GetProfileImageUrl(anna, null, 0, "imagefull"), shadowOf(web).getLastLoadedUrl());
	}
}
