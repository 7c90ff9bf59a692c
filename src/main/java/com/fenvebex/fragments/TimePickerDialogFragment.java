/*
 * Builds a TimePickerDialog seeded with the current hour and minute and the device's 12- or
 * 24-hour preference, with this fragment as its callback. onTimeSet then forwards the chosen
 * values to whatever listener was registered through setDialogResultListener.
 */
package com.fenvebex.fragments;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Lets the user pick an hour and a minute, starting at the current time, and hands the picked
 * time to the DialogResultListener.
 */
public class TimePickerDialogFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener
{
	public interface DialogResultListener
	{
		void onDialogResult(int hour, int minute);
	}

	private Fragment _Parent;
	/**
	 * Null until setDialogResultListener is called. While it is null, a confirmed time is dropped
	 * without notice.
	 */
	private DialogResultListener _DialogResultListener = null;

	public TimePickerDialogFragment()
	{
	}

	public TimePickerDialogFragment(Fragment parent)
	{
		_Parent = parent;
	}

	public void setDialogResultListener(DialogResultListener listener)
	{
		_DialogResultListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Calendar now = Calendar.getInstance();
		// HOUR_OF_DAY runs from 0 to 23. At 3 pm the dialog opens on hour 15, shown as 3 PM or as
		// 15 depending on the device setting.
		return new TimePickerDialog(getActivity(), this, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE),
				DateFormat.is24HourFormat(getActivity()));
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute)
	{
		if (_DialogResultListener != null) _DialogResultListener.onDialogResult(hourOfDay, minute);
	}
}
