/*
 * Holds the reply of a location fix: the Handler that produced it and the Location found, each
 * null until it is set through its setter.
 */
package tw.gov.prisalin.callservice.services.entities;

import android.location.Location;
import android.os.Handler;

import java.io.Serializable;

import tw.gov.prisalin.callservice.MyApplication;

/**
 * 非同步GPS定位服務，傳遞資料的單一實體類別
 */
public class LocateResp implements Serializable {

	/**
	 * Java serialization checks this value on read; changing it makes previously serialized
	 * instances fail to load.
	 */
	private static final long serialVersionUID = -7060210544600464484L;

	private Handler fromHandler;
	private Location location;
	private static final String TAG = MyApplication.appTag + " : LocateResp";
	private static final boolean D = false;

	public Handler getFromHandler() {
		return fromHandler;
	}
	
	public void setFromHandler(Handler fromHandler) {
		this.fromHandler = fromHandler;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

}
