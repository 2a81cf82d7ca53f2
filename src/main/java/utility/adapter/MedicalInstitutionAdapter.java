/*
 * Shows medical institutions in a list from a String[][] whose rows hold a name at index 0, an
 * address at 1 and a phone number at 2. getView inflates a row, keeps its views in a ViewTagCell
 * set as the tag, fills and colours the three texts, and ButtonCellListener wires the phone icon
 * to a TelButton_Click dialer and the map icon to a map search on the address. refresh swaps the
 * array and notifies the list, and the map listener reads the field when clicked, so it follows
 * the new data. MapButton_Click opens TowingMaps instead, but only after network and GPS checks.
 */
package utility.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prisalin.towing.TowingMaps;
import com.prisalin.towing.UtilityLib;

import tw.gov.prisalin.callservice.R;

public class MedicalInstitutionAdapter extends BaseAdapter{
	
	/**
	 * Read by getView and by the click listeners; every row needs at least three entries, or
	 * indexing 0 to 2 throws.
	 */
	private String[][] dataList;
	private LayoutInflater mInflater;
	private Resources mResources;
	/**
	 * Kept so the map listener can call startActivity.
	 */
	Context context;
	
	public MedicalInstitutionAdapter(Context context, Resources resources, String[][] data) {
		// Cache the LayoutInflate to avoid asking for a new one each time.
		this.context = context;
		mResources = resources;
		dataList = data;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Replaces the whole array rather than merging, and notifyDataSetChanged makes the list call
	 * getCount and getView again.
	 */
	public void refresh(String[][] data){
		dataList = data;
		notifyDataSetChanged();
	}
	
    /**
     * Make a view to hold each row.
     */
    class ViewTagCell {
            TextView name;
            TextView addr;
            TextView tel;
            ImageView btn_tel;
            ImageView btn_map;
            
            public ViewTagCell(TextView name, TextView addr,
            		TextView tel, ImageView btntel, ImageView btnmap)
            {
                    this.name = name;
                    this.addr = addr;
                    this.tel = tel;
                    this.btn_tel = btntel;
                    this.btn_map = btnmap;
            }
    }
    
    /**
     * The array must not be null, since its length is read directly as the row count.
     */
    public int getCount() {
            return this.dataList.length;
    }

    public Object getItem(int position) {
            return this.dataList[position];
    }

    /**
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    public long getItemId(int position) {
    	return 0;
    }    

    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null){
            mInflater.inflate(R.layout.united_towfield_cell, null);
        }
    	// The row is inflated with parent for layout params but not attached, and this view is
    	// what the method returns.
    	convertView = mInflater.inflate(R.layout.united_towfield_cell, parent, false);
    	ViewTagCell viewtag = new ViewTagCell(
            		(TextView)convertView.findViewById(R.id.list_Places_Name),
            		(TextView)convertView.findViewById(R.id.list_Places_Addr),
            		(TextView)convertView.findViewById(R.id.list_Places_Tel),
            		(ImageView)convertView.findViewById(R.id.view_btn_tel),
            		(ImageView)convertView.findViewById(R.id.view_btn_map));
            convertView.setTag(viewtag);
    	
    	// Shadows the field with this row's three strings.
    	final String[] dataList = this.dataList[position];
    	
    	final String fieldNameseq;
    	final String telseq;
    	final String addseq;
    	
    	fieldNameseq = dataList[0];
    	addseq = dataList[1];
    	telseq = dataList[2];
        
        // Names of 15 or more characters wrap after the 15th character
        String FieldName = fieldNameseq;
        // For example, a 20-character name becomes its first 15 characters, a newline, then the
        // last 5. A name of exactly 15 leaves Sub empty and stays on one line.
        if(FieldName.length()>=15){
            String Sub = FieldName.substring(15,FieldName.length());
            if(Sub.length()>0){
                FieldName = FieldName.substring(0, 15);
                FieldName += "\n" + Sub;
            }
        }

        viewtag.name.setText(FieldName);
        viewtag.addr.setText(addseq);
        viewtag.tel.setText(telseq);

        viewtag.name.setTextColor(Color.BLUE);
        viewtag.addr.setTextColor(Color.BLACK);
        viewtag.tel.setTextColor(Color.BLACK);
        
        ButtonCellListener(viewtag, position);
		
        ButtonCellListener(viewtag, position);

    	return convertView;
    }
    
    /**
     * The phone listener gets the number copied now, while the map listener looks up
     * dataList[position] only when clicked. A refresh between binding and clicking therefore
     * changes the map target but not the dialled number.
     */
    private void ButtonCellListener(ViewTagCell cell, final int position)  {
    	
        ImageView btn_tel = cell.btn_tel;
        ImageView btn_map = cell.btn_map;
        
        String telseq=dataList[position][2];
                
        btn_tel.setOnClickListener(new TelButton_Click(position,telseq,mInflater));
        btn_map.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String field = dataList[position][0];
				String addrs = dataList[position][1];
				String telnu = dataList[position][2];
				// Uri.encode percent-encodes the address so spaces and non-ASCII characters fit in
				// the query parameter of the maps search URL.
				String strUriMap = String.format("https://www.google.com/maps/search/?api=1&query=%s", Uri.encode(addrs));
				
				Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(strUriMap));
				// setClassName pins the intent to that one Maps activity instead of letting the
				// system pick an app for the URL.
				it.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
				context.startActivity(it);
			}
		});
    }
    
    /**
     * Opens the dialer prefilled with the number; ACTION_DIAL shows the number without placing the
     * call.
     */
    class TelButton_Click implements View.OnClickListener
    {
    	private LayoutInflater flater;
    	private int position;
    	private String telseq="";
    	
    	TelButton_Click(int pos,String telseq,LayoutInflater flater)
    	{
    		this.flater = flater;
    		this.position = pos;
    		this.telseq = telseq;
    	}

		@Override
		public void onClick(View v){//底下if 是用來拆分如果是 xxxxx~yyyyy 格式，只取xxxxx號碼
			// For a range written as "A~B" only A is kept, e.g. "1000~1005" becomes "1000". The
			// field is overwritten, so later clicks reuse the shortened value.
			if(telseq.contains("~"))
				telseq= telseq.split("~")[0];
			
			String tel=telseq;
			Intent dial = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:" + tel));
			flater.getContext().startActivity(dial);
		}
    }

	/**
	 * Opens the TowingMaps screen for one institution, passing its name, address and phone in a
	 * single extra.
	 */
	class MapButton_Click implements View.OnClickListener
	{
		public static final String EXTRA_FIELDNAME = "";
        public static final String EXTRA_ADDR = "";
        private LayoutInflater flater;
        private int position;
        private String fieldNameseq="";
        private String addrseq="";
        private String telseq="";
        
        MapButton_Click(int pos,String fieldNameseq, String addrseq,String telseq,LayoutInflater flater)
        {
                this.flater = flater;
                this.position = pos;
                this.addrseq = addrseq;
                this.fieldNameseq = fieldNameseq;
                this.telseq = telseq;
        }
        
        @Override
        public void onClick(View v) {

        	// Both checks use the clicked view; if either returns false the click does nothing.
        	boolean network = UtilityLib.checkNetWork(v);
        	boolean gps = UtilityLib.checkGPS(v);
         	Log.d("TowingListView_Field", "cch");
         	if(network && gps){
	        	Intent it=new Intent(v.getContext(), TowingMaps.class);//按鈕並聯結到：TowingMaps.class
	        	// The three values are joined with '#', e.g. "A#B#C", so the receiving screen must
	        	// split them in that order.
	        	it.putExtra("","" + fieldNameseq + "#" + addrseq +"#" + telseq);

	        	flater.getContext().startActivity(it);
         	}
        }
	}	
}
