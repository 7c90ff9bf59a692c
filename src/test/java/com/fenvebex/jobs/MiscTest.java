package com.fenvebex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.fenvebex.activities.WebViewer;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.common.ObderixMessage;
import com.fenvebex.views.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** G: vouchers, viewers, misc. */
@RunWith(RobolectricTestRunner.class)
public class MiscTest extends ScreenJobs {

	/** G1: a voucher shown on the warm start is used; back leaves, it is shown used and no longer opens the list. */
	@Test
	public void voucherIsUsedOnce() throws Exception {
		Start();
		String cafe = Server.AddProfile("poi", "nickname", "Cafe Blau", "geo_lat", "52.52", "geo_lng", "13.40");
		Server.AddVoucher(cafe, "A free coffee", "2099-01-01T00:00:00Z");
		ObderixApi.CheckLocation(cafe, "checkin", "");
		CommonBase.CurrentLocation = Device(52.52, 13.40);
		WarmStart();
		assertEquals("Vouchers", CommonBase.CurrentSlidingFragment);
		LinearLayout left = (LinearLayout) Sw.findViewById(R.id.llo_left);
		assertEquals(R.drawable.back, shadowOf(((ImageView) left.getChildAt(0)).getDrawable()).getCreatedFromResId());
		View row = (View) Find(Shown().getView(), "A free coffee").getParent().getParent();
		Click(row.findViewById(R.id.tgl_use));
		assertEquals(0, CommonBase.ValidVoucherCount);

		Bar(true, 0);
		assertEquals("PublicWall", CommonBase.CurrentSlidingFragment);
		WarmStart();
		assertEquals("PublicWall", CommonBase.CurrentSlidingFragment);
		Sw.LoadContent("Vouchers");
		Host.Settle();
		ToggleButton use = (ToggleButton) ((View) Find(Shown().getView(), "A free coffee").getParent().getParent()).findViewById(R.id.tgl_use);
		assertTrue(use.isChecked());
		assertFalse(use.isEnabled());
	}

	/** G2: the positions help opens in the viewer without a like; videos go out to a player; a PDF goes through the docs viewer. */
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
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost:8765/clip.MP4"));
		Host.Settle();
		assertEquals("http://localhost:8765/clip.MP4", Host.External.get(Host.External.size() - 1).getDataString());
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost:8765/help"));

		viewer = Robolectric.buildActivity(WebViewer.class, new Intent().putExtra("url", "localhost:8765/terms.pdf")).setup().get();
		assertEquals("http://docs.google.com/viewer?url=http://localhost:8765/terms.pdf",
				shadowOf((WebView) viewer.findViewById(R.id.webView1)).getLastLoadedUrl());
	}

	/** G2: with the right menu (no screen asks for it) the viewer likes the posting it shows. */
	@Test
	public void webViewerLikesThePosting() throws Exception {
		Start();
		ObderixMessage post = new ObderixMessage();
		post.Text = "http://localhost:8765/news";
		String postId = ObderixApi.SendMessage(post);
		WebViewer viewer = Robolectric.buildActivity(WebViewer.class, new Intent().putExtra("url", post.Text)
				.putExtra("right_menu", "Y").putExtra("ilike", "false").putExtra("identifier", postId)).setup().get();
		Click(viewer.findViewById(R.id.llo_like));
		assertTrue(Until(() -> ObderixApi.PublicWallMessagesRefresh(postId).get(0).ilike.equals("true")));
	}

	private void WarmStart() throws Exception {
		Sw.sendBroadcast(new Intent("com.fenvebex.service.sender").putExtra("what", 9999));
		Host.Settle();
	}
}
