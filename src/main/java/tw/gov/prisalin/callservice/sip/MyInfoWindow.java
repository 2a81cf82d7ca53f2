/*
 * Builds the content view for a Google Maps marker info window by inflating a layout and filling
 * its title and snippet text views from the marker's own title and snippet.
 */
package tw.gov.prisalin.callservice.sip;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import tw.gov.prisalin.callservice.R;

public class MyInfoWindow implements GoogleMap.InfoWindowAdapter {

	LayoutInflater inflater = null;

	MyInfoWindow(LayoutInflater inflater) {

		this.inflater = inflater;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		// Returning null makes the map keep its default window frame and call getInfoContents for
		// the inner view.
		return null;
	}

	@Override
	public View getInfoContents(Marker marker) {
		View v = inflater.inflate(R.layout.my_info_window, null);
		TextView tv_info_title = (TextView) v
				.findViewById(R.id.tv_info_title);
		tv_info_title.setText(marker.getTitle());

		TextView tv_info_snippet = (TextView) v
				.findViewById(R.id.tv_info_snippet);
		tv_info_snippet.setText(marker.getSnippet());
		return v;

	}

}
