/*
 * Builds a debug screen whose buttons and toggles act on process-wide state held in CommonBase.
 * They back up, delete or reset the local database and shared preferences, send a debug log,
 * switch the API prefix between dev and live, and turn on remote error logging for a limited time.
 * onCreateView inflates the layout, wires each control and fills a device-info text block. onShow
 * re-syncs the remote-logging toggle with the clock, because its window can lapse while the screen
 * is hidden. Network work runs in the two AsyncTask inner classes, which show and hide the host's
 * progress bar when the host is exactly a SlidingWrapper.
 */
package com.fenvebex.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CollapsableBox;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.controls.CommonDialogButton;
import com.fenvebex.controls.InputDialog;
import com.fenvebex.controls.TTFTextView;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.io.File;
import java.util.Date;

public class Debug extends BaseFragment
{
	/**
	 * Root view set in onCreateView; onShow and AsyncEnableLog2Net look controls up through it, so
	 * they depend on onCreateView having run first.
	 */
	private View _View;
	
	/**
	 * Copies the environment's database file to an external file and returns true only when the
	 * copy's length matches the source; returns false when the database does not exist or any step
	 * throws.
	 */
	private boolean backupDatabase()
	{
		try
		{
			// Any environment other than Obderix and MyEnergy falls through to the lbeach
			// database; the same three-way choice is repeated in the clear and reinit handlers, so
			// a new environment must be added to every copy of it.
			File dbFile = getActivity().getDatabasePath(CommonBase.ENVIRONMENT == CommonBase.AppEnvironment.Obderix ? "obderix" : CommonBase.ENVIRONMENT == CommonBase.AppEnvironment.MyEnergy ? "myenergy" : "lbeach").getAbsoluteFile();
			
			if (dbFile.exists())
			{
				// The name is the database name, an underscore, the current epoch milliseconds and
				// _backup.db, e.g. myenergy_<millis>_backup.db, so repeated backups get distinct
				// names.
				File cpFile = CommonBase.GetExternalFile((CommonBase.ENVIRONMENT == CommonBase.AppEnvironment.Obderix ? "obderix" : CommonBase.ENVIRONMENT == CommonBase.AppEnvironment.MyEnergy ? "myenergy" : "lbeach") + "_" + String.valueOf(new Date().getTime()) + "_backup.db", true);
				CommonBase.copyFile(dbFile, cpFile);
				// copyFile logs a failure and removes the copy, so a whole copy is told by its length
				return cpFile.length() == dbFile.length();
			}
		}
		catch(Exception e)
		{
			CommonBase.DebugLog(null, e);
		}
		return false;
	}
	
