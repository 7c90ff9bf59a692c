package com.fenvebex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenvebex.common.CommonBase;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.jobs.Host;
import com.fenvebex.jobs.Jobs;
import com.fenvebex.views.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/** The MyProfile hub (main menu) and the pages it opens, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class MyProfilePagesTest extends Jobs {

	/** Starts the app and opens the hub from the main menu. */
	private void Hub() throws Exception {
		Start();
		// the row is at the end of the menu: scroll there first
		ListView menu = List(Sw.findViewById(R.id.menu_frame));
		menu.setSelection(menu.getCount() - 1);
		Menu(R.string.spring_board_profile);
		assertTrue(Shown() instanceof MyProfile);
	}

	/** Taps the hub row with this title. */
	private void Row(int title) throws Exception {
		Click((View) Find(Shown().getView(), Sw.getString(title)).getParent());
	}

	private static FenvebexCustomer Me() {
		return ObderixApi.ExtendedProfile(null).get(0);
	}

	/** The hub shows me; the interest count that MyProfileInterests reports reaches its row. */
	@Test
	public void hubShowsMeAndTheInterestCountReported() throws Exception {
		Hub();
		assertEquals("Mona", ((TextView) Sw.findViewById(R.id.txv_myprofile_nick)).getText().toString());
		TextView interests = (TextView) ((View) Find(Shown().getView(), Sw.getString(R.string.settings_interests_header)).getParent()).findViewById(R.id.txv_row_value);
		assertEquals("0", interests.getText().toString());

		Row(R.string.settings_interests_header);
		assertTrue(Shown() instanceof MyProfileInterests);
		Click(((ViewGroup) Find(Shown().getView(), "Football").getParent()).getChildAt(1));
		Bar(true, 0);
		assertTrue(Shown() instanceof MyProfile);
		assertEquals("1", interests.getText().toString());
		assertEquals("1", Me().interests);
	}

	/** My pictures: a camera picture goes through the effects stand-in and is uploaded. */
	@Test
	public void cameraPictureIsUploadedIntoTheGrid() throws Exception {
		Hub();
		Row(R.string.myprofile_pictures);
		assertTrue(Shown() instanceof MyProfileImagesGrid);
		Bar(false, 2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Host.Settle();

		Intent camera = Host.External.get(Host.External.size() - 1);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File out = new File(((android.net.Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		FileOutputStream fos = new FileOutputStream(out);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.close();
		shadowOf(Sw).receiveResult(camera, Activity.RESULT_OK, null);
		Host.Until(new Callable<Boolean>() {
			public Boolean call() {
				return CommonBase.MyProfile.payload.contains("imagefull");
			}
		}, 20000);
		Host.Settle();

		assertTrue(Me().payload.contains("imagefull"));
		assertEquals(1, ((GridView) Sw.findViewById(R.id.grd_pictures)).getAdapter().getCount());
	}

	/** About me and the height of my profile are posted when their pages are left. */
	@Test
	public void aboutMeAndHeightAreSavedOnBack() throws Exception {
		Hub();
		Row(R.string.myprofile_aboutme);
		((EditText) Sw.findViewById(R.id.etx_aboutme)).setText("Climbing and jazz");
		Bar(true, 0);
		assertTrue(Shown() instanceof MyProfile);
		Row(R.string.myprofile_settings);
		((EditText) Sw.findViewById(R.id.etx_height)).setText("172");
		Bar(true, 0);

		assertTrue(Shown() instanceof MyProfile);
		assertEquals("Climbing and jazz", Me().additionalinfo);
		assertEquals("172", Me().height);
		assertEquals("0", Me().weight);
	}

	/** About me: a text the server does not take keeps the page open. */
	@Test
	public void aboutMeNotSavedKeepsThePage() throws Exception {
		Hub();
		Row(R.string.myprofile_aboutme);
		((EditText) Sw.findViewById(R.id.etx_aboutme)).setText("Climbing and jazz");
		Server.Stop();
		Bar(true, 0);
		assertTrue(Shown() instanceof MyProfileAboutMe);
		assertEquals(Sw.getString(R.string.register_server_error), ShadowToast.getTextOfLatestToast());
	}

	/** Interests: an interest the server does not take is switched back. */
	@Test
	public void interestNotSavedIsSwitchedBack() throws Exception {
		Hub();
		Row(R.string.settings_interests_header);
		ToggleButton football = (ToggleButton) ((ViewGroup) Find(Shown().getView(), "Football").getParent()).getChildAt(1);
		Server.Stop();
		Click(football);
		assertFalse(football.isChecked());
	}

	/** Access: a toggle the server does not take goes back. */
	@Test
	public void accessToggleNotStoredGoesBack() throws Exception {
		Hub();
		Row(R.string.myprofile_access);
		ToggleButton visitors = (ToggleButton) Sw.findViewById(R.id.tgl_access_visitors);
		boolean was = visitors.isChecked();
		Server.Stop();
		Click(visitors);
		assertEquals(was, visitors.isChecked());
	}

	/** Access: the visitors toggle is stored on the server and locally. */
	@Test
	public void visitorsToggleIsStored() throws Exception {
		Hub();
		Row(R.string.myprofile_access);
		ToggleButton visitors = (ToggleButton) Sw.findViewById(R.id.tgl_access_visitors);
		boolean was = visitors.isChecked();
		Click(visitors);

		assertEquals(String.valueOf(!was), ObderixApi.GetSettings().get("settingShowVisitors").toString());
		assertEquals(String.valueOf(!was), CommonBase.Settings_2.get("settingShowVisitors"));
		assertEquals(!was, CommonBase.AppSettings.getBoolean("settingShowVisitors", was));
	}

	/** Account: an invalid nick keeps the page open; a valid one is changed on the server and stored. */
	@Test
	public void nickIsCheckedThenChanged() throws Exception {
		Hub();
		Row(R.string.myprofile_account);
		EditText nick = (EditText) Sw.findViewById(R.id.etx_nick);
		nick.setText("M");
		Bar(true, 0);
		assertTrue(Shown() instanceof MyProfileAccount);
		assertEquals(Sw.getString(R.string.register_nick_invalid), ShadowToast.getTextOfLatestToast());

		nick.setText("Mona_B");
		Bar(true, 0);
		assertTrue(Shown() instanceof MyProfile);
		assertEquals("Mona_B", Me().nickname);
		assertEquals("Mona_B", CommonBase.AppSettings.getString("obderixNickname", ""));
	}

	/** Blocked profiles: the profile I block is listed and unblocked from there. */
	@Test
	public void blockedProfileIsUnblocked() throws Exception {
		Hub();
		assertTrue(ObderixApi.FlagProfile(Other("Bob", null), "block", null));
		Row(R.string.myprofile_blocked);
		ListView list = (ListView) Sw.findViewById(R.id.lst_blocked);
		shadowOf(list).populateItems();
		assertEquals(1, list.getCount());
		assertEquals("Bob", ((TextView) list.getChildAt(0).findViewById(R.id.txv_nick)).getText().toString());

		Click(list.getChildAt(0).findViewById(R.id.txv_unblock));
		assertEquals(0, list.getCount());
		assertEquals(0, ObderixApi.ProximityProfiles(100, 0, "blocked", null, null, true).size());
	}
}
