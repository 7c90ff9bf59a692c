/*
 * Checks that stamps synced once from the server are saved as files and later shown with the
 * server stopped. SyncStamps returns maps holding Name, StampId and localuri. LoadStamp then fills
 * an image, a name and a third view from that data.
 */
package com.fenvebex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.fenvebex.server.ObderixServer;
import com.fenvebex.server.TestServer;

/** Stamps and attachments come from the server once and then from the local cache. */
@RunWith(RobolectricTestRunner.class)
public class ObderixCacheTest {
	@Test
	public void stampsAreLoadedOnceAndShownFromTheCache() throws Exception {
		CommonBase.Init(RuntimeEnvironment.getApplication());
		ObderixServer server = TestServer.Start();
		TestServer.SignUp("stamper");

		ArrayList stamps = CommonBase.CurrentCache.SyncStamps();
		// The first synced stamp must be the one named "Heart", and its file at localuri must not
		// be empty.
		HashMap<String, Object> heart = (HashMap<String, Object>) stamps.get(0);
		assertEquals("Heart", heart.get("Name"));
		File picture = new File(heart.get("localuri").toString());
		assertTrue(picture.length() > 0);

		CommonBase.Stamps = stamps;
		ImageView img = new ImageView(RuntimeEnvironment.getApplication());
		TextView name = new TextView(RuntimeEnvironment.getApplication());
		FrameLayout buy = new FrameLayout(RuntimeEnvironment.getApplication());
		// Stopping the server first means the image LoadStamp shows can only come from the local
		// file.
		server.Stop();
		CommonBase.CurrentCache.LoadStamp(heart.get("StampId").toString(), img, name, buy);
		// LoadStamp finishes later, so Await keeps idling the main looper until a drawable
		// appears. Then the name is filled and the third view is GONE.
		assertTrue(TestServer.Await(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			return img.getDrawable() != null;
		}));
		assertEquals("Heart", name.getText().toString());
		assertEquals(View.GONE, buy.getVisibility());
	}
}
