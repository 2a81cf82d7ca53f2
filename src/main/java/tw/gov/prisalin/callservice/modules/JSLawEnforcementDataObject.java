/*
 * Holds one record read from a JSON object: name, address, telephone and coordinates, all kept as
 * strings. optString turns any absent key into an empty string.
 */
package tw.gov.prisalin.callservice.modules;

import org.json.JSONObject;

public class JSLawEnforcementDataObject {
	
	public String name;
	
	public String address;
	
	public String tel;
	
	public String longitude;
	
	public String latitude;
	
	public JSLawEnforcementDataObject(JSONObject js) {
		this.name = js.optString("PS_POLICE_NM");
		this.address = js.optString("PS_ADDRESS");
		this.tel = js.optString("PS_TEL");
		this.latitude = js.optString("PS_LATITUDE");
		this.longitude = js.optString("PS_LONGITUDE");
	}
}
