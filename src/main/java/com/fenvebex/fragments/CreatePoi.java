/*
 * onFirstShow loads the "poi" categories into _Categories in the spinner's order, so CategoryId
 * can map a spinner position back to a category id; picking an event category shows the date row.
 * Create checks the form on the main thread, sets _Saving and starts AsyncCreatePoi, which
 * geocodes the address before posting. Its onPostExecute clears _Saving and closes the screen on
 * status 200 or 201, otherwise it shows why the save failed.
 */
package com.fenvebex.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.fenvebex.common.ActionBarSettings;
import com.fenvebex.common.BaseFragment;
import com.fenvebex.common.CommonBase;
import com.fenvebex.common.ObderixApi;
import com.fenvebex.slider.SlidingWrapper;
import com.fenvebex.views.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adds a place or an event (categories 5 and 10, which also need a start) on the server: name,
 * category (ObderixSync.GetCategories("poi")) and an address that CommonBase.Geocode turns into the
 * position. Returns to Events or Locations with FinishControl.
 */
public class CreatePoi extends BaseFragment
{
	private View _View;
	private ArrayList<HashMap<String, Object>> _Categories = new ArrayList<HashMap<String, Object>>();
	private boolean _Saving = false;

	@Override
	public void onShow() { }

	@Override
	public void onHide() { }

	@Override
	public void onFirstShow()
	{
		new AsyncCategoriesLoader().execute();
	}

	@Override
	public ActionBarSettings GetActionBarSettings()
	{
		return new ActionBarSettings(ActionBarSettings.ActionBarSetting.BACK, getResources().getString(R.string.createpoi_title));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		_View = inflater.inflate(R.layout.createpoi, container, false);
		((Spinner)_View.findViewById(R.id.spn_category)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// Runs on each selection, so the date row follows the chosen category: shown for 5
				// or 10, hidden for any other.
				_View.findViewById(R.id.llo_date).setVisibility(IsEvent(CategoryId()) ? View.VISIBLE : View.GONE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});
		_View.findViewById(R.id.btn_create).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				Create();
			}
		});
		return _View;
	}

	private static boolean IsEvent(String categoryId)
	{
		// Ids are compared as text, because CategoryId returns the map value through toString;
		// only the exact strings "5" and "10" count.
		return "5".equals(categoryId) || "10".equals(categoryId);
	}

	private String CategoryId()
	{
		int position = ((Spinner)_View.findViewById(R.id.spn_category)).getSelectedItemPosition();
		// Before the categories arrive the spinner is empty and reports no valid position, so this
		// returns null and Create reports a missing category.
		return position >= 0 && position < _Categories.size() ? _Categories.get(position).get("identifier").toString() : null;
	}

	private String Text(int id)
	{
		return ((EditText)_View.findViewById(id)).getText().toString().trim();
	}

	private void Create()
	{
		// Stops a second tap from posting twice while AsyncCreatePoi runs; its onPostExecute
		// clears the flag whatever the result.
		if (_Saving)
			return;
		String name = Text(R.id.etx_name);
		String address = Text(R.id.etx_address);
		String categoryId = CategoryId();
		String start = "";
		int error = 0;
		// Checks run in this order and only the first failure is shown: a 2-character name with an
		// empty address reports only the name.
		if (name.length() < 3)
			error = R.string.createpoi_name_missing;
		else if (categoryId == null)
			error = R.string.createpoi_category_missing;
		else if (address.length() == 0)
			error = R.string.createpoi_address_missing;
		else if (IsEvent(categoryId))
		{
			try
			{
				// The user types "yyyy-MM-dd HH:mm"; non-lenient parsing rejects out-of-range
				// fields such as month 13 or minute 75 instead of rolling them into the next unit.
				SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				in.setLenient(false);
				// The parsed time is rewritten with a 'T' and seconds, so 18:30 becomes T18:30:00;
				// both formats use the default time zone, so the clock time is kept. An empty or
				// malformed date ends in createpoi_date_invalid.
				start = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(in.parse(Text(R.id.etx_date)));
			}
			catch (Exception ex)
			{
				error = R.string.createpoi_date_invalid;
			}
		}
		if (error != 0)
		{
			Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
			return;
		}
		_Saving = true;
		// start stays "" for non-events; AsyncCreatePoi reads the four strings by index, so their
		// order must stay name, category id, address, start.
		new AsyncCreatePoi().execute(name, categoryId, address, start);
	}

	public class AsyncCategoriesLoader extends AsyncTask<Object, Object, ArrayList>
	{
		@Override
		protected ArrayList doInBackground(Object... params)
		{
			// Runs off the main thread; a null answer leaves the spinner empty, so CategoryId
			// keeps returning null.
			return CommonBase.CurrentSync.GetCategories("poi");
		}

		@Override
		protected void onPostExecute(ArrayList categories)
		{
			try
			{
				if (categories == null)
					return;
				ArrayList<String> names = new ArrayList<String>();
				for (Object o : categories)
				{
					// Each category is a map with "identifier" and "name"; names go to the spinner
					// in the same order the maps go to _Categories, which CategoryId relies on.
					HashMap<String, Object> category = (HashMap<String, Object>)o;
					_Categories.add(category);
					names.add(category.get("name").toString());
				}
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, names);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				((Spinner)_View.findViewById(R.id.spn_category)).setAdapter(adapter);
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog("CreatePoi", ex);
			}
		}
	}

	/** params: name, category id, address, start (or ""); answers the server's status, -1 for an unknown address. */
	public class AsyncCreatePoi extends AsyncTask<String, Object, Integer>
	{
		@Override
		protected void onPreExecute()
		{
			((SlidingWrapper)getActivity()).ShowProgressBar();
		}

		@Override
		protected Integer doInBackground(String... params)
		{
			try
			{
				HashMap<String, Object> place = CommonBase.Geocode(params[2]);
				// A missing or empty "lat" means the address could not be placed; -1 lets
				// onPostExecute show the address-not-found message.
				if (place == null || place.get("lat") == null || place.get("lat").toString().equals(""))
					return -1;
				// The geocoder's formatted address line replaces the typed text when it has one; a
				// missing locality is sent as "".
				return ObderixApi.PostNewPoi(params[0], params[1], place.get("addressLine") != null ? place.get("addressLine").toString() : params[2],
						place.get("locality") != null ? place.get("locality").toString() : "", place.get("lat").toString(), place.get("lng").toString(), params[3]);
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog("CreatePoi", ex);
				// Any exception, from geocoding or from the post, becomes 0, which is shown as a
				// general failure rather than an unknown address.
				return 0;
			}
		}

		@Override
		protected void onPostExecute(Integer status)
		{
			// Cleared before anything else, so even if the view work below throws, the user can
			// tap create again.
			_Saving = false;
			try
			{
				((SlidingWrapper)getActivity()).HideProgressBar();
				// Only 200 and 201 mean created; -1 picks the address message, and every other
				// status, 0 included, shows the general failure.
				if (status == 200 || status == 201)
				{
					Toast.makeText(getActivity(), R.string.createpoi_created, Toast.LENGTH_SHORT).show();
					((SlidingWrapper)getActivity()).FinishControl();
				}
				else
					Toast.makeText(getActivity(), status == -1 ? R.string.createpoi_address_not_found : R.string.createpoi_failed, Toast.LENGTH_LONG).show();
			}
			catch (Exception ex)
			{
				CommonBase.DebugLog("CreatePoi", ex);
			}
		}
	}
}
