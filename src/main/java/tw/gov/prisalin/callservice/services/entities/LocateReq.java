/*
 * Carries a location-fix request across a Parcel: an int naming the target handler and a timeout
 * that stays 0 when never set. writeToParcel writes timeout before toHandler and the Parcel
 * constructor reads them in that order; changing the order on only one side would mix up the two
 * values.
 */
package tw.gov.prisalin.callservice.services.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 非同步GPS定位服務，傳遞資料的單一實體類別
 */
public class LocateReq implements Parcelable {

	public int toHandler;
	public long timeout = 0;

	public int getToHandler() {
		return toHandler;
	}

	public void setToHandler(int toHandler) {
		this.toHandler = toHandler;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(timeout);
		dest.writeInt(toHandler);
	}
	
	public LocateReq() {}
	
	private LocateReq(Parcel in) {
		
		timeout = in.readLong();
		toHandler = in.readInt();
	}

	public static final Parcelable.Creator<LocateReq> CREATOR = new Parcelable.Creator<LocateReq>() {
		public LocateReq createFromParcel(Parcel in) {
			return new LocateReq(in);
		}

		public LocateReq[] newArray(int size) {
			return new LocateReq[size];
		}
	};

}
