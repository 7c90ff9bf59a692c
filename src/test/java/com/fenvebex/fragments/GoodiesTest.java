package com.fenvebex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.fenvebex.activities.ChatAttachmentStamp;
import com.fenvebex.common.CommonBase;
import com.fenvebex.jobs.Host;
import com.fenvebex.jobs.Jobs;
import com.fenvebex.views.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The shop: buying answers unpaid; what is owned is what the server reports. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // the menu's shop row is on the screen
public class GoodiesTest extends Jobs {

	private String State() {
		return ((TextView) Shown().getView().findViewById(R.id.txv_state)).getText().toString();
	}

	/** The shop row offers prime; buying it is not completed and prime stays off until the server has it. */
	@Test
	public void primeFromTheMenuStaysAsTheServerSays() throws Exception {
		Start();
		Menu(R.string.goodies_header);
		assertEquals("Goodies", CommonBase.CurrentSlidingFragment);
		assertEquals(Sw.getString(R.string.goodies_inactive), State());
		Click(Shown().getView().findViewById(R.id.btn_buy));
		assertEquals(Sw.getString(R.string.goodies_not_purchased), State());
		assertFalse(CommonBase.HasPrime());

		Server.AddSubscription(MyId, "prime", "prime", "2099-01-01T00:00:00Z");
		Click(Shown().getView().findViewById(R.id.txv_tab_prime));
		assertEquals(Sw.getString(R.string.goodies_active), State());
		assertFalse(Shown().getView().findViewById(R.id.btn_buy).isEnabled());
		assertTrue(CommonBase.HasPrime());
	}

	/** "more" in the stamp picker opens the stamps offer, whose back button leaves it. */
	@Test
	public void stampsFromTheStampPicker() throws Exception {
		Start();
		String anna = Other("Anna", null);
		Sw.startActivity(new Intent(Sw, ChatAttachmentStamp.class).putExtra("profileId", anna));
		Host.Settle();
		Click(Host.Top().findViewById(R.id.flo_more));
		assertEquals("Goodies", CommonBase.CurrentSlidingFragment);
		View page = Shown().getView();
		assertEquals(Sw.getString(R.string.goodies_stamps_title), ((TextView) page.findViewById(R.id.txv_title)).getText().toString());
		assertEquals(Sw.getString(R.string.goodies_inactive), State());
		Bar(true, 0);
		assertEquals("PublicWall", CommonBase.CurrentSlidingFragment);
	}
}
