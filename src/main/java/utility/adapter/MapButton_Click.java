/*
 * Click listener bound to one row position. It opens Speedcam_byArea_map with that row's address,
 * longitude and latitude, taken from three parallel arrays and passed under the keys "Addr",
 * "Longitude" and "Latitude".
 */
package utility.adapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.prisalin.speedcam.Speedcam_byArea_map;
import com.prisalin.towing.UtilityLib;

import utility.activity.UnitedPsSpeedGunActivity;

class MapButton_Click implements View.OnClickListener
{
	public final static String EXTRA_ADDR ="";
	public final static String EXTRA_FIELDNAME ="";
	private int position;
	private CharSequence[] camAddrseq;
	private Double[] camLongiseq;
	private Double[] camLatitseq;
	private LayoutInflater flater;
	MapButton_Click(int position,CharSequence[] camAddrseq,Double[] camLongiseq,Double[] camLatitseq,LayoutInflater flater)
	{
		this.position=position;
		this.camAddrseq=camAddrseq;
		this.camLongiseq=camLongiseq;
		this.camLatitseq=camLatitseq;
		this.flater=flater;	
	}
	@Override
	public void onClick(View v) 
	{
		// When UtilityLib.checkNetWork returns false, the click returns here and nothing is
		// launched.
		if (UtilityLib.checkNetWork(v) == false) return;

		 // The intent is built with UnitedPsSpeedGunActivity.getInstance() as its context but
		 // started through the inflater's context.
		 Intent intent = new Intent(UnitedPsSpeedGunActivity.getInstance(), Speedcam_byArea_map.class);    
		 Bundle bundle = new Bundle();
		 bundle.putString("Addr", camAddrseq[position].toString());
		 // The Double entries are unboxed, so every array must have a non-null value at position.
		 bundle.putDouble("Longitude",camLongiseq[position]);
		 bundle.putDouble("Latitude",camLatitseq[position]);
		 intent.putExtras(bundle);
		 flater.getContext().startActivity(intent);
	
	}
	

}
