/*
 * A click handler for one row of three parallel arrays: field names, addresses and phone numbers.
 * When both the network check and the GPS check pass, it opens TowingMaps and passes that row's
 * three values joined into a single extra. The position and the arrays are fixed when the listener
 * is built, so each row needs its own listener instance.
 */
package com.prisalin.towing;

import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

class MapButton_Click implements View.OnClickListener {
	
	private int position;
	private CharSequence[] addrseq;
	private CharSequence[] fieldNameseq;
	private CharSequence[] telseq;
	private LayoutInflater flater;
	
	
	public static final String EXTRA_ADDR = "";
	public static final String EXTRA_FIELDNAME = "";
	
	MapButton_Click(int position, CharSequence[] fieldNameseq, CharSequence[] addrseq, 
											CharSequence[] telseq, LayoutInflater flater)
	{
		this.position = position;
		this.addrseq = addrseq;
		this.fieldNameseq = fieldNameseq;
		this.telseq = telseq;
		this.flater = flater;
	}
	
	@Override
	public void onClick(View v) {
		boolean netStatus = UtilityLib.checkNetWork(v);

        boolean gpsStatus = UtilityLib.checkGPS(v);
    	Log.d("TowingListView_Field", "cch");
		
        if( netStatus && gpsStatus)
        {
            Intent mIntent = new Intent(v.getContext(), TowingMaps.class);
            
            // Each of the three arrays must hold at least position+1 entries. With name "A",
            // address "B" and phone "C", the extra value becomes "A#B#C".
            mIntent.putExtra(EXTRA_ADDR,
					this.fieldNameseq[position].toString() + "#" +
					this.addrseq[position].toString() + "#" +	
					this.telseq[position].toString());
            
            flater.getContext().startActivity(mIntent);
        }
	}	
}
