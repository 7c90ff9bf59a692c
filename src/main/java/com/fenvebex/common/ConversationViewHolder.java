package com.fenvebex.common;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds the child views of one conversation row (or section header) of the chat lists, and the
 * id of the profile the row shows.
 */
public class ConversationViewHolder extends View
{
	public ImageView imgViewProfile;
	public TextView txtLastMessageDate;
	public TextView txtLastMessage;
	public TextView txtViewName;
	public TextView txtLastMessageStatus;
	public FrameLayout floBubble;
	public TextView txtNewMessageCount;
	public ImageView imvFollow;
	public ImageView imvLastStamp;
	public ImageView imvOnline;
	public int lastPosition;
	public String profileId;

	public ConversationViewHolder(Context ctx)
	{
		super(ctx);
	}
}
