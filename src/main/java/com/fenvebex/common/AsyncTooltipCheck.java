/*
 * Fetches a tooltip for a control name in the background and, if one comes back, opens
 * MotdWebViewer by component name with its URL and transparency flag.
 */
package com.fenvebex.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.ArrayList;

/**
 * params[0] is the Activity and params[1] the control name. The result is a FenvebexTooltip or
 * null.
 */
public class AsyncTooltipCheck extends AsyncTask<Object, Void, Object> {

	private Activity _activity = null;
	/**
	 * Static, so each control name is fetched at most once per process. The name is added before
	 * the fetch, so a failed or empty fetch is not retried.
	 */
	private static ArrayList<String> _executedCalls = new ArrayList<String>();
	
	@Override
	protected Object doInBackground(Object... params) {
		try
		{  	
			_activity = (Activity)params[0]; 
			String controlname = (String)params[1];
			
			if(_executedCalls.contains(controlname))
			{
				return null;
			}
			
			_executedCalls.add(controlname);
			
			FenvebexTooltip tooltip = ObderixApi.GetTooltip(controlname);
			if(tooltip != null)
			{
				// Waits three seconds before the tooltip screen opens; a null tooltip returns at
				// once.
				Thread.sleep(3000);
				return tooltip;
			}
			
		}catch(Exception e){ CommonBase.DebugLog("AsyncMotdCheck", e); }
		return null;
	}
	
	@Override
	protected void onPreExecute() {}

	@Override
	protected void onPostExecute(Object param) {
		if(param != null)
		{
			try
			{
				FenvebexTooltip tt = (FenvebexTooltip)param;
				Intent i = new Intent().setComponent(new ComponentName(CommonBase.APPNAMESPACE, "com.fenvebex.activities.MotdWebViewer"));      
				
				i.putExtra("url", tt.Url);
				// Only the exact text "true" gives a transparent screen.
				i.putExtra("transparency", tt.Transparency.equals("true"));
				
				_activity.startActivity(i);
			} catch(Exception e){ CommonBase.DebugLog(null, e); }
		}
	}

}
