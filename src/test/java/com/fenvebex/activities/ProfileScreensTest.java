/*
 * Tests screens reached from a profile or a posting against a test server that setUp starts and
 * keeps in server. setUp first creates a demo profile named reporter, so there is a signed-in
 * profile to act from. server.AddProfile adds profiles from a type and key-value pairs and returns
 * their id. server.Stop ends the server mid-test to show how a screen handles a failed request.
 */
package com.fenvebex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.common.ObderixMessage;
import com.fenvebex.server.ObderixServer;
import com.fenvebex.server.TestServer;
import com.fenvebex.views.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Screens opened from a profile or a posting: report, pictures, the web viewer. */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {
	private ObderixServer server;

	@Before
	public void setUp() throws Exception {
		CommonBase.Init(RuntimeEnvironment.getApplication());
		server = TestServer.Start();
		assertEquals(201, ObderixApi.PostNewDemoProfile("reporter", "Wien", "AT", "48.2", "16.37", "f"));
	}

	/**
	 * The reason is 68 characters long, above the fifty the report needs, while Not nice. has 9.
	 */
	private static final String REASON = "This posting insults other members of the community again and again.";

	@Test
	public void aPostingReportNeedsFiftyCharactersThenFlagsThePosting() throws Exception {
		ObderixMessage post = new ObderixMessage();
		post.Text = "Hello wall";
		String postId = ObderixApi.SendMessage(post);

		// With messageId the report targets a posting. The short text brings the need-reason
		// dialog and keeps the screen open.
		ProfileReport report = Screens.Open(ProfileReport.class, "messageId", postId);
		((EditText) report.findViewById(R.id.etx_report)).setText("Not nice.");
		report.findViewById(R.id.flo_save).performClick();
		assertEquals(Screens.Text(R.string.profile_report_need_reason), Screens.DialogMessage());
		assertFalse(report.isFinishing());

		((EditText) report.findViewById(R.id.etx_report)).setText(REASON);
		report.findViewById(R.id.flo_save).performClick();
		// An accepted report marks the posting reported, with the string true, and stores the
		// reason as reportType.
		assertTrue(Screens.Until(report::isFinishing));
		assertEquals("true", ObderixApi.PublicWallMessagesRefresh(postId).get(0).reported);
		assertEquals(REASON, ObderixApi.PublicWallMessagesRefresh(postId).get(0).reportType);
	}

	@Test
	public void aProfileReportFlagsTheProfileWithTheReason() throws Exception {
		String other = server.AddProfile("user", "nickname", "other");
		ProfileReport report = Screens.Open(ProfileReport.class, "profileId", other);
		((EditText) report.findViewById(R.id.etx_report)).setText(REASON);
		report.findViewById(R.id.flo_save).performClick();
		assertTrue(Screens.Until(report::isFinishing));
		// With profileId the reason lands in the profile's flagstatus, prefixed with report:.
		assertTrue(ObderixApi.ExtendedProfile(other).get(0).flagstatus.contains("report:" + REASON));
	}

	@Test
	public void aReportTheServerDoesNotTakeKeepsTheScreenAndItsReason() throws Exception {
		String other = server.AddProfile("user", "nickname", "other");
		ProfileReport report = Screens.Open(ProfileReport.class, "profileId", other);
		((EditText) report.findViewById(R.id.etx_report)).setText(REASON);
		// Stopping the server before the click makes the request fail. A server-error toast
		// appears, and the screen keeps the typed reason.
		server.Stop();
		report.findViewById(R.id.flo_save).performClick();
		assertTrue(Screens.Until(() -> Screens.Text(R.string.register_server_error).equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(report.isFinishing());
		assertEquals(REASON, ((EditText) report.findViewById(R.id.etx_report)).getText().toString());
	}

	@Test
	public void theWebViewerOpensTheUrlItIsGiven() {
		WebViewer viewer = Screens.Open(WebViewer.class, "url", "localhost:8765/help/positions");
		WebView web = (WebView) viewer.findViewById(R.id.webView1);
		assertEquals("http://localhost:8765/help/positions", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void picturesOpenAtTheOffsetAndFollowThePreviewStrip() throws Exception {
		// The payload holds three semicolon-separated entries, so the pager has 3 items, and
		// offset 1 opens the second.
		ProfileImages images = Screens.Open(ProfileImages.class, "profileId", "7", "payload",
				"imagefull,0,1;imagefull,1,1;imagefull,2,1;", "offset", "1", "profileNick", "anna");
		ViewPager pager = (ViewPager) images.findViewById(R.id.vpg_images);
		ViewPager preview = (ViewPager) images.findViewById(R.id.vpg_preview);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());

		// Preview view 2002 goes with item 2. Clicking it moves the pager there and colours that
		// preview with defaultText. Clicking pager view 3002 closes the screen. The result of
		// Until here is not asserted.
		Screens.Until(() -> preview.findViewById(2002) != null);
		preview.findViewById(2002).performClick();
		assertEquals(2, pager.getCurrentItem());
		assertEquals(images.getResources().getColor(R.color.defaultText),
				((ColorDrawable) preview.findViewById(2002).getBackground()).getColor());

		pager.findViewById(3002).performClick();
		assertTrue(images.isFinishing());
	}

	@Test
	public void theMapShowsWhereAPlaceIsAndZoomsOnlyWhenAllowed() throws Exception {
		// The home city at 48.2, 16.37 is the distance base. The cafe at 48.21 lies 0.01 degree
		// further north, about 1.1 km, which is shown after the city as Wien (1.1 km).
		CommonBase.AppSettings.edit().putString("obderixCity", "Wien").putString("obderixCityLat", "48.2")
			.putString("obderixCityLng", "16.37").commit();
		String cafe = server.AddProfile("poi", "nickname", "Cafe", "city", "Wien", "geo_lat", "48.21", "geo_lng", "16.37");

		ProfileMap map = Screens.Open(ProfileMap.class, "profileId", cafe, "allowzoom", true);
		TextView position = (TextView) map.findViewById(R.id.txv_position);
		assertTrue(Screens.Until(() -> position.getText().length() > 0));
		assertEquals("Cafe", ((TextView) map.findViewById(R.id.txv_title)).getText().toString());
		assertEquals("Wien (1.1 km)", position.getText().toString());
		assertEquals(View.VISIBLE, map.findViewById(R.id.llo_zoom).getVisibility());

		// A profile at 0, 0 is shown as having no position, and allowzoom false hides the zoom
		// row.
		String user = server.AddProfile("user", "nickname", "bob", "geo_lat", "0", "geo_lng", "0");
		ProfileMap hidden = Screens.Open(ProfileMap.class, "profileId", user, "allowzoom", false);
		TextView none = (TextView) hidden.findViewById(R.id.txv_position);
		assertTrue(Screens.Until(() -> none.getText().length() > 0));
		assertEquals(Screens.Text(R.string.no_position), none.getText().toString());
		assertEquals(View.GONE, hidden.findViewById(R.id.llo_zoom).getVisibility());
	}

	@Test
	public void aDeletedProfileIsAnnouncedAndClosed() {
		ProfileDeleted deleted = Screens.Open(ProfileDeleted.class);
		// The OK button alone closes the screen.
		deleted.findViewById(R.id.flo_ok).performClick();
		assertTrue(deleted.isFinishing());
	}
}
