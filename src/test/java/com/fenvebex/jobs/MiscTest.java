/*
 * Tests for vouchers, the web viewer, the chat video players and reporting a posting, each run
 * against a fresh server with the demo account "Mona". Most tests begin with Start, then drive the
 * shell through the Jobs helpers, each of which ends in Host.Settle so that started activities are
 * created and finished ones are popped before the next assertion. Activities opened by clicks are
 * read back with Host.Top, while some viewers are built directly with Robolectric and stay outside
 * Host's stack. Intents without a component are collected in Host.External, which is how hand-offs
 * to other apps are checked.
 */
package com.fenvebex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ToggleButton;
import android.widget.VideoView;

import com.fenvebex.activities.App;
import com.fenvebex.activities.ChatAttachmentVStream;
import com.fenvebex.activities.ChatAttachmentVideo;
import com.fenvebex.activities.ProfileReport;
import com.fenvebex.activities.WebViewer;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.common.ObderixMessage;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.service.AppService;
import com.fenvebex.views.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;

/** G: vouchers, viewers, misc. */
@RunWith(RobolectricTestRunner.class)
public class MiscTest extends ScreenJobs {

	/** A voucher shown on the warm start is used; back leaves, it is shown used and no longer opens the list. */
	@Test
	public void voucherIsUsedOnce() throws Exception {
		Start();
		// A place at the same coordinates as the device fix set below, with one voucher that
		// expires far in the future.
		String cafe = Server.AddProfile("poi", "nickname", "Cafe Blau", "geo_lat", "52.52", "geo_lng", "13.40");
		Server.AddVoucher(cafe, "A free coffee", "2099-01-01T00:00:00Z");
		ObderixApi.CheckLocation(cafe, "checkin", "");
		CommonBase.CurrentLocation = Device(52.52, 13.40);
		// The warm start is expected to open Vouchers by itself, and the back drawable in the left
		// slot shows that it was opened over another screen.
		WarmStart();
		assertEquals("Vouchers", CommonBase.CurrentSlidingFragment);
		LinearLayout left = (LinearLayout) Sw.findViewById(R.id.llo_left);
		assertEquals(R.drawable.back, shadowOf(((ImageView) left.getChildAt(0)).getDrawable()).getCreatedFromResId());
		// Find returns the text view, and two parents up is the row that holds the use toggle.
		View row = (View) Find(Shown().getView(), "A free coffee").getParent().getParent();
		Click(row.findViewById(R.id.tgl_use));
		// Using the only voucher brings the count of valid ones from 1 to 0.
		assertEquals(0, CommonBase.ValidVoucherCount);

		Bar(true, 0);
		assertEquals("PublicWall", CommonBase.CurrentSlidingFragment);
		// A second warm start now stays on the wall, because the used voucher no longer counts.
		WarmStart();
		assertEquals("PublicWall", CommonBase.CurrentSlidingFragment);
		// The list is opened by name here, only to inspect how the used row is shown.
		Sw.LoadContent("Vouchers");
		Host.Settle();
		ToggleButton use = (ToggleButton) ((View) Find(Shown().getView(), "A free coffee").getParent().getParent()).findViewById(R.id.tgl_use);
		assertTrue(use.isChecked());
		assertFalse(use.isEnabled());
	}

	/** A list of ten vouchers or more scrolled to its end lists each voucher once and comes to rest. */
	@Test
	public void vouchersAreListedOnceAtTheEnd() throws Exception {
		Start();
		String cafe = Server.AddProfile("poi", "nickname", "Cafe Blau", "geo_lat", "52.52", "geo_lng", "13.40");
		// Twelve vouchers, so the list has to go past the ten the description speaks of.
		for (int i = 0; i < 12; i++)
			Server.AddVoucher(cafe, "Coffee " + i, "2099-01-01T00:00:00Z");
		ObderixApi.CheckLocation(cafe, "checkin", "");
		CommonBase.CurrentLocation = Device(52.52, 13.40);
		Sw.LoadContent("Vouchers");
		Host.Settle();
		ListView list = List(Shown().getView());
		// Selecting the last row scrolls the list to its end.
		list.setSelection(list.getCount() - 1);
		// Until with no condition is true only after ten quiet rounds of 100 ms with no background
		// work, so false would mean the list kept loading.
		assertTrue(Host.Until(null, 30000));
		// Each voucher appears once, so the count is 12 and not 24.
		assertEquals(12, list.getCount());
	}

