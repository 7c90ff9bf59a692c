/*
 * Builds the system settings screen: onCreateView inflates the layout, fills each row from two
 * stores, and wires the rows. The two stores are CommonBase.Settings_2, whose values are compared
 * as the strings "true" or "false", and the CommonBase.AppSettings preferences. Every toggle
 * carries its setting key as its view tag and shares one click listener created in the
 * constructor. That listener turns the new checked state into "1" or "0" and hands key and value
 * to AsyncSettingsUpdate, which posts the pair through ObderixApi.PostSettings and then mirrors it
 * into both stores. Start page, units and image loading are picked through single-choice dialogs,
 * and turning the PIN lock on can first route through the PinLock activity.
 */
package com.fenvebex.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenvebex.activities.PinLock;
import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CollapsableBox;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

/**
 * Actions that need the host (progress bar, loading other content) only run when the activity's
 * class is exactly SlidingWrapper, because the checks compare classes with == rather than
 * instanceof, so any other host or a subclass skips them silently.
 */
public class SystemSettings extends BaseFragment {
	private View _View;
	private boolean DebugActive = false;
	/**
	 * Request code given to startActivityForResult for the PIN setup screen and matched again in
	 * onActivityResult.
	 */
	private final int PIN_LOCK_SET = 1;

	/**
	 * The three BaseFragment visibility hooks do no work here; all setup happens in onCreateView.
	 */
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
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful return for the PIN setup request stores settingPinProtection as "1";
		// any other request code or result sends nothing, so the stored value stays as it was.
		if (requestCode == PIN_LOCK_SET && resultCode == android.app.Activity.RESULT_OK) {
			try {
				AsyncSettingsUpdate updater = new AsyncSettingsUpdate();
				updater.execute("settingPinProtection", "1");
			} catch (Exception exceptionSER) {
				CommonBase.DebugLog(null, exceptionSER);
			}
		}
	}

	/**
	 * The shared toggle listener is created here so it already exists when onCreateView attaches
	 * it to every toggle. When onClick runs, a ToggleButton has already flipped its state, so
	 * isChecked is the new value the user chose, and the tag decides which branch handles it.
	 */
	public SystemSettings() {
		this.toggleClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Location is stored inverted: a checked toggle means the location is hidden,
					// so checked sends "0". Example: the user checks it, "0" is sent, Settings_2
					// then holds "false", and the next onCreateView checks the toggle again
					// because it tests for "false".
					if (v.getTag().toString().equals("settingShowCurrentLocation")) {
						AsyncSettingsUpdate updater = new AsyncSettingsUpdate();
						updater.execute(v.getTag().toString(), ((ToggleButton) v).isChecked() ? "0" : "1");
					} else if (v.getTag().toString().equals("settingPinProtection")) {
						// Turning the PIN lock on while HasPrime is true defers the update and
						// launches PinLock with INITPIN set to true; the value is only sent from
						// onActivityResult. Turning it off, or turning it on without HasPrime,
						// sends the new value straight away.
						if (CommonBase.HasPrime() && ((ToggleButton) v).isChecked()) {
							Intent intent = new Intent(getActivity(), PinLock.class);
							intent.putExtra("INITPIN", true);
							getActivity().startActivityForResult(intent, PIN_LOCK_SET);
						} else {
							AsyncSettingsUpdate updater = new AsyncSettingsUpdate();
							updater.execute(v.getTag().toString(), ((ToggleButton) v).isChecked() ? "1" : "0");
						}
					} else {
						if (v.getTag().toString().equals("settingDoubleTiles")) {
							// The shared column count is set before the update is queued, so it
							// holds 4 when the toggle is checked and 2 when it is unchecked,
							// whatever the server call later does.
							CommonBase.ProximityColumnCount = ((ToggleButton) v).isChecked() ? 4 : 2;
						}
						AsyncSettingsUpdate updater = new AsyncSettingsUpdate();
						updater.execute(v.getTag().toString(), ((ToggleButton) v).isChecked() ? "1" : "0");
					}

					// Runs after the update above has been queued; without HasPrime the
					// disable-ads row is hidden after this toggle is clicked in either direction.
					if (v.getTag().toString().equals("settingCommercialBanners")) {
						if (!CommonBase.HasPrime()) {
							FrameLayout flo_setting_system_disable_ads = (FrameLayout) _View.findViewById(R.id.flo_setting_system_disable_ads);
							flo_setting_system_disable_ads.setVisibility(View.GONE);
						}
					}

				} catch (Exception exceptionOCL) {
					// Any failure, such as a view without a tag or a view that is not a
					// ToggleButton, is logged and the click otherwise has no effect.
					CommonBase.DebugLog(null, exceptionOCL);
				}
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated root is kept in _View because the dialog and toggle callbacks look their
		// rows up through it after this method has returned.
		_View = inflater.inflate(R.layout.systemsettings, container, false);
		try {
			TextView txv_startpage = (TextView) _View.findViewById(R.id.txv_startpage);
			// Any stored start mode other than "SOCIAL", including "COMMUNITY" and any unknown
			// value, is shown as the proximity screen.
			txv_startpage.setText(CommonBase.AppSettings.getString("obderixStartMode", "SOCIAL").equals("SOCIAL") ? getActivity().getResources().getString(R.string.startscreen_social_wall) : getActivity().getResources().getString(R.string.startscreen_proximity));

			FrameLayout flo_startpage = (FrameLayout) _View.findViewById(R.id.flo_startpage);
			flo_startpage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(getActivity().getResources().getString(R.string.startscreen_title));
					CharSequence[] choiceList = new CharSequence[] { getActivity().getResources().getString(R.string.startscreen_social_wall), getActivity().getResources().getString(R.string.startscreen_proximity) };

					// The preselected item follows the same rule: index 0 for "SOCIAL", 1 for
					// anything else.
					builder.setSingleChoiceItems(choiceList, CommonBase.AppSettings.getString("obderixStartMode", "SOCIAL").equals("SOCIAL") ? 0 : 1, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							TextView txv_startpage = (TextView) _View.findViewById(R.id.txv_startpage);
							txv_startpage.setText(which == 0 ? getActivity().getResources().getString(R.string.startscreen_social_wall) : getActivity().getResources().getString(R.string.startscreen_proximity));
							// Save the selected option in the preferences
							SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
							// The start mode is written only to the local preferences with a
							// synchronous commit; unlike the toggles it is never posted through
							// ObderixApi.
							editor.putString("obderixStartMode", which == 0 ? "SOCIAL" : "COMMUNITY");
							editor.commit();
						}
					});

					AlertDialog alert = builder.create();
					alert.show();
				}
			});

			FrameLayout flo_setting_system_notifications_blackout = (FrameLayout) _View.findViewById(R.id.flo_setting_system_notifications_blackout);
			flo_setting_system_notifications_blackout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opening the blackout screen is left to the host by content name; nothing
					// happens when the fragment is detached or the host is not a SlidingWrapper.
					if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class) {
						((SlidingWrapper) getActivity()).LoadContent("Blackout");
					}
				}
			});

			TextView txv_metricselected = (TextView) _View.findViewById(R.id.txv_metricselected);
			// With the default false, metric is shown until settingUsMetric has been stored as
			// true.
			txv_metricselected.setText(CommonBase.AppSettings.getBoolean("settingUsMetric", false) ? getActivity().getResources().getString(R.string.settings_measure_us) : _View.getResources().getString(R.string.settings_measure_metric));

			FrameLayout flo_setting_system_metricselect = (FrameLayout) _View.findViewById(R.id.flo_setting_system_metricselect);
			flo_setting_system_metricselect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(getActivity().getResources().getString(R.string.settings_measure_title));
					CharSequence[] choiceList = new CharSequence[] { getActivity().getResources().getString(R.string.settings_measure_metric), getActivity().getResources().getString(R.string.settings_measure_us) };
					// Items are ordered metric then US, so index 1 means US, and the preselection
					// maps a stored true to 1 for the same reason.
					builder.setSingleChoiceItems(choiceList, CommonBase.AppSettings.getBoolean("settingUsMetric", false) ? 1 : 0, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							TextView txv_metricselected = (TextView) _View.findViewById(R.id.txv_metricselected);
							txv_metricselected.setText((which == 1) ? getActivity().getResources().getString(R.string.settings_measure_us) : _View.getResources().getString(R.string.settings_measure_metric));

							// Save the selected option in the preferences
							AsyncSettingsUpdate updater = new AsyncSettingsUpdate();
							// On which 1 is US and 0 is Metric
							updater.execute("settingUsMetric", which == 1 ? "1" : "0");
						}
					});

					AlertDialog alert = builder.create();
					alert.show();
				}
			});
			
			TextView txv_imageloadingselected = (TextView) _View.findViewById(R.id.txv_imageloadingselected);
			// With the default false, automatic loading is shown until settingImageHighLoading has
			// been stored as true.
			txv_imageloadingselected.setText((CommonBase.AppSettings.getBoolean("settingImageHighLoading", false)) ? _View.getResources().getString(R.string.setting_picture_loading_full) : _View.getResources().getString(R.string.setting_picture_loading_auto));
			FrameLayout flo_setting_system_imageloadingselect = (FrameLayout) _View.findViewById(R.id.flo_setting_system_imageloadingselect);
			flo_setting_system_imageloadingselect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(getActivity().getResources().getString(R.string.setting_picture_loading_title));
					CharSequence[] choiceList = new CharSequence[] { getActivity().getResources().getString(R.string.setting_picture_loading_auto), getActivity().getResources().getString(R.string.setting_picture_loading_full) };
					builder.setSingleChoiceItems(choiceList, CommonBase.AppSettings.getBoolean("settingImageHighLoading", false) ? 1 : 0, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							TextView txv_imageloadingselected = (TextView) _View.findViewById(R.id.txv_imageloadingselected);
							txv_imageloadingselected.setText((which == 1) ? _View.getResources().getString(R.string.setting_picture_loading_full) : _View.getResources().getString(R.string.setting_picture_loading_auto));
							AsyncSettingsUpdate updater = new AsyncSettingsUpdate();
							// Index 0 (auto) or 1 (full) is sent as "0" or "1", which
							// AsyncSettingsUpdate turns into false or true, matching the boolean
							// read when the screen is built.
							updater.execute("settingImageHighLoading", String.valueOf(which));
						}
					});
					
					AlertDialog alert = builder.create();
					alert.show();
				}
			});
			
			FrameLayout flo_setting_system_disable_ads = (FrameLayout) _View.findViewById(R.id.flo_setting_system_disable_ads);
			// Without HasPrime the disable-ads row is hidden while banners are on, which is the
			// default; it is only visible with HasPrime or after banners were stored as off.
			if (!CommonBase.HasPrime() && CommonBase.AppSettings.getBoolean("settingCommercialBanners", true)) {
				flo_setting_system_disable_ads.setVisibility(View.GONE);
			}

			ToggleButton tgl_system_privacy_show_location = (ToggleButton) _View.findViewById(R.id.tgl_system_privacy_show_location);
			ToggleButton tgl_setting_system_privacy_visitors = (ToggleButton) _View.findViewById(R.id.tgl_setting_system_privacy_visitors);
			ToggleButton tgl_setting_system_notifications_message = (ToggleButton) _View.findViewById(R.id.tgl_setting_system_notifications_message);
			ToggleButton tgl_setting_system_notifications_email = (ToggleButton) _View.findViewById(R.id.tgl_setting_system_notifications_email);
			ToggleButton tgl_setting_system_notifications_only_sender = (ToggleButton) _View.findViewById(R.id.tgl_setting_system_notifications_only_sender);
			ToggleButton tgl_setting_system_newsletter = (ToggleButton) _View.findViewById(R.id.tgl_setting_system_newsletter);
			ToggleButton tgl_setting_system_newsletter_third_party = (ToggleButton) _View.findViewById(R.id.tgl_setting_system_newsletter_third_party);
			ToggleButton tgl_setting_system_notifications_contacts = (ToggleButton) _View.findViewById(R.id.tgl_setting_system_notifications_contacts);
			ToggleButton tgl_setting_system_tones_receive = (ToggleButton) _View.findViewById(R.id.tgl_setting_system_tones_receive);
			ToggleButton tgl_setting_system_tones_send = (ToggleButton) _View.findViewById(R.id.tgl_setting_system_tones_send);
			ToggleButton tgl_setting_system_tones_recording = (ToggleButton) _View.findViewById(R.id.tgl_setting_system_tones_recording);
			ToggleButton tgl_setting_system_display_always_on = (ToggleButton) _View.findViewById(R.id.tgl_setting_system_display_always_on);
			ToggleButton tgl_setting_system_privacy_pinlock = (ToggleButton) _View.findViewById(R.id.tgl_setting_system_privacy_pinlock);
			ToggleButton tgl_setting_system_disable_ads = (ToggleButton) _View.findViewById(R.id.tgl_setting_system_disable_ads);
			ToggleButton tgl_setting_system_notifications_vouchersonstart = (ToggleButton) _View.findViewById(R.id.tgl_setting_system_notifications_vouchersonstart);
			ToggleButton tgl_setting_system_wallprofileupdate = (ToggleButton) _View.findViewById(R.id.tgl_setting_system_wallprofileupdate);
			ToggleButton tgl_double_tiles = (ToggleButton) _View.findViewById(R.id.tgl_double_tiles);

			// Each tag is the setting key used for the server call, for Settings_2 and for the
			// preference, so changing a tag changes which stored setting the toggle reads and
			// writes.
			tgl_system_privacy_show_location.setTag("settingShowCurrentLocation");
			tgl_setting_system_privacy_visitors.setTag("settingShowVisitors");
			tgl_setting_system_notifications_message.setTag("settingPushVoice");
			tgl_setting_system_notifications_email.setTag("settingPushEmails");
			tgl_setting_system_notifications_only_sender.setTag("settingInvisiblePushMessage");
			tgl_setting_system_newsletter.setTag("settingSubscribeNewsletter");
			tgl_setting_system_newsletter_third_party.setTag("settingThirdPartyEmails");
			tgl_setting_system_notifications_contacts.setTag("settingPushCheckinsContacts");
			tgl_setting_system_tones_receive.setTag("settingSoundReceive");
			tgl_setting_system_tones_send.setTag("settingSoundSend");
			tgl_setting_system_tones_recording.setTag("settingSoundBegin");
			tgl_setting_system_display_always_on.setTag("settingScreensaver");
			tgl_setting_system_privacy_pinlock.setTag("settingPinProtection");
			tgl_setting_system_disable_ads.setTag("settingCommercialBanners");
			tgl_setting_system_notifications_vouchersonstart.setTag("settingVouchersOnStart");
			tgl_setting_system_wallprofileupdate.setTag("settingWall_profileupload");
			tgl_double_tiles.setTag("settingDoubleTiles");

			tgl_system_privacy_show_location.setOnClickListener(toggleClick);
			tgl_setting_system_privacy_visitors.setOnClickListener(toggleClick);
			tgl_setting_system_notifications_message.setOnClickListener(toggleClick);
			tgl_setting_system_notifications_email.setOnClickListener(toggleClick);
			tgl_setting_system_notifications_only_sender.setOnClickListener(toggleClick);
			tgl_setting_system_newsletter.setOnClickListener(toggleClick);
			tgl_setting_system_newsletter_third_party.setOnClickListener(toggleClick);
			tgl_setting_system_notifications_contacts.setOnClickListener(toggleClick);
			tgl_setting_system_tones_receive.setOnClickListener(toggleClick);
			tgl_setting_system_tones_send.setOnClickListener(toggleClick);
			tgl_setting_system_tones_recording.setOnClickListener(toggleClick);
			tgl_setting_system_display_always_on.setOnClickListener(toggleClick);
			tgl_setting_system_privacy_pinlock.setOnClickListener(toggleClick);
			tgl_setting_system_disable_ads.setOnClickListener(toggleClick);
			tgl_setting_system_notifications_vouchersonstart.setOnClickListener(toggleClick);
			tgl_setting_system_wallprofileupdate.setOnClickListener(toggleClick);
			tgl_double_tiles.setOnClickListener(toggleClick);

			// These values come from Settings_2 as strings. A missing key makes toString throw,
			// which skips the rest of this setup and still returns the view as wired so far.
			// Location is checked on "false" because of its inverted meaning.
			tgl_system_privacy_show_location.setChecked(CommonBase.Settings_2.get("settingShowCurrentLocation").toString().equals("false"));
			tgl_setting_system_privacy_visitors.setChecked(CommonBase.Settings_2.get("settingShowVisitors").toString().equals("true"));
			tgl_setting_system_notifications_message.setChecked(CommonBase.Settings_2.get("settingPushVoice").toString().equals("true"));
			tgl_setting_system_notifications_email.setChecked(CommonBase.Settings_2.get("settingPushEmails").toString().equals("true"));
			tgl_setting_system_notifications_only_sender.setChecked(CommonBase.Settings_2.get("settingInvisiblePushMessage").toString().equals("true"));
			tgl_setting_system_newsletter.setChecked(CommonBase.Settings_2.get("settingSubscribeNewsletter").toString().equals("true"));
			tgl_setting_system_newsletter_third_party.setChecked(CommonBase.Settings_2.get("settingThirdPartyEmails").toString().equals("true"));
			tgl_setting_system_notifications_contacts.setChecked(CommonBase.Settings_2.get("settingPushCheckinsContacts").toString().equals("true"));
			tgl_setting_system_tones_receive.setChecked(CommonBase.Settings_2.get("settingSoundReceive").toString().equals("true"));
			tgl_setting_system_tones_send.setChecked(CommonBase.Settings_2.get("settingSoundSend").toString().equals("true"));
			tgl_setting_system_tones_recording.setChecked(CommonBase.Settings_2.get("settingSoundBegin").toString().equals("true"));
			tgl_setting_system_display_always_on.setChecked(CommonBase.Settings_2.get("settingScreensaver").toString().equals("true"));
			// These five are read from the local preferences, each with its own default;
			// AsyncSettingsUpdate keeps them current because it writes every key there as a
			// boolean.
			tgl_setting_system_privacy_pinlock.setChecked(CommonBase.AppSettings.getBoolean("settingPinProtection", false));
			tgl_setting_system_disable_ads.setChecked(CommonBase.AppSettings.getBoolean("settingCommercialBanners", true));
			tgl_setting_system_notifications_vouchersonstart.setChecked(CommonBase.AppSettings.getBoolean("settingVouchersOnStart", true));
			tgl_setting_system_wallprofileupdate.setChecked(CommonBase.AppSettings.getBoolean("settingWall_profileupload", true));
			tgl_double_tiles.setChecked(CommonBase.AppSettings.getBoolean("settingDoubleTiles", false));

			// Each section pairs its header frame with its body layout through a CollapsableBox;
			// the instances are not kept in fields.
			new CollapsableBox(getActivity(), (FrameLayout) _View.findViewById(R.id.flo_setting_system_pinlock), ((LinearLayout) _View.findViewById(R.id.llo_setting_system_pinlock)), true);
			new CollapsableBox(getActivity(), (FrameLayout) _View.findViewById(R.id.flo_setting_system_startpage), ((LinearLayout) _View.findViewById(R.id.llo_setting_system_startpage)), true);
			new CollapsableBox(getActivity(), (FrameLayout) _View.findViewById(R.id.flo_setting_system_privacy), ((LinearLayout) _View.findViewById(R.id.llo_setting_system_privacy)), true);
			new CollapsableBox(getActivity(), (FrameLayout) _View.findViewById(R.id.flo_setting_system_notifications), ((LinearLayout) _View.findViewById(R.id.llo_setting_system_notifications)), true);
			new CollapsableBox(getActivity(), (FrameLayout) _View.findViewById(R.id.flo_setting_system_tones), ((LinearLayout) _View.findViewById(R.id.llo_setting_system_tones)), true);
			new CollapsableBox(getActivity(), (FrameLayout) _View.findViewById(R.id.flo_setting_system_display), ((LinearLayout) _View.findViewById(R.id.llo_setting_system_display)), true);
			new CollapsableBox(getActivity(), (FrameLayout) _View.findViewById(R.id.flo_setting_system_metric), ((LinearLayout) _View.findViewById(R.id.llo_setting_system_metric)), true);
			new CollapsableBox(getActivity(), (FrameLayout) _View.findViewById(R.id.flo_setting_system_imageloading), ((LinearLayout) _View.findViewById(R.id.llo_setting_system_imageloading)), true);

			// Without HasPrime the whole PIN section is hidden unless a PIN lock is already on, so
			// a lock that is active can still be switched off.
			if (!CommonBase.HasPrime() && !CommonBase.AppSettings.getBoolean("settingPinProtection", false)) {
				((FrameLayout) _View.findViewById(R.id.flo_setting_system_pinlock)).setVisibility(View.GONE);
				((LinearLayout) _View.findViewById(R.id.llo_setting_system_pinlock)).setVisibility(View.GONE);
			}
		} catch (Exception exceptionOCV) {
			CommonBase.DebugLog("CHANGE-ME", exceptionOCV);
		}
		return _View;
	}

	private android.view.View.OnClickListener toggleClick;

	/**
	 * Rejects edits that would leave a text field outside an inclusive integer range.
	 */
	public class InputFilterMinMax implements InputFilter {
		private int min, max;

		public InputFilterMinMax(int min, int max) {
			this.min = min;
			this.max = max;
		}

		/**
		 * Bounds given as text must parse as integers; otherwise the NumberFormatException from
		 * parseInt reaches the caller.
		 */
		public InputFilterMinMax(String min, String max) {
			this.min = Integer.parseInt(min);
			this.max = Integer.parseInt(max);
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			try {
				// The candidate is the existing text with the inserted text placed at the edit
				// position. For example, min 1, max 12, dest "1" and source "5" gives 15, which is
				// rejected. Text that does not parse, such as an empty result, is rejected too.
				int input = Integer.parseInt(dest.subSequence(0, dstart).toString() + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length()).toString());
				// Returning null keeps the edit as typed, while the empty string returned below
				// drops the inserted text.
				if (isInRange(min, max, input)) {
					return null;
				}
			} catch (NumberFormatException nfe) {
			}
			return "";
		}

		/**
		 * The bounds may come in either order: with a of 12 and b of 1, b > a is false, so c must
		 * lie between 1 and 12 inclusive.
		 */
		private boolean isInRange(int a, int b, int c) {
			return b > a ? c >= a && c <= b : c >= b && c <= a;
		}
	}

	/*
	 * Async task to process settings update
	 */
	public class AsyncSettingsUpdate extends AsyncTask {
		@Override
		protected Object doInBackground(Object... args) {
			try {
				ObderixApi.PostSettings(args[0].toString(), args[1].toString());
				CommonBase.Settings_2.put(args[0].toString(), (args[1].toString().equals("1") ? "true" : "false"));

				// Save the selected option in the preferences
				SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
				editor.putBoolean(args[0].toString(), (args[1].toString().equals("1") ? true : false));
				editor.commit();
			} catch (Exception ex) {
				CommonBase.DebugLog(null, ex);
			}
			// The result is not read; onPostExecute only hides the progress bar.
			return false;
		}

		@Override
		protected void onPreExecute() {
			if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class) {
				((SlidingWrapper) getActivity()).ShowProgressBar();
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			try {
				if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class) {
					((SlidingWrapper) getActivity()).HideProgressBar();
				}
			} catch (Exception e) {
				CommonBase.DebugLog("SystemSettings", e);
			}
		}
	}

	@Override
	public ActionBarSettings GetActionBarSettings() {
		ActionBarSettings abs = new ActionBarSettings(ActionBarSettings.ActionBarSetting.BACK, getResources().getString(R.string.settings_system));
		abs.setActionBarButtonPressListener(new ActionBarSettings.ActionBarButtonPressListener() {
			@Override
			public void onActionBarButtonPressed(ActionBarSettings.ActionBarButton button) {
				if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class) {
					((SlidingWrapper) getActivity()).LoadContent("MyProfile", true, null);
				}
			}
		});
		return abs;
	}
}
