package com.fenvebex.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvebex.controls.CommonDialogButton;
import com.fenvebex.controls.CommonDialogButton.DialogButton;
import com.fenvebex.controls.CommonDialogButton.DialogButtonPosition;
import com.fenvebex.views.R;

/**
 * A dialog fragment with a title, an optional icon (0 = none) and a message. It asks Yes/No, or
 * shows an OK button, or is a notice without buttons that closes itself after autoCloseMs.
 * A button press hands the fragment to that button's listener, then closes it. Made anew by
 * the system (a turn of the screen), it closes at once.
 */
public class CommonDialogFragment extends DialogFragment
{
	public interface ButtonListener
	{
		void onClicked(DialogFragment d);
	}

	/**
	 * Carries any object from the caller to its listeners.
	 */
	public Object TagObject = null;

	private String _Title;
	private int _IconRes;
	private String _Message;
	private boolean _YesNo;
	private boolean _Ok;
	private int _AutoCloseMs;
	private ButtonListener _YesListener = null;
	private ButtonListener _NoListener = null;
	private ButtonListener _OkListener = null;

	/**
	 * For the system, which makes the dialog anew from saved state; onCreate then closes it.
	 */
	public CommonDialogFragment()
	{
	}

	/**
	 * A Yes/No question.
	 */
	public CommonDialogFragment(String title, int iconRes, String message)
	{
		this(title, iconRes, message, true, false, 0);
	}

	/**
	 * Yes/No when yesNo is true; a notice without buttons otherwise.
	 */
	public CommonDialogFragment(String title, int iconRes, String message, boolean yesNo, int autoCloseMs)
	{
		this(title, iconRes, message, yesNo, false, autoCloseMs);
	}

	/**
	 * autoCloseMs above 0 closes the dialog after that many milliseconds.
	 */
	public CommonDialogFragment(String title, int iconRes, String message, boolean yesNo, boolean ok, int autoCloseMs)
	{
		_Title = title;
		_IconRes = iconRes;
		_Message = message;
		_YesNo = yesNo;
		_Ok = ok;
		_AutoCloseMs = autoCloseMs;
	}

	public void setOnButtonYesListener(ButtonListener listener)
	{
		_YesListener = listener;
	}

	public void setOnButtonNoListener(ButtonListener listener)
	{
		_NoListener = listener;
	}

	public void setOnButtonOkListener(ButtonListener listener)
	{
		_OkListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Made anew from saved state: its text and listeners were the caller's and are gone.
		if (savedInstanceState != null)
		{
			setShowsDialog(false);
			dismissAllowingStateLoss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.commondialog);

		TextView title = (TextView)dialog.findViewById(R.id.txv_commondialog_title);
		title.setText(_Title);
		if (_Title == null || _Title.equals("")) title.setVisibility(View.GONE);
		if (_IconRes != 0)
		{
			ImageView icon = (ImageView)dialog.findViewById(R.id.imv_commondialog_icon);
			icon.setImageResource(_IconRes);
			icon.setVisibility(View.VISIBLE);
		}
		((TextView)dialog.findViewById(R.id.txv_commondialog_message)).setText(_Message);

		LinearLayout row = (LinearLayout)dialog.findViewById(R.id.llo_commondialog_buttons);
		if (_YesNo)
		{
			AddButton(row, DialogButton.NO, _NoListener);
			AddButton(row, DialogButton.YES, _YesListener);
		}
		if (_Ok) AddButton(row, DialogButton.OKAY, _OkListener);

		if (_AutoCloseMs > 0)
		{
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (isAdded()) dismissAllowingStateLoss();
				}
			}, _AutoCloseMs);
		}
		return dialog;
	}

	private void AddButton(LinearLayout row, DialogButton type, final ButtonListener listener)
	{
		CommonDialogButton b = new CommonDialogButton(getActivity(), type, DialogButtonPosition.CENTER);
		row.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		b.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (listener != null) listener.onClicked(CommonDialogFragment.this);
				if (isAdded()) dismiss();
			}
		});
	}
}
