/*
 * A click handler that opens the phone dialer with the number at a fixed position of the telseq
 * array already filled in.
 */
package com.prisalin.towing;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;

class TelButton_Click
	implements View.OnClickListener {
	
private int position;
private CharSequence[] telseq;
private LayoutInflater flater;

TelButton_Click(int position, CharSequence[] telseq, LayoutInflater flater)
{
	this.position = position;
	this.telseq = telseq;
	this.flater = flater;
}

@Override
public void onClick(View v) {
	 // ACTION_DIAL only shows the number in the dialer, and the user still has to place the call.
	 // For "12345" the URI is tel:12345.
	 Intent tIntent = new Intent(Intent.ACTION_DIAL,   
			 Uri.parse("tel:"+this.telseq[position].toString()));  
  
    flater.getContext().startActivity(tIntent);  
		
	}
}
