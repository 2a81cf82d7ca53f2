/*
 * Click handler that, when the network check passes, opens the map activity for one speed camera,
 * passing its address, longitude and latitude from three parallel arrays.
 */
package com.prisalin.speedcam;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.prisalin.towing.UtilityLib;

class MapButton_Click implements View.OnClickListener {
	
	// Address information
	public  static final String EXTRA_ADDR = "";
	// Field name
	public  static final String EXTRA_FIELDNAME = "";

	private int position;
	private CharSequence [] camAddrseq = null;
	private Double [] camLongiseq = null;
	private Double [] camLatitseq = null;
	private LayoutInflater flater;
	
    MapButton_Click(int pos, CharSequence [] addrArray, Double [] longiArray, Double [] latiArray, LayoutInflater inflater){

    	camAddrseq = addrArray;
    	camLongiseq = longiArray;
    	camLatitseq = latiArray;
 
    	// One index is used for all three arrays, so they must share order and length.
    	position = pos;
    	flater = inflater;
    }
	
   public void onClick(View v) {
    
   if(UtilityLib.checkNetWork(v)==false) 
   {
    	return;
   }
   
    // The intent takes Speedcam_byArea_List's instance as its context but is started from the
    // inflater's context.
    Intent intent = new Intent(Speedcam_byArea_List.getInstance(), Speedcam_byArea_map.class);
    Bundle bundle = new Bundle();
    bundle.putString("Addr",camAddrseq[position].toString());
    bundle.putDouble("Longitude",camLongiseq[position]);
    bundle.putDouble("Latitude",camLatitseq[position]);
    intent.putExtras(bundle);
    
    // Activity將被啟動
    flater.getContext().startActivity(intent);

   }
}
