/*
 * Shows the list of stations using an adapter owned by MainFragmentActivity, inflating the layout
 * once and caching it. Both onResume and showList attach the adapter and scroll to the index saved
 * under "scrollposition" in preferences. Tapping a row of type RADIOSTATION saves that index and
 * asks the activity to show the station, so returning to the list brings back the same spot. Rows
 * of other types do nothing.
 */
package com.dorlerio;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorlerio.adapters.StationsListAdapter;
import com.dorlerio.log.Log;
import com.dorlerio.radiostation.RadioStation;

public class RadioStationsFragment extends Fragment implements
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
private static final String TAG  = "radiostationsfragment";
	private View view;
	private ListView listView;
	

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		
		 Log.d(TAG, "On Create View");
		 
		 // After the first call, the cached view is returned, with its listeners already set.
		 if(view == null) {
			 
			 view = inflater.inflate(R.layout.radiostations_layout, container, false);
			 
			 listView = (ListView)view.findViewById(R.id.stations_list);
			 listView.setOnScrollListener(this);
			 listView.setOnItemClickListener(this);
			 
			 
			
			 
		 }
		 
	
		return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		
	}

	@Override
	public void onResume() {
		super.onResume();
		
		
		((MainFragmentActivity)getActivity()).setTextForFragment(MainFragmentActivity.FRAGMENT_LIST, false);
		
		
		if(listView != null) {
			
			StationsListAdapter adapter = ((MainFragmentActivity)getActivity()).
					getStationsListAdapter();
			// With no adapter yet, the list is left empty until showList supplies one.
			if(adapter != null) {
			listView.setAdapter(adapter);
			// Restore positon here
			restoreListViewPosition(listView);
			
			}
			
			
		}
		
		
		
	}
	
	/**
	 * Does nothing if the view has not been created; onResume attaches the activity's adapter
	 * later.
	 */
	public void showList(StationsListAdapter adapter) {
		
		
		if(listView != null) {
			
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			
			restoreListViewPosition(listView);
			
			
		}
		
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		
		Log.d(TAG, "Position: "+position + ". Name: "+((MainFragmentActivity)getActivity()).mStationsList.get(position).getName() );
		
		// Get station
	
		if(((MainFragmentActivity)getActivity()).getStatonsList().get(position).
				getStationType() == RadioStation.RADIOSTATION) {
			
			// Saved before showStation so that the next attach scrolls back to this row.
			storeListViewPosition(position);
			
			((MainFragmentActivity)getActivity()).showStation(position);
			
			
		}
		
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		
		
	}

	private void storeListViewPosition(int pos) {
		
		SharedPreferences pref = getActivity().getSharedPreferences("comghanawebradio.pref", Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("scrollposition", pos);
		// commit writes synchronously, so the value is in place before the station screen opens.
		editor.commit();
		
		Log.d(TAG, "Storing position: "+pos);
		
		// Stores position to preferences
		
		
		
	}
	
	/**
	 * Defaults to 0, the top, when nothing has been stored; skipped when the fragment has no
	 * activity.
	 */
	private void restoreListViewPosition(ListView lv) {
		
		Activity activity = getActivity();
		
		
		if(activity != null) {  // just in case
		
		SharedPreferences pref = activity.getSharedPreferences("comghanawebradio.pref", Context.MODE_PRIVATE);
		
		
		int pos = pref.getInt("scrollposition", 0);
		
		lv.setSelection(pos);
		Log.d(TAG, "Restoring position: "+pos);
		
		
		}
		
		
	}
	
}
