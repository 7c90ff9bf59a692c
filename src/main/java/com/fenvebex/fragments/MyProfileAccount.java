/*
 * Shows my account's e-mail address and confirmation state from the app preferences, and lets me
 * change my nickname. The action bar's back button runs ExitMe, which leaves at once if the
 * trimmed nick equals the stored one and rejects it with a toast if it fails NICK_PATTERN.
 * Otherwise ExitMe posts the nick on a worker thread. Only a successful post updates
 * CommonBase.MyProfile and the obderixNickname preference, and the UI thread then either finishes
 * the control or keeps the page open with the nick-taken toast.
 */
package com.fenvebex.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.util.regex.Pattern;

/**
 * My account: the e-mail address and whether the account is confirmed (read from the account
 * preferences), and the nickname, which is changed on the server and in the preference
 * obderixNickname when the page is left.
 */
public class MyProfileAccount extends BaseFragment {
	/**
	 * The nick rule of RegisterDemo.
	 */
	private static final Pattern NICK_PATTERN = Pattern.compile("[a-zA-Z0-9\\-\\.\\_\\*]{3,50}");

	private View _View;

	@Override
	public void onShow() {
	}

	@Override
	public void onHide() {
	}

	@Override
	public void onFirstShow() {
	}

	@Override
	public ActionBarSettings GetActionBarSettings() {
		ActionBarSettings abs = new ActionBarSettings(ActionBarSettings.ActionBarSetting.BACK, getResources().getString(R.string.myprofile_account));
		abs.setActionBarButtonPressListener(new ActionBarSettings.ActionBarButtonPressListener() {
			@Override
			public void onActionBarButtonPressed(ActionBarSettings.ActionBarButton button) {
				if (button == ActionBarSettings.ActionBarButton.BACK)
					ExitMe();
			}
		});
		return abs;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The e-mail and the confirmed flag go into TextViews and are never read back, so the nick
		// is the only value this page can change.
		_View = inflater.inflate(R.layout.myprofileaccount, container, false);
		((EditText) _View.findViewById(R.id.etx_nick)).setText(CommonBase.MyProfile.nickname);
		((TextView) _View.findViewById(R.id.txv_email)).setText(CommonBase.AppSettings.getString("obderixEmail", ""));
		((TextView) _View.findViewById(R.id.txv_state)).setText(CommonBase.AppSettings.getBoolean("obderixAccountConfirmed", false) ? R.string.user_info_email_confirmed : R.string.user_info_email_not_confirmed);
		return _View;
	}

	/**
	 * Leaves at once when the nick is unchanged. An invalid or refused nick keeps the page open
	 * with the messages RegisterDemo shows for codes 414 and 409.
	 */
	private void ExitMe() {
		final SlidingWrapper wrapper = (SlidingWrapper) getActivity();
		final String nick = ((EditText) _View.findViewById(R.id.etx_nick)).getText().toString().trim();
		// The comparison uses the trimmed text, so surrounding spaces alone do not count as a
		// change. A null stored nick never equals it, so the nick goes on to validation.
		if (nick.equals(CommonBase.MyProfile.nickname)) {
			wrapper.FinishControl();
			return;
		}
		// matches() requires the whole nick to fit: 3 to 50 letters, digits, '-', '.', '_' or '*'.
		// For example, "ab" is too short and "a b" fails on the space. In both cases the page
		// stays open.
		if (!NICK_PATTERN.matcher(nick).matches()) {
			Toast.makeText(wrapper, R.string.register_nick_invalid, Toast.LENGTH_LONG).show();
			return;
		}
		wrapper.ShowProgressBar();
		new Thread(new Runnable() {
			public void run() {
				boolean saved = false;
				try {
					// A false result and an exception both end in the nick-taken message, whatever
					// the cause.
					saved = ObderixApi.PostCustomerProperty("nickname", nick);
					if (saved) {
						CommonBase.MyProfile.nickname = nick;
						SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
						// Stores the nick in the preferences as well as in the in-memory
						// MyProfile.
						editor.putString("obderixNickname", nick);
						editor.commit();
					}
				} catch (Exception ex) {
					CommonBase.DebugLog("MyProfileAccount", ex);
				}
				final boolean done = saved;
				wrapper.runOnUiThread(new Runnable() {
					public void run() {
						wrapper.HideProgressBar();
						if (done)
							wrapper.FinishControl();
						else
							Toast.makeText(wrapper, R.string.register_nick_taken, Toast.LENGTH_LONG).show();
					}
				});
			}
		}).start();
	}
}
