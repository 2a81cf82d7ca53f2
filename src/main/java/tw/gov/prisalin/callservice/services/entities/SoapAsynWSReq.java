/*
 * Carries a web service call request across a Parcel as an int naming the target handler plus an
 * HttpReq. writeToParcel writes toHandler and then req, and the Parcel constructor reads them in
 * the same order; because req goes through writeParcelable, HttpReq must itself be Parcelable.
 */
package tw.gov.prisalin.callservice.services.entities;

import android.os.Parcel;
import android.os.Parcelable;

import tw.gov.prisalin.callservice.MyApplication;
import tw.gov.prisalin.callservice.modules.entities.HttpReq;

/**
 * 非同步SoapWS服務，傳遞資料的單一實體類別
 */
public class SoapAsynWSReq implements Parcelable {

	private static final boolean D = false;
	private static final String TAG = MyApplication.appTag + " : SoapAsynWSReq";

	private int toHandler;
	private HttpReq req;

	public int getToHandler() {
		return toHandler;
	}

	public void setToHandler(int toHandler) {
		this.toHandler = toHandler;
	}

	public HttpReq getReq() {
		return req;
	}

	public void setReq(HttpReq req) {
		this.req = req;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(toHandler);
		dest.writeParcelable(req, flags);
	}
	
	public SoapAsynWSReq() {}
	
	private SoapAsynWSReq(Parcel in) {
		toHandler = in.readInt();
		// HttpReq's own class loader is passed so that the Parcel can find its creator when
		// unparcelling.
		req = in.readParcelable(HttpReq.class.getClassLoader());
	}

	public static final Parcelable.Creator<SoapAsynWSReq> CREATOR = new Parcelable.Creator<SoapAsynWSReq>() {
		public SoapAsynWSReq createFromParcel(Parcel in) {
			return new SoapAsynWSReq(in);
		}

		public SoapAsynWSReq[] newArray(int size) {
			return new SoapAsynWSReq[size];
		}
	};
}
