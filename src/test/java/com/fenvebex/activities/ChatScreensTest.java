/*
 * Tests the chat attachment screens: a message's picture, the grid of earlier pictures, and the
 * position screen, each against a fresh test server with anna signed up. Messages reach the
 * screens in two ways: through ObderixApi.SendMessage to the server, or through SavePicture, which
 * writes a message map into the local store via CommonBase.CurrentSync.SaveMessage. Outcomes are
 * read from each screen's result code, result intent or next started activity.
 */
package com.fenvebex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.location.Location;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.common.ObderixMessage;
import com.fenvebex.server.TestServer;
import com.fenvebex.views.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;

/** The attachments of a chat: a message's picture, earlier pictures, a position. */
@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest {

	@Before
	public void setUp() throws Exception {
		CommonBase.Init(RuntimeEnvironment.getApplication());
		TestServer.Start();
		// Signing anna up leaves CommonBase.MyProfile holding her identifier, which SavePicture
		// uses as the sender.
		TestServer.SignUp("anna");
	}

	@Test
	public void aPictureShowsUntilItsExpiryThenReturnsNine() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// An 8 by 8 blank bitmap compressed to PNG is sent as the message image. The returned id
		// is what the picture screen loads.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		ObderixMessage post = new ObderixMessage();
		post.Image = png.toByteArray();
		String id = ObderixApi.SendMessage(post);

		// An empty expiration date lets the picture load and the screen stay open.
		ChatAttachmentImage shown = Screens.Open(ChatAttachmentImage.class, "message_id", id, "expiration_date", "");
		ImageView image = (ImageView) shown.findViewById(R.id.imv_image);
		assertTrue(Screens.Until(() -> image.getDrawable() != null));
		assertFalse(shown.isFinishing());

		// A date in the past finishes the screen at once with result code 9.
		ChatAttachmentImage expired = Screens.Open(ChatAttachmentImage.class, "message_id", id, "expiration_date", "2020-01-01T00:00:00Z");
		assertTrue(expired.isFinishing());
		assertEquals(9, shadowOf(expired).getResultCode());
	}

	/**
	 * The id doubles as the day in created_at, so id 1 gives 2024-05-01T10:00:00Z. Ids 10 to 33
	 * give strings such as 2024-05-010T10:00:00Z, which the test using them overwrites. An empty
	 * local_image means the picture has no local file.
	 */
	private void SavePicture(String id, String recipient, String localImage) {
		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put("identifier", id);
		m.put("textPayload", "");
		m.put("created_at", "2024-05-0" + id + "T10:00:00Z");
		m.put("sender_id", CommonBase.MyProfile.identifier);
		m.put("recipient_id", recipient);
		m.put("payload", "image");
		m.put("local_image", localImage);
		CommonBase.CurrentSync.SaveMessage(m);
	}

	@Test
	public void earlierPicturesArePickedByPathOrBrowsed() throws Exception {
		File mine = File.createTempFile("sent", ".png");
		// Three pictures are saved: one to 77 with a local file, one to 77 without a file, and one
		// to 88 with the same file.
		SavePicture("1", "77", mine.getAbsolutePath());
		SavePicture("2", "77", "");
		SavePicture("3", "88", mine.getAbsolutePath());

		// Mode 1 picks: only the picture to 77 with a local file is listed. Clicking it finishes
		// the screen with a positive result code and returns the file path as the image extra.
		ChatPreviousImages pick = Screens.Open(ChatPreviousImages.class, "mode", "1", "profileid", "77");
		GridView grid = (GridView) pick.findViewById(R.id.grv_images);
		assertTrue(Screens.Until(() -> grid.getAdapter().getCount() == 1));
		grid.performItemClick(null, 0, 0);
		assertTrue(pick.isFinishing());
		assertTrue(shadowOf(pick).getResultCode() > 0);
		assertEquals(mine.getAbsolutePath(), shadowOf(pick).getResultIntent().getStringExtra("image"));

		// Mode 2 browses: both pictures to 77 are listed, file or not. A click opens
		// ChatAttachmentImage and leaves the grid open.
		ChatPreviousImages browse = Screens.Open(ChatPreviousImages.class, "mode", "2", "profileid", "77");
		GridView all = (GridView) browse.findViewById(R.id.grv_images);
		assertTrue(Screens.Until(() -> all.getAdapter().getCount() == 2));
		all.performItemClick(null, 1, 1);
		assertEquals(ChatAttachmentImage.class.getName(), shadowOf(browse).getNextStartedActivity().getComponent().getClassName());
		assertFalse(browse.isFinishing());
	}

	@Test
	public void pickingLooksPastAFirstPageWithoutLocalPictures() throws Exception {
		File mine = File.createTempFile("sent", ".png");
		SavePicture("1", "77", mine.getAbsolutePath());
		for (int i = 10; i < 34; i++)
			SavePicture(String.valueOf(i), "88", "");
		// The update gives each picture without a local file the current time, so the 24 to 88 are
		// newer than message 1. Without a profileid, the grid must still end up with that single
		// picture that has a file.
		CommonBase.DatabaseHelper.getWritableDatabase().execSQL("UPDATE messages SET created_at = datetime('now') WHERE local_image = '';");

		ChatPreviousImages pick = Screens.Open(ChatPreviousImages.class, "mode", "1");
		GridView grid = (GridView) pick.findViewById(R.id.grv_images);
		assertTrue(Screens.Until(() -> grid.getAdapter().getCount() == 1));
	}

	@Test
	public void myPositionIsSentWithTwoAndAGivenOneIsShown() throws Exception {
		// No CurrentLocation has been set by this test yet: the send button is gone and the
		// no-position text shows.
		ChatAttachmentGPS none = Screens.Open(ChatAttachmentGPS.class);
		assertEquals(View.GONE, none.findViewById(R.id.flo_send).getVisibility());
		assertEquals(Screens.Text(R.string.no_position), ((TextView) none.findViewById(R.id.txv_position)).getText().toString());

		Location device = new Location("gps");
		device.setLatitude(48.2);
		device.setLongitude(16.37);
		// With a device location set, sending finishes the screen with result code 2.
		CommonBase.CurrentLocation = device;
		ChatAttachmentGPS pick = Screens.Open(ChatAttachmentGPS.class);
		pick.findViewById(R.id.flo_send).performClick();
		assertTrue(pick.isFinishing());
		assertEquals(2, shadowOf(pick).getResultCode());

		// Display mode shows the given coordinates as lat, lng and hides the send button.
		ChatAttachmentGPS display = Screens.Open(ChatAttachmentGPS.class, "geo_lat", "47.07", "geo_lng", "15.44", "mode", "display");
		assertEquals(View.GONE, display.findViewById(R.id.flo_send).getVisibility());
		assertEquals("47.07, 15.44", ((TextView) display.findViewById(R.id.txv_position)).getText().toString());
	}
}
