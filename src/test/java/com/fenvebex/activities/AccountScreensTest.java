package com.fenvebex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.server.TestServer;
import com.fenvebex.views.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Log on, sign up, the e-mail account and its password, the PIN. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

	@Before
	public void setUp() throws Exception {
		CommonBase.Init(RuntimeEnvironment.getApplication());
		TestServer.Start();
	}

	@Test
	public void forgotPasswordAnswersForTheAddressLogonHandsOver() throws Exception {
		assertEquals(201, ObderixApi.PostNewDemoProfile("anna", "Wien", "AT", "48.2", "16.37", "f"));
		assertTrue(ObderixApi.PostCustomerProperty("email", "anna@example.org"));

		Password password = Screens.Open(Password.class, "email", "anna");
		password.findViewById(R.id.flo_send).performClick();
		assertEquals(Screens.Text(R.string.password_email_invalid), ShadowToast.getTextOfLatestToast());

		((EditText) password.findViewById(R.id.etx_email)).setText("nobody@example.org");
		password.findViewById(R.id.flo_send).performClick();
		assertEquals(Screens.Text(R.string.password_unknown_email), Screens.DialogMessage());
		assertFalse(password.isFinishing());

		((EditText) password.findViewById(R.id.etx_email)).setText("anna@example.org");
		password.findViewById(R.id.flo_send).performClick();
		assertEquals(Screens.Text(R.string.password_sent), Screens.DialogMessage());
	}

	@Test
	public void aNewPinIsSetOnlyWhenBothEntriesAgree() throws Exception {
		PinLock pin = Screens.Open(PinLock.class, "INITPIN", true);
		EditText field = (EditText) pin.findViewById(R.id.etx_pin);
		field.setText("12");
		pin.findViewById(R.id.flo_ok).performClick();
		assertEquals(Screens.Text(R.string.pinlock_too_short), ShadowToast.getTextOfLatestToast());

		field.setText("4711");
		pin.findViewById(R.id.flo_ok).performClick();
		field.setText("4712");
		pin.findViewById(R.id.flo_ok).performClick();
		assertEquals(Screens.Text(R.string.pinlock_mismatch), Screens.DialogMessage());
		assertFalse(pin.isFinishing());

		field.setText("4711");
		pin.findViewById(R.id.flo_ok).performClick();
		field.setText("4711");
		pin.findViewById(R.id.flo_ok).performClick();
		assertTrue(pin.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
		assertEquals("4711", CommonBase.AppSettings.getString("obderixPinCode", null));
	}
}
