/*
 * Adapter that turns the caution descriptions of a TowingCautionData into list rows, one TextView
 * per description; the constructor copies the texts up front and getView only recycles and fills
 * rows.
 */
package com.prisalin.towing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.InputStreamReader;
import java.util.ArrayList;

import tw.gov.prisalin.callservice.R;

public class TowingListView_Caution extends BaseAdapter{
    private LayoutInflater myInflater;
	private CharSequence[] notes = null;
	private ArrayList<String> aryNotes = new ArrayList<String>();

    private InputStreamReader inputReader;
    private int count = 0;
	
	public TowingListView_Caution(Context context, TowingCautionData fData) {
	    myInflater = LayoutInflater.from(context);

	    try {
		    
	        for(int i=0;i<fData.getDataCount();i++){
	        	// Puts a line break after each 、 so the enumerated items in a note start on
	        	// separate lines.
	        	aryNotes.add(""+fData.getCautionDesc().get(i).replaceAll("、", "、\n"));
	        	count++;
	        }
	        
	        notes = new CharSequence[count];
	        aryNotes.toArray(notes);
	    }
        catch (Exception e) {
            e.printStackTrace();
	    }
	}

	@Override
	public int getCount() {
		// count matches the number of entries copied in the constructor.
		return count;
	}

	@Override
	public Object getItem(int position) {
		return notes[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows keep their TextView in a NoteViewTag stored as the view's tag, so
		// findViewById runs only when a row is first inflated.
		NoteViewTag holder;
		if (convertView == null) {
			convertView = myInflater.inflate(R.layout.towing_04_caution_listview, null);
			holder = new NoteViewTag((TextView) convertView.findViewById(R.id.note_list_items));
			convertView.setTag(holder);
		} else {
			holder = (NoteViewTag) convertView.getTag();
		}

		holder.name.setText(notes[position]);
		return convertView;
	}
}
