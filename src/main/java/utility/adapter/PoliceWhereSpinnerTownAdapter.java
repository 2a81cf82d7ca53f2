/*
 * Supplies the entries of a string array as spinner rows. getView inflates a fresh layout for each
 * request and puts objects[position] into its text view.
 */
package utility.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import tw.gov.prisalin.callservice.R;

public class PoliceWhereSpinnerTownAdapter extends BaseAdapter {
	
	
	private Context context;
	private int resource;
	private String[] objects;//指定下拉所有的選項，所以型態是String[]
	private int weight;
	private LayoutInflater myInflater;
	
	//下拉選單的項目
	public PoliceWhereSpinnerTownAdapter(Context context,int resource,String[] objects,int weight) {
		
		this.context = context;
		this.resource = resource;
		this.objects = objects;
		this.weight = weight;
		myInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	}
	// 下拉選單選項有多少
	@Override
	public int getCount() {
		return objects.length;
	}
	
	/**
	 * Returns the index of the first entry equal to name, scanning from 0; name must not be null,
	 * since equals is called on it.
	 */
	public int getPosition (String name){
		for (int i=0;i<objects.length;i++)
		{
			if(name.equals(objects[i])){
				return i;
			}
		}
			
		return Integer.parseInt(null);
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, boxed as an Integer, not the string shown at that position.
		return position;//select to "position"
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Inflated with no parent, so a new view is made on every call.
		View mySpinner = myInflater.inflate(R.layout.towing_spinner_town_layout, null);
		
		TextView main_text = (TextView)mySpinner.findViewById(R.id.towing_spinner_town_layout);
		int fontWeight = main_text.getWidth();
		main_text.setText(objects[position]);
		
		return mySpinner;
	}

}
