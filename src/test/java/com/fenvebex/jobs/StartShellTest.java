package com.fenvebex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.location.Address;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.EditText;

import com.fenvebex.activities.App;
import com.fenvebex.activities.Logon;
import com.fenvebex.activities.MotdWebViewer;
import com.fenvebex.activities.Register;
import com.fenvebex.activities.RegisterConfirm;
import com.fenvebex.activities.RegisterDemo;
import com.fenvebex.activities.WebViewer;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.controls.CommonDialogButton.DialogButton;
import com.fenvebex.service.AppService;
import com.fenvebex.slider.ChatMenuFragment;
import com.fenvebex.slider.MainMenuFragment;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

/** A: start, account and the shell around the screens. */
@RunWith(RobolectricTestRunner.class)
public class StartShellTest extends Jobs {

	/** The first start registers a demo profile and reaches the start screen, the wall. */
	@Test
	public void firstStartRegistersThenShowsTheWall() throws Exception {
		Server = Host.Server();
		Berlin();
		RegisterDemo register = (RegisterDemo) Host.Launch(App.class);

		((EditText) register.findViewById(R.id.etx_nick)).setText("Paula");
		((EditText) register.findViewById(R.id.etx_city)).setText("Berlin");
		Click(register.findViewById(R.id.flo_register));
		Press(DialogButton.OKAY); // the terms are not accepted yet
		Click(register.findViewById(R.id.imv_checkbox));
		Click(register.findViewById(R.id.flo_register));

		Sw = (SlidingWrapper) Host.Top();
		assertEquals("PublicWall", CommonBase.CurrentSlidingFragment);
		assertEquals("Paula", CommonBase.MyProfile.nickname);
		assertEquals("Paula", ObderixApi.ExtendedProfile(null).get(0).nickname);
		assertTrue(CommonBase.AppSettings.getBoolean("obderixDemoMode", false));
	}

	/** A stored account is reopened, the service runs and the start mode picks the community. */
	@Test
	public void storedAccountStartsOnTheChosenScreen() throws Exception {
		Server = Host.Server();
		SignUp("Mona");
		CommonBase.AppSettings.edit().putString("obderixStartMode", "COMMUNITY").commit();
		Sw = (SlidingWrapper) Host.Launch(App.class);
		assertEquals("CommunityUsers", CommonBase.CurrentSlidingFragment);
		assertEquals("Mona", CommonBase.MyProfile.nickname);
		assertTrue(Host.Running(AppService.class));
	}

	/** From the start: a refused e-mail account opens Logon with the address; its back arrow ends the app. */
	@Test
	public void refusedEmailAccountAsksToLogOn() throws Exception {
		Server = Host.Server();
		CommonBase.AppSettings.edit().putString("obderixNickname", "Olga").putString("obderixEmail", "olga@example.org")
			.putString("obderixPassword", "wrong").commit();
		Logon logon = (Logon) Host.Launch(App.class);
		assertEquals("olga@example.org", ((EditText) logon.findViewById(R.id.etx_email)).getText().toString());
		Click(logon.findViewById(R.id.img_goback));
		assertEquals(null, Host.Top());
	}

	/** After 20 starts the app asks for a rating once; YES opens the store. */
	@Test
	public void ratingPromptOpensTheStore() throws Exception {
		Server = Host.Server();
		SignUp("Mona");
		CommonBase.AppSettings.edit().putInt("AppStartCount", 21).commit();
		Sw = (SlidingWrapper) Host.Launch(App.class);
		Press(DialogButton.YES);
		Intent store = Host.External.get(Host.External.size() - 1);
		assertEquals(Sw.getString(R.string.marketlink), store.getDataString());
		assertEquals(-1, CommonBase.AppSettings.getInt("AppStartCount", 0));
	}

	/** Menu rows switch screens; the register row opens Register, or RegisterConfirm while waiting. */
	@Test
	public void menuRowsOpenScreensAndRegistration() throws Exception {
		Start();
		Menu(R.string.community_title);
		assertEquals("CommunityUsers", CommonBase.CurrentSlidingFragment);
		Menu(R.string.springboard_visits_title);
		assertEquals("Visitors", CommonBase.CurrentSlidingFragment);

		Menu(R.string.springboard_profile_email);
		assertTrue(Host.Top() instanceof Register);
		Host.Top().finish();
		Host.Settle();
		CommonBase.AppSettings.edit().putBoolean("waitingForActivation", true).commit();
		Menu(R.string.springboard_profile_email);
		assertTrue(Host.Top() instanceof RegisterConfirm);
	}

