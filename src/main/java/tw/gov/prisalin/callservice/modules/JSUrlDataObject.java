/*
 * Holds one code entry (id, type, name and value) copied from a JSON object, with empty strings
 * for absent keys.
 */
package tw.gov.prisalin.callservice.modules;

import org.json.JSONObject;

public class JSUrlDataObject {

	public String id;
	public String type;
	public String name;
	public String value;
	
	public JSUrlDataObject(JSONObject js)
	{
		this.id = js.optString("PS_CODE_ID");
		this.type = js.optString("PS_CODE_TYPE");
		this.name = js.optString("PS_CODE_NAME");
		this.value = js.optString("PS_CODE_VALUE");
	}
	
}
