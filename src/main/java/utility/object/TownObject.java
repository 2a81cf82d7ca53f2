package utility.object;

import org.json.JSONObject;

/**
 * One town of the E0TOWNs feed (GOProxy MethodNM=E0TOWNs&P1=cityCd). Absent keys become empty
 * strings, so neither field is ever null.
 */
public class TownObject {

	public String townName;//E0_TOWN_ALIAS
	public String townCode;//E0_TOWN_CD

	public TownObject(JSONObject js) {
		this.townName = js.optString("E0_TOWN_ALIAS");
		this.townCode = js.optString("E0_TOWN_CD");
	}
}