	/** Once the account is confirmed while the app runs, the open menu keeps showing the unread count. */
	@Test
	public void confirmedAccountMenuShowsUnreadCount() throws Exception {
		Server = Host.Server();
		MyId = SignUp("Mona");
		Other("Anna", () -> Send(MyId, "Hi Mona"));
		Sw = (SlidingWrapper) Host.Launch(App.class);
		CommonBase.AppSettings.edit().putBoolean("obderixAccountConfirmed", true).commit();
		Sw.getSlidingMenu().showMenu();
		Host.Settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		View menu = Sw.findViewById(R.id.menu_frame);
		assertEquals(View.VISIBLE, menu.findViewWithTag("floMessages").getVisibility());
		assertEquals("1", ((TextView) menu.findViewWithTag("txvMessages")).getText().toString());
	}

	/** The menu button toggles the menu, the chat button opens the conversations; back returns to the screen before. */
	@Test
	public void actionBarMenuAndBackButtons() throws Exception {
		Start();
		MainMenuFragment menu = (MainMenuFragment) Sw.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		Bar(true, 0);
		assertTrue(menu.MenuVisible);
		Bar(true, 0);
		assertFalse(menu.MenuVisible);
		Bar(R.drawable.topbar_chat);
		assertTrue(((ChatMenuFragment) Sw.getSupportFragmentManager().findFragmentById(R.id.menu_rightframe)).MenuVisible);
		Sw.HideChatMenu();

		Sw.LoadContent("MyStatus");
		Host.Settle();
		Sw.LoadContent("Blackout");
		Host.Settle();
		Bar(true, 0);
		assertEquals("MyStatus", CommonBase.CurrentSlidingFragment);
	}

	/** Back on a top-level screen returns to the start screen; there it asks before leaving. */
	@Test
	public void hardwareBackReturnsThenLeaves() throws Exception {
		Start();
		Menu(R.string.springboard_visits_title);
		Sw.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.Settle();
		assertEquals("PublicWall", CommonBase.CurrentSlidingFragment);
		Sw.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.Settle();
		assertFalse(shadowOf(Sw).isTaskMovedToBack());
		Press(DialogButton.YES);
		assertTrue(shadowOf(Sw).isTaskMovedToBack());
	}

	/** The service's start broadcast shows unused vouchers and, ten seconds on, the message of the day. */
	@Test
	public void warmStartShowsVouchersAndMessageOfTheDay() throws Exception {
		Server = Host.Server();
		SignUp("Mona");
		String cafe = Server.AddProfile("poi", "nickname", "Cafe Blau", "geo_lat", "52.52", "geo_lng", "13.40");
		Server.AddVoucher(cafe, "A free coffee", "2099-01-01T00:00:00Z");
		ObderixApi.CheckLocation(cafe, "checkin", "");
		Server.SetMotd("http://localhost:8765/motd");
		CommonBase.CurrentLocation = Device(52.52, 13.40); // the voucher distances need a device fix
		Host.Launch(App.class);
		assertTrue(Host.Until(() -> Host.Top() instanceof MotdWebViewer, 30000));
		assertEquals("Vouchers", CommonBase.CurrentSlidingFragment);
		assertEquals("http://localhost:8765/motd", Host.Top().getIntent().getStringExtra("url"));
	}

	/** Going offline shows one notice, not another within three seconds. */
	@Test
	public void offlineNoticeAtMostEveryThreeSeconds() throws Exception {
		Start();
		CommonBase.ConnectionStateChangedListener.onOffline();
		Host.Settle();
		assertEquals(Sw.getString(R.string.error_no_network), ShadowToast.getTextOfLatestToast());
		int shown = ShadowToast.shownToastCount();
		CommonBase.ConnectionStateChangedListener.onOffline();
		Host.Settle();
		assertEquals(shown, ShadowToast.shownToastCount());
	}

	private static void Berlin() {
		Address berlin = new Address(Locale.GERMANY);
		berlin.setLocality("Berlin");
		berlin.setCountryCode("DE");
		berlin.setLatitude(52.52);
		berlin.setLongitude(13.40);
		shadowOf(CommonBase.AppGeocoder).setFromLocation(Arrays.asList(berlin));
	}

