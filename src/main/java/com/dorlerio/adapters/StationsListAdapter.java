/*
 * Binds RadioStation entries, header rows included, to list rows. getView keeps the name and arrow
 * views in a ViewHolder stored as the row's tag, so recycled rows skip the view lookups. It then
 * styles each row by its type: header rows hide the arrow and use larger coloured text, and
 * featured stations get larger text. getItemViewType sorts rows into three kinds, so the list only
 * recycles rows between entries of the same kind.
 */
package com.dorlerio.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlerio.R;
import com.dorlerio.log.Log;
import com.dorlerio.radiostation.RadioStation;

import java.util.List;

public class StationsListAdapter extends BaseAdapter {
	private static final String TAG=StationsListAdapter.class.getSimpleName();
	private Typeface tf;
	private Context context;

	
	/**
	 * The constructor stores the caller's list rather than a copy, so getCount and getItem always
	 * read its current contents.
	 */
	private List<RadioStation> items;
	
    public StationsListAdapter(Context context, int textViewResourceId, List<RadioStation> items, Typeface tf) { 
        this.tf=tf;     
        this.items=items;  
        this.context=context;
	}

	@Override
	public RadioStation getItem(int position) {
		
		return items.get(position);
	}

	/**
	 * Filled once when a row is inflated and read back from the row's tag on every later bind.
	 */
	public static class ViewHolder {


        public TextView nameView;

        public ImageView arrowView;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView = convertView;
        // reuse views
		RadioStation item = getItem(position);
		
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.radiostation_item_layout, null);
            // configure view holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.arrowView = (ImageView) rowView.findViewById(R.id.bmpimage);
            viewHolder.nameView = (TextView) rowView.findViewById(R.id.stationname);
            rowView.setTag(viewHolder);
        }

        // fill data
        ViewHolder holder = (ViewHolder) rowView.getTag();
        // Text size and colour are only ever set here, never restored, which is why
        // getItemViewType keeps featured, plain and header rows in separate recycling pools.
        if(item!=null){
        	int type=item.getStationType();
        	
        	holder.nameView.setTypeface(tf);
        	
            holder.nameView.setText(item.getName());
            if(RadioStation.FEATUREAD_STATIONS_HEADER==type){
            	Log.d(TAG, "Featured stations:"+item.getName());
            	
            	holder.arrowView.setVisibility(View.GONE);
            	
            	// Header rows use a blue name at size 20 with no arrow.
            	holder.nameView.setTextColor(Color.rgb(0, 168, 232));
            	holder.nameView.setTextSize(20);
            	
            }else if(RadioStation.OTHER_STATIONS_HEADER==type){
            	Log.d(TAG, "Other stations: "+item.getName());
            	
            	holder.arrowView.setVisibility(View.GONE);
            	
            	holder.nameView.setTextColor(Color.rgb(0, 168, 232));
    			holder.nameView.setTextSize(20);
            	
            }else{
            	
            	// A plain station changes only its text size, and only when it is featured.
            	if(item.isFeatured()){
            		holder.nameView.setTextSize(20);
            		
            	}
            } 
        }
		return rowView;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	/**
	 * Returns 0 for a featured station, 1 for a plain station and 2 for either header, always
	 * overwriting the initial value; a FEATUREAD_STATIONS_HEADER row (station type 1) still gets
	 * view type 2.
	 */
	@Override
	public int getItemViewType(int position) {
		int result=RadioStation.RADIOSTATION;
		if(items.get(position).getStationType()==RadioStation.RADIOSTATION){
			if(items.get(position).isFeatured()){
				result=0;
			}else{
				result=1;
			}
			
		}else{
			result=2;
		}
		return result;
	}

	@Override
	public int getViewTypeCount() {	
		// Must cover every value getItemViewType returns, which is 0 to 2.
		return 3;
	}
}
