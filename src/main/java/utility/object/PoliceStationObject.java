package utility.object;

import tw.gov.prisalin.callservice.modules.JSLawEnforcementDataObject;

/**
 * A police station of the POLICESTATIONS feed with typed coordinates, null when the value is
 * empty or not a number. UnitedPoliceWhereActivity places every station at
 * new LatLng(latitude, longitude).
 */
public class PoliceStationObject {

	public String name;//PS_POLICE_NM
	public String address;//PS_ADDRESS
	public String tel;//PS_TEL
	public Double longitude;//PS_LONGITUDE
	public Double latitude;//PS_LATITUDE

	public PoliceStationObject(JSLawEnforcementDataObject obj) {
		this.name = obj.name;
		this.address = obj.address;
		this.tel = obj.tel;
		this.longitude = parseCoordinate(obj.longitude);
		this.latitude = parseCoordinate(obj.latitude);
	}

	private static Double parseCoordinate(String value) {
		try {
			return Double.valueOf(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