	/** The registration picture comes from the gallery, passes the editor and is uploaded with the new profile. */
	@Test
	public void registrationPictureIsUploaded() throws Exception {
		Server = Host.Server();
		Berlin();
		RegisterDemo register = (RegisterDemo) Host.Launch(App.class);
		File picture = File.createTempFile("picture", ".png");
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Click(register.findViewById(R.id.imv_picture));
		Choose(0);
		assertEquals("android.intent.action.PICK", Host.External.get(Host.External.size() - 1).getAction());
		Host.Answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		((EditText) register.findViewById(R.id.etx_nick)).setText("Paula");
		((EditText) register.findViewById(R.id.etx_city)).setText("Berlin");
		Click(register.findViewById(R.id.imv_checkbox));
		Click(register.findViewById(R.id.flo_register));
		assertTrue(Host.Top() instanceof SlidingWrapper);
		assertTrue(ObderixApi.ExtendedProfile(null).get(0).payload.contains("imagefull"));
	}

	/** Done in the city field puts the found city there; the terms open in the web viewer. */
	@Test
	public void registrationCityAndTerms() throws Exception {
		Server = Host.Server();
		Berlin();
		RegisterDemo register = (RegisterDemo) Host.Launch(App.class);
		EditText city = (EditText) register.findViewById(R.id.etx_city);
		city.setText("berlin mitte");
		city.onEditorAction(EditorInfo.IME_ACTION_DONE);
		Host.Settle();
		assertEquals("Berlin", city.getText().toString());
		Click(register.findViewById(R.id.txv_gtc));
		assertTrue(Host.Top() instanceof WebViewer);
		assertEquals(register.getString(R.string.TOS_URL), Host.Top().getIntent().getStringExtra("url"));
	}

	/** From the registration a user logs on to an existing e-mail account and reaches the wall with it. */
	@Test
	public void logOnInsteadOfRegistering() throws Exception {
		Server = Host.Server();
		Other("Erna", () -> ObderixApi.PostCustomerProperty("email", "erna@example.org") && ObderixApi.PostCustomerProperty("password", "secret"));
		RegisterDemo register = (RegisterDemo) Host.Launch(App.class);
		Click(register.findViewById(R.id.flo_account_login));
		Logon logon = (Logon) Host.Top();
		((EditText) logon.findViewById(R.id.etx_email)).setText("erna@example.org");
		((EditText) logon.findViewById(R.id.etx_password)).setText("secret");
		Click(logon.findViewById(R.id.btn_logon));
		assertTrue(Host.Until(() -> Host.Top() instanceof SlidingWrapper, 10000));
		Host.Settle();
		assertEquals("Erna", CommonBase.MyProfile.nickname);
		assertEquals("PublicWall", CommonBase.CurrentSlidingFragment);
	}

	/** When the stored account data is lost, the registration finds this device's account and recovers it. */
	@Test
	public void lostAccountIsRecovered() throws Exception {
		Server = Host.Server();
		SignUp("Mona");
		CommonBase.AppSettings.edit().remove("obderixNickname").putBoolean("registerExecuted", true).commit();
		Host.Launch(App.class);
		assertTrue(Host.Top() instanceof SlidingWrapper);
		assertEquals("Mona", CommonBase.AppSettings.getString("obderixNickname", null));
	}

	/** A tooltip the server holds for the wall shows three seconds after the wall, once per run. */
	@Test
	public void tooltipShowsOnce() throws Exception {
		Server = Host.Server();
		SignUp("Mona");
		Server.AddTooltip("socialwall", "http://localhost:8765/tooltip/wall", true);
		Host.Launch(App.class);
		assertTrue(Host.Until(() -> Host.Top() instanceof MotdWebViewer, 10000));
		assertEquals("http://localhost:8765/tooltip/wall", Host.Top().getIntent().getStringExtra("url"));
		Host.Top().finish();
		Host.Settle();
		Sw = (SlidingWrapper) Host.Top();
		Menu(R.string.community_title);
		Menu(R.string.activities_news);
		Thread.sleep(3500);
		Host.Settle();
		assertTrue(Host.Top() instanceof SlidingWrapper);
	}
}
