/*
 * Reads a unit code, name, Android URL and sort value from a JSON object, storing empty strings
 * for absent keys.
 */
package tw.gov.prisalin.callservice.modules;

import org.json.JSONObject;

public class JSPoliceStationObject {
	public String code;//PS_NPAUNITCD
	public String name;//PS_NPAUNITNM
	public String androidurl;//PS_ANDROID_URL
	public String sort;//PS_SORTORDER


	public JSPoliceStationObject(JSONObject js)
	{
		code = js.optString("PS_NPAUNITCD");
		name = js.optString("PS_NPAUNITNM");
		androidurl = js.optString("PS_ANDROID_URL");
		sort = js.optString("PS_SORTORDER");
	}
}
