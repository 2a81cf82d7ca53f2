/*
 * Reads a city code, a region code (stored as towncode), an address and coordinates from a JSON
 * object. optString turns absent keys into empty strings.
 */
package tw.gov.prisalin.callservice.modules;

import org.json.JSONObject;

public class JSSpeedTestDataObject {

	public String citycode;
	public String towncode;
	public String address;
	public String latitude;
	public String longitude;
	
	public JSSpeedTestDataObject(JSONObject js) {
		this.citycode = js.optString("PS_CITYCODE");
		this.towncode = js.optString("PS_REGIONCODE");
		this.address = js.optString("PS_ADDRESS");
		this.latitude = js.optString("PS_LATITUDE");
		this.longitude = js.optString("PS_LONGITUDE");
	}
}
