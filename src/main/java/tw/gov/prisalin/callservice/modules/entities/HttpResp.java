/*
 * Mutable holder pairing a response body string with an integer status; the fields stay null and
 * zero until their setters run.
 */
package tw.gov.prisalin.callservice.modules.entities;

public class HttpResp {
	private String respContent;
	private int status;
	public String getRespContent() {
		return respContent;
	}
	public void setRespContent(String respContent) {
		this.respContent = respContent;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	
}
