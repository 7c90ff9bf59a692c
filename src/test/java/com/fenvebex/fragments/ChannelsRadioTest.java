package com.fenvebex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvebex.activities.ProfileHost;
import com.fenvebex.common.CommonBase;
import com.fenvebex.jobs.Host;
import com.fenvebex.jobs.Jobs;
import com.fenvebex.views.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/** Channels and the radio stations (channels of the category radio). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // the menu's lower rows are on the screen
public class ChannelsRadioTest extends Jobs {

	private static final String JAZZ = "http://localhost:8765/streams/jazz";
	private static final String BROKEN = "http://localhost:8765/streams/broken";

	private void Channels() {
		Server.AddProfile("channel", "nickname", "City News", "category_id", "20");
		Server.AddProfile("channel", "nickname", "Jazz FM", "category_id", "radio", "info_url", JAZZ);
	}

	/** The right button of the action bar (FLIP comes last). */
	private void Flip() throws Exception {
		Bar(false, ((LinearLayout) Sw.findViewById(R.id.llo_right)).getChildCount() - 1);
	}

	/** The menu's channels list every channel by name, a category narrows them, a row opens the channel. */
	@Test
	public void channelsFromTheMenuByCategory() throws Exception {
		Start();
		Channels();
		Menu(R.string.public_wall_channels_title);
		assertEquals("Channels", CommonBase.CurrentSlidingFragment);
		View screen = Shown().getView();
		assertNotNull(Find(screen, "City News"));
		assertNotNull(Find(screen, "Jazz FM"));

		Click(Find(screen.findViewById(R.id.llo_categories), "News"));
		assertNotNull(Find(screen, "City News"));
		assertNull(Find(screen, "Jazz FM"));

		Click(Find(screen, "City News"));
		assertEquals("City News", ((ProfileHost) Host.Top()).getIntent().getStringExtra("profileNick"));
	}

	/** A station plays; FLIP returns to the list, which marks it, and FLIP there goes back to the player. */
	@Test
	public void radioStationPlaysAndFlips() throws Exception {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(JAZZ), new ShadowMediaPlayer.MediaInfo(600000, 0));
		Start();
		Channels();
		Menu(R.string.radio_list);
		View list = Shown().getView();
		assertNull(Find(list, "City News"));
		CommunityGridsTest.Tap(list, "Jazz FM");
		assertEquals("RadioPlayer", CommonBase.CurrentSlidingFragment);
		assertNotNull(Find(Shown().getView(), Sw.getString(R.string.radio_playing)));

		Flip();
		assertEquals("Radio", CommonBase.CurrentSlidingFragment);
		View mark = ((View) Find(Shown().getView(), "Jazz FM").getParent()).findViewById(R.id.imv_playing);
		assertEquals(View.VISIBLE, mark.getVisibility());
		Flip();
		assertEquals("RadioPlayer", CommonBase.CurrentSlidingFragment);
		Click(Shown().getView().findViewById(R.id.imv_play));
		assertEquals(Sw.getString(R.string.radio_stopped), ((TextView) Shown().getView().findViewById(R.id.txv_state)).getText().toString());
		assertNull(RadioPlayer.GetPlaying());
	}

	/** A station whose stream cannot be played says so and plays nothing. */
	@Test
	public void brokenStreamIsReported() throws Exception {
		ShadowMediaPlayer.addException(DataSource.toDataSource(BROKEN), new IOException("no stream"));
		Start();
		Server.AddProfile("channel", "nickname", "Broken FM", "category_id", "radio", "info_url", BROKEN);
		Menu(R.string.radio_list);
		CommunityGridsTest.Tap(Shown().getView(), "Broken FM");
		assertEquals(Sw.getString(R.string.radio_error), ((TextView) Shown().getView().findViewById(R.id.txv_state)).getText().toString());
		assertEquals(Sw.getString(R.string.radio_error), ShadowToast.getTextOfLatestToast());
		assertNull(RadioPlayer.GetPlaying());
	}
}
