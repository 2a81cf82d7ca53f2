/*
 * A click handler that starts the TowingFragment_00 activity, using the context of whichever view
 * was clicked.
 */
package com.prisalin.towing;

import android.content.Intent;
import android.view.View;

class MainButton_Click implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		Intent mIntent = new Intent(v.getContext(), TowingFragment_00.class);
		
		v.getContext().startActivity(mIntent);
	}
}
