/*
 * Drives the account screens under Robolectric against the test server that setUp starts before
 * each test. Each test first builds the server-side accounts it needs through TestServer.SignUp or
 * ObderixApi calls. It then opens a screen with Screens.Open, fills its fields, clicks its
 * buttons, and checks the toast, dialog message, result code and AppSettings values that follow.
 * Screens.Until waits for outcomes that arrive later. Plain asserts straight after a click rely on
 * the outcome being there already.
 */
package com.fenvebex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Address;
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

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

/** Log on, sign up, the e-mail account and its password, the PIN. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

	/**
	 * Init with the Robolectric application comes first, so AppSettings, AppGeocoder and
	 * MyProfile, which the tests read or shadow, are set up before the server and the screens are
	 * used.
	 */
	@Before
	public void setUp() throws Exception {
		CommonBase.Init(RuntimeEnvironment.getApplication());
		TestServer.Start();
	}

	@Test
	public void logOnWithEmailAndPassword() throws Exception {
		// anna gets an e-mail and a password on the server. Clearing MyProfile afterwards means
		// only the logon below can fill it again, which the nickname check proves.
		TestServer.SignUp("anna");
		assertTrue(ObderixApi.PostCustomerProperty("email", "anna@example.org"));
		assertTrue(ObderixApi.PostCustomerProperty("password", "secret"));
		CommonBase.MyProfile = null;

		// The e-mail extra pre-fills an address with no dot after the domain. That is answered
		// with a toast, while a well-formed address with a wrong password gets the same text as a
		// dialog.
		Logon logon = Screens.Open(Logon.class, "email", "anna@example");
		((EditText) logon.findViewById(R.id.etx_password)).setText("secret");
		logon.findViewById(R.id.btn_logon).performClick();
		assertEquals(Screens.Text(R.string.login_wrong_email_password), ShadowToast.getTextOfLatestToast());

		((EditText) logon.findViewById(R.id.etx_email)).setText("anna@example.org");
		((EditText) logon.findViewById(R.id.etx_password)).setText("wrong");
		logon.findViewById(R.id.btn_logon).performClick();
		// The wrong password only brings a dialog, and the screen stays open for another try.
		assertEquals(Screens.Text(R.string.login_wrong_email_password), Screens.DialogMessage());
		assertFalse(logon.isFinishing());

		((EditText) logon.findViewById(R.id.etx_password)).setText("secret");
		logon.findViewById(R.id.btn_logon).performClick();
		// The right password finishes the screen with -1, which is Activity.RESULT_OK. It reloads
		// MyProfile as anna and stores the e-mail together with a confirmed flag.
		assertTrue(Screens.Until(logon::isFinishing));
		assertEquals(-1, shadowOf(logon).getResultCode());
		assertEquals("anna", CommonBase.MyProfile.nickname);
		assertEquals("anna@example.org", CommonBase.AppSettings.getString("obderixEmail", null));
		assertTrue(CommonBase.AppSettings.getBoolean("obderixAccountConfirmed", false));
	}

	@Test
	public void registerADemoProfile() throws Exception {
		// With an empty geocoder answer, the city error is reported although the nickname a! is
		// also bad, so the city is checked before the nickname.
		shadowOf(CommonBase.AppGeocoder).setFromLocation(Collections.<Address>emptyList());
		RegisterDemo register = Screens.Open(RegisterDemo.class);
		((EditText) register.findViewById(R.id.etx_nick)).setText("a!");
		register.findViewById(R.id.flo_register).performClick();
		assertEquals(Screens.Text(R.string.register_city_no_results), Screens.DialogMessage());

		// A single Wien address lets the city check pass, which brings the invalid nickname to
		// light.
		Address wien = new Address(Locale.GERMANY);
		wien.setLocality("Wien");
		wien.setLatitude(48.2);
		wien.setLongitude(16.37);
		wien.setCountryCode("AT");
		shadowOf(CommonBase.AppGeocoder).setFromLocation(Arrays.asList(wien));
		((EditText) register.findViewById(R.id.etx_city)).setText("Wien");
		register.findViewById(R.id.flo_register).performClick();
		assertEquals(Screens.Text(R.string.register_nick_invalid), Screens.DialogMessage());

		((EditText) register.findViewById(R.id.etx_nick)).setText("anna");
		register.findViewById(R.id.imv_checkbox).performClick();
		// With a valid nickname and the checkbox clicked, registration finishes OK. It stores demo
		// mode and the latitude as the string 48.2, and the server profile carries the nickname.
		register.findViewById(R.id.flo_register).performClick();
		assertTrue(Screens.Until(register::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
		assertTrue(CommonBase.AppSettings.getBoolean("obderixDemoMode", false));
		assertEquals("48.2", CommonBase.AppSettings.getString("obderixCityLat", null));
		assertEquals("anna", ObderixApi.ExtendedProfile(null).get(0).nickname);
	}

	@Test
	public void theDemoAccountBecomesAnEmailAccountOnceConfirmed() throws Exception {
		TestServer.SignUp("berta");
		assertTrue(ObderixApi.PostCustomerProperty("email", "taken@example.org"));
		TestServer.SignUp("anna");

		RegisterConfirm waiting = Screens.Open(RegisterConfirm.class);
		// Before anna has registered an address, the check button only toasts that activation is
		// pending, and the screen stays open.
		waiting.findViewById(R.id.flo_check).performClick();
		assertTrue(Screens.Until(() -> Screens.Text(R.string.registerconfirm_pending).equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(waiting.isFinishing());

		Register register = Screens.Open(Register.class);
		((EditText) register.findViewById(R.id.etx_email)).setText("taken@example.org");
		((EditText) register.findViewById(R.id.etx_password)).setText("secret");
		register.findViewById(R.id.flo_register).performClick();
		// An address held by another profile is refused with the e-mail-used dialog.
		assertEquals(Screens.Text(R.string.register_email_used), Screens.DialogMessage());

		((EditText) register.findViewById(R.id.etx_email)).setText("anna@example.org");
		register.findViewById(R.id.flo_register).performClick();
		// A free address finishes Register, starts RegisterConfirm, and stores
		// waitingForActivation and the password in AppSettings.
		assertTrue(Screens.Until(register::isFinishing));
		assertEquals(RegisterConfirm.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
		assertTrue(CommonBase.AppSettings.getBoolean("waitingForActivation", false));
		assertEquals("secret", CommonBase.AppSettings.getString("obderixPassword", null));

		// The replacement server sends no mail: it confirms an address at once.
		RegisterConfirm confirm = Screens.Open(RegisterConfirm.class);
		// The new RegisterConfirm finishes without any click, and the waiting flag gives way to
		// obderixAccountConfirmed.
		assertTrue(Screens.Until(confirm::isFinishing));
		assertTrue(CommonBase.AppSettings.getBoolean("obderixAccountConfirmed", false));
		assertFalse(CommonBase.AppSettings.getBoolean("waitingForActivation", true));
	}

	@Test
	public void forgotPasswordAnswersForTheAddressLogonHandsOver() throws Exception {
		// 201 is the status for a created demo profile. The e-mail posted next is the address the
		// screen must later recognise.
		assertEquals(201, ObderixApi.PostNewDemoProfile("anna", "Wien", "AT", "48.2", "16.37", "f"));
		assertTrue(ObderixApi.PostCustomerProperty("email", "anna@example.org"));

		// The hand-over value anna is no valid address, so sending only toasts. An unknown valid
		// address gets a dialog and leaves the screen open, and the known one gets the sent
		// dialog.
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
		// INITPIN set to true makes the screen take a new PIN as two entries. A two-digit entry is
		// rejected as too short, while four digits are taken.
		PinLock pin = Screens.Open(PinLock.class, "INITPIN", true);
		EditText field = (EditText) pin.findViewById(R.id.etx_pin);
		field.setText("12");
		pin.findViewById(R.id.flo_ok).performClick();
		assertEquals(Screens.Text(R.string.pinlock_too_short), ShadowToast.getTextOfLatestToast());

		field.setText("4711");
		pin.findViewById(R.id.flo_ok).performClick();
		field.setText("4712");
		pin.findViewById(R.id.flo_ok).performClick();
		// 4711 then 4712 is a mismatch. After the dialog, the next entry counts as a first entry
		// again, as the following pair shows.
		assertEquals(Screens.Text(R.string.pinlock_mismatch), Screens.DialogMessage());
		assertFalse(pin.isFinishing());

		field.setText("4711");
		pin.findViewById(R.id.flo_ok).performClick();
		field.setText("4711");
		pin.findViewById(R.id.flo_ok).performClick();
		// The matching pair finishes the screen before performClick returns and stores 4711 as
		// obderixPinCode.
		assertTrue(pin.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
		assertEquals("4711", CommonBase.AppSettings.getString("obderixPinCode", null));
	}
}
