package com.prisalin.speedcam;

/**
 * One speed camera: its address and position. An immutable value holder built from the
 * web-service replies (UtilityLib.getSpeedcamListfromJSON) or from the local feed objects
 * (JSSpeedTestDataObject).
 */
public class SpeedcamData {

	// 測速照相地址
	private final String address;

	// 緯度
	private final double latitude;

	// 經度
	private final double longitude;

	public SpeedcamData(String address, double latitude, double longitude) {
		this.address = address;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public String getAddress() {
		return address;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	@Override
	public String toString() {
		return address + " (" + latitude + "," + longitude + ")";
	}
}
