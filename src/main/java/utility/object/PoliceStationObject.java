package utility.object;

import tw.gov.prisalin.callservice.modules.JSLawEnforcementDataObject;

/**
 * A police station of the POLICESTATIONS feed with typed coordinates. The text fields are copied
 * from the feed object (never null, "" when absent). latitude and longitude are parsed from
 * PS_LATITUDE and PS_LONGITUDE and are null when the value is empty or not a number.
 */
public class PoliceStationObject {

	public String name;//PS_POLICE_NM
	public String address;//PS_ADDRESS
	public String tel;//PS_TEL
	public Double latitude;//PS_LATITUDE
	public Double longitude;//PS_LONGITUDE

	public PoliceStationObject(JSLawEnforcementDataObject obj) {
		this.name = obj.name == null ? "" : obj.name;
		this.address = obj.address == null ? "" : obj.address;
		this.tel = obj.tel == null ? "" : obj.tel;
		this.latitude = parseCoordinate(obj.latitude);
		this.longitude = parseCoordinate(obj.longitude);
	}

	private static Double parseCoordinate(String value) {
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		try {
			return Double.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