	/** The positions help opens in the viewer without a like; videos and downloads go out to other apps; a PDF goes through the docs viewer. */
	@Test
	public void webViewerShowsHelpAndHandsVideosOn() throws Exception {
		Start();
		MyProfileRow(R.string.nearby_my_locations);
		Click(Shown().getView().findViewById(R.id.flo_info));
		Activity viewer = Host.Top();
		assertTrue(viewer instanceof WebViewer);
		WebView web = (WebView) viewer.findViewById(R.id.webView1);
		assertEquals(Sw.getString(R.string.nearby_positions_help), shadowOf(web).getLastLoadedUrl());
		assertEquals(View.GONE, viewer.findViewById(R.id.llo_like).getVisibility());
		// True means the viewer took the URL over itself; the upper-case extension is still
		// handled as a video, and after Settle its intent sits last in External.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost:8765/clip.MP4"));
		Host.Settle();
		assertEquals("http://localhost:8765/clip.MP4", Host.External.get(Host.External.size() - 1).getDataString());
		// False means the WebView loads an ordinary page itself.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost:8765/help"));
		shadowOf(web).getDownloadListener().onDownloadStart("http://localhost:8765/app.zip", "", "", "application/zip", 10);
		Host.Settle();
		assertEquals("application/zip", Host.External.get(Host.External.size() - 1).getType());
		// Neither hand-off pushed an activity onto Host's stack.
		assertEquals(Sw, Host.Top());

		viewer = Robolectric.buildActivity(WebViewer.class, new Intent().putExtra("url", "localhost:8765/terms.pdf")).setup().get();
		assertEquals("http://docs.google.com/viewer?url=http://localhost:8765/terms.pdf",
				shadowOf((WebView) viewer.findViewById(R.id.webView1)).getLastLoadedUrl());
	}

	/** With the right menu (no screen asks for it) the viewer likes the posting it shows; a second tap takes the like back. */
	@Test
	public void webViewerLikesThePosting() throws Exception {
		Start();
		ObderixMessage post = new ObderixMessage();
		post.Text = "http://localhost:8765/news";
		String postId = ObderixApi.SendMessage(post);
		WebViewer viewer = Robolectric.buildActivity(WebViewer.class, new Intent().putExtra("url", post.Text)
				.putExtra("right_menu", "Y").putExtra("ilike", "false").putExtra("identifier", postId)).setup().get();
		ImageView like = (ImageView) viewer.findViewById(R.id.imv_like);
		Click(viewer.findViewById(R.id.llo_like));
		// The server is polled until the like is stored, then the icon is awaited, because both
		// change after background work.
		assertTrue(Until(() -> ObderixApi.PublicWallMessagesRefresh(postId).get(0).ilike.equals("true")));
		assertTrue(Until(() -> shadowOf(like.getDrawable()).getCreatedFromResId() == R.drawable.publicwall_like_active));
		Click(viewer.findViewById(R.id.llo_like));
		assertTrue(Until(() -> shadowOf(like.getDrawable()).getCreatedFromResId() == R.drawable.publicwall_like));
		assertEquals("false", ObderixApi.PublicWallMessagesRefresh(postId).get(0).ilike);
	}

