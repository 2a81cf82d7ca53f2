/*
 * Copies the sort order, city code and city name out of a JSON object, with empty strings for
 * absent keys.
 */
package tw.gov.prisalin.callservice.modules;

import org.json.JSONObject;

public class JSSpeedTestObject {
	public String sort;//E0_SORT
	public String citycode;//E0_CITY_CD
	public String cityname;//E0_CITY_NM
	

	public JSSpeedTestObject(JSONObject js)
	{
		sort = js.optString("E0_SORT");
		citycode = js.optString("E0_CITY_CD");
		cityname = js.optString("E0_CITY_NM");
	}
}
