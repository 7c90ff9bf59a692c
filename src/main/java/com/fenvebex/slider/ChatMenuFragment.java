/*
 * Shows the shared conversation list held in CommonBase.ConversationsList inside a slide-out menu,
 * with conversation rows and section header rows drawn by the inner adapter straight from that
 * list's Items. onActivityCreated wires everything in order: it builds the adapter, registers an
 * update callback on the shared list, adds a loading footer, attaches the click, long-press and
 * scroll listeners, loads the first page if the list is empty, and starts a self-repeating
 * auto-refresh every 3 seconds. Scrolling near the end requests another page, and the _Loading
 * flag stays set until the list's updateList callback fires. A tap opens the chat through the
 * sliding wrapper, and a long press asks to delete the conversation, which AsyncDeleteChat does in
 * the background before reloading the list.
 */
package com.fenvebex.slider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvebex.activities.ProfileHost;
import com.fenvebex.common.ChatViewHolder;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ConversationListObject;
import com.fenvebex.common.ConversationObject;
import com.fenvebex.common.ConversationViewHolder;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.fragments.CommonDialogFragment;
import com.fenvebex.views.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class ChatMenuFragment extends ListFragment {

	/**
	 * Created in onActivityCreated. It holds no data of its own and reads
	 * CommonBase.ConversationsList.Items on every call.
	 */
	private ChatMenuAdapter _MenuAdapter;
	private View _View = null;
	private boolean _RefreshMessageCount = false;
	/**
	 * Set by onScroll when a paging request goes out and cleared only by the updateList callback,
	 * so the request is sent once per page and not on every scroll event near the end.
	 */
	private boolean _Loading = false;
	private boolean _Refreshing = false;
	private Date _MyLastSync = null;

	/**
	 * Only read here: while it is false the auto-refresh tick skips Autoupdate but still
	 * reschedules itself.
	 */
	public boolean MenuVisible = false;
	
	/**
	 * Created on the thread that builds the fragment and used only for the auto-refresh loop,
	 * whose pending runnables onDestroyView removes.
	 */
	private final Handler handler = new Handler();
	
	private HashMap<String, Object> _ContextMenuMessage = null;
	
	private FrameLayout _Footer = null;
	
	private ItemSelectListener _ItemSelectListener = null;
	
	public interface ItemSelectListener
	{
		public abstract void onItemSelect(String profileId, String position);
	}
	
	public void setOnItemSelected(ItemSelectListener listener)
	{
		_ItemSelectListener = listener;	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept in _View because onActivityCreated, the footer builder, the empty-state callback
		// and the adapter all take their context or child views from it, so this must run before
		// them.
		_View = inflater.inflate(R.layout.slidemenu_chat_list, null);
		return _View;
	}
	
	@Override
	public void onDestroyView() {
		// Drops every pending runnable, including the auto-refresh chain; without this the loop
		// would keep rescheduling itself after the view is gone.
		handler.removeCallbacksAndMessages(null);
		super.onDestroyView();
	}
	
	/**
	 * Builds the "loading more" footer in code: a full-width row of DisplayPixel(30) height, with
	 * a spinner taking 4 and a label taking 6 of 10 weight units. It is shown while a page loads
	 * and hidden by updateList.
	 */
	private FrameLayout AddFooter()
	{
		FrameLayout flo_footer = new FrameLayout(_View.getContext());
		// A list footer needs AbsListView.LayoutParams, not the generic ViewGroup ones.
		flo_footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, CommonBase.DisplayPixel(30)));
		flo_footer.setId(8888);
			
		LinearLayout llo_footer = new LinearLayout(_View.getContext());
		llo_footer.setGravity(Gravity.CENTER);
		llo_footer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		llo_footer.setOrientation(LinearLayout.HORIZONTAL);
		// With a weight sum of 10 and zero widths, weights 4 and 6 split the row 40/60 between
		// spinner and text.
		llo_footer.setWeightSum(10);
		
		LinearLayout.LayoutParams llp_pgr_footer = new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT);
		llp_pgr_footer.gravity = Gravity.RIGHT;
		llp_pgr_footer.weight = 4F;
		ProgressBar pgr_footer = new ProgressBar(_View.getContext());
		pgr_footer.setLayoutParams(llp_pgr_footer);
		llo_footer.addView(pgr_footer);
		
		LinearLayout.LayoutParams llp_txv_footer = new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT);
		llp_txv_footer.gravity = Gravity.LEFT;
		llp_txv_footer.weight = 6F;
		TTFTextView txv_footer1 = new TTFTextView(_View.getContext());
		txv_footer1.setGravity(Gravity.LEFT);
		txv_footer1.setTextColor(Color.parseColor("#000000"));
		txv_footer1.setText(R.string.table_footer_loading_more_activities);
		txv_footer1.setLayoutParams(llp_txv_footer);
		txv_footer1.setPadding(0, CommonBase.DisplayPixel(5), 0, CommonBase.DisplayPixel(5));
		llo_footer.addView(txv_footer1);
		
		flo_footer.addView(llo_footer);
		
		return flo_footer;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The activity supplies the row inflater and the view context builds the holders.
        _MenuAdapter = new ChatMenuAdapter(getActivity(), _View.getContext());
        
        // The shared list gets this fragment's context and a callback registered under the key
        // "ChatMenuFragment".
        CommonBase.ConversationsList.setCurrentContext(_View.getContext());        
        CommonBase.ConversationsList.setOnConversationUpdateCallback("ChatMenuFragment", new ConversationListObject.ConversationUpdateCallback() {
			
			@Override
			public void updateList() {
				// Ends any load: it redraws rows from the updated Items, hides the footer and
				// clears _Loading so the next scroll to the end can page again.
				_MenuAdapter.notifyDataSetChanged();
				_Footer.setVisibility(View.GONE);
				_Loading = false;
			}

			@Override
			public void showLoading() {
			}

			@Override
			public void hideLoading() {
			}
			
			@Override
			public void showEmpty(boolean isEmpty) {
		           // Toggles the empty-state placeholder in the fragment layout according to the
		           // flag passed in.
		           FrameLayout flo_empty = (FrameLayout) _View.findViewById(R.id.flo_empty);
			        flo_empty.setVisibility(isEmpty?View.VISIBLE:View.GONE);			
			}
		});
        
        setListAdapter(_MenuAdapter);
        _Footer = AddFooter();
        // The footer is an extra list row after the adapter's rows, so the scroll listener's
        // totalItemCount counts it too.
        getListView().addFooterView(_Footer);
        
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                try
				{
					// Only conversation rows (view type 0) offer deletion; a long press on a
					// header row just returns true.
					if(_MenuAdapter.getItemViewType(position) == 0)
					{
						ConversationObject conv = CommonBase.ConversationsList.Items.get(position);
						FragmentManager fm = getFragmentManager();
						
						// The conversation is attached to the dialog as TagObject so the Yes
						// handler reads it back from the dialog it is given rather than from this
						// closure.
						CommonDialogFragment deleteDialog = new CommonDialogFragment(getResources().getString(R.string.should_delete_all_header), 0, getResources().getString(R.string.should_delete_all_messages));
						deleteDialog.TagObject = conv;
						deleteDialog.setOnButtonYesListener(new CommonDialogFragment.ButtonListener()
						{
							@Override
							public void onClicked(DialogFragment dialog)
							{
								// The dialog closes first, then the delete runs off the main
								// thread; a null TagObject means nothing is deleted.
								dialog.dismiss();
								
								try
								{
									ConversationObject profile = (ConversationObject)((CommonDialogFragment)dialog).TagObject;									
									if(profile != null)
									{
										AsyncDeleteChat deleteTask = new AsyncDeleteChat();
										// The identifier is the task's only parameter;
										// doInBackground reads it as params[0].
										deleteTask.execute(profile.identifier);
									}
								}
								catch (Exception e)
								{
									CommonBase.DebugLog("ChatMenuFragment", e);
								}
							}
						});
						
						deleteDialog.setOnButtonNoListener(new CommonDialogFragment.ButtonListener()
						{
							@Override
							public void onClicked(DialogFragment dialog)
							{
								dialog.dismiss();
							}
						});
						
						deleteDialog.show(fm, "fragment_common");
					}
				}
				catch (Exception e)
				{
					CommonBase.DebugLog("ChatMenuFragment", e);
				}
				
				// Returns true for every row, so the long press counts as handled even when no
				// dialog is shown.
				return true;
			}
		});
        
        // Set OnClickListener
		getListView().setOnItemClickListener(new DrawerItemClickListener());
        
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Image loading pauses while the list moves and resumes 500 ms after it settles,
				// so thumbnails load for rows that stay on screen.
				if(scrollState == SCROLL_STATE_IDLE)
				{
					getListView().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							CommonBase.ImageLoader_2.resume();
						}
					}, 500);
			    }
				else
					CommonBase.ImageLoader_2.pause();
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Fires when the last visible row reaches the second-to-last row. Example: 20 rows
				// including the footer, first visible 12, 7 visible gives 19 >= 19, so a page
				// loads. With fewer than 10 rows nothing is ever requested.
				boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount-1 && totalItemCount >= 10;
				
				if(loadMore==true && !_Loading) {
					_Loading = true;
					_Footer.setVisibility(View.VISIBLE);
					// The paging form of LoadItems. The first load below and the reload after
					// deletion use the (true, false) form instead.
					CommonBase.ConversationsList.LoadItems(false, true);
				}
			}
		});
        
        // Loads only when the shared list is empty; otherwise the items already in CommonBase are
        // shown as they are.
        if (CommonBase.ConversationsList.Items.size() <= 0) {
			CommonBase.ConversationsList.LoadItems(true,false);
		}
        
        // Starts the 3-second refresh chain; each call schedules the next.
        doTheAutoRefresh();
    }
    
    /**
     * Opens a conversation: it marks ConversationsNeedRefresh, packs the profile id, position (as
     * a string), nickname and payload under fixed keys, and asks the sliding wrapper to load
     * "Chat" content with them. Header rows are ignored.
     */
    private class DrawerItemClickListener implements AdapterView.OnItemClickListener 
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            try
    		{
            	if(_MenuAdapter.getItemViewType(position) == 0)
        		{
            		ConversationObject conv = CommonBase.ConversationsList.Items.get(position);
            		
            		CommonBase.ConversationsNeedRefresh = true;
            		HashMap<String, Object> arguments = new HashMap<String, Object>();
            		arguments.put("REFERENCE", "ChatMenu");
            		arguments.put("profileId", conv.identifier);
            		arguments.put("profilePosition", String.valueOf(position));
            		arguments.put("profileNick", conv.nickname);
            		arguments.put("profilePayloads", conv.payload);
            		
            		((SlidingWrapper)CommonBase.SlideWrapper).LoadContent("Chat", arguments);
        		}
            }
    		catch (Exception e)
    		{
    			CommonBase.DebugLog("ChatMenuFragment", e);
    		}
        }
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Builds the menu only for the lst_messages view. Item id 0 is Yes and id 1 is No, the ids
		// onContextItemSelected checks.
		if (v.getId()==R.id.lst_messages) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			menu.setHeaderTitle(getResources().getString(R.string.should_delete_msg));
			menu.add(0, 0, 0, getResources().getString(R.string.yes));
			menu.add(0, 1, 1, getResources().getString(R.string.no));
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		try
		{
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			
	    	ChatViewHolder cv = (ChatViewHolder) info.targetView.getTag();
	    	// Item id 0 is the Yes entry; the row's ChatViewHolder comes from the tag of the
	    	// long-pressed view.
	    	if (item.getItemId() == 0) { // Yes
		    	cv.Message.get("identifier").toString();
	    	}
		}
		catch (Exception e)
		{
			CommonBase.DebugLog("Chat", e);
		}
		
		return true;
	}

	/**
	 * Each tick runs 3000 ms after it is posted and posts the next one after its work. Because the
	 * catch comes before the recursive call, a failing Autoupdate does not stop the chain; only
	 * onDestroyView's removeCallbacksAndMessages does.
	 */
	private void doTheAutoRefresh() {
		handler.postDelayed(new Runnable() {
			public void run() {
				try {
					if (MenuVisible) {
						CommonBase.DebugLog("ChatMenuFragment", "ConversationsList Autoupdate");
						CommonBase.ConversationsList.Autoupdate();
					}
				}
				catch (Exception e)
				{
					CommonBase.DebugLog("ChatMenuFragment", e);
				}
				doTheAutoRefresh();
			}
		}, 3000);
	}
	
	/**
	 * Deletes one conversation by identifier on a worker thread, then reloads the list from the
	 * start on the main thread.
	 */
	public class AsyncDeleteChat extends AsyncTask<Object, Object, Object> {
		
		ChatViewHolder viewHolder = null;
		
		@Override
		protected Object doInBackground(Object... params) {
			try {
				// Errors are logged and swallowed, so onPostExecute reloads the list whether or
				// not the delete succeeded.
				CommonBase.CurrentSync.DeleteChat(params[0].toString(), false);
				CommonBase.LastReceivedMessageDate = new Date();
			}
			catch (Exception e)
			{
				CommonBase.DebugLog("Obderix -> Community", "Error: " + e.getMessage());
			}
			return null;
		}
		
        @Override
        protected void onPreExecute() {
        }
		
		@Override
	    protected void onPostExecute(Object result) {
			try {
				// AsyncTask runs this on the main thread, where the list's update callback can
				// touch views.
				CommonBase.ConversationsList.LoadItems(true,false);
			}
			catch (Exception e) {
				CommonBase.DebugLog(null, e);
			}		
		}
	}
	
	/**
	 * Row count and content come straight from CommonBase.ConversationsList.Items, so the list
	 * must be changed before notifyDataSetChanged is called.
	 */
	public class ChatMenuAdapter extends BaseAdapter {
		
        private static final int TYPE_ITEM = 0;
        private static final int TYPE_SEPARATOR = 1;
        /**
         * Two view types make ListView recycle conversation rows and header rows separately, so a
         * convertView always has the layout of the requested type.
         */
        private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;
        private Activity mActivity;
	    private Context mContext;	
	    
	    public ChatMenuAdapter(Activity activity, Context context)
	    {		    
		    mContext=context;		    
		    mActivity = activity; 
	    }

        @Override
        public int getItemViewType(int position) {
        	try
        	{
        		// Positions outside Items, such as the footer, and any exception fall back to type
        		// 0.
        		if(CommonBase.ConversationsList != null && CommonBase.ConversationsList.Items.size() > position)
        		{
        			// CONVERSATION entries are type 0 (item); any other list type is drawn as a
        			// separator header.
        			return CommonBase.ConversationsList.Items.get(position).type == ConversationObject.ConversationListTypes.CONVERSATION?0:1;
        		}
        	}
        	catch (Exception e) { }
        	
        	return 0;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }
        
		@Override
		public int getCount() {
			return CommonBase.ConversationsList.Items.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflator = mActivity.getLayoutInflater();
			
			int type = getItemViewType(position);
			
			try
			{
				final ConversationViewHolder view;         
				// A fresh row gets a new holder stored as its tag. A recycled item row clears its
				// texts below so fields not set in this pass do not keep another conversation's
				// values.
				if (convertView == null) {
					view = new ConversationViewHolder(mContext);
					
					switch (type) {
			            case TYPE_ITEM:
			            	convertView = inflator.inflate(R.layout.slidemenu_row_chat, null);
			            	
			            	view.imgViewProfile = (ImageView)convertView.findViewById(R.id.profileimage);
				            view.txtLastMessageDate = (TTFTextView)convertView.findViewById(R.id.lastmessagedate);
				            view.txtLastMessage = (TextView)convertView.findViewById(R.id.lastmessage);
				            view.txtViewName = (TTFTextView)convertView.findViewById(R.id.profilename);
				            view.txtLastMessageStatus = (TTFTextView)convertView.findViewById(R.id.lastmessagestatus);
				            view.floBubble = (FrameLayout) convertView.findViewById(R.id.flo_newmessagebubble);
				            view.txtNewMessageCount = (TTFTextView) convertView.findViewById(R.id.txv_newmessagecount);
				            view.imvFollow = (ImageView) convertView.findViewById(R.id.imv_follow);
				            view.imvLastStamp = (ImageView) convertView.findViewById(R.id.imv_laststamp);
				            view.imvOnline = (ImageView) convertView.findViewById(R.id.imv_onlinestate);
				            
				            view.lastPosition = position;
				            
				            convertView.setTag(view);
			                break;
			                
			            case TYPE_SEPARATOR:
			            	convertView = inflator.inflate(R.layout.slidemenu_row_groupheader, null);
			            	
			            	view.txtViewName = (TTFTextView)convertView.findViewById(R.id.row_title);
			            	
			            	convertView.setTag(view);
			                break;
					}
				} else {
		            switch (type) {
		                case TYPE_ITEM:
		                	view = (ConversationViewHolder)convertView.getTag();
			                
			                view.txtViewName.setText("");
			                view.txtLastMessageDate.setText("");
			                view.txtLastMessage.setText("");
			                view.txtLastMessageStatus.setText("");
			                view.txtNewMessageCount.setText("");
			                break;
		                case TYPE_SEPARATOR:
		                	view = (ConversationViewHolder)convertView.getTag();
			                break;
		                default:
		                	view = (ConversationViewHolder)convertView.getTag();
		                	break;
		            }
				}
				
				if(type == TYPE_ITEM)
				{				
					ConversationObject conv = CommonBase.ConversationsList.Items.get(position);
					
					// Only reload the thumbnail when the recycled row showed another profile
					if (view.profileId == null || !view.profileId.equals(conv.identifier))
					{
						CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(conv.identifier, conv.payload, 0, "imagethumb"), view.imgViewProfile);
					}
					// The profile id recorded here lets the next rebind of the same profile skip
					// the image reload. The id on the image view is what its click listener reads.
					view.profileId = conv.identifier;
					view.imgViewProfile.setTag(conv.identifier);
						
						String nickname = conv.nickname;
						// Nicknames longer than 25 characters are cut, so a 30-character name
						// shows its first 25 characters followed by "...".
						if(nickname.length() > 25)
							nickname = nickname.substring(0, 25) + "...";
						view.txtViewName.setText(nickname);
						
						// Preview priority is stamp, then text, then image, video or audio
						// payload, then location. If none match, the preview stays empty.
						if(conv.stampId != null && !conv.stampId.toString().equals("") && !conv.stampId.equals("-1"))
							view.txtLastMessage.setText("(" + getResources().getString(R.string.profile_stamp) + ")");
						else if(conv.textPayload != null && !conv.textPayload.equals(""))
							view.txtLastMessage.setText(conv.textPayload);
						else if(!conv.messagepayload.equals("") && conv.messagepayload.contains("image"))
							view.txtLastMessage.setText(getResources().getString(R.string.last_activity_status_imagemail));
						else if(!conv.messagepayload.equals("") && conv.messagepayload.contains("video"))
							view.txtLastMessage.setText(getResources().getString(R.string.last_activity_status_videomail));
						else if(!conv.messagepayload.equals("") && conv.messagepayload.contains("audio"))
							view.txtLastMessage.setText(getResources().getString(R.string.last_activity_status_voicemail));
						else if(!conv.geo_lat.equals(""))
							view.txtLastMessage.setText(getResources().getString(R.string.last_activity_status_gpsmail));
						
						// message_at is parsed as UTC in "yyyy-MM-dd HH:mm:ss", while output uses
						// the device zone, which is also SimpleDateFormat's default for the time
						// format.
						SimpleDateFormat inputFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						SimpleDateFormat outputDateFormater = new SimpleDateFormat("dd.MM");
						SimpleDateFormat outputTimeFormater = new SimpleDateFormat("HH:mm");
						
						inputFormater.setTimeZone(TimeZone.getTimeZone("UTC"));

						outputDateFormater.setTimeZone(TimeZone.getDefault());
						
						Date lastMessageDate = null;
						// A missing timestamp counts as now and shows as a time. Example: a
						// message 23 h old (82800 s < 86400) shows HH:mm, and one 25 h old shows
						// dd.MM.
						if(conv.message_at != null)
							lastMessageDate = inputFormater.parse(conv.message_at);
						else
							lastMessageDate = new Date();
						
						// Show the time for messages younger than a day, otherwise the date
						if((new Date().getTime() - lastMessageDate.getTime())/1000 < 86400)
							view.txtLastMessageDate.setText(outputTimeFormater.format(lastMessageDate));
						else
							view.txtLastMessageDate.setText(outputDateFormater.format(lastMessageDate));
						
						// The sent-by-me check applies only when the status is none of delivered,
						// new or enqueued.
						if(conv.status.equals("delivered"))
							view.txtLastMessageStatus.setText(getResources().getString(R.string.chat_status_read));
						else if(conv.status.equals("new"))
							view.txtLastMessageStatus.setText(getResources().getString(R.string._new));
						else if(conv.status.equals("enqueued"))
							view.txtLastMessageStatus.setText(getResources().getString(R.string.chat_status_sending));
						else if(conv.sender_id.equals(CommonBase.MyProfile.identifier))
							view.txtLastMessageStatus.setText(getResources().getString(R.string.chat_status_send));
						else
							view.txtLastMessageStatus.setText("");
						
						// newmessagecount is a string. A non-numeric value throws here and the
						// outer catch skips the rest of this row's binding.
						int newMessageCount = Integer.parseInt(conv.newmessagecount);
						if(newMessageCount > 0)
						{
							view.floBubble.setVisibility(View.VISIBLE);
							view.txtNewMessageCount.setText(String.valueOf(newMessageCount));
						}
						else
						{
							view.floBubble.setVisibility(View.GONE);
							view.txtNewMessageCount.setText("0");
						}
						
						// When conv.profile is null, the online and follow icons are left as they
						// were.
						if (conv.profile != null) 
						{
							if(!conv.profile.lastactivity_image.equals("-1"))
							{
								// lastactivity_image names a drawable resolved at runtime. "-1"
								// hides the icon with INVISIBLE, which keeps its space in the row.
								view.imvOnline.setImageResource(_View.getResources().getIdentifier(conv.profile.lastactivity_image, "drawable", getActivity().getPackageName()));
								view.imvOnline.setVisibility(View.VISIBLE);
							}
							else
								view.imvOnline.setVisibility(View.INVISIBLE);
							
							if (conv.profile.flagstatus.contains("follow"))
								view.imvFollow.setVisibility(View.VISIBLE);
							else
								view.imvFollow.setVisibility(View.GONE);
						}
		                
						String profilePosition = String.valueOf(position);
						final String strNickname = conv.nickname;
						final String strPayloads = conv.payload;
						
		                // The profile id comes from the image view's tag at click time, so it
		                // matches the row's current binding. Nickname and payload are the values
		                // captured when this row was bound.
		                view.imgViewProfile.setOnClickListener(new View.OnClickListener() {
		                
		                	@Override
		                	public void onClick(View v) {
		                		
		                		Intent profile = new Intent(v.getContext(), ProfileHost.class);
			        			profile.putExtra("REFERENCE", "ChatMenu");
			        			profile.putExtra("profileId", v.getTag().toString());
			        			profile.putExtra("position", "0");
			        			profile.putExtra("source", "chatmenu");
			        			profile.putExtra("profileNick", strNickname);
			        			profile.putExtra("profilePayloads", strPayloads);
			        			v.getContext().startActivity(profile);
		                	}
		                });
		                
		                convertView.setTag(view);
				}
				else
				{
					// Header rows show the list entry's SectionText.
					view.txtViewName.setText(CommonBase.ConversationsList.Items.get(position).SectionText);
					convertView.setTag(view);
				}
			}
			catch (Exception e)
			{
				CommonBase.DebugLog("ChatMenuFragment", e);
			}
			
			return convertView;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the conversation; callers in this class read Items
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}		
	}
}
