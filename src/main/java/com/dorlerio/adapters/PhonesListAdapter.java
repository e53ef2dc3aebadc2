/*
 * Renders a list of phone number strings as rows, each shown with a leading plus sign in the
 * supplied typeface. The base ArrayAdapter holds the items, and getView reuses a recycled row when
 * it gets one or inflates the phone item layout otherwise.
 */
package com.dorlerio.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dorlerio.R;

import java.util.List;

public class PhonesListAdapter extends ArrayAdapter<String> {
	/**
	 * Set again on every bind, because a recycled row may arrive with any earlier styling.
	 */
	private Typeface tf;
    public PhonesListAdapter(Context context, int textViewResourceId, List<String> items, Typeface tf) {
            super(context, textViewResourceId, items);
            this.tf=tf;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;

            if (v == null) {
                LayoutInflater vi;
                vi = LayoutInflater.from(getContext());
                v = vi.inflate(R.layout.phone_item_layout, null);
            }

            String s = getItem(position);
            if (s != null) {

                    TextView pText = (TextView) v.findViewById(R.id.phonenumber_text);

                    if (pText != null) {
                    	
                          pText.setTypeface(tf);
                          // The plus is added only for display; the items hold digits only, as
                          // produced by RadioStation.getPhones, so "0244123456" shows as
                          // "+0244123456".
                          pText.setText("+"+s);
                    }
            }
            	
            return v;

    }
}
