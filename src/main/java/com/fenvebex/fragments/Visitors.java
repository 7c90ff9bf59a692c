/*
 * Shows a list of profiles in one of two modes, visitors or visits, held in _Mode and switched by
 * two header tabs. Every load goes through LoadItems, which starts an AsyncGridItemLoader only
 * while the loading flag is clear. The loader fetches a page through CommonBase.CurrentSync and
 * stores it in CommonBase.VisitorData or VisitData, then the adapter is notified. When no location
 * is available the loader returns -99, and the fragment opens the Homebase activity once and
 * reloads after it returns with RESULT_OK. Row presses open a chat or toggle a follow flag through
 * AsyncFollow, the trash action clears visitors through AsyncClear, and both tasks then request a
 * reload from scratch.
 */
package com.fenvebex.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvebex.activities.Homebase;
import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.ActionBarSettings.ActionBarButton;
import com.fenvebex.common.ActionBarSettings.ActionBarButtonPressListener;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.common.ProfileListObject;
import com.fenvebex.common.FenvebexCustomer;
import com.fenvebex.controls.ProximityListAdapter;
import com.fenvebex.controls.SliderBannerClickListener;
import com.fenvebex.fragments.CommonDialogFragment.ButtonListener;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The mode, the loading flag and the two end-of-list flags are shared by the tab listeners, the
 * scroll listener and the inner tasks. The end flags and _LoadedLocation are written from
 * doInBackground, off the UI thread.
 */
public class Visitors extends BaseFragment
{
	
		private static int ROWHEIGHT = 120;
	    /**
	     * Key read from the saved instance state into mCurrentPosition when the view is recreated.
	     */
	    static final String ARG_POSITION = "position";
	    // Constants for Intents that will be used with ActivityForResult
	    private static final int INTENT_DEMO_PROFILE = 5;
	    /**
	     * Request code passed to startActivityForResult for Homebase and matched again in
	     * onActivityResult.
	     */
	    private static final int ACTION_HOMEBASE = 2;
	    int mCurrentPosition = -1;
	    private ListView list_main;
	    private ProximityListAdapter userAdapter;
	    /**
	     * Set by LoadItems and by the loader's onPreExecute, and cleared in its onPostExecute.
	     * While it is true, calls to LoadItems start nothing, so overlapping requests are dropped
	     * rather than queued.
	     */
	    private boolean loading = false;
	    /**
	     * Stops a second -99 result from opening Homebase again before onActivityResult clears
	     * this flag.
	     */
	    private boolean waitingForHomebase = false;
	    private ActionBarSettings _Abs=null;
		/**
		 * Last value returned by CommonBase.GetLocation(true); a null value makes the loader
		 * return -99.
		 */
		private Map _LoadedLocation=null;
		private static final int MODE_VISITORS=1;
		private static final int MODE_VISITS=2;
		private int _Mode=MODE_VISITORS;
		private View _View;
		/**
		 * Set when a fetched page comes back short, and cleared on a reset load or by AsyncClear.
		 * The scroll listener stops paging while the flag of the current mode is set.
		 */
		private boolean _NoMoreVisitors=false;
		private boolean _NoMoreVisits=false;
	    
	    
	    /**
	     * Replaces the adapter after a mode switch. The last constructor argument is 2 for
	     * visitors and 6 for visits; the other arguments are the same. The row listener has to be
	     * attached again because the adapter is new; it matches the one set up in onCreateView.
	     * Exceptions are logged and swallowed.
	     */
	    private void ResetAdapter()
		{
			try
			{
				if(_Mode==MODE_VISITORS)
				{
					userAdapter = new ProximityListAdapter(getActivity(),_View.getContext(),CommonBase.ProximityRowHeight,1,2);
				}
				else
				{
					userAdapter = new ProximityListAdapter(getActivity(),_View.getContext(),CommonBase.ProximityRowHeight,1,6);
				}
				
				userAdapter.setLayoutButtonListener(new ProximityListAdapter.LayoutButtonListener() 
				{
					
	                @Override
	                public void onPress(int LayoutClicked,FenvebexCustomer _Profile,View _View )
	                {
	                    
	                    // 1 opens a chat with the pressed profile through the shared SlideWrapper,
	                    // 2 toggles following, and any other value does nothing.
	                    if (LayoutClicked == 1) 
	                    {
	                    	
		                	HashMap<String,Object> arguments = new HashMap<String, Object>(); 
		                    arguments.put("REFERENCE", "Visitors");
		                    arguments.put("profileId", _Profile.identifier);
		                    arguments.put("profilePosition","0");
		                    arguments.put("profileNick", _Profile.nickname);
		                    arguments.put("profilePayloads", "");
		                    
		    				((SlidingWrapper)CommonBase.SlideWrapper).LoadContent("Chat",arguments);
	                    }
	                   
	                    else if (LayoutClicked == 2) 
	                    {
	                    	// AsyncFollow reads params[0] as the profile and params[1] as its row
	                    	// view, so the order here matters.
	                    	AsyncFollow a = new AsyncFollow();
	    					a.execute(_Profile,_View);
	                    }
	                    
	                }
				});
				
				
				
	            list_main.setAdapter(userAdapter);
                
				
				
			}
			catch (Exception e)
			{
				CommonBase.DebugLog("CommunityHights",e);
			}
		}
		
	    
	    
