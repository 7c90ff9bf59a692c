/*
 * Shows one public wall message with its comments in a list, and lets the user post a comment,
 * delete their own comments, like the parent message and report it. Loads go through LoadItems,
 * which uses the loading flag as a guard and starts an AsyncMessagesLoader. The loader fetches the
 * parent message when it is not known yet and pages comments ten at a time after the last loaded
 * identifier. On a reset or fresh start it puts the parent at position 0, then hands the list back
 * to replace _Comments and the adapter list on the UI thread. Scrolling near the end, first show,
 * posting, deleting, liking, an adapter refresh request and NotifyMe code 15 all start loads. Two
 * footers built in code, with ids 8888 and 9999, show the loading row and the empty text.
 */
package com.fenvebex.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvebex.activities.ProfileReport;
import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.DoneOnEditorActionListener;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.common.ProfileCache;
import com.fenvebex.common.PublicWallListViewHolder;
import com.fenvebex.common.PublicWallTypes;
import com.fenvebex.common.FenvebexMessage;
import com.fenvebex.controls.PublicWallListAdapter;
import com.fenvebex.controls.TTFEditText;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.service.AppService;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PublicWallComments extends BaseFragment
{
	/**
	 * Guard shared by LoadItems, the scroll listener and AsyncMessagesLoader. It is set before a
	 * load starts and cleared only at the end of onPostExecute, so at most one load started
	 * through LoadItems runs at a time.
	 */
	private boolean loading = false;
	private static final int WALLOFFSET = 1;
	
	private PublicWallListAdapter adapter;
	private ListView list_main;

	private View _View = null;

	/**
	 * Taken from the constructor arguments. Used as the parent id when fetching comments, sent
	 * with every posted comment and passed to the report screen.
	 */
	private String _MessageId = null;
	private String _OriginalSenderId = null;
	
	/**
	 * Parent message shown at list position 0. It is fetched by the loader when still null, and
	 * AsyncLike flips its like state in place.
	 */
	private FenvebexMessage _Message = null;
	
	/**
	 * Raw list of FenvebexMessage items last handed to the adapter, with the parent first after a
	 * reset. The loader copies it and appends the next page to the copy.
	 */
	private ArrayList _Comments = null;
	
	private String _CurrentProximityFilter = null;
	/**
	 * Overwritten with CommonBase.GetLocation(true) at the start of each background load.
	 */
	private Map _LoadedLocation = null;
	
	private boolean _Loaded = false;
	private boolean _Loading = false;
	/**
	 * Set when a load ends with no more items than it started with. It stops scroll-triggered
	 * paging until a reset load or an AutoRefresh tick clears it.
	 */
	private boolean _NoMore = false;
	
	/**
	 * Kept by onShow and onHide. AutoRefresh reads it together with _Writing and _Loading.
	 */
	private boolean _Visible = true;
	/**
	 * True while the comment field has focus, so AutoRefresh leaves _NoMore alone while the user
	 * types.
	 */
	private boolean _Writing = false;
	
	/**
	 * True while an AutoRefresh callback is pending, so repeated onShow calls do not stack
	 * parallel 30-second chains.
	 */
	private boolean _Waiting = false;
	
	/**
	 * Bound to the thread that builds the fragment; the AutoRefresh callbacks run there.
	 */
	private final Handler handler = new Handler();
	
	private HashMap<String, Object> _ContextMenuMessage = null;
	
	public PublicWallComments()
	{
	}
	
	/**
	 * Reads "messageId" and "originalSenderId" through toString, so a missing key throws. The
	 * catch logs it, and the fields not set yet stay null; a null message id makes onCreateView
	 * ask the activity to finish.
	 */
	public PublicWallComments(HashMap<String, Object> arguments)
	{
		try
		{
			this._MessageId = arguments.get("messageId").toString();
			this._OriginalSenderId = arguments.get("originalSenderId").toString();
			this._Message = (FenvebexMessage) arguments.get("FenvebexMessage");
			if(this._Message != null)
			{
				// Marks the passed message as the comment parent for the adapter. The like icon
				// follows whether ilike equals "true".
				this._Message.WallType = PublicWallTypes.TYPE_COMMENT_PARENT;
				((SlidingWrapper) getActivity()).SetActionBarLikeIcon("PublicWallComments", true, this._Message.ilike.equals("true"));
			}
		}
		catch(Exception ex)
		{
			CommonBase.DebugLog("PublicWallComments", ex);
		}
	}
	
	/**
	 * Code 15 starts a non-reset load, which appends the page after the last loaded comment. Other
	 * codes are only logged.
	 */
	@Override
	public void NotifyMe(final int code, final Bundle args)
    {
    	CommonBase.DebugLog("PublicWallComments", "#### NotifyMe: " + String.valueOf(code));
    	switch(code)
    	{
    		case 15:
    			LoadItems(false);
    			break;
    	}
    }
	
	/**
	 * Schedules a 30000 ms (30 s) callback that re-arms itself while the app is in front. Each
	 * tick only clears _NoMore when the fragment is idle and visible, so the next scroll to the
	 * end can page again; it starts no load itself.
	 */
	private void AutoRefresh()
	{
		try
		{
			if(this._Waiting == false)
			{
				this._Waiting = true;
				handler.postDelayed(new Runnable()
				{
					public void run()
					{
						// Cleared before the recursive call below so that call passes the _Waiting
						// guard and schedules the next tick.
						_Waiting = false;
						if(_Writing == false && _Loading == false && _Visible == true && CommonBase.IsAppRunningAndInFront(PublicWallComments.this.getActivity()) == true)
						{
							_NoMore = false;
						}
						// Once the app is not in front the chain stops; the next onShow starts a
						// new one.
						if(CommonBase.IsAppRunningAndInFront(PublicWallComments.this.getActivity()) == true)
						{
							AutoRefresh();
						}
					}
				}, 30000);
			}
		}
		catch(Exception ex)
		{
			CommonBase.DebugLog("Chat", "LoadItems", ex);
		}
	}
	
	/**
	 * A reset drops the current list and reloads from the first page; otherwise the next page is
	 * appended. A request made while a load runs is skipped and not queued.
	 */
	private void LoadItems(boolean reset)
	{
		try
		{
			if(loading == false)
			{
				this.loading = true;
				if(reset)
				{
					_NoMore = false;
				}
				CommonBase.DebugLog("Obderix -> Chat", "LoadItems");
				AsyncMessagesLoader loader = new AsyncMessagesLoader();
				// From Honeycomb on, AsyncTask runs tasks one after another by default. The thread
				// pool executor lets this load run beside other tasks, such as a delete or like
				// still in progress.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reset);
				}
				else
				{
					loader.execute(reset);
				}
			}
		}
		catch(Exception ex)
		{
			CommonBase.DebugLog("Chat", "LoadItems", ex);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The exact class check excludes subclasses of SlidingWrapper. The view is still inflated
		// and returned after FinishControl.
		if((this._MessageId == null || this._MessageId.equals(""))  && getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
        {
            ((SlidingWrapper) getActivity()).FinishControl();
        }

		this._View = inflater.inflate(R.layout.publicwall_comments, container, false);

		adapter = new PublicWallListAdapter(getActivity(), this._View.getContext());
		adapter.setOnNeedRefreshListener(new PublicWallListAdapter.NeedRefreshListener()
        {
            public void onNeedRefresh()
            {
                try
                {
                	// The adapter asks for a full refresh, so the list is rebuilt from the first
                	// page with the parent on top.
                	LoadItems(true);
                }
                catch(Exception ex)
                {
                    CommonBase.DebugLog("PublicWallComments", ex);
                }
            }
        });

		this.list_main = (ListView) this._View.findViewById(R.id.lst_messages);
		// Hides the keyboard on any touch of the list. It returns false so scrolling and clicks
		// are still handled.
		this.list_main.setOnTouchListener(new View.OnTouchListener()
		{
		    @Override  
		    public boolean onTouch(View v, MotionEvent event)  
		    {  
		        InputMethodManager imm = (InputMethodManager)_View.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);  
		        return false;  
		    }  
		});
		this.list_main.setClickable(true);
		this.list_main.setDivider(null);
		this.list_main.setDividerHeight(0);
		
		// Only the user's own messages, whose sender_id equals MyProfile.identifier, open the
		// delete dialog, and the long click is consumed. The message id travels in TagObject to
		// the Yes handler. Other rows return false, and a row without a holder tag, such as a
		// footer, throws inside the try and also ends at false.
		this.list_main.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				try
				{
                    PublicWallListViewHolder holder = (PublicWallListViewHolder) view.getTag();
					
					if(holder.Message.sender_id.equals(CommonBase.MyProfile.identifier))
					{
						FragmentManager fm = ((SlidingWrapper) PublicWallComments.this.getActivity()).getSupportFragmentManager();
					    CommonDialogFragment dialog = new CommonDialogFragment(getActivity().getResources().getString(R.string.delete), 0, getActivity().getResources().getString(R.string.should_delete_msg), true, 0);
					    dialog.TagObject = holder.Message.identifier;
					    dialog.setOnButtonYesListener(new CommonDialogFragment.ButtonListener()
						{
							@Override
							public void onClicked(DialogFragment fragment)
							{
								fragment.dismiss();
								AsyncDeleteMessage a = new AsyncDeleteMessage();
								a.execute(((CommonDialogFragment) fragment).TagObject.toString());
							}
						});
					    dialog.show(fm, "fragment_common");
					    return true;
					}
				}
				catch(Exception ex)
				{
					CommonBase.DebugLog("PublicWallComments", ex);
				}
				return false;
			}
		});
		this.list_main.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				// The total includes the two footers. Example: first 5, visible 6, total 12 gives
				// 11 >= 11 and 12 >= 7, so the next page loads. With fewer than 7 rows there is
				// never a load from scrolling.
				boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount-1 && totalItemCount >= 7;
				if(loadMore && loading == false && _NoMore == false)
				{
					LoadItems(false);
				}
			}
		});

		// Loading row of 30 display pixels, found later by id 8888. Its progress bar takes weight
		// 4 and its text weight 6 of the sum of 10.
		FrameLayout flo_footer = new FrameLayout(this._View.getContext());
		flo_footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, CommonBase.DisplayPixel(30)));
		flo_footer.setId(8888);
		flo_footer.setVisibility(View.VISIBLE);
		
		LinearLayout llo_footer = new LinearLayout(this._View.getContext());
		llo_footer.setGravity(Gravity.CENTER);
		llo_footer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		llo_footer.setOrientation(LinearLayout.HORIZONTAL);
		llo_footer.setWeightSum(10);
		
			LinearLayout.LayoutParams llp_pgr_footer = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
			llp_pgr_footer.gravity = Gravity.RIGHT;
			llp_pgr_footer.weight = 4;
			ProgressBar pgr_footer = new ProgressBar(this._View.getContext());
			pgr_footer.setLayoutParams(llp_pgr_footer);
			
			llo_footer.addView(pgr_footer);
			
			LinearLayout.LayoutParams llp_txv_footer = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
			llp_txv_footer.gravity = Gravity.LEFT;
			llp_txv_footer.weight = 6;
			TextView txv_footer1 = new TTFTextView(this._View.getContext());
			txv_footer1.setGravity(Gravity.LEFT);
			txv_footer1.setTextColor(Color.parseColor("#000000"));
			txv_footer1.setText(R.string.table_footer_loading_more_activities);
			txv_footer1.setLayoutParams(llp_txv_footer);
			txv_footer1.setPadding(0, CommonBase.DisplayPixel(5), 0, CommonBase.DisplayPixel(5));
			
			llo_footer.addView(txv_footer1);
		
		flo_footer.addView(llo_footer);
		
		this.list_main.addFooterView(flo_footer);

		
		// Empty-state row, found later by id 9999. It stays hidden until a load returns nothing.
		FrameLayout flo_footer2 = new FrameLayout(this._View.getContext());
		flo_footer2.setId(9999);
		flo_footer2.setVisibility(View.GONE);
		
		AbsListView.LayoutParams llp_flo_footer2 = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		flo_footer2.setLayoutParams(llp_flo_footer2);
		
			FrameLayout.LayoutParams llp_txv_footer2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			llp_txv_footer2.gravity = Gravity.CENTER;
			TextView txv_footer2 = new TTFTextView(this._View.getContext());
			txv_footer2.setGravity(Gravity.CENTER);
			txv_footer2.setTextColor(Color.parseColor("#000000"));
			txv_footer2.setText(R.string.public_wall_comments_empty);
			txv_footer2.setLayoutParams(llp_txv_footer2);
			txv_footer2.setPadding(0, CommonBase.DisplayPixel(5), 0, CommonBase.DisplayPixel(5));
			
		flo_footer2.addView(txv_footer2);

		this.list_main.addFooterView(flo_footer2);
		
		// The footers are added before setAdapter because older Android versions accept
		// addFooterView only before an adapter is set.
		this.list_main.setAdapter(adapter);
		this.list_main.setClickable(true);
		
		TTFEditText etx_message = (TTFEditText) this._View.findViewById(R.id.etx_message);
		etx_message.setMaxTextSize(400);
		etx_message.setOnEditorActionListener(new DoneOnEditorActionListener());
		
		// On focus with empty text the send button reads Cancel; on losing focus it reads Post.
		// Focus also drives _Writing for AutoRefresh.
		etx_message.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
		    public void onFocusChange(View v, boolean hasFocus)
		    {
		    	if(hasFocus)
		    	{
		    		_Writing = true;
			    	if(((TTFEditText) v).getText() == null || ((TTFEditText) v).getText().toString().equals(""))
			    	{
			    		TextView txv_send = (TTFTextView) _View.findViewById(R.id.txv_send);
				        txv_send.setText(getResources().getString(R.string.cancel));
			    	}
		    	}
		    	else
		    	{
		    		_Writing = false;
		    		TextView txv_send = (TTFTextView) _View.findViewById(R.id.txv_send);
			        txv_send.setText(getResources().getString(R.string.post));
		    	}
		    }
		});
		
		// Set textchange listener
		etx_message.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
				FrameLayout flo_send = (FrameLayout) _View.findViewById(R.id.flo_send);
		    	EditText etx_message = (TTFEditText) _View.findViewById(R.id.etx_message);
		        if(etx_message.getText().toString().length() > 0)
		        {
		        	// Show send button
		            flo_send.setBackgroundColor(getActivity().getResources().getColor(R.color.environment_color1));
		            
		            TextView txv_send = (TTFTextView) _View.findViewById(R.id.txv_send);
		            txv_send.setText(getResources().getString(R.string.post));
		        } 
		        else
		        {
		        	flo_send.setBackgroundColor(getActivity().getResources().getColor(R.color.environment_color1));
		        	
		        	TextView txv_send = (TTFTextView) _View.findViewById(R.id.txv_send);
		            txv_send.setText(getResources().getString(R.string.cancel));
		        }
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				
			}
		});
		
		etx_message.clearFocus();
		
		FrameLayout flo_send = (FrameLayout) this._View.findViewById(R.id.flo_send);
		// With text, it sends a public comment through AppService code 15. The bundle holds the
		// text, the parent id and the original sender id, with gps false. It then clears the
		// field, hides the keyboard and does a reset load. Empty text works as Cancel: it only
		// hides the keyboard and drops focus.
		flo_send.setOnClickListener(new View.OnClickListener()
		{
		    public void onClick(View v)
		    {
		    	EditText etx_message = (TTFEditText) _View.findViewById(R.id.etx_message);
		        if(etx_message.getText().toString().length() > 0)
		        {
		            String msgText = etx_message.getText().toString();
		            
		            // Send message with data object
		            Bundle data = new Bundle();
		            data.putString("type", "comment");
		            data.putBoolean("ispublic", true);
		            data.putString("text", msgText);
		            data.putString("messageid", _MessageId);
		            data.putString("originalsenderid", _OriginalSenderId);
		            data.putBoolean("gps", false);
		            AppService.NotifyService(15, data);
		            
		            // Clear text
		            etx_message.setText("");
		
		            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	        		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		        	etx_message.clearFocus();
		        	// Cleared here as well as in the focus listener, so AutoRefresh sees the
		        	// fragment as idle right after sending.
		        	_Writing = false;
		        	
		        	LoadItems(true);
		        	
		        } 
		        else
		        {
		        	InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	        		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		        	etx_message.clearFocus();
		        	_Writing = false;
		        }
		    }
		});
		
		return _View;
	}
	
	/**
	 * Each show restarts AutoRefresh. The _Waiting guard keeps a pending chain from being doubled.
	 */
	@Override
	public void onShow()
	{
		try
		{
			this._Visible = true;
			AutoRefresh();
		}
		catch(Exception ex)
		{
			CommonBase.DebugLog("Chat", ex);
		}
	}
	
	@Override
	public void onHide()
	{
		try
		{
			// Only the flag changes. A pending AutoRefresh tick still fires but leaves _NoMore
			// alone while hidden.
			this._Visible = false;
		}
		catch(Exception ex)
		{
			CommonBase.DebugLog("Chat", ex);
		}
	}
	
	@Override
	public void onFirstShow()
	{
		try
		{
			// The first show does the initial reset load, which also fetches the parent message
			// when it was not passed in.
			LoadItems(true);
		}
		catch(Exception ex)
		{
			CommonBase.DebugLog("Chat", ex);
		}
	}
	
	@Override
	public ActionBarSettings GetActionBarSettings()
 {
     // The hardware back key and the BACK button both open "PublicWall" with DO set to REFRESH.
     // LIKE and LIKE_ACTIVE run AsyncLike on the parent, and any other button opens ProfileReport
     // for this message id.
     ActionBarSettings abs = new ActionBarSettings(ActionBarSettings.ActionBarSetting.BACK, getActivity().getResources().getString(R.string.public_wall_comments_title), "");
     abs.RightButtons.add(ActionBarSettings.ActionBarButton.LIKE);
     abs.RightButtons.add(ActionBarSettings.ActionBarButton.REPORT);
     abs.setHwBackPressListener(new ActionBarSettings.HwBackPressListener()
     {
         @Override
         public void onHwBackPressed()
         {
             try
             {
            	 HashMap<String, Object> params = new HashMap<String, Object>();
            	 params.put("DO", "REFRESH");
                 ((SlidingWrapper) PublicWallComments.this.getActivity()).LoadContent("PublicWall", params);
             }
             catch(Exception ex)
             {
                 CommonBase.DebugLog("PublicWallComments", ex);
             }
         }
     });
     abs.setActionBarButtonPressListener(new ActionBarSettings.ActionBarButtonPressListener()
     {
         @Override
         public void onActionBarButtonPressed(ActionBarSettings.ActionBarButton b)
         {
             try
             {
                 if(b == ActionBarSettings.ActionBarButton.BACK)
                 {
                	 HashMap<String, Object> params = new HashMap<String, Object>();
                	 params.put("DO", "REFRESH");
                     ((SlidingWrapper) PublicWallComments.this.getActivity()).LoadContent("PublicWall", params);
                 }
                 else if(b == ActionBarSettings.ActionBarButton.LIKE || b == ActionBarSettings.ActionBarButton.LIKE_ACTIVE)
                 {
                	 AsyncLike a = new AsyncLike();
            		 // If _Message is still null, the background step throws inside its try and
            		 // returns null, so only the reset load in onPostExecute runs.
            		 a.execute(_Message);
                 }
                 else
                 {
                	 Intent intent = new Intent(getActivity(), ProfileReport.class);
                     intent.putExtra("messageId", _MessageId);
                     getActivity().startActivity(intent);
                 }
             }
             catch(Exception ex)
             {
                 CommonBase.DebugLog("PublicWallComments", ex);
             }
         }
     });
     return abs;
 }
	
	/**
	 * Returns false for every action, so the editor keeps its default handling.
	 */
	class SendOnEditorActionListener implements TextView.OnEditorActionListener
	{
	    @Override
	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	    {
	        return false;
	    }
	}
	
	/**
	 * Handles only IME_ACTION_SEARCH, by hiding the keyboard and returning true. Any other action
	 * returns false and is left to the default handling.
	 */
	class SearchOnEditorActionListener implements TextView.OnEditorActionListener
	{
	    @Override
	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	    {
	    	boolean handled = false;
	    	switch (actionId)
	    	{
	    		case EditorInfo.IME_ACTION_SEARCH:
	    			InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	        		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	        		handled = true;
	        		break;
	    		default: break;
	    	}
	        return handled;
	    }
	}
	
	/**
	 * Deletes a message by the id in params[0] and returns that id on success or null on an
	 * exception. With null, result.toString() throws in onPostExecute and is caught, so the item
	 * stays in the list and no reload starts.
	 */
	public class AsyncDeleteMessage extends AsyncTask
	{
		@Override
		protected void onPreExecute()
		{

		}
		
		protected Object doInBackground(Object... params)
		{
			try
			{
				ObderixApi.DeleteMessage(params[0].toString());
				return params[0].toString();
			}
			catch(Exception ex)
			{
				CommonBase.DebugLog("Obderix -> Community", "Error: " + ex.getMessage());
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result)
		{
			try
			{
				// The item is removed from the adapter first, so it leaves the screen before the
				// reset load finishes.
				adapter.removeItem(result.toString());
				LoadItems(true);
			}
			catch(Exception ex)
			{
				CommonBase.DebugLog(null, ex);
			}
		}
	}
	
	public class AsyncMessagesLoader extends AsyncTask
	{
		/**
		 * Result of one load. In this loader the three NextJob flags are always false and
		 * NewItemCount is 0, while PreviousItemCount carries the starting list size.
		 */
		class MyResult
		{
			public ArrayList ResultItems = null;

			public boolean NextJob = false;
			public boolean NextJobReset = false;
			public boolean NextJobStartup = false;

			public int NewItemCount = 0;
			public int PreviousItemCount = 0;
			
			public MyResult(ArrayList items, boolean nextjob, boolean nextjobreset, boolean nextjobstartup, int newItemCount, int previousItemCount)
			{
				ResultItems = items;

				NextJob = nextjob;
				NextJobReset = nextjobreset;
				NextJobStartup = nextjobstartup;

				NewItemCount = newItemCount;
				PreviousItemCount = previousItemCount;
			}
		}

		@Override
		protected void onPreExecute()
		{
			try
			{
				loading = true;
				// Show loading icons
				if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
				{
					((SlidingWrapper) getActivity()).ShowActionBarProgressBar();
				}
				((FrameLayout) _View.findViewById(8888)).setVisibility(View.VISIBLE);
			}
			catch(Exception ex)
			{
				CommonBase.DebugLog("PublicWall", ex);
			}
		}

		@Override
		protected Object doInBackground(Object... params)
		{
			try
			{
				// The Boolean passed by LoadItems: true rebuilds the list, false appends a page.
				boolean reset = (Boolean) params[0];
				int index = 0;

				// A copy of _Comments, so addAll below appends off the list the adapter shows;
				// onPostExecute hands the new list to the adapter.
				ArrayList tempList = _Comments == null ? null : new ArrayList(_Comments);
				int startCount = 0;
				
				_LoadedLocation = CommonBase.GetLocation(true);

				// On an append startCount is the current size, and on a reset or first load it
				// stays 0. It is the baseline for the no-more check below.
				if(tempList != null && reset == false)
				{
					startCount = tempList.size();
				}

				// Load message first
				if(startCount == 0)
				{
					if(_Message == null)
					{
						ArrayList<FenvebexMessage> messages = ObderixApi.PublicWallMessages("default", 50, _MessageId, null);
						if(messages != null && messages.size() > 0)
						{
							_Message = messages.get(0);
							_Message.WallType = PublicWallTypes.TYPE_COMMENT_PARENT;
							_Message.Profile = ProfileCache.GetProfile(_Message.sender_id);
						}
					}
				}
				
				FenvebexMessage lastMessage = null;
				// The last loaded comment's identifier is the paging cursor. On a reset it stays
				// null, so the first page is fetched.
				if(tempList != null && tempList.size() > 0 && reset == false)
				{
					lastMessage = (FenvebexMessage) tempList.get(tempList.size() - 1);
				}

				String lastMessageId = null;
				if(lastMessage != null)
				{
					lastMessageId = lastMessage.identifier;
				}

				// Load next messages
				ArrayList<FenvebexMessage> newList = CommonBase.CurrentSync.GetPublicWallComments(_MessageId, 10, lastMessageId);
				
				if(tempList == null || tempList.size() == 0 || reset == true)
				{
					// Take as is
					tempList = newList;
				}
				else
				{
					// Add new items to end of list
					tempList.addAll(newList);
				}
				

				// On a reset or fresh start the parent goes to index 0. For example, 4 fetched
				// comments become a list of 5 items.
				if(reset || startCount == 0)
				{
					// Add message
					tempList.add(0, _Message);
				}
				
				// Check if there are no more new items
				if(tempList == null || (tempList != null && tempList.size() == startCount))
				{
					// No new items
					_NoMore = true;
				}

				_Loaded = true;

				// Any exception above returns null, which onPostExecute treats like an empty
				// result.
				return new MyResult(tempList, false, false, false, index, startCount);
			}
			catch(Exception ex)
			{
				CommonBase.DebugLog("Obderix -> PublicWall", ex);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			try
			{
				if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
				{
					((SlidingWrapper) getActivity()).HideProgressBar();
				}

				// Hide loading icons
				if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
				{
					((SlidingWrapper) getActivity()).HideActionBarProgressBar();
				}

				if(result != null)
				{
					int index = list_main.getFirstVisiblePosition() + ((MyResult) result).NewItemCount;

					View firstChild = list_main.getChildAt(0);
					int top = (firstChild == null) ? 0 : firstChild.getTop();

					CommonBase.DebugLog("PublicWall", "New Items Count: " + String.valueOf(((MyResult) result).ResultItems.size()));

					// _Comments is replaced by the returned list so the next page starts from what
					// the adapter shows.
					_Comments = ((MyResult) result).ResultItems;
					adapter.setList(((MyResult) result).ResultItems);

					// Both empty markers, the 9999 footer and the flo_empty layout, show only for
					// an empty list. Hiding them for a non-empty list undoes a previous empty
					// state.
					if(((MyResult) result).ResultItems.size() == 0)
					{
						((FrameLayout) _View.findViewById(9999)).setVisibility(View.VISIBLE);
						((FrameLayout) _View.findViewById(R.id.flo_empty)).setVisibility(View.VISIBLE);
					}
					else
					{
						((FrameLayout) _View.findViewById(9999)).setVisibility(View.GONE);
						((FrameLayout) _View.findViewById(R.id.flo_empty)).setVisibility(View.GONE);
					}
				}
				else
				{
					((FrameLayout) _View.findViewById(9999)).setVisibility(View.VISIBLE);
					((FrameLayout) _View.findViewById(R.id.flo_empty)).setVisibility(View.VISIBLE);
				}

				if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
				{
					((SlidingWrapper) getActivity()).HideProgressBar();
				}

				if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
				{
					((SlidingWrapper) getActivity()).HideActionBarProgressBar();
				}
				
				((FrameLayout) _View.findViewById(8888)).setVisibility(View.GONE);
			}
			catch(Exception ex)
			{
				CommonBase.DebugLog(null, ex);
			}

			// Cleared outside the try, so an exception while updating the views cannot leave
			// loading stuck at true and block all later loads.
			loading = false;
			_Loading = false;
		}
	}
	
	/**
	 * Toggles the like on the message passed in, which is the parent object the fragment holds, so
	 * the flip is visible outside the task. If ilike is "true" it removes the "top" flag,
	 * otherwise it sets it. A non-numeric topcount throws, is caught and gives null.
	 */
	public class AsyncLike extends AsyncTask
	{
		private FenvebexMessage _Message = null;
		
		@Override
		protected void onPreExecute()
		{
			((SlidingWrapper) getActivity()).ShowProgressBar();
		}
 
		@Override
		protected Object doInBackground(Object... params)
		{
			try
			{
				_Message = (FenvebexMessage) params[0];
				// The like state and topcount are flipped locally once the server took the call, for
				// example "3" to "4" on like. A failed call changes nothing.
				if(_Message.ilike.equals("true"))
				{
					if(!ObderixApi.DeleteFlagMessage(_Message.identifier, "top")) return null;
					
					_Message.ilike = "false";
					_Message.topcount = String.valueOf(Integer.valueOf(_Message.topcount).intValue() - 1); 
				}
				else
				{
					if(!ObderixApi.FlagMessage(_Message.identifier, "top", null)) return null;
					
					_Message.ilike = "true";
					_Message.topcount = String.valueOf(Integer.valueOf(_Message.topcount).intValue() + 1);
				}
				
				return _Message.topcount;
			} 
			catch(Exception ex)
			{
				CommonBase.DebugLog("PublicWallListAdapter", ex);
			}
			return null;
		}
 
		@Override
		protected void onPostExecute(Object result)
		{
			try
			{
				((SlidingWrapper) getActivity()).HideProgressBar();
				// The reset load runs before the result check, so the list refreshes even when the
				// server call failed.
				LoadItems(true);
				if(result == null) return;
				
				// The action bar icon and the short popup follow the new like state. On a failed
				// call the popup step returns above and is skipped.
				if(_Message.ilike.contains("true"))
		    	{
					((SlidingWrapper) getActivity()).SetActionBarLikeIcon("PublicWallComments", true, true);
					
					// Show dialog
		            FragmentManager fm = ((SlidingWrapper) getActivity()).getSupportFragmentManager();
		            CommonDialogFragment popup = new CommonDialogFragment("", 0, getActivity().getResources().getString(R.string.public_wall_like_text), false, 5000);
		            popup.show(fm, "fragment_common");
		    	}
		    	else
		    	{
		    		((SlidingWrapper) getActivity()).SetActionBarLikeIcon("PublicWallComments", true, false);
		    		
		    		// Show dialog
		            FragmentManager fm = ((SlidingWrapper) getActivity()).getSupportFragmentManager();
		            CommonDialogFragment popup = new CommonDialogFragment("", 0, getActivity().getResources().getString(R.string.public_wall_like_removed_text), false, 5000);
		            popup.show(fm, "fragment_common");
		    	}
			} 
			catch(Exception ex)
			{
				CommonBase.DebugLog(null, ex);
			}
		}
	}
	
	/**
	 * Flags the id in params[0] as "report" when _Holder.Message.reported contains "0", and
	 * otherwise removes that flag. It always returns null, and onPostExecute only hides the
	 * progress bar.
	 */
	public class AsyncReport extends AsyncTask
	{
		private PublicWallListViewHolder _Holder = null;
		
		@Override
		protected void onPreExecute()
		{
			if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
			{
				((SlidingWrapper) getActivity()).ShowProgressBar();
			}
		}
 
		@Override
		protected Object doInBackground(Object... params)
		{
			try
			{
				if(_Holder.Message.reported.contains("0"))
				{
					ObderixApi.FlagMessage(params[0].toString(), "report", "");
				}
				else
				{
					ObderixApi.DeleteFlagMessage(params[0].toString(), "report");
				}
			} 
			catch(Exception ex)
			{
				CommonBase.DebugLog("PublicWallComments", ex);
			}
			return null;
		}
 
		@Override
		protected void onPostExecute(Object result)
		{
			try
			{
				if(getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
				{
					((SlidingWrapper) getActivity()).HideProgressBar();
				}
			} 
			catch(Exception ex)
			{
				CommonBase.DebugLog(null, ex);
			}
		}
	}
}
