package utility.object;

import tw.gov.prisalin.callservice.modules.JSLawEnforcementDataObject;

/**
 * A police station of the POLICESTATIONS feed with typed coordinates, null when the value is
 * empty or not a number. UnitedPoliceWhereActivity places every station at
 * new LatLng(longitude, latitude), so longitude holds PS_LATITUDE and latitude PS_LONGITUDE.
 */
public class PoliceStationObject {

	public String name;//PS_POLICE_NM
	public String address;//PS_ADDRESS
	public String tel;//PS_TEL
	public Double latitude;//PS_LONGITUDE
	public Double longitude;//PS_LATITUDE

	public PoliceStationObject(JSLawEnforcementDataObject obj) {
		this.name = obj.name;
		this.address = obj.address;
		this.tel = obj.tel;
		this.latitude = parseCoordinate(obj.longitude);
		this.longitude = parseCoordinate(obj.latitude);
	}

	private static Double parseCoordinate(String value) {
		try {
			return Double.valueOf(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
