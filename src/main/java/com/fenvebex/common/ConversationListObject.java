package com.fenvebex.common;

import android.content.Context;
import android.os.AsyncTask;

import com.fenvebex.views.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Items mixes conversations with section header rows. ItemCount counts every row, while
 * ConversationCount counts conversations only.
 */
public class ConversationListObject {
	
	public ArrayList<ConversationObject> Items = new ArrayList<ConversationObject>();
	public Integer ItemCount = 0;
	public Integer ConversationCount = 0;
	public boolean Updated = false;
	public long LastRefresh = 0L;
	private Context _Ctx = null;
	
	private HashMap<String, ConversationUpdateCallback> _callbacks = null;
	
	public boolean Loading = false;
	
	public void setCurrentContext(Context Ctx)
	{
		_Ctx = Ctx;
	}
	
	/**
	 * One callback per control name; registering the same name again replaces the earlier
	 * callback.
	 */
	public void setOnConversationUpdateCallback(String controlname, ConversationUpdateCallback callback)
	{
		if(_callbacks == null)
		{
			_callbacks = new HashMap<String, ConversationUpdateCallback>();
		}
		_callbacks.put(controlname, callback);
	}
	
	/**
	 * Appends the new rows, then rebuilds every section header through Update.
	 */
	public void AddItems(ArrayList<ConversationObject> Items)
	{
		
		this.Items.addAll(Items);
		ItemCount = this.Items.size();
		
		Updated = false;
		Update();
	}
	
	/**
	 * Drops header rows so that regrouping never duplicates them.
	 */
	private ArrayList<ConversationObject> GetRawItems()
	{
		ArrayList<ConversationObject> RawItems = new ArrayList<ConversationObject>();
		
		for(ConversationObject o : Items)
		{
			if(o.type == ConversationObject.ConversationListTypes.CONVERSATION)
			{
				RawItems.add(o);
			}
		}
		
		return RawItems;
	}
	
	private void Update()
	{
		try
		{
			if(!Updated)
			{
				// Message times are read as UTC.
				SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
				curFormater.setTimeZone(TimeZone.getTimeZone("UTC"));
		        
				ArrayList<ConversationObject> RawItems = GetRawItems();
				ArrayList<ConversationObject> NewItems = new ArrayList<ConversationObject>();
				
				Integer NewConversationsCount = RawItems.size();
				
				HashMap<String, String> groups = new HashMap<String, String>();
				
				for(ConversationObject o : RawItems)
				{
					Date MessageDate = null;
					// Unread conversations go to "new" whatever their date. A non-numeric count
					// throws and aborts the whole regroup.
					if(Integer.parseInt(o.newmessagecount) > 0)
					{
						// Rows keep their input order, and a header goes only before a group's
						// first row. Groups are contiguous only when the input is already ordered
						// that way.
						if(groups.containsKey("new"))
						{
							NewItems.add(o);
						}
						else
						{
							groups.put("new", _Ctx.getResources().getString(R.string.chat_new));
							NewItems.add(new ConversationObject(ConversationObject.ConversationListTypes.SECTIONITEM, _Ctx.getResources().getString(R.string.chat_new), ConversationObject.ConverationsSections.NEW));
							NewItems.add(o);
						}
					}
					else
					{
						// a missing message date falls back to now instead of failing on null
						if(o.message_at != null)
						{
							MessageDate = curFormater.parse(o.message_at);
						}
						else
						{
							MessageDate = new Date();
						}
						
						Date today = new Date();
						today.setHours(0);
						today.setMinutes(0);
						today.setSeconds(0);
						
						Date yesterday = new Date();
						yesterday.setHours(0);
						yesterday.setMinutes(0);
						yesterday.setSeconds(0);
						
						// Subtracts 86,400,000 ms, one 24-hour day, from today's local midnight.
						yesterday = new Date(yesterday.getTime() - (60 * 60 * 24 * 1000));
						
						// Strictly greater: a message at exactly midnight falls into the earlier
						// group.
						if(MessageDate.getTime() > today.getTime())
						{
							if(groups.containsKey("0"))
							{
								NewItems.add(o);
							}
							else
							{
								groups.put("0", _Ctx.getResources().getString(R.string.date_today));
								NewItems.add(new ConversationObject(ConversationObject.ConversationListTypes.SECTIONITEM, _Ctx.getResources().getString(R.string.date_today), ConversationObject.ConverationsSections.TODAY));
								NewItems.add(o);
							}
							
						}
						else
						{
							if(MessageDate.getTime() > yesterday.getTime())
							{
								if(groups.containsKey("1"))
								{
									NewItems.add(o);
								}
								else
								{
									groups.put("1", _Ctx.getResources().getString(R.string.date_yesterday));
									NewItems.add(new ConversationObject(ConversationObject.ConversationListTypes.SECTIONITEM, _Ctx.getResources().getString(R.string.date_yesterday), ConversationObject.ConverationsSections.YESTERDAY));
									NewItems.add(o);
								}
								
							}
							else
							{
								if(groups.containsKey("8"))
								{
									NewItems.add(o);
								}
								else
								{
									// Only the keys of groups are ever checked; the stored values
									// are never read.
									groups.put("8", "");
									NewItems.add(new ConversationObject(ConversationObject.ConversationListTypes.SECTIONITEM, _Ctx.getResources().getString(R.string.date_older), ConversationObject.ConverationsSections.OLDER));
									NewItems.add(o);
								}
								
							}
						}
					}

				}
				
				Items = NewItems;
				ConversationCount = NewConversationsCount;
				ItemCount = Items.size();
				Updated = true;
				
				for(ConversationUpdateCallback c : _callbacks.values())
				{
					c.updateList();
				}
			}
		}catch (Exception e) {
			CommonBase.DebugLog("ConversationListObject", e);
		}
	}
	
