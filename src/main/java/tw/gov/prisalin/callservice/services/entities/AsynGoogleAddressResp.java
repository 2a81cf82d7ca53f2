/*
 * Holds the reply of an address lookup, pairing the Handler that produced it with the resolved
 * Address; both start null and change only through the setters.
 */
package tw.gov.prisalin.callservice.services.entities;

import android.location.Address;
import android.os.Handler;

import java.io.Serializable;

import tw.gov.prisalin.callservice.MyApplication;

/**
 * 非同步執行Google地址轉換服務Thread之傳遞資料的單一實體類別
 */
public class AsynGoogleAddressResp implements Serializable {

	/**
	 * Java serialization compares this value when reading an instance back; changing it makes
	 * earlier serialized data unreadable.
	 */
	private static final long serialVersionUID = -7060210544600464484L;

	private Handler fromHandler;
	private Address address;
	private static final String TAG = MyApplication.appTag + " : AsynGoogleAddressResp";
	private static final boolean D = false;

	public Handler getFromHandler() {
		return fromHandler;
	}
	
	public void setFromHandler(Handler fromHandler) {
		this.fromHandler = fromHandler;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

}
