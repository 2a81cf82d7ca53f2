/*
 * Reads a city code, company name and telephone from a JSON object, removing two fixed label
 * phrases from the telephone text.
 */
package tw.gov.prisalin.callservice.modules;

import org.json.JSONObject;

public class JSTaxiObject {

	public String citycode;//PS_CITYCODE
	public String companyname;//PS_COMPANYNM
	public String tel;//PS_TEL
	
	public JSTaxiObject(JSONObject js) {
		this.citycode = js.optString("PS_CITYCODE");
		this.companyname = js.optString("PS_COMPANYNM");
		// Each label is removed wherever it occurs. An absent key yields an empty string, which
		// passes through unchanged.
		String t = js.optString("PS_TEL");
		if (t.contains("手機直播:")) {
			t = t.replace("手機直播:", "");
		}
		if (t.contains("按「9」")) {
			t = t.replace("按「9」", "");
		}
		this.tel = t;
	}
}
