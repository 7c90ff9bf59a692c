package com.fenvebex.controls;

import android.app.Activity;
import android.app.Dialog;

import com.fenvebex.views.R;

/**
 * Shown when a post of a premium channel is opened without a subscription to it. OK asks for the
 * channel's offers: the listener gets okButton true and the channel id as payload.
 */
public class PremiumChannelDialog extends CommonDialog
{
	public interface ButtonListener
	{
		void onClicked(Dialog dialog, boolean okButton, String payload);
	}

	private ButtonListener _PremiumListener = null;
	private String _ChannelId;

	public PremiumChannelDialog(Activity activity, String channelId, String channelName, String channelInfo)
	{
		super(activity, channelName,
				(channelInfo == null || channelInfo.equals("") ? "" : channelInfo + "\n\n")
				+ activity.getResources().getString(R.string.controls_premium_channel_locked));
		_ChannelId = channelId;
		SetButtons(new CommonDialogButton(activity, CommonDialogButton.DialogButton.CANCEL, CommonDialogButton.DialogButtonPosition.LEFT),
				new CommonDialogButton(activity, CommonDialogButton.DialogButton.OKAY, CommonDialogButton.DialogButtonPosition.RIGHT),
				null);
	}

	public void setOnButtonListener(ButtonListener listener)
	{
		_PremiumListener = listener;
	}

	@Override
	protected void onButtonClicked(CommonDialogButton b)
	{
		if (_PremiumListener != null) _PremiumListener.onClicked(this, b.Type == CommonDialogButton.DialogButton.OKAY, _ChannelId);
		dismiss();
	}
}
