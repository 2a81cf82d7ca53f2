/*
 * Holds a city code, town code and town name. They are set either directly from three strings or
 * from a JSON object, where absent keys become empty strings.
 */
package tw.gov.prisalin.callservice.modules;

import org.json.JSONObject;

public class JSLawEnforcementTownObject {

	public String citycode;//E0_CITY_CD
	public String towncode;//E0_TOWN_CD
	public String townname;//E0_TOWN_ALIAS
	
	public JSLawEnforcementTownObject(String citycode, String towncode, String townname) {
		this.citycode = citycode;
		this.towncode = towncode;
		this.townname = townname;
	}
	
	public JSLawEnforcementTownObject(JSONObject js)
	{
		this.citycode = js.optString("E0_CITY_CD");
		this.towncode = js.optString("E0_TOWN_CD");
		this.townname = js.optString("E0_TOWN_ALIAS");
	}
}
