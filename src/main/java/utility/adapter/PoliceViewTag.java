/*
 * Holds the name, address and phone text views and the call and route icons of one row, so an
 * adapter can keep them with the row.
 */
package utility.adapter;

import android.widget.ImageView;
import android.widget.TextView;

// 定義ViewTag來用來暫存每個項目可能會用到的view，以便加快系統效能
class PoliceViewTag {
	TextView name;
	TextView address;
	TextView tel;
	ImageView imageCallView;
	ImageView imageRoute;
	
	public PoliceViewTag(TextView name, TextView address, TextView tel,
			 ImageView imageCallView, ImageView imageRoute) 
	{
		this.name = name;
		this.address = address;
		this.tel = tel;
		this.imageCallView = imageCallView;
		this.imageRoute = imageRoute;
	}

}
