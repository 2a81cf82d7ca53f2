/*
 * Holds a name TextView and a btn_loc ImageView together, both set once through the constructor.
 */
package com.prisalin.speedcam;

import android.widget.ImageView;
import android.widget.TextView;

class ViewTag {
	TextView name;
	ImageView btn_loc;

	public ViewTag(TextView name, ImageView btn_loc) {
		super();
		this.name = name;
		this.btn_loc = btn_loc;
	}
}