	    /**
	     * Toggles the follow flag of one profile. params[0] is the FenvebexCustomer and params[1]
	     * its row View. The result is 1 after unfollow, 2 after follow, and null on error.
	     */
	    public class AsyncFollow extends AsyncTask
		{
	
	    	/**
	    	 * Written in doInBackground so that onPostExecute can tell from the updated flagstatus
	    	 * which dialog to show.
	    	 */
	    	private FenvebexCustomer _Profile;
	    	private View _View;
				@Override
				protected Object doInBackground(Object... params)
				{
					Integer action=null;
					try
					{
						_Profile=(FenvebexCustomer)params[0];
						_View=(View)params[1];
						
						// This is a substring test, and the local flag changes only after the API
						// call returns without throwing. Example: "like" becomes "like,follow" on
						// follow, then "like," after unfollow, then "like,,follow" on the next
						// follow.
						if(_Profile.flagstatus.contains("follow"))
						{
							action=1;
							//unfollow
							ObderixApi.DeleteFlagProfile(_Profile.identifier,"follow");
							_Profile.flagstatus=_Profile.flagstatus.replace("follow", "");
						}
						else
						{
							action=2;
							//follow
							ObderixApi.FlagProfile(_Profile.identifier,"follow",null);
							_Profile.flagstatus=_Profile.flagstatus+","+"follow";
						}
					
					}
					catch(Exception e)
					{
						CommonBase.DebugLog("Visitors", e);
						// A null result makes onPostExecute skip both dialogs, but the list is
						// still reloaded.
						action=null;
					}
					
					return action;
				}
				@Override
				protected void onPreExecute()
				{
					((SlidingWrapper)getActivity()).ShowProgressBar();
				}
				@Override
				protected void onPostExecute(Object result)
				{
					try
					{
						((SlidingWrapper)getActivity()).HideProgressBar();
						// The flagstatus has already been toggled, so containing "follow" here
						// means a follow just happened.
						if(result!=null && _Profile.flagstatus.contains("follow"))
						{
							FragmentManager fm=getFragmentManager();
							CommonDialogFragment c = new CommonDialogFragment(getResources().getString(R.string.profile_follow),0,getResources().getString(R.string.profile_follow_alert),false,3000);
							c.show(fm, "fragment_common");
						}
						else if(result!=null)
						{
							FragmentManager fm=getFragmentManager();
							
							CommonDialogFragment c = new CommonDialogFragment(getResources().getString(R.string.profile_unfollow),0,getResources().getString(R.string.profile_unfollow_alert),false,3000);
							c.show(fm, "fragment_common");
						}
						// Reloads from scratch so the row shows the new flag. This is skipped if a
						// load is already running.
						LoadItems(true);
					}
					catch (Exception e)
					{
						CommonBase.DebugLog(null, e);
					}
				}
		}
	    


	    
	    