	/**
	 * Deletes depth-first because File.delete only removes empty directories; it stops and returns
	 * false at the first child that cannot be deleted, leaving the remaining entries in place.
	 */
	private static boolean deleteDir(File dir) 
	{
	    if (dir != null && dir.isDirectory())
	    {
	        String[] children = dir.list();
	        for (int i = 0; i < children.length; i++)
	        {
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success)
	                return false;
	        }
	    }
	    return dir.delete();
	}

	/**
	 * Treats the parent of the cache directory as the app's data directory and deletes each entry
	 * in it except lib; deleteDir's result is ignored, so one failed entry does not stop the loop.
	 */
	private void clearApplicationData() 
	{
		File cache = getActivity().getCacheDir();
	    File appDir = new File(cache.getParent());
	    
	    if (appDir.exists())
	    {
	        String[] children = appDir.list();
	        
	        for (String s : children)
	        {
	            if (!s.equals("lib"))
	            {
	                deleteDir(new File(appDir, s));
	                Log.i("TAG", "**************** File /data/data/APP_PACKAGE/" + s + " DELETED *******************");
	            }
	        }
	    }
	}

	@Override
	public void onShow() 
	{
		try
		{
			// The remote-logging window is stored as an absolute end time in epoch milliseconds,
			// with 0 meaning off, so the toggle state has to be recomputed against the current
			// time whenever the screen shows.
			ToggleButton tgl_log2net = (ToggleButton)_View.findViewById(R.id.tgl_log2net);
			tgl_log2net.setChecked(CommonBase.LogError2NetUntil > 0 && CommonBase.LogError2NetUntil > new Date().getTime());
		}
		catch(Exception e)
		{
			CommonBase.DebugLog("Debug", e);
		}
	}
	@Override
	public void onHide() 
	{
	}
	@Override
	public void onFirstShow() 
	{
	}
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        _View = inflater.inflate(R.layout.debug, container, false);
        
        new CollapsableBox(getActivity(), (FrameLayout)_View.findViewById(R.id.flo_debug), (LinearLayout)_View.findViewById(R.id.llo_debug), true);
        new CollapsableBox(getActivity(), (FrameLayout)_View.findViewById(R.id.flo_deviceinfo), (LinearLayout)_View.findViewById(R.id.llo_deviceinfo), true);
        
        // create button
        FrameLayout flo_copydb = (FrameLayout)_View.findViewById(R.id.flo_copydb);
        flo_copydb.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				if (backupDatabase())
					Toast.makeText(getActivity(), getResources().getString(R.string.debug_copydb_success), Toast.LENGTH_LONG).show();
				else
					Toast.makeText(getActivity(), "The database backup failed.", Toast.LENGTH_LONG).show();
			}
        });
        // create button
        FrameLayout flo_cleardata = (FrameLayout)_View.findViewById(R.id.flo_cleardata);
        // Unlike the reinit button, this wipes every preference including the stored guid, then
        // restarts through the no-argument RestartFirstActivity.
        flo_cleardata.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				// remove database
				getActivity().deleteDatabase(CommonBase.ENVIRONMENT == CommonBase.AppEnvironment.Obderix ? "obderix" : CommonBase.ENVIRONMENT == CommonBase.AppEnvironment.MyEnergy ? "myenergy" : "lbeach");
				// remove shared prefs
				SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
				editor.clear();
				// commit writes synchronously, so the cleared preferences are stored before the
				// restart below.
				editor.commit();
				// restart app, restart means full initialisation
				CommonBase.RestartFirstActivity();
			}
        });
        // create button
        FrameLayout flo_clearcache = (FrameLayout)_View.findViewById(R.id.flo_clearcache);
        // Works on files rather than through deleteDatabase or the preferences editor, removing
        // everything in the data directory except lib before restarting.
        flo_clearcache.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				// clear cache
				clearApplicationData();
				// restart app, restart means full initialisation
				CommonBase.RestartFirstActivity();
			}
        });
        
        // create button
        FrameLayout flo_reinit = (FrameLayout)_View.findViewById(R.id.flo_reinit);
        // Resets like the clear-data button but keeps the app guid when one was stored, and
        // restarts with the current activity passed in.
        flo_reinit.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				try
				{
					// remove database
					getActivity().deleteDatabase(CommonBase.ENVIRONMENT == CommonBase.AppEnvironment.Obderix ? "obderix" : CommonBase.ENVIRONMENT == CommonBase.AppEnvironment.MyEnergy ? "myenergy" : "lbeach");
					// remove shared prefs
					if (CommonBase.AppSettings.getBoolean("obderixHasGuid", false))
					{
						// Read before the clear, because clear drops this entry along with the
						// rest.
						String guid = CommonBase.AppSettings.getString("obderixGuid", null);
						
						SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
						editor.clear();
						editor.commit();
						// The same editor is reused after the first commit to write the guid and
						// its flag back, so the reinitialised app keeps the same guid.
						editor.putString("obderixGuid", guid);
						editor.putBoolean("obderixHasGuid", true);
						editor.commit();
					}
					else
					{
						SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
						editor.clear();
						editor.commit();
					}
					// show first page
					CommonBase.RestartFirstActivity(getActivity());
				}
				catch(Exception e)
				{
					CommonBase.DebugLog("Debug", e);
				}
			}
        });
        
        // create button
        TTFTextView txv_debuglog = (TTFTextView)_View.findViewById(R.id.txv_debuglog);
        txv_debuglog.setText(getResources().getString(R.string.debug_debuglog_send));
        FrameLayout flo_debuglog = (FrameLayout)_View.findViewById(R.id.flo_debuglog);
        flo_debuglog.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				// A new task is made on every click because an AsyncTask instance can be executed
				// only once.
				AsyncSendDebugLog a = new AsyncSendDebugLog();
				a.execute();
			}
        });
        
        // create button
        FrameLayout flo_primeaccess = (FrameLayout)_View.findViewById(R.id.flo_primeaccess);
        flo_primeaccess.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				InputDialog d = new InputDialog(getActivity(), "Please enter the pin", "Pin code");
				d.SetButtons(
						new CommonDialogButton(getActivity(), CommonDialogButton.DialogButton.CANCEL, CommonDialogButton.DialogButtonPosition.LEFT), 
						new CommonDialogButton(getActivity(), CommonDialogButton.DialogButton.OKAY, CommonDialogButton.DialogButtonPosition.RIGHT), 
						null);
				d.setOnButtonListener(new InputDialog.ButtonListener() 
				{
					@Override
					public void onClicked(Dialog d, CommonDialogButton b, String input) 
					{
						d.dismiss();
						// Only the OKAY button can store a code; any other button takes the else
						// branch, which acts as deactivation.
						if (b.Type == CommonDialogButton.DialogButton.OKAY)
						{
							// check the activation number
							if (input.equals("2" + CommonBase.MyProfile.identifier))
							{
								SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
								editor.putString("primeTestCode", input);
								editor.commit();
								Toast.makeText(getActivity(), "Prime/Pro has been activated.", Toast.LENGTH_LONG).show();
							}
							else
							{
								Toast.makeText(getActivity(), "The entered pincode is invalid, please contact the support.", Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							// Clears a stored code to the empty string and shows the toast only
							// when there was a code to remove.
							if (!CommonBase.AppSettings.getString("primeTestCode", "").equals(""))
							{
								SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
								editor.putString("primeTestCode", "");
								editor.commit();
								Toast.makeText(getActivity(), "Prime/Pro has been deactivated.", Toast.LENGTH_LONG).show();
							}
						}
					}
				});
				d.Show();
			}
        });
        
        // create toggle button
        ToggleButton tgl_devserver = (ToggleButton)_View.findViewById(R.id.tgl_devserver);
        tgl_devserver.setChecked(CommonBase.DevServer);
        tgl_devserver.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				// The flag and APIPREFIX change together, so calls made after this use the chosen
				// server without a restart; the choice is also persisted under DevServer.
				CommonBase.DevServer = isChecked;
				if (isChecked)
				{
					// set devserver
					CommonBase.APIPREFIX = CommonBase.APIPREFIX_DEV;
				}
				else
				{
					// set live server
					CommonBase.APIPREFIX = CommonBase.APIPREFIX_RST;
				}
				// save to shared prefs
				SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
				editor.putBoolean("DevServer", isChecked);
				editor.commit();
			}
        });
        
        // create toggle button
        ToggleButton tgl_log2net = (ToggleButton)_View.findViewById(R.id.tgl_log2net);
        // Checked only while the end time is nonzero and still in the future.
        tgl_log2net.setChecked(CommonBase.LogError2NetUntil > 0 && CommonBase.LogError2NetUntil > new Date().getTime());
        tgl_log2net.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				// Checking does not enable logging directly: the task asks the server for a key
				// and re-syncs the toggle in onPostExecute, so it flips back off when no key
				// arrives. Unchecking ends the window at once by zeroing the end time.
				if (isChecked)
				{
					AsyncEnableLog2Net a = new AsyncEnableLog2Net();
					a.execute();
				}
				else
				{
					CommonBase.LogError2NetUntil = 0;
				}
			}
        });
        
        // create toggle button
        ToggleButton tgl_storeaccess = (ToggleButton)_View.findViewById(R.id.tgl_storeaccess);
        tgl_storeaccess.setChecked(CommonBase.AllowStoreAccess);
        tgl_storeaccess.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				// Persisted under overrideStoreAccess, a key name that differs from the field
				// name.
				CommonBase.AllowStoreAccess = isChecked;
				// save to shared prefs
				SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
				editor.putBoolean("overrideStoreAccess", isChecked);
				editor.commit();
			}
        });
        
        // create toggle button
        ToggleButton tgl_debuggps = (ToggleButton)_View.findViewById(R.id.tgl_debuggps);
        tgl_debuggps.setChecked(CommonBase.DebugGpsOutput);
        tgl_debuggps.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				CommonBase.DebugGpsOutput = isChecked;
				// save to shared prefs
				SharedPreferences.Editor editor = CommonBase.AppSettings.edit();
				editor.putBoolean("DebugGpsOutput", isChecked);
				editor.commit();
			}
        });
        
        // Any failure in the info block is logged and the view is still returned, holding the
        // lines appended up to that point.
        try
        {
	        // create textview
	        TextView txv_deviceinfo = (TTFTextView)_View.findViewById(R.id.txv_deviceinfo);
	        // Each line is appended to the view's current text, so the order of these calls is the
	        // order shown.
	        txv_deviceinfo.setText(txv_deviceinfo.getText() + "Device-Model: " + Build.MODEL+ "\n");
	        txv_deviceinfo.setText(txv_deviceinfo.getText() + "Device-OS: " + Build.VERSION.RELEASE + "\n");
	        txv_deviceinfo.setText(txv_deviceinfo.getText() + "Device-Display: " + String.valueOf(CommonBase.DevicePixelWidth) + "x" + String.valueOf(CommonBase.DevicePixelHeight) + "@" + String.valueOf(CommonBase.DevicePixelDensity) + "\n");
	        txv_deviceinfo.setText(txv_deviceinfo.getText() + "Device IsTablet: " + (CommonBase.IsTablet(getActivity()) ? "Y" : "N") + "\n");
	        txv_deviceinfo.setText(txv_deviceinfo.getText() + "Device-Locale: " + CommonBase.DeviceLocale + "\n");
	        txv_deviceinfo.setText(txv_deviceinfo.getText() + "Device-UDID: " + CommonBase.TelefonManager.getDeviceId() + "\n");
	        txv_deviceinfo.setText(txv_deviceinfo.getText() + "App-Guid: " + CommonBase.AppSettings.getString("obderixGuid", "") + "\n");
	        
	        // Each provider query has its own try, so one failing check leaves the other result
	        // and the rest of the block intact; a failed check shows as disabled.
	        LocationManager locManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
    		boolean gps = false;
    		boolean net = false;
    		try	{ gps = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);	} catch(Exception e) { CommonBase.DebugLog(null, e); }
    		try	{ net = locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);	} catch(Exception e) { CommonBase.DebugLog(null, e); }
    		
	        txv_deviceinfo.setText(txv_deviceinfo.getText() + "Location-Services: " + (gps ? "Hardware-GPS enabled" : "Hardware-GPS disabled") + " / " + (net ? "Network-GPS enabled" : "Network-GPS disabled") + "\n");
	        // Empty after the label when no location is known yet.
	        txv_deviceinfo.setText(txv_deviceinfo.getText() + "Current-Location: " + (CommonBase.CurrentLocation != null ? (String.valueOf(CommonBase.CurrentLocation.getLatitude()) + ", " + String.valueOf(CommonBase.CurrentLocation.getLongitude()) + " - Accuracy: " + String.valueOf(CommonBase.CurrentLocation.getAccuracy()) + " from Provider: " + CommonBase.CurrentLocation.getProvider()) : "") + "\n");
        }
        catch(Exception e)
        {
        	CommonBase.DebugLog("Debug", e);
        }
        return _View;
    }	
	@Override
	public ActionBarSettings GetActionBarSettings() 
	{
		return new ActionBarSettings(ActionBarSettings.ActionBarSetting.BACK, "Debug");
	}
	
	/**
	 * Sends the debug log file off the UI thread; doInBackground always returns false, and
	 * onPostExecute ignores the result.
	 */
	public class AsyncSendDebugLog extends AsyncTask
	{
		@Override
		protected Object doInBackground(Object ... arg0) 
		{
			try
			{
				CommonBase.SendDebugLogFile();
			}
			catch(Exception e)
			{
				CommonBase.DebugLog(null, e);
			}
			
			return false;
		}
		
		@Override
    	protected void onPreExecute()
    	{
    		// show the progress bar of the hosting activity
    		if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
    			((SlidingWrapper)getActivity()).ShowProgressBar();
    	}
		
		@Override
    	protected void onPostExecute(Object result)
    	{
    		// hide the progress bar of the hosting activity
    		if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
    			((SlidingWrapper)getActivity()).HideProgressBar();
    	}
	}
	
	/**
	 * Fetches the remote log key in the background; when it is non-empty it sets up the remote
	 * logger and opens a ten-minute window, returning true, otherwise null.
	 */
	public class AsyncEnableLog2Net extends AsyncTask
	{
		@Override
		protected Object doInBackground(Object ... arg0) 
		{
			// Failure is signalled by null rather than false, because onPostExecute only tests for
			// null.
			Boolean b = null;
			
			try
			{
				String logKey = ObderixApi.GetLogKey();
				if (logKey != null && !logKey.equals(""))
				{
					// enable logentries logger
					CommonBase.CreateLogEntriesLogger(getActivity(), logKey);
					// The window is now plus 1000 × 60 × 10 = 600000 ms, i.e. ten minutes.
					CommonBase.LogError2NetUntil = new Date().getTime() + (1000 * 60 * 10);
					b = true;
				}
			}
			catch(Exception e)
			{
				CommonBase.DebugLog(null, e);
			}
			
			return b;
		}
		
		@Override
    	protected void onPreExecute()
    	{
    		// show the progress bar of the hosting activity
    		if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
    			((SlidingWrapper)getActivity()).ShowProgressBar();
    	}
		
		@Override
    	protected void onPostExecute(Object result)
    	{
			try
			{
				// hide the progress bar of the hosting activity
	    		if (getActivity() != null && getActivity().getClass() == SlidingWrapper.class)
	    			((SlidingWrapper)getActivity()).HideProgressBar();
				
	    		// Any non-null result counts as success.
	    		if (result != null)
					Toast.makeText(getActivity(), "Log2Net is now active for 10 minutes!", Toast.LENGTH_LONG).show();
				else
					Toast.makeText(getActivity(), "Your account is not enabled for Log2Net!", Toast.LENGTH_LONG).show();
				
				// If the key fetch failed, this unchecks the toggle; that fires its listener,
				// which sets the end time to zero again.
				ToggleButton tgl_log2net = (ToggleButton)_View.findViewById(R.id.tgl_log2net);
				tgl_log2net.setChecked(CommonBase.LogError2NetUntil > 0 && CommonBase.LogError2NetUntil > new Date().getTime());
			}
			catch(Exception e)
			{
				CommonBase.DebugLog("Debug", e);
			}
    	}
	}
}
