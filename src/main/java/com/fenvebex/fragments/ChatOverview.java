/*
 * Shows the shared conversation list as a scrolling chat overview, with conversation rows and
 * section headers drawn by the inner adapter directly from CommonBase.ConversationsList.Items.
 * onShow registers a callback on that shared list, so its loads can refresh the adapter, hide the
 * paging footer, toggle the progress bar and show the empty view. It then either starts a
 * three-second polling loop, when items are already cached, or requests a first load. Scrolling
 * near the end pages in more items. Tapping a row opens the chat, and a long press offers to
 * delete it through a background task that reloads the list afterwards.
 */
package com.fenvebex.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvebex.activities.ProfileHost;
import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.ChatViewHolder;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ConversationListObject;
import com.fenvebex.common.ConversationObject;
import com.fenvebex.common.ConversationViewHolder;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class ChatOverview extends BaseFragment{
	/**
	 * Root view from onCreateView; onShow, AddFooter, showEmpty and the adapter all read it, so
	 * onShow needs onCreateView to have run first.
	 */
	private View _View;
	
	private ListView list_main;
	private ChatOverviewAdapter _Adapter = null; 
	private Date _MyLastSync = null;
	/**
	 * Guards against a second paged LoadItems while one is pending; onScroll sets it, and the
	 * updateList and hideLoading callbacks clear it.
	 */
	private boolean _Loading = false;
	/**
	 * Set in onShow and cleared in onHide; the poll runnable checks it to skip refresh work while
	 * hidden, but it keeps rescheduling itself.
	 */
	private boolean _Visible = false;
	private boolean _Refreshing=false;
	
	/**
	 * Paging footer: made visible when onScroll starts a page load and hidden again by updateList.
	 */
	private FrameLayout _Footer= null;
	
	/**
	 * True while a poll runnable is queued, so doTheAutoRefresh keeps at most one pending and
	 * repeated onShow calls don't stack loops.
	 */
	private boolean _Waiting = false;
	/**
	 * When true, getView asks CurrentSync for each conversation's unread count; otherwise it
	 * parses the count stored on the conversation.
	 */
	private boolean _RefreshMessageCount=false;
	
	/**
	 * Created with the fragment, so poll runnables run on that thread's looper; onDestroyView
	 * empties its queue.
	 */
	private final Handler handler = new Handler();
	
	
	
	@Override
	public void onShow() {
		try{
			// Redraws rows so changes to the shared list made while hidden show up at once.
			if (_Adapter!=null){
				_Adapter.notifyDataSetChanged();
			}
			_Visible = true;
			
			
			// The shared list gets the current context before the callback is registered, since
			// the callbacks touch this fragment's views.
			CommonBase.ConversationsList.setCurrentContext(_View.getContext());
			CommonBase.ConversationsList.setOnConversationUpdateCallback("ChatOverview", new ConversationListObject.ConversationUpdateCallback(){

				@Override
				public void updateList() {
					// End of a load: redraw rows, hide the paging footer and clear _Loading so the
					// next scroll near the end can page again.
					_Adapter.notifyDataSetChanged();
					_Footer.setVisibility(View.GONE);
					_Loading = false;
					
				}

				@Override
				public void showLoading() {
					// Uses getClass() ==, so the progress bar shows only when the host is exactly
					// SlidingWrapper; subclasses are skipped.
					if (getActivity()!=null && getActivity().getClass() == SlidingWrapper.class){
						((SlidingWrapper)getActivity()).ShowProgressBar();
					}
				}

				@Override
				public void hideLoading() {
					// Clears _Loading here too, so paging can resume even when a load ends through
					// this callback instead of updateList.
					_Loading = false;
					if (getActivity()!=null && getActivity().getClass() == SlidingWrapper.class){
						((SlidingWrapper)getActivity()).HideProgressBar();
					}
				}

				@Override
				public void showEmpty(boolean yesno) {
					
					// The empty-state frame is looked up on each call and shown or hidden as the
					// shared list asks.
					FrameLayout _Empty = (FrameLayout)ChatOverview.this._View.findViewById(R.id.flo_empty);
					_Empty.setVisibility(yesno?View.VISIBLE:View.GONE);
					
				}
				
			});
			
			// With cached items only polling is started; with none, a load is requested using
			// flags (false,false), unlike paging (false,true) and the post-delete reload
			// (true,false).
			if (CommonBase.ConversationsList.Items.size()>0)
				doTheAutoRefresh();
			else
				CommonBase.ConversationsList.LoadItems(false,false);
			
		}
		catch (Exception e){
			// Any exception is logged and swallowed, so a failure partway leaves the later steps,
			// such as registration or the load, undone.
			CommonBase.DebugLog("ChartOverview", e);
		}
	}
	@Override
	public void onHide() {
		// Only the flag changes; the poll loop keeps running but does nothing until onShow sets it
		// again.
		_Visible = false;
	}

	@Override
	public void onFirstShow() {
		

	}

	@Override
	public void onDestroyView() {
		// A null token removes every pending poll runnable, so the loop ends with the view;
		// clearing _Waiting lets a later onShow start a fresh loop.
		handler.removeCallbacksAndMessages(null);
		_Waiting = false;
		super.onDestroyView();
	}
	
	// polls for updates every 3 seconds while the list is visible
	private void doTheAutoRefresh() {
        // Each run clears _Waiting and then calls this method again, so the chain reschedules
        // itself every 3000 ms until onDestroyView empties the handler.
        if(!_Waiting) {
            _Waiting = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Cleared before the work, so the call at the end can post the next run even
                    // if the refresh throws.
                    _Waiting = false;
                    try{

                    	if (_Visible){
                    		CommonBase.DebugLog("ChatOverview","doTheAutoRefresh");
                    		// Unread counters are refreshed first, then the list is asked to
                    		// auto-update.
                    		CommonBase.ConversationsList.RefreshMessageCounters();
                    		CommonBase.ConversationsList.Autoupdate();
                    	}
                    }
                    catch (Exception e){
                        CommonBase.DebugLog("ChatMenuFragment",e);
                    }
                    
                    // Reschedules whatever _Visible holds; hidden periods simply skip the body.
                    doTheAutoRefresh();
                }
            }, 3000);
        }
    }
	
	
	/**
	 * Builds the paging footer in code: a frame CommonBase.DisplayPixel(30) high holding a
	 * horizontal row with a spinner and a "loading more" label.
	 */
	private FrameLayout AddFooter(){
    	
    	LinearLayout llo_footer = null;
    	
    	// footer shown while more items are loaded
    	FrameLayout flo_footer = new FrameLayout(_View.getContext());
    	flo_footer.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, CommonBase.DisplayPixel(30)));
    	flo_footer.setId(8888);
    	
    	
    	// horizontal container
    	llo_footer = new LinearLayout(_View.getContext());
		llo_footer.setGravity(Gravity.CENTER);
		llo_footer.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		llo_footer.setOrientation(LinearLayout.HORIZONTAL);
		// With a weight sum of 10, the spinner's weight 4 and the label's weight 6 split the width
		// 40/60, since both have zero base width.
		llo_footer.setWeightSum(10);
		
		// left progress bar
		LinearLayout.LayoutParams llp_pgr_footer = new LinearLayout.LayoutParams(0,LayoutParams.MATCH_PARENT);
		llp_pgr_footer.gravity = Gravity.RIGHT;
		llp_pgr_footer.weight = 4;
		ProgressBar pgr_footer = new ProgressBar(_View.getContext());
		pgr_footer.setLayoutParams(llp_pgr_footer);
		llo_footer.addView(pgr_footer);
		
		// text view, left aligned
		LinearLayout.LayoutParams llp_txv_footer = new LinearLayout.LayoutParams(0,LayoutParams.MATCH_PARENT);
		llp_txv_footer.gravity = Gravity.LEFT;
		llp_txv_footer.weight = 6;
		TTFTextView txv_footer1 = new TTFTextView(_View.getContext());
		txv_footer1.setGravity(Gravity.LEFT);
		txv_footer1.setTextColor(Color.parseColor("#000000"));
		txv_footer1.setText(R.string.table_footer_loading_more_activities);
		txv_footer1.setLayoutParams(llp_txv_footer);
		// Five display pixels of padding above and below the label, converted through
		// CommonBase.DisplayPixel.
		txv_footer1.setPadding(0, CommonBase.DisplayPixel(5), 0, CommonBase.DisplayPixel(5));
		llo_footer.addView(txv_footer1);
		
		flo_footer.addView(llo_footer);
    	
    	return flo_footer;
    	
    }
	

	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		_View = inflater.inflate(R.layout.chatoverview, container,false);
		try{
			
			// The adapter reads the shared list directly, so it needs no data here, only the
			// activity for its inflater and a context.
			_Adapter = new ChatOverviewAdapter(getActivity(),_View.getContext());
			
			list_main = (ListView)_View.findViewById(R.id.lst_chats);
			// A null divider and zero height together remove the separator lines between rows.
			list_main.setDivider(null);
			list_main.setDividerHeight(0);
			
			
			
			
			
			list_main.setOnTouchListener(new View.OnTouchListener() {
		        @Override
		        public boolean onTouch(View v, MotionEvent event) {
		            // Any touch on the list hides the soft keyboard; returning false lets the list
		            // still handle scrolling and clicks.
		            InputMethodManager imm =
		                (InputMethodManager) _View.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		                return false;
		        }
		    });
			list_main.setOnScrollListener(new AbsListView.OnScrollListener(){

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// totalItemCount includes the footer row. Example: 10 items plus footer gives
					// 11; first visible 5 with 5 visible gives 10 >= 10, so a load starts. Lists
					// under 7 rows never page.
					boolean loadMore =
				            firstVisibleItem + visibleItemCount >= totalItemCount-1 && totalItemCount>=7;
					if(loadMore && !_Loading)
				        {
				            // Set before LoadItems so the many onScroll calls of one scroll
				            // gesture issue only a single request.
				            _Loading = true;
				            
							_Footer.setVisibility(View.VISIBLE);
				            
				    		
							CommonBase.ConversationsList.LoadItems(false,true);

				        }
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) { 

					// Image loading is paused during any scroll and resumed 500 ms after the list
					// comes to rest, keeping image work out of flings.
					if (scrollState == SCROLL_STATE_IDLE) 
					{ 

						list_main.postDelayed(new Runnable() {
			        		public void run() {

			        			CommonBase.ImageLoader_2.resume(); 
			        		}
			        	}, 500); 
					} 
					else 
					{ 
						CommonBase.ImageLoader_2.pause(); 
					} 

				}
				
			});
			
			
			
			list_main.setAdapter(_Adapter);
			list_main.setClickable(true);

			
			 // Footer is built and added after the adapter is set; onScroll and updateList both
			 // use _Footer.
			 _Footer = AddFooter();
			list_main.addFooterView(_Footer);
			
			
			
			
				list_main.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		 
		            @Override
		            public boolean onItemLongClick(AdapterView<?> parent,
		                    final View view, final int position, long id) {
		 
		            	try{
		            		// List positions equal Items indices because the list has no header;
		            		// only TYPE_ITEM rows react to a long press.
		            		if (_Adapter.getItemViewType(position)==0){
		            			
		                		final ConversationObject conv = CommonBase.ConversationsList.Items.get(position);
		                		
		                		FragmentManager fm = getFragmentManager();
		            	        // The dialog takes a header string, 0 and a message string; the
		            	        // conversation rides along on TagObject so the yes handler can
		            	        // read it back.
		            	        CommonDialogFragment deleteDialog = new CommonDialogFragment(getResources().getString(R.string.should_delete_all_header),0,getResources().getString(R.string.should_delete_all_messages));
		            	        
		            	        deleteDialog.TagObject = conv;
		            	        
		            	        deleteDialog.setOnButtonYesListener(new CommonDialogFragment.ButtonListener(){
		            				
		            				@Override
		            				public void onClicked(DialogFragment dialog) {
		            					
		            					dialog.dismiss();
		            					
		            					try{
		            						@SuppressWarnings("unchecked")
		            						ConversationObject profile = (ConversationObject)((CommonDialogFragment)dialog).TagObject;
		            						if (profile!=null){
		            							
		            							
		            							AsyncDeleteChat asyncDeleteChat = new AsyncDeleteChat();
		            							// The identifier is the task's only parameter;
		            							// doInBackground reads it as params[0].toString().
		            							asyncDeleteChat.execute(profile.identifier);
		            							
		            						}
		            						
		            					}
		            					catch (Exception e){
		            						CommonBase.DebugLog("ChatMenuFragment", e);
		            					} 
		            					
		            					
		            					
		            				}
		            	        });
		            	        
		            	        deleteDialog.setOnButtonNoListener(new CommonDialogFragment.ButtonListener(){
		            				
		            				@Override
		            				public void onClicked(DialogFragment dialog) {
		            					
		            					dialog.dismiss();	            					
		            					
		            				}
		            	        });
		            	        
		            	        deleteDialog.show(fm,"fragment_common");
		                	}
		            	}
		            	catch (Exception e){
		            		CommonBase.DebugLog("ChatMenuFragment", e);
		            	}
		                
		                // Returns true to consume the long press, so the item click listener does
		                // not also fire.
		                return true;
		            }
		        });
				
				list_main.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        	@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		        		
		        		try{
		        			// Same position-to-Items mapping as the long press; only conversation
		        			// rows open a chat.
		        			if (_Adapter.getItemViewType(position)==0){
		        				final ConversationObject conv = CommonBase.ConversationsList.Items.get(position);
		        		
		        						
		        				// Arguments for the "Chat" content in SlidingWrapper; the position
		        				// is passed as a String, not an int.
		        				HashMap<String, Object> arguments = new HashMap<String, Object>();
		        				arguments.put("REFERENCE", "ChatMenu");
		        				arguments.put("profileId", conv.identifier);
		        				arguments.put("profilePosition", String.valueOf(position));
		        				arguments.put("profileNick", conv.nickname);
		        				arguments.put("profilePayloads", conv.payload);
		        				
		        				((SlidingWrapper)CommonBase.SlideWrapper).LoadContent("Chat", arguments);
		        			}
		        		}
		        		catch (Exception e){
		        			CommonBase.DebugLog("ChatMenuFragment", e);
		        		}
		        	}
		        });
			
			
		}
		catch (Exception e){
			CommonBase.DebugLog("ChatOverview",e);
		}
		
		return _View;
	}

	@Override
	public ActionBarSettings GetActionBarSettings() {
		ActionBarSettings ActionSettings;
		
		try{
			String strTitle =getActivity().getResources().getString(R.string.chats_title);
			
			ActionSettings = new ActionBarSettings(ActionBarSettings.ActionBarSetting.DEFAULT,strTitle,null);
			ActionSettings.RightButtons.clear();
			
			ActionSettings.setActionBarTitlePressListener(new ActionBarSettings.ActionBarTitlePressListener(){

				@Override
				public void onActionBarTitlePressed() {
					
					// Jumps to row 0 with zero offset from the top edge.
					list_main.setSelectionFromTop(0, 0);
					
				}
				
			});
			
		}
		catch (Exception e){
			CommonBase.DebugLog("PublicWall",e);
			// Fallback keeps the title but skips clearing right buttons and the title-press
			// listener.
			ActionSettings = new ActionBarSettings(ActionBarSettings.ActionBarSetting.DEFAULT,getActivity().getResources().getString(R.string.chats_title),null);
		}
		
		
		
		return ActionSettings;
	}
	
	/**
	 * Delete flow: onPreExecute shows the progress bar on the UI thread, doInBackground deletes
	 * through CurrentSync off that thread, and onPostExecute hides the bar and requests a reload.
	 */
	public class AsyncDeleteChat extends AsyncTask<Object, Object, Object>{
		
		
		ChatViewHolder viewHolder = null;
		
		@Override
		protected Object doInBackground(Object... params) {
			try{				
				
				CommonBase.CurrentSync.DeleteChat(params[0].toString(),false);
				// Records the current time in CommonBase.LastReceivedMessageDate once the delete
				// call returns.
				CommonBase.LastReceivedMessageDate = new Date();
				
				
				
			}
			catch (Exception e){
				// Errors are only logged; onPostExecute still runs and reloads the list.
				CommonBase.DebugLog("Obderix -> Community","Error: " + e.getMessage());
			}
			
			return null;
		}
		
		
		@Override
		protected void onPreExecute(){
			if (getActivity()!=null && getActivity().getClass()==SlidingWrapper.class){
				((SlidingWrapper)getActivity()).ShowProgressBar();
			}
		}
		
		@Override
		protected void onPostExecute(Object param){
			
			try{
				
				if (getActivity()!=null && getActivity().getClass()==SlidingWrapper.class){
					((SlidingWrapper)getActivity()).HideProgressBar();
				}
				
				// Reload with flags (true,false) so the shared list, and through updateList this
				// adapter, reflect the deletion.
				CommonBase.ConversationsList.LoadItems(true,false);

			}
			catch (Exception e){
				CommonBase.DebugLog(null, e);
			}
			
		}

	}
	
	
	/**
	 * Adapter with no data of its own: every call reads CommonBase.ConversationsList.Items, so it
	 * always reflects the shared list once notified.
	 */
	public class ChatOverviewAdapter extends BaseAdapter{

		private Context mContext;
		private Activity mActivity;

		/**
		 * Type 0 is a conversation row and 1 a section header; getViewTypeCount returns 2, so the
		 * list keeps separate recycle pools and a convertView always matches its type.
		 */
		private static final int TYPE_ITEM = 0;
		private static final int TYPE_SEPARATOR = 1;
		private static final int TYPE_MAX_COUNT = 2;
		

		public ChatOverviewAdapter(Activity activity, Context context) {
			
			mContext = context;
			mActivity = activity;
		}
		
		@Override
		public int getItemViewType(int position) {
			
			try{
				// Positions past the list end, such as the footer's, and any exception fall back
				// to TYPE_ITEM.
				if (CommonBase.ConversationsList!=null && CommonBase.ConversationsList.Items.size()> position){
					return CommonBase.ConversationsList.Items.get(position).type==ConversationObject.ConversationListTypes.CONVERSATION?TYPE_ITEM:TYPE_SEPARATOR;
				}
				else
					return TYPE_ITEM;
			}
			catch (Exception e){
				return TYPE_ITEM;
			}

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
		public Object getItem(int position) {
			// Returns the position itself; click handlers look conversations up in Items.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Builds or reuses a row, then fills it from the conversation at this position.
			LayoutInflater inflator = mActivity.getLayoutInflater();
			
			final int type = getItemViewType(position);
			
			
			try{
				
				ConversationViewHolder view=null;
								
			    if(convertView==null){
			    	// New row: a holder is created, the layout for the type is inflated, its views
			    	// are stored in the holder, and the holder is set as the tag.
			    	view=new ConversationViewHolder(mContext);
			    	
			    	switch (type){
			    		case TYPE_ITEM:
			    			convertView = inflator.inflate(R.layout.slidemenu_row_chat, null);

			    			view.imgViewProfile = (ImageView) convertView.findViewById(R.id.profileimage);
			    			view.txtLastMessageDate = (TTFTextView) convertView.findViewById(R.id.lastmessagedate);
			    			view.txtLastMessage = (TextView) convertView.findViewById(R.id.lastmessage);
			    			view.txtViewName = (TTFTextView) convertView.findViewById(R.id.profilename);
			    			view.txtLastMessageStatus = (TTFTextView) convertView.findViewById(R.id.lastmessagestatus);
			    			view.floBubble = (FrameLayout) convertView.findViewById(R.id.flo_newmessagebubble);
			    			view.txtNewMessageCount = (TTFTextView) convertView.findViewById(R.id.txv_newmessagecount);
			    			
			    			
			    			view.imvFollow = (ImageView) convertView.findViewById(R.id.imv_follow);
			    			view.imvLastStamp = (ImageView) convertView.findViewById(R.id.imv_laststamp);
			    			view.imvOnline = (ImageView) convertView.findViewById(R.id.imv_onlinestate);
			    			
			    			// lastPosition is recorded only when a row is first created, not when
			    			// it is reused.
			    			view.lastPosition=position;
			    			convertView.setTag(view);
			    			
			    			break;
			    			
			    		case TYPE_SEPARATOR:
			    			 
			    			 convertView = inflator.inflate(R.layout.slidemenu_row_groupheader, null);
			    			 view.txtViewName = (TTFTextView) convertView.findViewById(R.id.row_title);
			    			
			    			convertView.setTag(view);
			    			break;
			    	}
			    }
			    else{
			    	
			    	switch (type){
			    		case TYPE_ITEM:
			    			// Reused conversation rows have their texts cleared first, so a field
			    			// that no branch below sets shows empty, not the previous row's value.
			    			view=(ConversationViewHolder) convertView.getTag();
			    			 
			    			view.txtViewName.setText("");
			    			view.txtLastMessageDate.setText("");
			    			view.txtLastMessage.setText("");
			    			view.txtLastMessageStatus.setText("");
			    			view.txtNewMessageCount.setText("");
			    			
			    			break;
			    		default:
			    			view=(ConversationViewHolder) convertView.getTag();
			    						    			
			    	}
			    }
			    
			    switch (type){
		    		case TYPE_ITEM:
		    			
		    			view=(ConversationViewHolder) convertView.getTag();
		    			
		    			final ConversationObject conv = CommonBase.ConversationsList.Items.get(position);
		    			
		    			// The avatar is reloaded only when the holder shows a different profile,
		    			// so redrawing the same row does not restart its image load.
		    			if (view.profileId==null || !view.profileId.equals(conv.identifier)){
		    				CommonBase.ImageLoader_2.displayImage(CommonBase.GetProfileImageUrl(conv.identifier,conv.payload, 0,"imagethumb"),view.imgViewProfile);
		    			}
		    			view.profileId = conv.identifier;
		    			// The image view's tag carries the identifier; the avatar click listener
		    			// reads it as profileId.
		    			view.imgViewProfile.setTag(conv.identifier);
		    			String nickname = conv.nickname;
		    			
		    			// Nicknames over 25 characters are cut: a 30-character name becomes its
		    			// first 25 plus "...", 28 in all.
		    			if (nickname.length() > 25){
		    				nickname = nickname.substring(0, 25) + "...";
		    			}
		    			
		    			view.txtViewName.setText(nickname);
		    			
		    			// Preview priority: stamp marker, then text, then image, video or audio by
		    			// messagepayload, then location; if none match, the cleared text stays
		    			// empty.
		    			if (conv.stampId!=null && !conv.stampId.toString().equals("") && !conv.stampId.equals("-1")){
		    				view.txtLastMessage.setText("(" + getResources().getString(R.string.profile_stamp) + ")");
		    			}
		    			else{
		    				if (conv.textPayload !=null && !conv.textPayload.equals("")){
		    					view.txtLastMessage.setText(conv.textPayload);
		    				}
		    				else{
		    					if (!conv.messagepayload.equals("") && conv.messagepayload.contains("image")){
		    						view.txtLastMessage.setText(getResources().getString(R.string.last_activity_status_imagemail));
		    					}
		    					else	if (!conv.messagepayload.equals("") && conv.messagepayload.contains("video")){
		    						view.txtLastMessage.setText(getResources().getString(R.string.last_activity_status_videomail));
		    					}
		    					else	if (!conv.messagepayload.equals("") && conv.messagepayload.contains("audio")){
		    						view.txtLastMessage.setText(getResources().getString(R.string.last_activity_status_voicemail));
		    					}
		    					else	if (!conv.geo_lat.equals("")){
		    						view.txtLastMessage.setText(getResources().getString(R.string.last_activity_status_gpsmail));
		    					}
		    				}
		    			}
		    			
		    			// message_at is parsed as UTC; both output formats use the device's
		    			// default zone, so shown times are local.
		    			SimpleDateFormat inputFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		    			SimpleDateFormat outputDateFormater = new SimpleDateFormat("dd.MM");
		    			SimpleDateFormat outputTimeFormater = new SimpleDateFormat("HH:mm");
		    			
		    			inputFormater.setTimeZone(TimeZone.getTimeZone("UTC"));
		    			outputDateFormater.setTimeZone(TimeZone.getDefault());
		    			
		            	
		            	Date lastMessageDate;
		            	
		            	// A missing message_at is treated as now, so the row shows a time.
		            	if (conv.message_at != null)
		            		lastMessageDate = inputFormater.parse(conv.message_at);
		            	else
		            		lastMessageDate = new Date();
		            	
		            	
		            	// if message was sent within the last 24 hours, show time, otherwise date
		            	if ((new Date().getTime() - lastMessageDate.getTime()) < 86400000L){
		            		// 86400000 ms is 24 hours. A message 3 hours old (10,800,000 ms) shows
		            		// "HH:mm"; one 2 days old shows "dd.MM".
		            		view.txtLastMessageDate.setText(outputTimeFormater.format(lastMessageDate));
		        			
		        		}
		            	else{
		            		view.txtLastMessageDate.setText(outputDateFormater.format(lastMessageDate));
		            	}
		            	
		            	
		            	// Known status strings map to their labels first; only if none match is
		            	// the sender compared with MyProfile to show the "sent" label, otherwise
		            	// nothing.
		            	if (conv.status.equals("delivered")){
		            		view.txtLastMessageStatus.setText(getResources().getString(R.string.chat_status_read));
		            	}
		            	else if (conv.status.equals("new")){
		            		view.txtLastMessageStatus.setText(getResources().getString(R.string._new));
		            	}
		            	else if (conv.status.equals("enqueued")){
		            		view.txtLastMessageStatus.setText(getResources().getString(R.string.chat_status_sending));
		            	}
		            	else if (conv.sender_id.equals(CommonBase.MyProfile.identifier)){
		            		view.txtLastMessageStatus.setText(getResources().getString(R.string.chat_status_send));
		            	}
		            	else{
		            		view.txtLastMessageStatus.setText("");
		            	}
		            	
		            	
		            	// Integer.parseInt needs a numeric string; otherwise the exception reaches
		            	// the outer catch and the rest of the row is not filled.
		            	int newMessageCount;
		    			if (_RefreshMessageCount)
		    				newMessageCount = CommonBase.CurrentSync.GetConversationNewMessageCount(conv.identifier);
		    			else
		    				newMessageCount = Integer.parseInt(conv.newmessagecount);
		            	
		            	
		            	// A positive count shows the bubble with the number; zero or less hides it
		            	// and sets "0".
		            	if (newMessageCount> 0){
		            		view.floBubble.setVisibility(View.VISIBLE);
		            		view.txtNewMessageCount.setText(String.valueOf(newMessageCount));
		            	}
		            	else{
		            		view.floBubble.setVisibility(View.GONE);
		            		view.txtNewMessageCount.setText("0");
		            	}
		            	
		            	
		            	// Online and follow icons are updated only when a profile is attached to
		            	// the conversation.
		            	if (conv.profile != null){
		            		
		            		if (!conv.profile.lastactivity_image.equals("-1")){
			            		// lastactivity_image holds a drawable name looked up at runtime in
			            		// the app package; "-1" hides the icon with INVISIBLE, keeping its
			            		// space.
			            		view.imvOnline.setImageResource(_View.getResources().getIdentifier(conv.profile.lastactivity_image, "drawable", getActivity().getPackageName()));
			            		view.imvOnline.setVisibility(View.VISIBLE);
			            	}
			            	else{
			            		view.imvOnline.setVisibility(View.INVISIBLE);
			            	}
		            		
		            		// The follow icon shows when flagstatus contains "follow"; GONE
		            		// removes its space otherwise.
		            		if (conv.profile.flagstatus.contains("follow")){
			            		
			            		view.imvFollow.setVisibility(View.VISIBLE);
			            	}
			            	else{
			            		view.imvFollow.setVisibility(View.GONE);
			            	}
		            	}
		            			            	
		            	
		    			// Final copies for the click listener below; profileId itself is read from
		    			// the image view's tag when clicked.
		    			final String currentPosition = String.valueOf(position);
		    			final String strNickname = conv.nickname;
		    			final String strPayloads = conv.payload;
		            	
		            	
		    			view.imgViewProfile.setOnClickListener(new View.OnClickListener() {
		    		            @Override
		    		            public void onClick(View view) {
		    		            	// Opens ProfileHost for the tapped avatar with position fixed
		    		            	// at "0" and source "chatmenu".
		    		            	Intent intent = new Intent(view.getContext(), ProfileHost.class);
		    			    		intent.putExtra("REFERENCE", "ChatMenu");
		    						intent.putExtra("profileId", view.getTag().toString());
		    						intent.putExtra("position", "0");
		    						intent.putExtra("source", "chatmenu");
		    						intent.putExtra("profileNick", strNickname);
		    						intent.putExtra("profilePayloads", strPayloads);
		    						
		    						view.getContext().startActivity(intent);
		            	
		    		            }
		    		        });
		    			
		    			convertView.setTag(view);
		    			
		    			break;
		    			
		    		case TYPE_SEPARATOR:
		    			
		    			// Header rows show only the conversation entry's SectionText.
		    			view.txtViewName.setText(CommonBase.ConversationsList.Items.get(position).SectionText);
			    		convertView.setTag(view);
		    			 
		    			break;
		    	}
			    
			    
			    
	        }
	        catch (Exception e){
	        	// Errors are logged and the possibly half-filled row is still returned.
	        	CommonBase.DebugLog("ChatMenuFragment",e);
	        }
			
			
	        
			return convertView;
		}
		

		
	}
	
}