	/** A video in a chat plays from the local cache once the attachment is downloaded, a missing one not at all; a stream plays its URL. */
	@Test
	public void chatVideoIsCachedAndPlayed() throws Exception {
		// Start's steps are done by hand so that Olga's message is sent before App is launched.
		Server = Host.Server();
		MyId = SignUp("Mona");
		// Other returns Olga's profile id, not the message id that the callable returns.
		String olga = Other("Olga", () -> {
			ObderixMessage clip = new ObderixMessage();
			clip.RecipientId = MyId;
			// An eight-byte payload, so the cached file can be checked by its length below.
			clip.Video = new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' };
			return ObderixApi.SendMessage(clip);
		});
		Sw = (SlidingWrapper) Host.Launch(App.class);
		HashMap<String, Object> chat = new HashMap<String, Object>();
		chat.put("REFERENCE", "ChatMenu");
		chat.put("profileId", olga);
		chat.put("profileNick", "Olga");
		chat.put("profilePayloads", "");
		// These extras are the ones a conversation row passes when it opens a chat.
		Sw.LoadContent("Chat", chat); // as a conversation row opens it
		Host.Settle();
		// The click goes to the play icon's parent.
		Click((View) WithDrawable(Shown().getView(), R.drawable.play).getParent());
		Activity player = Host.Top();
		assertTrue(player instanceof ChatAttachmentVideo);
		VideoView video = (VideoView) player.findViewById(R.id.videoview);
		// The path is set only after the attachment has been downloaded, so the test waits for it.
		assertTrue(Until(() -> shadowOf(video).getVideoPath() != null));
		File cached = new File(shadowOf(video).getVideoPath());
		assertEquals(8, cached.length());
		assertEquals(View.GONE, player.findViewById(R.id.flo_progress).getVisibility());

		// Olga's profile id is passed as a message id, so no message matches it.
		player = Robolectric.buildActivity(ChatAttachmentVideo.class, new Intent().putExtra("message_id", olga)).setup().get(); // no such message
		Host.Settle();
		assertEquals(View.GONE, player.findViewById(R.id.flo_progress).getVisibility());
		assertEquals(null, shadowOf((VideoView) player.findViewById(R.id.videoview)).getVideoPath());

		player = Robolectric.buildActivity(ChatAttachmentVStream.class, new Intent().putExtra("url", "http://localhost:8765/live?ch=1")).setup().get();
		// The stream URL already has a query, so the player appends its flag with "&".
		assertEquals("http://localhost:8765/live?ch=1&androidhls=true", shadowOf((VideoView) player.findViewById(R.id.videoview)).getVideoURIString());
	}

	/** The report button of a posting's comments opens the report; a reason long enough flags the posting. */
	@Test
	public void postingIsReportedFromItsComments() throws Exception {
		Start();
		// A one-element array, because the lambda cannot assign a local variable and Other returns
		// Olga's id, not the post's.
		String[] post = new String[1];
		String olga = Other("Olga", () -> {
			ObderixMessage m = new ObderixMessage();
			m.Text = "Cheap pills, visit my site";
			return post[0] = ObderixApi.SendMessage(m);
		});
		HashMap<String, Object> comments = new HashMap<String, Object>();
		comments.put("messageId", post[0]);
		comments.put("originalSenderId", olga);
		Sw.LoadContent("PublicWallComments", comments); // as a wall row's comment link opens it
		Host.Settle();
		Tap(Sw.findViewById(R.id.llo_right), Sw.getString(R.string.action_menu_report));
		Activity report = Host.Top();
		assertTrue(report instanceof ProfileReport);
		((EditText) report.findViewById(R.id.etx_report)).setText("Advertising for pills in every posting, again and again and again.");
		Click(report.findViewById(R.id.flo_save));
		// Saving finishes the report, and Host pops it, leaving SlidingWrapper on top.
		assertEquals(Sw, Host.Top());
		assertEquals("true", ObderixApi.PublicWallMessagesRefresh(post[0]).get(0).reported);
	}

	/** The image view below root drawn from this drawable. */
	private static ImageView WithDrawable(View root, int drawable) {
		// Matches by the resource the drawable was created from, and views without a drawable are
		// skipped.
		if (root instanceof ImageView && ((ImageView) root).getDrawable() != null
				&& shadowOf(((ImageView) root).getDrawable()).getCreatedFromResId() == drawable)
			return (ImageView) root;
		// A depth-first search in child order, so the first match found is returned.
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				ImageView v = WithDrawable(((ViewGroup) root).getChildAt(i), drawable);
				if (v != null)
					return v;
			}
		return null;
	}

	private void WarmStart() throws Exception {
		// The broadcast goes to AppService's action with "what" set to 9999, and Settle lets
		// whatever it triggers run to rest.
		Sw.sendBroadcast(new Intent(AppService.ACTION).putExtra("what", 9999));
		Host.Settle();
	}
}
