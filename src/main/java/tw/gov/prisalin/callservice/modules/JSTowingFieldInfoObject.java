/*
 * Reads one site record from a JSON object: city code, name, address, three telephone fields and
 * coordinates, all kept as strings. Every field goes through optString, so an absent key, such as
 * a missing third number, is stored as an empty string, never null.
 */
package tw.gov.prisalin.callservice.modules;

import org.json.JSONObject;

public class JSTowingFieldInfoObject {

	public String citycode;//PS_CITYCODE
	public String name;//PS_TOWINGFIELDNM
	public String address;//PS_TOWINGADDRESS
	public String tel1;//PS_TEL_1
	public String tel2;//PS_TEL_2
	public String tel3;//PS_TEL_3
	public String latitude;//PS_LATITUDE
	public String longitude;//PS_LONGITUDE
	

	public JSTowingFieldInfoObject(JSONObject js) {
		this.citycode = js.optString("PS_CITYCODE");
		this.name = js.optString("PS_TOWINGFIELDNM");
		this.address = js.optString("PS_TOWINGADDRESS");
		this.tel1 = js.optString("PS_TEL_1");
		this.tel2 = js.optString("PS_TEL_2");
		this.tel3 = js.optString("PS_TEL_3");
		this.latitude = js.optString("PS_LATITUDE");
		this.longitude = js.optString("PS_LONGITUDE");
	}
}