	/**
	 * Counters are refreshed every time, but the list reloads only if a message arrived after the
	 * last load began.
	 */
	public void Autoupdate()
	{
		RefreshMessageCounters();
		if(CommonBase.LastReceivedMessageDate != null)
		{
			if(CommonBase.LastReceivedMessageDate.getTime() > LastRefresh)
			{
				LoadItems(false, false);
			}
		}
	}
	
	public void LoadItems(boolean Clear, boolean ScrollUp)
	{
		// Loading is set on the UI thread before the background work and cleared after the results
		// are delivered.
		if(!Loading)
		{
			AsyncListItemLoader a = new AsyncListItemLoader();
			a.execute(Clear, ScrollUp);
		}
	}
	
	public void RefreshMessageCounters()
	{
		AsyncCounterRefresh a = new AsyncCounterRefresh();
		a.execute();
	}
	
	private class AsyncCounterRefresh extends AsyncTask<Object, Void, Object>
	{
		@Override
		protected Object doInBackground(Object... params) {
			
			boolean result = false;
			
			try{
                  if(Items != null && Items.size() > 0)
                  {
                	  for(ConversationObject conv : Items)
                	  {
                		  if(conv.type == ConversationObject.ConversationListTypes.CONVERSATION)
                		  {
                    		// Runs in the background. It returns true only if at least one unread
                    		// count changed.
                    		int newMessageCount = CommonBase.CurrentSync.GetConversationNewMessageCount(conv.identifier);
                    		if(!conv.newmessagecount.equals(String.valueOf(newMessageCount)))
                    		{
                    			conv.newmessagecount = String.valueOf(newMessageCount);
                    			result = true;
                    		}
                		  }
                	  }
                  }
			}catch (Exception e) {
				CommonBase.DebugLog("ConversationListObject", e);
			}

			return result;
		}
		
		@Override
        protected void onPreExecute() { }
		
		@Override
		protected void onPostExecute(Object result) { 
			try{
				if(result != null)
				{
					if((Boolean)result)
					{
						if((Boolean)result && _callbacks != null)
						{
							for(ConversationUpdateCallback c : _callbacks.values())
							{
								c.updateList();
							}
	                      }
					}
				}
			}catch (Exception e) {
				CommonBase.DebugLog("ConversationListObject", e);
			}
			
		}
	
	}
	
	private class AsyncListItemLoader extends AsyncTask<Object, Void, Object>
	{
		// The list is replaced on the UI thread, in onPostExecute, as the lists shown read it there.
		private boolean _Replace = false;

		@Override
		protected Object doInBackground(Object... params) {
			try{
				
				ArrayList<ConversationObject> result = null;
				
				boolean Clear = (Boolean)params[0];
				boolean ScrollUp = (Boolean)params[1];
				_Replace = Clear || !ScrollUp;
				
				if(Clear)
				{
					ConversationCount = 0;
				}
				
				// Recorded before the fetch, so a message that arrives during it triggers another
				// reload on the next Autoupdate.
				LastRefresh = CommonBase.LastReceivedMessageDate != null ? CommonBase.LastReceivedMessageDate.getTime() : 0;
				
				// A refresh re-requests the conversations shown and 10 more from offset 0 (so that
				// new ones push none out) and replaces the list. Otherwise the next 10 are
				// requested after them; with 20 shown, that is (30, 0) versus (10, 20).
				if(!ScrollUp && !Clear)
				{
					result = CommonBase.CurrentSync.GetConversations(ConversationCount + 10, 0);
				}
				else
				{
					result = CommonBase.CurrentSync.GetConversations(10, ConversationCount);
				}
				
				return result;
					
			}catch (Exception e) {
				CommonBase.DebugLog("ConversationListObject", e);
			}

			return null;
		}
		
		@Override
        protected void onPreExecute() { 
			Loading = true;
			// The loading state shows only while the list is empty.
			if(Items.size() == 0 && _callbacks != null)
			{
				for(ConversationUpdateCallback c : _callbacks.values())
				{
					c.showLoading();
				}
			}
		}
		
		@Override
		protected void onPostExecute(Object result) { 
			try{
				if(_callbacks != null)
				{
					for(ConversationUpdateCallback c : _callbacks.values())
					{
						// Hidden before the result is checked, so the indicator also clears after
						// a failed load.
						c.hideLoading();
					}
				}
				
				if(result != null)
				{
					if(_Replace)
						Items = new ArrayList<ConversationObject>();
					AddItems((ArrayList<ConversationObject>)result);
					
					if(_callbacks != null)
					{
						for(ConversationUpdateCallback c : _callbacks.values())
						{
							c.updateList();
						}
					}
					
					if(Items.size() <= 0)
					{
						if(_callbacks != null)
						{
							for(ConversationUpdateCallback c : _callbacks.values())
							{
								c.showEmpty(true);
							}
						}
					}
					else
					{
						if(_callbacks != null)
						{
							for(ConversationUpdateCallback c : _callbacks.values())
							{
								c.showEmpty(false);
							}
						}
					}
				}
				else
				{
					// A null result means the fetch threw, and the list is then shown as empty.
					if(_callbacks != null)
					{
						for(ConversationUpdateCallback c : _callbacks.values())
						{
							c.showEmpty(true);
						}
					}
				}
			
			}catch (Exception e) {
				CommonBase.DebugLog("ConversationListObject", e);
			}
			// Cleared outside the try, so an error in a callback does not block later loads.
			Loading = false;
		}
	
	}
	
	public interface ConversationUpdateCallback
	{
		void updateList();
		void showLoading();
		void hideLoading();
		void showEmpty(boolean empty);
	}
	
}
