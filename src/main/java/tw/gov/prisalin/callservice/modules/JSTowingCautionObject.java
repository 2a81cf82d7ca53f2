/*
 * Reads a city code and its caution text from a JSON object, using empty strings for absent keys.
 */
package tw.gov.prisalin.callservice.modules;

import org.json.JSONObject;

public class JSTowingCautionObject {

	public String citycode;//PS_CITYCODE
	public String towingCautionInfo;//PS_CAUTIONDESC
	 
	
	public JSTowingCautionObject(JSONObject js) {
		this.citycode = js.optString("PS_CITYCODE");
		this.towingCautionInfo = js.optString("PS_CAUTIONDESC");
	}
}
