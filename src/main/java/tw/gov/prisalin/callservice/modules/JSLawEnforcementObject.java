/*
 * Copies a city code, city name and sort value from a JSON object; absent keys become empty
 * strings through optString.
 */
package tw.gov.prisalin.callservice.modules;

import org.json.JSONObject;

public class JSLawEnforcementObject {
	public String citycode;//E0_CITY_CD
	public String cityname;//E0_CITY_NM
	public String sort;//E0_SORT

	public JSLawEnforcementObject(JSONObject js)
	{
		this.citycode = js.optString("E0_CITY_CD");
		this.cityname = js.optString("E0_CITY_NM");
		this.sort = js.optString("E0_SORT");
	}
}
