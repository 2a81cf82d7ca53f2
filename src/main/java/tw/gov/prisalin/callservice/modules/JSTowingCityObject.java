/*
 * Maps a JSON object to a city code and city name, with empty strings for absent keys.
 */
package tw.gov.prisalin.callservice.modules;

import org.json.JSONObject;

public class JSTowingCityObject {

	public String citycode;//PS_CITYCODE
	public String cityname;//PS_CITYNAME
	 
	
	public JSTowingCityObject(JSONObject js) {
		this.citycode = js.optString("PS_CITYCODE");
		this.cityname = js.optString("PS_CITYNAME");
	}
}
