/*
 * Drives the profile and settings screens of the running app under Robolectric and checks what
 * each tap leaves on the server, in CommonBase's static state and in the local preferences. Every
 * test calls Start(), reaches its screen through MyProfileRow (main menu, then the hub row), and
 * taps views found by text or id. It then reads the results back through
 * ObderixApi.ExtendedProfile or GetSettings, CommonBase fields and Pref. Toggle and PickTime wrap
 * the two widget kinds that need more than a click: a label's row toggle and a time picker dialog.
 */
package com.fenvebex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenvebex.activities.PinLock;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.controls.CommonDialogButton.DialogButton;
import com.fenvebex.views.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

/** F: my profile and settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends ScreenJobs {

	/** A status picked in the list is stored, checked, and leads to the online community. */
	@Test
	public void statusIsSetAndLeadsToOnlineUsers() throws Exception {
		Start();
		MyProfileRow(R.string.settings_status);
		assertEquals("MyStatus", CommonBase.CurrentSlidingFragment);
		Tap(Shown().getView(), "Busy");
		// The tapped "Busy" row is stored as status_id "2", both on the server and in the
		// in-memory MyProfile.
		assertEquals("2", ObderixApi.ExtendedProfile(null).get(0).status_id);
		assertEquals("2", CommonBase.MyProfile.status_id);
		assertEquals("CommunityUsers", CommonBase.CurrentSlidingFragment);
		// Pref turns the stored value into a string with String.valueOf, so a missing key would
		// read as "null" rather than fail.
		assertEquals("online", Pref("ACTIVE_PROXIMITY_FILTER"));

		// Reopening the row builds a new screen, so the check mark read below comes from the
		// stored status and not from the earlier tap.
		MyProfileRow(R.string.settings_status);
		View busy = (View) Find(Shown().getView(), "Busy").getParent();
		assertEquals(R.drawable.checkbox_active, shadowOf(((ImageView) busy.findViewById(1)).getDrawable()).getCreatedFromResId());
	}

	/** Account: a nick another user holds is refused as taken and mine stays. */
	@Test
	public void takenNickIsRefused() throws Exception {
		Start();
		// The other user holds "Otto" while "otto" is typed, so the refusal does not depend on
		// matching letter case.
		Other("Otto", null);
		MyProfileRow(R.string.myprofile_account);
		((EditText) Sw.findViewById(R.id.etx_nick)).setText("otto");
		Bar(true, 0);
		assertEquals(Sw.getString(R.string.register_nick_taken), ShadowToast.getTextOfLatestToast());
		// The first entry of ExtendedProfile(null) still carries the nickname "Mona" after the
		// refusal.
		assertEquals("Mona", ObderixApi.ExtendedProfile(null).get(0).nickname);
	}

	/** A radio choice replaces its sibling, others stay (the toggle and the hub's count: MyProfilePagesTest). */
	@Test
	public void radioInterestReplacesItsSibling() throws Exception {
		Start();
		MyProfileRow(R.string.settings_interests_header);
		View interests = Shown().getView();
		Click(Toggle(interests, "Football"));
		Click(Toggle(interests, "Single"));
		// Interests are stored as comma-joined ids, here Football 1 and Single 5 giving "1,5";
		// picking Taken then drops its sibling's 5, giving "1,6".
		assertEquals("1,5", ObderixApi.ExtendedProfile(null).get(0).interests);
		Click(Toggle(interests, "Taken"));
		assertFalse(Toggle(interests, "Single").isChecked());
		assertTrue(Toggle(interests, "Football").isChecked());
		assertEquals("1,6", ObderixApi.ExtendedProfile(null).get(0).interests);
	}

	/** The toggle in the row of this text. */
	private static ToggleButton Toggle(View root, String text) {
		// Assumes the label and its toggle share one parent; Find returning null would throw here.
		ViewGroup row = (ViewGroup) Find(root, text).getParent();
		for (int i = 0; i < row.getChildCount(); i++)
			if (row.getChildAt(i) instanceof ToggleButton)
				return (ToggleButton) row.getChildAt(i);
		// With no toggle in the row the null comes back, and the caller's Click or isChecked then
		// fails.
		return null;
	}

	/** Toggles reach the server (show-location inverted), tiles double at once, the start page is local; back to the hub. */
	@Test
	public void systemSettingsAreStored() throws Exception {
		Start();
		MyProfileRow(R.string.settings_system);
		assertEquals("SystemSettings", CommonBase.CurrentSlidingFragment);
		View settings = Shown().getView();
		ToggleButton hideLocation = (ToggleButton) settings.findViewById(R.id.tgl_system_privacy_show_location);
		// The toggle is unchecked while location is shown; clicking it stores
		// settingShowCurrentLocation as "false", which is the inversion named above.
		assertFalse(hideLocation.isChecked());
		Click(hideLocation);
		Click(settings.findViewById(R.id.tgl_setting_system_privacy_visitors));
		Click(settings.findViewById(R.id.tgl_double_tiles));
		// The tile count changes to 4 at once, without a save step.
		assertEquals(4, CommonBase.ProximityColumnCount);
		HashMap<String, Object> stored = ObderixApi.GetSettings();
		assertEquals("false", stored.get("settingShowCurrentLocation"));
		assertEquals("false", stored.get("settingShowVisitors"));
		assertEquals("true", stored.get("settingDoubleTiles"));
		assertEquals("false", CommonBase.Settings_2.get("settingShowVisitors"));
		// The preference's default is true, so reading false proves that the click wrote it.
		assertFalse(CommonBase.AppSettings.getBoolean("settingShowCurrentLocation", true));

		Click(settings.findViewById(R.id.flo_startpage));
		// The second item of the start-page dialog stores "COMMUNITY", and the label shows the
		// proximity screen's name.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("COMMUNITY", Pref("obderixStartMode"));
		assertEquals(Sw.getString(R.string.startscreen_proximity), ((TextView) settings.findViewById(R.id.txv_startpage)).getText().toString());

		Bar(true, 0);
		assertEquals("MyProfile", CommonBase.CurrentSlidingFragment);
	}

	/** The PIN lock shows only with prime; switched on it asks for a new PIN, and only then is it stored. */
	@Test
	public void pinLockNeedsPrimeAndANewPin() throws Exception {
		Start();
		MyProfileRow(R.string.settings_system);
		// Without a prime subscription the PIN lock row is hidden.
		assertEquals(View.GONE, Shown().getView().findViewById(R.id.flo_setting_system_pinlock).getVisibility());

		Server.AddSubscription(MyId, "prime_month", "prime", "2099-01-01T00:00:00Z");
		// The settings are synced again so the new subscription counts, and the screen is reopened
		// so its rows are rebuilt.
		CommonBase.CurrentSync.SyncSettings();
		MyProfileRow(R.string.settings_system);
		Click(Shown().getView().findViewById(R.id.tgl_setting_system_privacy_pinlock));
		// The setting stays "false" after the toggle until a PIN has been entered.
		assertEquals("false", ObderixApi.GetSettings().get("settingPinProtection"));
		Activity pin = Host.Top();
		assertTrue(pin instanceof PinLock);
		// The same PIN is entered twice, once to set it and once to confirm it.
		for (int i = 0; i < 2; i++) {
			((EditText) pin.findViewById(R.id.etx_pin)).setText("4711");
			Click(pin.findViewById(R.id.flo_ok));
		}
		// Once the PinLock activity closes, SlidingWrapper is back on top.
		assertEquals(Sw, Host.Top());
		assertEquals("true", ObderixApi.GetSettings().get("settingPinProtection"));
		assertEquals("4711", Pref("obderixPinCode"));
	}

	/** Quiet hours switched on and their times picked are sent on save and read back in the stored form. */
	@Test
	public void blackoutTimesAreSavedAndReadBack() throws Exception {
		Start();
		MyProfileRow(R.string.settings_system);
		Click(Shown().getView().findViewById(R.id.flo_setting_system_notifications_blackout));
		assertEquals("Blackout", CommonBase.CurrentSlidingFragment);
		View blackout = Shown().getView();
		Click(blackout.findViewById(R.id.tgl_setting_profile_pushblackout_activate));
		// The save after the toggle lands later, so Until polls the server rather than reading it
		// once.
		assertTrue(Until(() -> "true".equals(ObderixApi.GetSettings().get("settingPushBlackout"))));
		PickTime(blackout.findViewById(R.id.flo_setting_profile_pushblackout_activate_starttime), 22, 30);
		PickTime(blackout.findViewById(R.id.flo_setting_profile_pushblackout_activate_stoptime), 6, 5);
		// The screen pads the picked 6 and 5 to "06:05".
		assertEquals("06:05", ((TextView) blackout.findViewById(R.id.txv_setting_profile_pushblackout_activate_stoptime)).getText().toString());

		Bar(true, 0); // the screen's one button saves
		// The save returns to SystemSettings asynchronously, so the test polls for that screen.
		assertTrue(Until(() -> "SystemSettings".equals(CommonBase.CurrentSlidingFragment)));
		HashMap<String, Object> stored = ObderixApi.GetSettings();
		assertEquals("2001-01-01 22:30:00", stored.get("settingPushBlackoutStart"));
		// The stored form puts the time on the date 2001-01-01 without padding: 22:30 becomes
		// "22:30:00", but 6:05 becomes "6:5:00".
		assertEquals("2001-01-01 6:5:00", stored.get("settingPushBlackoutStop"));
		assertEquals("true", stored.get("settingPushBlackout"));

		Click(Shown().getView().findViewById(R.id.flo_setting_system_notifications_blackout));
		blackout = Shown().getView();
		// Reopening parses both stored forms back into padded times on the screen.
		assertEquals("22:30", ((TextView) blackout.findViewById(R.id.txv_setting_profile_pushblackout_activate_starttime)).getText().toString());
		assertEquals("06:05", ((TextView) blackout.findViewById(R.id.txv_setting_profile_pushblackout_activate_stoptime)).getText().toString());
		assertTrue(((ToggleButton) blackout.findViewById(R.id.tgl_setting_profile_pushblackout_activate)).isChecked());
	}

	/** Opens a time picker with a tap and sets this time in it. */
	private static void PickTime(View field, int hour, int minute) throws Exception {
		Click(field);
		// Assumes the tap opened a TimePickerDialog as the latest dialog; any other dialog fails
		// the cast.
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		// The positive button hands the updated time to the screen.
		Click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	/** The debug screen refuses a wrong prime test PIN and an account without a log key, and switches the server. */
	@Test
	public void debugScreenChecksPinAndSwitchesServer() throws Exception {
		Start();
		MyProfileRow(R.string.myprofile_debug);
		assertEquals("Debug", CommonBase.CurrentSlidingFragment);
		View debug = Shown().getView();
		Click(debug.findViewById(R.id.flo_primeaccess));
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etx_commondialog_input)).setText("2" + MyId + "0");
		Press(DialogButton.OKAY);
		assertEquals("The entered pincode is invalid, please contact the support.", ShadowToast.getTextOfLatestToast());
		assertFalse(CommonBase.HasPrime());

		// An account without the log key gets a toast, and the toggle falls back to unchecked.
		Click(debug.findViewById(R.id.tgl_log2net));
		assertEquals("Your account is not enabled for Log2Net!", ShadowToast.getTextOfLatestToast());
		assertFalse(((ToggleButton) debug.findViewById(R.id.tgl_log2net)).isChecked());

		// The first click points APIPREFIX at the dev server and stores DevServer; the second
		// click sets it back to APIPREFIX_RST.
		Click(debug.findViewById(R.id.tgl_devserver));
		assertEquals(CommonBase.APIPREFIX_DEV, CommonBase.APIPREFIX);
		assertTrue(CommonBase.AppSettings.getBoolean("DevServer", false));
		Click(debug.findViewById(R.id.tgl_devserver));
		assertEquals(CommonBase.APIPREFIX_RST, CommonBase.APIPREFIX);
	}
}
