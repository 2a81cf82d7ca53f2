/*
 * A list adapter that shows a string array, one string per row, using the single-text row layout
 * and a tag that holds the row's text view.
 */
package npa.nv.work;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.InputStreamReader;
import java.util.ArrayList;

import tw.gov.prisalin.callservice.R;

public class NVQryresultListView extends BaseAdapter {
	private LayoutInflater myInflater;
	private InputStreamReader inputReader;
	private CharSequence[] notes = null;
	private ArrayList<String> aryNotes = new ArrayList<String>();
	/**
	 * Also the row count reported to the list; it stays 0 for a null array, so getItem and getView
	 * are never asked for rows then.
	 */
	private int count = 0;

	public NVQryresultListView(Context c, String[] result) {

		myInflater = LayoutInflater.from(c);

		try {
			if (result != null) {

				for (int i = 0; i < result.length; i++) {
					aryNotes.add(result[i]);
					count++;
				}
				notes = new CharSequence[count];
				aryNotes.toArray(notes);
			} else {
				aryNotes = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getCount() {
		return count;
	}

	public Object getItem(int position) {
		return notes[position];
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Inflates a row only when the list offers no recycled view; a recycled row reuses the text
	 * view stored in its tag.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ResultViewTag tag;
		if (convertView == null) {
			convertView = myInflater.inflate(R.layout.nv_qry_result_listview, null);

			tag = new ResultViewTag((TextView) convertView.findViewById(R.id.mtn_qryresult_items));

			convertView.setTag(tag);
		} else {
			tag = (ResultViewTag) convertView.getTag();
		}

		tag.name.setText(notes[position]);

		return convertView;

	}

}