	    @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) 
	    {
	        // The waiting flag is cleared whatever the result, so a later -99 can open Homebase
	        // again. A reload happens only on RESULT_OK.
	        if (requestCode == ACTION_HOMEBASE) 
	        {
	            waitingForHomebase=false;
	            if (resultCode == Activity.RESULT_OK) 
	            {
	            	try
	            	{
	            		LoadItems(true);
	            	}
	            	catch(Exception e)
	            	{
	            		CommonBase.DebugLog(null,e);
	            	}
	            }
	        }
	    }
	    
	    /**
	     * A reset rebuilds the mode's list from an empty ProfileListObject. Without a reset, one
	     * page is appended to the cached list. Setting loading before execute makes a second call
	     * in the same UI pass return without starting a task.
	     */
	    private void LoadItems(boolean _Reset)
	    {
			try
			{
				if(!loading)
				{
					loading=true;
					CommonBase.DebugLog("Obderix -> Visitor","LoadMoreItems");
					AsyncGridItemLoader a = new AsyncGridItemLoader();
		    		a.execute(_Reset);
		    	}
			}
			catch(Exception e)
			{
				CommonBase.DebugLog(null,e);
			}
			
		}
	    
	    /**
	     * Builds the same settings as GetActionBarSettings and pushes them to the activity. It is
	     * called after a mode switch so that the trash button appears only in visitors mode.
	     */
	    private void UpdateActionBar()
		{
			try
			{
				ActionBarSettings tmpAbs = new ActionBarSettings(ActionBarSettings.ActionBarSetting.DEFAULT,getResources().getString(R.string.springboard_visits_title));
				tmpAbs.RightButtons.clear();
				if(_Mode==MODE_VISITORS)tmpAbs.RightButtons.add(ActionBarButton.TRASH);
				tmpAbs.RightButtons.add(ActionBarButton.SLIDECHAT);   	
				tmpAbs.setActionBarButtonPressListener(
				new ActionBarButtonPressListener()
				{
					@Override
					public void onActionBarButtonPressed(ActionBarButton _ButtonPressed) 
					{
						if(_ButtonPressed==ActionBarButton.TRASH)
						{
							
							final FragmentManager fm = getFragmentManager();
							// Asks for confirmation first. Only the yes button dismisses the
							// dialog and starts AsyncClear.
							CommonDialogFragment d = new CommonDialogFragment(getResources().getString(R.string.picture_recent_delete_title),0,getResources().getString(R.string.visitors_delete_confirmation),true,0);
							d.setOnButtonYesListener(new ButtonListener() 
							{
								@Override
								public void onClicked(DialogFragment _Fragment) 
								{
									_Fragment.dismiss();
									AsyncClear a = new AsyncClear();
		    						a.execute();
								}
							});
							d.show(fm, "fragment_common");
							
							
							
						}
					}
				});
				if(getActivity()!=null)
				{
					// Exact class comparison, so a subclass of SlidingWrapper would not receive
					// the settings.
					if(getActivity().getClass()==SlidingWrapper.class)
					{
						 ((SlidingWrapper)getActivity()).SetActionBarSettings("Visitors",tmpAbs);
					}
				}
				
			}
			catch(Exception e)
			{
				CommonBase.DebugLog("Visitors",e);
			}
		}
	    
	    
	    /**
	     * Deletes visitors on the server, then resets the cached visitor list and its end flag.
	     * onPostExecute ignores the Boolean result and always reloads.
	     */
	    public class AsyncClear extends AsyncTask
		{
				@Override
				protected Object doInBackground(Object... params)
				{
				Boolean _Return=false;
				try
				{
					ObderixApi.DeleteVisitors();
					// Emptying the cache means a later append load cannot bring back the rows that
					// were just cleared.
					CommonBase.VisitorData= new ProfileListObject();
					_NoMoreVisitors=false;
					_Return=true;
				}
				catch (Exception e)
				{
					_Return=false;
					CommonBase.DebugLog("Visitors",e);
				}
				return _Return;
				}
				@Override
				protected void onPreExecute()
				{
					((SlidingWrapper)getActivity()).ShowProgressBar();
				}
				@Override
				protected void onPostExecute(Object result)
				{
					((SlidingWrapper)getActivity()).HideProgressBar();
					LoadItems(true);
				}
		}
	    
	    
	    
	   /**
	    * _TaskMode captures _Mode when the task is constructed in LoadItems on the UI thread. A
	    * tab switch during the fetch therefore does not redirect the results into the other mode's
	    * cache.
	    */
	   public class AsyncGridItemLoader extends AsyncTask 
		{
			 		private int _TaskMode=_Mode;
			 		
					
		             @Override
		             protected Object doInBackground(Object... params) 
		             {
		            	
		                 // The result is true on success, false on an exception, or Integer -99
		                 // when no location is available.
		                 Object _Do=false;
		                 try 
		                 {
		                	 // The parameter is optional; without it the task appends rather than
		                	 // resets.
		                	 boolean _Reset=false;
		            		 if(params.length>0)
		            		 {
		            			 _Reset=(Boolean)params[0];
		            		 }
		            		 
		            		 ProfileListObject tmpData;
		            		 // An append starts from the mode's cached list. A reset starts from a
		            		 // new empty object, and the cache is replaced only once the fetch has
		            		 // finished, further down.
		            		 if(!_Reset)
		            		 {
		            			 if(_TaskMode==MODE_VISITORS)
		            			 {
		            				 tmpData=CommonBase.VisitorData;
		            			 }
		            			 else
		            			 {
		            				 tmpData=CommonBase.VisitData;
		            			 }
		            		 }
		            		 else
		            		 {
		            			 
		            			 tmpData= new ProfileListObject(); 
		            		 }
		            		 
		            			_LoadedLocation = CommonBase.GetLocation(true);
		            			
		            			if(_LoadedLocation==null)
			           			{
		            				// no location yet: the homebase has to be set first
		            				_Do= -99;
			            		}
		            			else
		            			{
		            				
		            				
		            				
		            				// Page size. A page with fewer new rows than this marks the
		            				// end of the list.
		            				int SyncRowsCount=9;
		            				
		            				// Row count before the fetch, so the difference afterwards is
		            				// the number of rows this call added.
		            				int preCount=0;
		            				
		            				if(tmpData.Rows!=null)preCount=tmpData.Rows.size();
		            				
		            				if(_TaskMode==MODE_VISITORS)tmpData=CommonBase.CurrentSync.FillProfilesList(_Reset,SyncRowsCount,"visitors",null,null,true,true,false,false,tmpData,1);
		            				else tmpData=CommonBase.CurrentSync.FillProfilesList(_Reset,SyncRowsCount,"visits",null,null,true,true,false,false,tmpData,1);
		            				// On a reset, the mode's end flag is cleared before the
		            				// short-page check below can set it again.
		            				if(_Reset && _TaskMode==MODE_VISITORS)_NoMoreVisitors=false; else if(_Reset)_NoMoreVisits=false;
		           				 	 
		           				 	 // Both branches act the same way. Example: preCount 18 and 23
		           				 	 // rows after the fetch gives 5 added, which is less than 9.
		           				 	 // The mode's end flag is set, and when HasPrime is false a
		           				 	 // Boolean true element is appended to Rows.
		           				 	 if(_Reset && (tmpData.Rows.size()-preCount)<SyncRowsCount)
		           				 	 {
		           				 		if(!CommonBase.HasPrime())tmpData.Rows.add(true) ;
		           				 	 	if(_TaskMode==MODE_VISITORS)_NoMoreVisitors=true; else _NoMoreVisits=true;
		           				 	 }
		           				 	 else if((tmpData.Rows.size()-preCount)<SyncRowsCount)
		           				 	 {
		           				 		if(!CommonBase.HasPrime())tmpData.Rows.add(true);
		           				 		if(_TaskMode==MODE_VISITORS)_NoMoreVisitors=true; else _NoMoreVisits=true;
		           				 	 }
		           				     
		           				
		           				     
		           				     // Stored as the mode's cache, which later append loads start
		           				     // from.
		           				     if(_TaskMode==MODE_VISITORS)CommonBase.VisitorData=tmpData;
		           				     else CommonBase.VisitData=tmpData;
		                			 _Do= true;
		            			}
	                	
		                	    
		                 } 
		                 catch (Exception e) 
		                 {
		                     CommonBase.DebugLog("Visitors", e);
		                     _Do = false;
		                 }
		                 
		                 return _Do;
		             }
		         
		         @Override
		         protected void onPreExecute() 
		         {
		        	((SlidingWrapper)getActivity()).ShowProgressBar();
		        	((SlidingWrapper)getActivity()).ShowActionBarProgressBar();
		        	
		        	// Already set by LoadItems. Setting it here also covers a task started some
		        	// other way.
		        	loading=true;
		         	
		         }
		         
		         @Override
		         protected void onPostExecute(Object result) 
		         {
		         	
		        	 
		             try 
		             {
		            	((SlidingWrapper)getActivity()).HideProgressBar();
		            	((SlidingWrapper)getActivity()).HideActionBarProgressBar();
		            	 
		        			 // For -99, loading is cleared without notifying the adapter. Homebase
		        			 // is started only if it is not already awaited.
		        			 if(result!=null && result.getClass().equals(Integer.class) && (Integer)result==-99)
		        			 {
		        				loading=false;
		        				if(!waitingForHomebase)
		        				{
		        					waitingForHomebase=true;
			        			    Intent mIntent = new Intent(getActivity(), Homebase.class);
			    		            startActivityForResult(mIntent, ACTION_HOMEBASE);
		        				}
		            		}
		        			 else
		        			 {
		        				 // For true and false results alike, the adapter is notified and
		        				 // loading is cleared.
		        				 userAdapter.notifyDataSetChanged();
		                    	 loading=false;
		                    	 // If the tab changed while this task ran, a fresh load is started
		                    	 // for the new mode. Loading was cleared just above, so this call
		                    	 // is not dropped.
		                    	 if(_TaskMode!=_Mode)LoadItems(true);
		                    	 
		                    	 // When the setting is present and not "true", the disabled
		                    	 // overlay is shown and the method returns early. It then skips
		                    	 // the empty-state overlays and the second hide block. An absent
		                    	 // setting falls through.
		                    	 if(CommonBase.Settings_2!=null && CommonBase.Settings_2.get("settingShowVisitors")!=null)
		                    	 {
		                    		 if(!CommonBase.Settings_2.get("settingShowVisitors").toString().equals("true"))
		                    		 {
		                    			 ((FrameLayout)_View.findViewById(R.id.flo_disabled)).setVisibility(View.VISIBLE);
		                    			 return;
		                    		 }
		                    	 }
		                    	 
		                    	 // The empty states use ProfileCount, not the size of Rows. An
		                    	 // empty visitor list with no own payload shows the no-image
		                    	 // overlay. Otherwise it shows the prime or the plain empty
		                    	 // overlay, depending on HasPrime.
		                    	 if(CommonBase.VisitorData.ProfileCount==0 && _Mode==MODE_VISITORS)
		                    	 {
		                    		 
		                    		 if(CommonBase.MyProfile.payload==null || CommonBase.MyProfile.payload.equals(""))
		                    		 {
		                    			 ((FrameLayout)_View.findViewById(R.id.flo_empty_no_image)).setVisibility(View.VISIBLE);
			                    		((FrameLayout)_View.findViewById(R.id.flo_disabled)).setVisibility(View.GONE);
			                    		((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(View.GONE);
			                    		((FrameLayout)_View.findViewById(R.id.flo_empty_prime)).setVisibility(View.GONE);
		                    		 }
		                    		 else
		                    		 {
		                    			 ((FrameLayout)_View.findViewById(R.id.flo_disabled)).setVisibility(View.GONE);
			                    		 if(CommonBase.HasPrime())
		                    			 {
		                    				 ((FrameLayout)_View.findViewById(R.id.flo_empty_prime)).setVisibility(View.VISIBLE);
		                    				 ((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(View.GONE);
		                    			 }
		                    			 else
		                    			 {
		                    				 ((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(View.VISIBLE);
		                    				 ((FrameLayout)_View.findViewById(R.id.flo_empty_prime)).setVisibility(View.GONE);
		                    			 }
		                    			 
		                    			 ((FrameLayout)_View.findViewById(R.id.flo_empty_no_image)).setVisibility(View.GONE);
		                    		 }
		                    		 
		                    		
		                    	 }
		                    	 else if(CommonBase.VisitData.ProfileCount==0 && _Mode==MODE_VISITS)
		                    	 {
		                    		 ((FrameLayout)_View.findViewById(R.id.flo_empty_no_image)).setVisibility(View.GONE);
		                    		 ((FrameLayout)_View.findViewById(R.id.flo_disabled)).setVisibility(View.GONE);
		                    		 // An empty visits list shows the prime overlay with prime, or
		                    		 // else both the visits overlay and the plain empty overlay.
		                    		 if(CommonBase.HasPrime())
		                    		 {
		                    			 ((FrameLayout)_View.findViewById(R.id.flo_empty_prime)).setVisibility(View.VISIBLE);
		                    			 ((FrameLayout)_View.findViewById(R.id.flo_empty_visits)).setVisibility(View.GONE);
		                    			 ((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(View.GONE);
		                    		 }
		                    		 else
		                    		 {
		                    			 ((FrameLayout)_View.findViewById(R.id.flo_empty_visits)).setVisibility(View.VISIBLE);
		                    			 ((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(View.VISIBLE);
		                    			 ((FrameLayout)_View.findViewById(R.id.flo_empty_prime)).setVisibility(View.GONE);
		                    		 }
		                    	 }
		                    	 else
		                    	 {
		                    		 ((FrameLayout)_View.findViewById(R.id.flo_disabled)).setVisibility(View.GONE);
		                    		 ((FrameLayout)_View.findViewById(R.id.flo_empty)).setVisibility(View.GONE);
		                    		 ((FrameLayout)_View.findViewById(R.id.flo_empty_prime)).setVisibility(View.GONE);
		                    		 ((FrameLayout)_View.findViewById(R.id.flo_empty_visits)).setVisibility(View.GONE);
		                    		 ((FrameLayout)_View.findViewById(R.id.flo_empty_no_image)).setVisibility(View.GONE);
		                    	 }
		        			 }
		            
		            	
		             } 
		             catch (Exception e) 
		             {
				       	 CommonBase.DebugLog("Visitors",e);
		             }
		             // Runs after the block above completes or throws, but not after the early
		             // return for the disabled setting.
		             try
			            {
			            	((SlidingWrapper)getActivity()).HideProgressBar();
			            	((SlidingWrapper)getActivity()).HideActionBarProgressBar();
			            }
			            catch (Exception e) 
			            {
					        CommonBase.DebugLog("Visitors",e);
			            }
		        			
		         }
		         
		     }
	    
	    
	    
	    
	    /**
	     * Reattaches the banner click listener and reloads from scratch each time the fragment is
	     * shown; onHide detaches that listener.
	     */
	    @Override
	    public void onShow()
	    {
	    	try
			{
				
	    		(CommonBase.BannerManager).setOnBannerClickListener(new SliderBannerClickListener((SlidingWrapper)this.getActivity()));
				LoadItems(true);
			}
			catch(Exception e)
			{
				CommonBase.DebugLog("CommunityUsers",e);
			}
		}
	    
	    @Override
	   	public void onHide()
	    {
	    	try
			{
	    		
	    		(CommonBase.BannerManager).setOnBannerClickListener(null);
			}
			catch(Exception e)
			{
				CommonBase.DebugLog("CommunityUsers",e);
			}
		}
	    
	   
	    
	    
	    /**
	     * Inflates the layout, wires the tabs, and starts in visitors mode: the adapter argument 2
	     * matches ResetAdapter's visitors case. No load starts here; onFirstShow and onShow start
	     * one.
	     */
	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	    {
	        // If the fragment is recreated (such as from screen rotate), restore
	        // the previous position.
	        if (savedInstanceState != null) 
	        {
	        	mCurrentPosition = savedInstanceState.getInt(ARG_POSITION);
	        }

	        _View= inflater.inflate(R.layout.visitors, container, false);
			
	        ImageView imv_addpictures= (ImageView)_View.findViewById(R.id.imv_addpictures);
			if(imv_addpictures!=null)
			{
				imv_addpictures.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Opening the picture grid works only when the host activity is exactly
						// SlidingWrapper.
						if(getActivity()!=null)
		                {
		                    if(getActivity().getClass()==SlidingWrapper.class)
		                    {
		                    	((SlidingWrapper)getActivity()).LoadContent("MyProfileImagesGrid");
		                    }
		                }
					}
				});
			}
	        
	        FrameLayout flo_visitors = (FrameLayout)_View.findViewById(R.id.flo_visitors);
	        flo_visitors.setOnClickListener(new View.OnClickListener() 
	        {
	            
	            @Override
	            public void onClick(View v) 
	            {
	                	TextView txv_visitors = (TextView)_View.findViewById(R.id.txv_visitors);
	                	txv_visitors.setTypeface(null, Typeface.BOLD);
	                	TextView txv_visits = (TextView)_View.findViewById(R.id.txv_visits);
	                	txv_visits.setTypeface(null, Typeface.NORMAL);
	                	
	                    txv_visitors.setBackgroundResource(R.drawable.bubble);
	                    txv_visits.setBackgroundResource(0);
	                    // Tapping the active tab only restyles it. _Mode is set first because
	                    // ResetAdapter picks its argument from it and the loader captures it at
	                    // construction. If a load is already running, the dropped reset is made up
	                    // for by that task's mode check.
	                    if(_Mode!=MODE_VISITORS)
	                    {
	                    	_Mode=MODE_VISITORS;
	                    	ResetAdapter();
	                    	LoadItems(true);
		                    UpdateActionBar();
	                    }
	            }
		   	});
	        
	        FrameLayout flo_visits = (FrameLayout)_View.findViewById(R.id.flo_visits);
	        flo_visits.setOnClickListener(new View.OnClickListener() 
	        {
	            
	            @Override
	            public void onClick(View v) 
	            {
	                	TextView txv_visitors = (TextView)_View.findViewById(R.id.txv_visitors);
	                	txv_visitors.setTypeface(null, Typeface.NORMAL);
	                	TextView txv_visits = (TextView)_View.findViewById(R.id.txv_visits);
	                	txv_visits.setTypeface(null, Typeface.BOLD);
	                	txv_visitors.setBackgroundResource(0);
	                    txv_visits.setBackgroundResource(R.drawable.bubble);
	                    // Same order as for the visitors tab: _Mode first, then the adapter, the
	                    // load and the action bar.
	                    if(_Mode!=MODE_VISITS)
	                    {
	                    	
	                    	_Mode=MODE_VISITS;
	                    	ResetAdapter();
	                    	LoadItems(true);
		                    UpdateActionBar();
	                    }
	            }
		   	});
	        
	        
	        
	        if(CommonBase.Settings_2!=null && CommonBase.Settings_2.get("settingShowVisitors")!=null)
	   	 	{
	   		 if(!CommonBase.Settings_2.get("settingShowVisitors").toString().equals("true"))
	   		 {
	   			 FrameLayout flo_disabled = (FrameLayout)_View.findViewById(R.id.flo_disabled);
	   			flo_disabled.setVisibility(View.VISIBLE);
	   		 }
	   	 	}
	        
	        // Visitors-mode adapter, the same as ResetAdapter builds for MODE_VISITORS.
	        userAdapter= new ProximityListAdapter(getActivity(),_View.getContext(),CommonBase.ProximityRowHeight,1,2);
			list_main = (ListView)_View.findViewById(R.id.profileslistview);
			list_main.setDescendantFocusability(ListView.FOCUS_AFTER_DESCENDANTS);
			
	        LinearLayout llp = new LinearLayout(_View.getContext());
			AbsListView.LayoutParams llpP = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT	, AbsListView.LayoutParams.WRAP_CONTENT);
			llp.setWeightSum(10);
			llp.setLayoutParams(llpP);
			
			
			userAdapter.setLayoutButtonListener(new ProximityListAdapter.LayoutButtonListener() 
	        {
				
                @Override
                public void onPress(int LayoutClicked,FenvebexCustomer _Profile ,View _View)
                {
                    
                    if (LayoutClicked == 1) 
                    {
                    	
	                	HashMap<String,Object> arguments = new HashMap<String, Object>(); 
	                    arguments.put("REFERENCE", "Visitors");
	                    arguments.put("profileId", _Profile.identifier);
	                    arguments.put("profilePosition","0");
	                    arguments.put("profileNick", _Profile.nickname);
	                    arguments.put("profilePayloads", ""); 
	                    
	                    ((SlidingWrapper)CommonBase.SlideWrapper).LoadContent("Chat",arguments);
                    }
                   
                    else if (LayoutClicked == 2) 
                    {
                    	AsyncFollow a = new AsyncFollow();
    					a.execute(_Profile,_View);
                    }
                    
                }
	        });
	         
			
			
            list_main.setAdapter(userAdapter);
	        
            list_main.setOnScrollListener(new AbsListView.OnScrollListener() 
	    	{
	                @Override
	                public void onScrollStateChanged(AbsListView view, int scrollState) 
	                {
	                }
	    	
	                @Override
	                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
	                {
	                    boolean loadMore=false;
	              	  
	                	// Example: firstVisibleItem 10, visibleItemCount 8 and totalItemCount 19
	                	// give 18 >= 18, so a load is wanted. Totals under 7 never page.
	                	loadMore = firstVisibleItem + visibleItemCount >= totalItemCount-1;
	                	loadMore = loadMore && totalItemCount>=7;
	              	  
	                    // Pages only when no load is running and the end flag of the current mode
	                    // is clear.
	                    if(loadMore && !loading && (_Mode!=MODE_VISITS || !_NoMoreVisits) && (_Mode!=MODE_VISITORS || !_NoMoreVisitors))
	                    {
	                  	  	LoadItems(false);
	                    }
	                  	  
	                  	  
	              	}
	    	});
	        
	        (CommonBase.BannerManager).setOnBannerClickListener(new SliderBannerClickListener((SlidingWrapper)this.getActivity()));
	        return _View;
	    }
	    
	    @Override
	    public void onStart() 
	    {
	        super.onStart();
	    }
	    
	    /**
	     * First display loads the list from scratch.
	     */
	    @Override
	    public void onFirstShow() 
	    {
	    	try
			{
	     	 LoadItems(true);
			}
			catch(Exception e)
			{
				CommonBase.DebugLog("Visitor","OnResume",e);
			}
	    }
	    
	    @Override
	    public void onPause()
	    {
	    	// The shared pause handling runs before the base class pause.
	    	CommonBase.HandlePause(this);
	        super.onPause();
	    }
	    
	    
	    /**
	     * Builds the action bar settings and also keeps them in _Abs. The trash button is added
	     * only in visitors mode, as in UpdateActionBar. Here the whole press handler is wrapped in
	     * a try that logs failures.
	     */
	    @Override
		public ActionBarSettings GetActionBarSettings()
		{
			_Abs = new ActionBarSettings(ActionBarSettings.ActionBarSetting.DEFAULT,getResources().getString(R.string.springboard_visits_title));
			_Abs.RightButtons.clear();
			if(_Mode==MODE_VISITORS)_Abs.RightButtons.add(ActionBarButton.TRASH);
			_Abs.RightButtons.add(ActionBarButton.SLIDECHAT);   
			
			_Abs.setActionBarButtonPressListener(
			new ActionBarButtonPressListener()
			{
				@Override
				public void onActionBarButtonPressed(ActionBarButton _ButtonPressed) 
				{
						try
						{
						 	if(_ButtonPressed==ActionBarButton.TRASH)
							{

								 final FragmentManager fm = getFragmentManager();
								 // Same confirmation as in UpdateActionBar: only the yes button
								 // dismisses the dialog and starts AsyncClear.
								 CommonDialogFragment d = new CommonDialogFragment(getResources().getString(R.string.picture_recent_delete_title),0,getResources().getString(R.string.visitors_delete_confirmation),true,0);
							 	 d.setOnButtonYesListener(new ButtonListener() 
								 {
										@Override
											public void onClicked(DialogFragment _Fragment) 
											{
											try
											{
												_Fragment.dismiss();
												AsyncClear a = new AsyncClear();
					    						a.execute();
											}
											catch (Exception e)
											{
												CommonBase.DebugLog("Visitors",e);
											}
											}
									});
									d.show(fm, "fragment_common");
								}
								
						}
						catch(Exception e)
						{
							CommonBase.DebugLog("Visitors",e);
						}
				
				}
			});
			
			
			
			
			return _Abs;
		}
	    
	
}
