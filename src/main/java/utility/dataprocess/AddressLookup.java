package utility.dataprocess;

import java.util.List;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

/**
 * Looks up the first address at a position off the main thread, since the geocoder may use the
 * network. onPostExecute gets the addresses on the main thread, or null when the lookup failed.
 */
public abstract class AddressLookup extends AsyncTask<Void, Void, List<Address>> {

	private final Geocoder geocoder;
	private final double latitude;
	private final double longitude;

	public AddressLookup(Geocoder geocoder, double latitude, double longitude) {
		this.geocoder = geocoder;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	protected List<Address> doInBackground(Void... params) {
		try {
			return geocoder.getFromLocation(latitude, longitude, 1);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
