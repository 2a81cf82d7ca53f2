/*
 * Carries an address-lookup request across a Parcel as an int naming the target handler plus the
 * Location to resolve. writeToParcel writes the int and then the Location, and the private Parcel
 * constructor reads them back in that same order, so both sides must change together.
 */
package tw.gov.prisalin.callservice.services.entities;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 非同步執行Google地址轉換服務Thread之傳遞資料的單一實體類別
 */
public class AsynGoogleAddressReq implements Parcelable {

	public int toHandler;
	public Location location;

	public int getToHandler() {
		return toHandler;
	}

	public void setToHandler(int toHandler) {
		this.toHandler = toHandler;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(toHandler);
		dest.writeParcelable(location, flags);
	}
	
	public AsynGoogleAddressReq() {}
	
	private AsynGoogleAddressReq(Parcel in) {
		
		toHandler = in.readInt();
		// Passing a null class loader makes readParcelable use the default loader to find the
		// creator for Location.
		location = (Location) in.readParcelable(null);
	}

	public static final Parcelable.Creator<AsynGoogleAddressReq> CREATOR = new Parcelable.Creator<AsynGoogleAddressReq>() {
		public AsynGoogleAddressReq createFromParcel(Parcel in) {
			return new AsynGoogleAddressReq(in);
		}

		public AsynGoogleAddressReq[] newArray(int size) {
			return new AsynGoogleAddressReq[size];
		}
	};
	
}
