/*
 * Groups one chat message map with its sender profile id, list position and the views that show
 * it. It extends View only so it can be built from a Context, and adds no behaviour of its own.
 */
package com.fenvebex.common;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

public class ChatViewHolder extends View
{
	public HashMap<String, Object> Message;
	public String profileId;
	public TextView txtViewSender;
	public ImageView imgViewSender;
	public LinearLayout lloContent;
	public FrameLayout floprofilearrow;
	public TextView txvViewDateTime;
	public TextView txvViewStatus;
	public ImageView imvInfo;
	/**
	 * The row index this holder was last bound to.
	 */
	public int Position;
	
	public ChatViewHolder(Context ctx) 
	{
		super(ctx);
	}
}
