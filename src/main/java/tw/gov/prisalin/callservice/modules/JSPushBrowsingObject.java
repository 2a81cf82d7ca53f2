/*
 * Captures one pushed item from a JSON object: id, link, image, title, content and publish date.
 * All are kept as strings, with empty values for absent keys.
 */
package tw.gov.prisalin.callservice.modules;

import org.json.JSONObject;

public class JSPushBrowsingObject {
	public String uid;
	public String url;
	public String image;
	public String title;
	public String content;
	public String publicDate;
	
	public JSPushBrowsingObject(JSONObject js) {
		this.uid = js.optString("UID");
		this.url = js.optString("UIDURL");
		this.image = js.optString("PS_IMG1");
		this.title = js.optString("PS_PUSHTITLE");
		this.content = js.optString("PS_PUSHCONTENT");
		this.publicDate = js.optString("PS_PUBLICDATE");
	}
}
