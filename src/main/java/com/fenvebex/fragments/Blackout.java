/*
 * Screen fragment for the push blackout window, with an on/off toggle and start and stop times
 * chosen in time pickers. The stored values are read from CommonBase.Settings_2, parsed into the
 * static hour and minute fields and shown as HH:mm labels. This happens once in onCreateView and
 * again on every show through LoadData, which needs _View to be inflated already. The toggle posts
 * its state at once through toggleClick. Picked times stay only in the static fields until the
 * action bar button sends times and toggle to ObderixApi on a worker thread, writes them back to
 * Settings_2 and closes the screen.
 */
package com.fenvebex.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.common.ParamizedRunnable;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Blackout extends BaseFragment {
	/**
	 * Root view built in onCreateView; LoadData and the picker callbacks find their controls
	 * through it.
	 */
	private View _View;

	private int _Current_Dialog = 0;

	/* initialize member variables */
	private static Integer _Blackout_Start_Hour = 0;
	/**
	 * The four time fields are static, so all instances of this fragment share them and they keep
	 * their values when the fragment is recreated; the picker callbacks write them and the save
	 * action reads them.
	 */
	private static Integer _Blackout_Start_Minute = 0;
	private final int DIALOG_BLACKOUT_START = 3;
	private static Integer _Blackout_End_Hour = 0;
	private static Integer _Blackout_End_Minute = 0;
	private final int DIALOG_BLACKOUT_END = 4;

	private void LoadData() {
		try
		{
			String settingPushBlackout = CommonBase.Settings_2
					.get("settingPushBlackout").toString();
			String settingPushBlackoutStart = CommonBase.Settings_2
					.get("settingPushBlackoutStart").toString();
			String settingPushBlackoutStop = CommonBase.Settings_2
					.get("settingPushBlackoutStop").toString();

			// Set default Times for Blackout to 00:00
			Date dateStart = new Date();
			Date dateEnd = new Date();
			// Day 1 is set before month 1 (February in java.util.Date) so a current day such as 30
			// cannot roll over into March; only hours and minutes are read afterwards.
			dateStart.setDate(1);
			dateStart.setYear(2000);
			dateStart.setMonth(1);

			// These zeros are what the label shows whenever parsing fails.
			dateStart.setHours(0);
			dateStart.setMinutes(0);
			dateEnd.setDate(1);
			dateEnd.setYear(2000);
			dateEnd.setMonth(1);
			dateEnd.setHours(0);
			dateEnd.setMinutes(0);
			try {
				SimpleDateFormat sdi = null;
				// A value containing Z is read in the ISO form, where the Z is matched as literal
				// text, so the time is taken in the default time zone; any other value is expected
				// in the space-separated form that the save action writes.
				if (settingPushBlackoutStart.contains("Z"))
					sdi = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
				else
					sdi = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				dateStart = sdi.parse(settingPushBlackoutStart);
				// Pins the date part the same way as the defaults; only the hour and minute
				// matter.
				dateStart.setDate(1);
				dateStart.setYear(2000);
				dateStart.setMonth(1);

				_Blackout_Start_Hour = dateStart.getHours();
				_Blackout_Start_Minute = dateStart.getMinutes();
			} catch (ParseException e) {
				// Parsing failed, so _Blackout_Start_Hour and
				// _Blackout_Start_Minute fall back to 00:00 like the label
				_Blackout_Start_Hour = 0;
				_Blackout_Start_Minute = 0;
				CommonBase.DebugLog("Blackout", e);
			}
			try {
				SimpleDateFormat sdi = null;
				if (settingPushBlackoutStop.contains("Z"))
					sdi = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
				else
					sdi = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				dateEnd = sdi.parse(settingPushBlackoutStop);
				dateEnd.setDate(1);
				dateEnd.setYear(2000);
				dateEnd.setMonth(1);

				_Blackout_End_Hour = dateEnd.getHours();
				_Blackout_End_Minute = dateEnd.getMinutes();

			} catch (ParseException e) {
				// Parsing failed, so _Blackout_End_Hour and
				// _Blackout_End_Minute fall back to 00:00 like the label
				_Blackout_End_Hour = 0;
				_Blackout_End_Minute = 0;
				CommonBase.DebugLog("Blackout", e);
			}

			TTFTextView txv_setting_profile_pushblackout_activate_starttime = (TTFTextView) _View
					.findViewById(com.fenvebex.views.R.id.txv_setting_profile_pushblackout_activate_starttime);
			// Zero-pads each part below 10, e.g. 7 hours and 5 minutes give 07:05.
			txv_setting_profile_pushblackout_activate_starttime
					.setText(((dateStart.getHours() < 10) ? "0"
							+ String.valueOf(dateStart.getHours())
							: String.valueOf(dateStart.getHours()))
							+ ":"
							+ ((dateStart.getMinutes() < 10) ? "0"
									+ String.valueOf(dateStart.getMinutes())
									: String.valueOf(dateStart.getMinutes())));
			TTFTextView txv_setting_profile_pushblackout_activate_stoptime = (TTFTextView) _View
					.findViewById(com.fenvebex.views.R.id.txv_setting_profile_pushblackout_activate_stoptime);
			txv_setting_profile_pushblackout_activate_stoptime
					.setText(((dateEnd.getHours() < 10) ? "0"
							+ String.valueOf(dateEnd.getHours()) : String
							.valueOf(dateEnd.getHours()))
							+ ":"
							+ ((dateEnd.getMinutes() < 10) ? "0"
									+ String.valueOf(dateEnd.getMinutes())
									: String.valueOf(dateEnd.getMinutes())));

			ToggleButton tgl_setting_profile_pushblackout_activate = (ToggleButton) _View
					.findViewById(com.fenvebex.views.R.id.tgl_setting_profile_pushblackout_activate);
			// The tag carries the settings key that toggleClick posts and stores under.
			tgl_setting_profile_pushblackout_activate
					.setTag("settingPushBlackout");
			tgl_setting_profile_pushblackout_activate
					.setOnClickListener(toggleClick);
			// The toggle is checked only when the stored value is exactly "true", the value written
			// by toggleClick and by the save action.
			tgl_setting_profile_pushblackout_activate
					.setChecked((settingPushBlackout.equals("true")) ? true
							: false);

		} catch (Exception e) {
			// Any other exception is logged and ends the update midway, so the controls after the
			// failing step keep what they showed before.
			CommonBase.DebugLog("Blackout", e);
		}
	}

	@Override
	public void onShow() {
		// Re-reads the settings on each show so the screen reflects values stored since the view
		// was built.
		LoadData();
	}

	@Override
	public void onHide() {

	}

	@Override
	public void onFirstShow() {
		// The first show runs the same refresh, after onCreateView has already parsed the settings
		// once.
		onShow();
	}

	/**
	 * Button Onclick functions
	 */
	private View.OnClickListener toggleClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {

				// The progress bar appears only when the host class is exactly SlidingWrapper; the
				// getClass comparison does not match a subclass.
				if (getActivity() != null
						&& getActivity().getClass() == SlidingWrapper.class)
					((SlidingWrapper) getActivity()).ShowProgressBar();

				// The network post and the preference writes run off the UI thread; the clicked
				// view is handed to the runnable as its argument.
				new Thread(new ParamizedRunnable(v) {
					@Override
					public void run() {
						View v = (View) Argument;
						// The server gets 1 or 0, while the local copy gets true or false, the
						// form that LoadData checks for.
						ObderixApi.PostSettings(v.getTag().toString(),
								((ToggleButton) v).isChecked() ? "1" : "0");
						CommonBase.Settings_2.put(v.getTag().toString(),
								((ToggleButton) v).isChecked() ? "true" : "false");
						SharedPreferences.Editor editor = CommonBase.AppSettings
								.edit();
						// The same key is stored twice: as "true"/"false" in Settings_2 and as a boolean
						// in AppSettings.
						editor.putBoolean(v.getTag().toString(),
								((ToggleButton) v).isChecked());
						// commit writes synchronously, which here blocks only the worker thread.
						editor.commit();
						// The activity is read once into a local, so the null check and the
						// runOnUiThread call use the same object even if the fragment detaches in
						// the meantime.
						final Activity activity = getActivity();
						if (activity != null)
						activity.runOnUiThread(new Runnable() {
							public void run() {
								// The host is checked again on the UI thread because it may have
								// changed while the request ran.
								if (getActivity() != null
										&& getActivity().getClass() == SlidingWrapper.class)
									((SlidingWrapper) getActivity())
											.HideProgressBar();
							}
						});
					}
				}).start();

			} catch (Exception e) {
				CommonBase.DebugLog("Blackout", e);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		/** Inflate the layout for this fragment */
		_View = inflater.inflate(R.layout.blackout, container, false);
		try {

			String settingPushBlackout = CommonBase.Settings_2
					.get("settingPushBlackout").toString();
			String settingPushBlackoutStart = CommonBase.Settings_2
					.get("settingPushBlackoutStart").toString();
			String settingPushBlackoutStop = CommonBase.Settings_2
					.get("settingPushBlackoutStop").toString();
			// Same defaults and parsing as LoadData, except that a failed parse here leaves the
			// static fields as they were instead of zeroing them.
			Date dateStart = new Date(), dateEnd = new Date();
			dateStart.setDate(1);
			dateStart.setYear(2000);
			dateStart.setMonth(1);

			dateStart.setHours(0);
			dateStart.setMinutes(0);
			dateEnd.setDate(1);
			dateEnd.setYear(2000);
			dateEnd.setMonth(1);
			dateEnd.setHours(0);
			dateEnd.setMinutes(0);
			try {
				SimpleDateFormat sdi = null;
				if (settingPushBlackoutStart.contains("Z"))
					sdi = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
				else
					sdi = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				dateStart = sdi.parse(settingPushBlackoutStart);
				dateStart.setDate(1);
				dateStart.setYear(2000);
				dateStart.setMonth(1);

				_Blackout_Start_Hour = dateStart.getHours();
				_Blackout_Start_Minute = dateStart.getMinutes();
			} catch (ParseException e) {
				// On failure the start label still shows 00:00 from the defaults, while the static
				// start fields keep their earlier values.
				CommonBase.DebugLog("Blackout", e);
			}
			try {
				SimpleDateFormat sdi = null;
				if (settingPushBlackoutStop.contains("Z"))
					sdi = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
				else
					sdi = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				dateEnd = sdi.parse(settingPushBlackoutStop);
				dateEnd.setDate(1);
				dateEnd.setYear(2000);
				dateEnd.setMonth(1);

				_Blackout_End_Hour = dateEnd.getHours();
				_Blackout_End_Minute = dateEnd.getMinutes();

			} catch (ParseException e) {
				// Parsing failed, so _Blackout_End_Hour and
				// _Blackout_End_Minute keep their previous values
				CommonBase.DebugLog("Blackout", e);
			}

			/* ToggleButton Connected to Layout Control */
			ToggleButton tgl_setting_profile_pushblackout_activate = (ToggleButton) _View
					.findViewById(com.fenvebex.views.R.id.tgl_setting_profile_pushblackout_activate);
			tgl_setting_profile_pushblackout_activate
					.setTag("settingPushBlackout");
			tgl_setting_profile_pushblackout_activate
					.setOnClickListener(toggleClick);
			// Checked only for the exact string true, as in LoadData.
			tgl_setting_profile_pushblackout_activate
					.setChecked((settingPushBlackout.equals("true")) ? true
							: false);
			FrameLayout flo_setting_profile_pushblackout_activate_starttime = (FrameLayout) _View
					.findViewById(com.fenvebex.views.R.id.flo_setting_profile_pushblackout_activate_starttime);
			FrameLayout flo_setting_profile_pushblackout_activate_stoptime = (FrameLayout) _View
					.findViewById(com.fenvebex.views.R.id.flo_setting_profile_pushblackout_activate_stoptime);

			TTFTextView txv_setting_profile_pushblackout_activate_starttime = (TTFTextView) _View
					.findViewById(com.fenvebex.views.R.id.txv_setting_profile_pushblackout_activate_starttime);
			txv_setting_profile_pushblackout_activate_starttime
					.setText(((dateStart.getHours() < 10) ? "0"
							+ String.valueOf(dateStart.getHours())
							: String.valueOf(dateStart.getHours()))
							+ ":"
							+ ((dateStart.getMinutes() < 10) ? "0"
									+ String.valueOf(dateStart.getMinutes())
									: String.valueOf(dateStart.getMinutes())));
			TTFTextView txv_setting_profile_pushblackout_activate_stoptime = (TTFTextView) _View
					.findViewById(com.fenvebex.views.R.id.txv_setting_profile_pushblackout_activate_stoptime);
			txv_setting_profile_pushblackout_activate_stoptime
					.setText(((dateEnd.getHours() < 10) ? "0"
							+ String.valueOf(dateEnd.getHours()) : String
							.valueOf(dateEnd.getHours()))
							+ ":"
							+ ((dateEnd.getMinutes() < 10) ? "0"
									+ String.valueOf(dateEnd.getMinutes())
									: String.valueOf(dateEnd.getMinutes())));

			// Tapping the start row opens a time picker; its result updates the static start
			// fields and the label, and nothing is sent until the save action.
			flo_setting_profile_pushblackout_activate_starttime
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							TimePickerDialogFragment.DialogResultListener dlgResult = new TimePickerDialogFragment.DialogResultListener() {
								public void onDialogResult(int hour, int minute) {
									_Blackout_Start_Hour = hour;
									_Blackout_Start_Minute = minute;
									// The label is looked up again through _View because this
									// callback runs later, when the dialog returns a result.
									TextView txv_setting_profile_pushblackout_activate_starttime = (TTFTextView) _View
											.findViewById(com.fenvebex.views.R.id.txv_setting_profile_pushblackout_activate_starttime);
									txv_setting_profile_pushblackout_activate_starttime
											.setText(((_Blackout_Start_Hour < 10) ? "0"
													+ _Blackout_Start_Hour
															.toString()
													: _Blackout_Start_Hour
															.toString())
													+ ":"
													+ ((_Blackout_Start_Minute < 10) ? "0"
															+ _Blackout_Start_Minute
																	.toString()
															: _Blackout_Start_Minute
																	.toString()));
								}
							};
							// The fragment is passed to the dialog, and the picked time comes back
							// through the listener set on the next line.
							TimePickerDialogFragment dlg = new TimePickerDialogFragment(
									Blackout.this);
							dlg.setDialogResultListener(dlgResult);
							dlg.show(getFragmentManager(), "timePicker");
						}
					});

			// Same flow as the start row, for the stop time.
			flo_setting_profile_pushblackout_activate_stoptime
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							TimePickerDialogFragment.DialogResultListener dlgResult = new TimePickerDialogFragment.DialogResultListener() {
								public void onDialogResult(int hour, int minute) {
									_Blackout_End_Hour = hour;
									_Blackout_End_Minute = minute;
									TextView txv_setting_profile_pushblackout_activate_stoptime = (TTFTextView) _View
											.findViewById(com.fenvebex.views.R.id.txv_setting_profile_pushblackout_activate_stoptime);
									txv_setting_profile_pushblackout_activate_stoptime
											.setText(((_Blackout_End_Hour < 10) ? "0"
													+ _Blackout_End_Hour
															.toString()
													: _Blackout_End_Hour
															.toString())
													+ ":"
													+ ((_Blackout_End_Minute < 10) ? "0"
															+ _Blackout_End_Minute
																	.toString()
															: _Blackout_End_Minute
																	.toString()));
								}
							};
							TimePickerDialogFragment dlg = new TimePickerDialogFragment(
									Blackout.this);
							dlg.setDialogResultListener(dlgResult);
							dlg.show(getFragmentManager(), "timePicker");
						}
					});

		} catch (Exception e) {
			CommonBase.DebugLog("CHANGE-ME", e);
		}

		// Return the newly created view
		return _View;
	}

	@Override
	public ActionBarSettings GetActionBarSettings() {

		// Builds a BACK bar with the blackout title; the listener below runs the save on any
		// button press without checking which button was pressed.
		ActionBarSettings abs = new ActionBarSettings(ActionBarSettings.ActionBarSetting.BACK,
				getResources().getString(
						R.string.setting_save_config_pushblackout_title));
		abs.setActionBarButtonPressListener(new ActionBarSettings.ActionBarButtonPressListener() {
			@Override
			public void onActionBarButtonPressed(ActionBarSettings.ActionBarButton actionBarButton) {
				try {

					if (getActivity() != null
							&& getActivity().getClass() == SlidingWrapper.class)
						((SlidingWrapper) getActivity()).ShowProgressBar();

					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// Times are sent without zero-padding, e.g. 7 and 5 become 7:5:00;
								// SimpleDateFormat ignores pattern letter counts for fields split
								// by separators, so LoadData can still parse this form when it
								// reads it back.
								ObderixApi.PushBlackout("2001-01-01 "
										+ _Blackout_Start_Hour.toString() + ":"
										+ _Blackout_Start_Minute.toString()
										+ ":00", "2001-01-01 "
										+ _Blackout_End_Hour.toString() + ":"
										+ _Blackout_End_Minute.toString()
										+ ":00");

								// The toggle state is posted along with the times, so saving sends
								// the on/off setting again even though toggleClick already sent
								// it.
								ToggleButton tgl_setting_profile_pushblackout_activate = (ToggleButton) _View
										.findViewById(com.fenvebex.views.R.id.tgl_setting_profile_pushblackout_activate);
								ObderixApi
										.PostSettings(
												"settingPushBlackout",
												tgl_setting_profile_pushblackout_activate
														.isChecked() ? "1" : "0");
								CommonBase.Settings_2.put("settingPushBlackout",
										tgl_setting_profile_pushblackout_activate
												.isChecked() ? "true" : "false");
								// Stores the same strings that were sent, so the next LoadData
								// shows the saved times without asking the server.
								CommonBase.Settings_2.put(
										"settingPushBlackoutStart",
										"2001-01-01 "
												+ _Blackout_Start_Hour
														.toString()
												+ ":"
												+ _Blackout_Start_Minute
														.toString()
												+ ":00");
								CommonBase.Settings_2.put(
										"settingPushBlackoutStop",
										"2001-01-01 "
												+ _Blackout_End_Hour.toString()
												+ ":"
												+ _Blackout_End_Minute
														.toString() + ":00");

								// Back on the UI thread the progress bar is hidden and, for a
								// SlidingWrapper host, the screen is closed; an exception while
								// hiding is logged and does not stop the close.
								getActivity().runOnUiThread(new Runnable() {
									public void run() {
										try {
											if (getActivity() != null
													&& getActivity()
															.getClass() == SlidingWrapper.class)
												((SlidingWrapper) getActivity())
														.HideProgressBar();
										} catch (Exception e) {							
											CommonBase.DebugLog(null, e);
										}
										if (getActivity() != null
												&& getActivity().getClass() == SlidingWrapper.class)
											((SlidingWrapper) getActivity())
													.FinishControl();
									}
								});

							} catch (Exception e) {
								// An exception anywhere above is logged and skips the UI-thread
								// step, so the screen is not closed by this run.
								CommonBase.DebugLog("Blackout", e);
							}
						}
					}).start();

				} catch (Exception e) {
					CommonBase.DebugLog("Blackout", e);
				}
			}
		});

		return abs;

	}
}
