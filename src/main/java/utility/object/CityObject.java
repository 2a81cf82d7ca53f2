package utility.object;

import org.json.JSONObject;

/**
 * One city of the E0Citys feed (GOProxy MethodNM=E0Citys). Absent keys become empty strings, so
 * neither field is ever null.
 */
public class CityObject {

	public String cityName;//E0_CITY_NM
	public String cityCode;//E0_CITY_CD

	public CityObject(JSONObject js) {
		this.cityName = js.optString("E0_CITY_NM");
		this.cityCode = js.optString("E0_CITY_CD");
	}
}
