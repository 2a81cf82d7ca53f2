/*
 * Carries notice of an outgoing call across a Parcel as a single int naming the target handler;
 * CREATOR rebuilds it through the private Parcel constructor.
 */
package tw.gov.prisalin.callservice.services.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 告知內部元件有撥出電話，傳遞資料的單一實體類別
 */
public class OutGogingCallReceiverReq implements Parcelable {

	public int toHandler;

	public int getToHandler() {
		return toHandler;
	}

	public void setToHandler(int toHandler) {
		this.toHandler = toHandler;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(toHandler);
	}
	
	public OutGogingCallReceiverReq() {}
	
	private OutGogingCallReceiverReq(Parcel in) {
		// Reads exactly the one int that writeToParcel writes; adding a field means adding a
		// matching read here in the same position.
		toHandler = in.readInt();
	}

	public static final Parcelable.Creator<OutGogingCallReceiverReq> CREATOR = new Parcelable.Creator<OutGogingCallReceiverReq>() {
		public OutGogingCallReceiverReq createFromParcel(Parcel in) {
			return new OutGogingCallReceiverReq(in);
		}

		public OutGogingCallReceiverReq[] newArray(int size) {
			return new OutGogingCallReceiverReq[size];
		}
	};
}
