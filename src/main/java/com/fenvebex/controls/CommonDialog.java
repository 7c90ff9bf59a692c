package com.fenvebex.controls;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvebex.views.R;

/**
 * A dialog with a title, a message and up to three buttons. A press on a button hands the dialog
 * and the button to the ButtonListener, then closes the dialog.
 */
public class CommonDialog extends Dialog
{
	public interface ButtonListener
	{
		void onClicked(Dialog d, CommonDialogButton b);
	}

	private ButtonListener _ButtonListener = null;

	public CommonDialog(Context ctx, String title, String message)
	{
		super(ctx);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.commondialog);
		((TextView)findViewById(R.id.txv_commondialog_title)).setText(title);
		((TextView)findViewById(R.id.txv_commondialog_message)).setText(message);
	}

	/**
	 * Any of the three may be null. The buttons are laid out by their position, and buttons of
	 * the same position in the order given.
	 */
	public void SetButtons(CommonDialogButton b1, CommonDialogButton b2, CommonDialogButton b3)
	{
		LinearLayout row = (LinearLayout)findViewById(R.id.llo_commondialog_buttons);
		row.removeAllViews();
		CommonDialogButton[] buttons = { b1, b2, b3 };
		for (CommonDialogButton.DialogButtonPosition pos : CommonDialogButton.DialogButtonPosition.values())
		{
			for (final CommonDialogButton b : buttons)
			{
				if (b == null || b.Position != pos) continue;
				row.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
				b.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						onButtonClicked(b);
					}
				});
			}
		}
	}

	public void setOnButtonListener(ButtonListener listener)
	{
		_ButtonListener = listener;
	}

	public void Show()
	{
		show();
	}

	protected void onButtonClicked(CommonDialogButton b)
	{
		if (_ButtonListener != null) _ButtonListener.onClicked(this, b);
		dismiss();
	}
}
