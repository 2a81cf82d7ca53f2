package tw.gov.prisalin.callservice.modules.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * One HTTP request for HttpClient.doPost: URL, method, body text, header map and the
 * HttpURLConnection settings. Defaults suit a POST: doOutput and doInput on, 30 s connect and read
 * timeouts, no user interaction, and an empty header map.
 */
public class HttpReq implements Parcelable {
	private static final int DEFAULT_TIMEOUT = 30 * 1000;
	
	private String protocol;
	private String url;
	private String requestMethod;
	/**
	 * The request body. HttpClient sends it with getBytes(), so it must be set before doPost.
	 */
	private String entityData;
	/**
	 * Header name to value. Never null: a null given to setProperties becomes an empty map.
	 */
	private Map<String, String> properties = new HashMap<String, String>();
	private boolean allowUserInteraction = false;
	private int connectTimeout = DEFAULT_TIMEOUT;
	private int readTimeout = DEFAULT_TIMEOUT;
	private boolean doInput = true;
	/**
	 * True, because a POST writes a body: getOutputStream throws ProtocolException when it is
	 * false.
	 */
	private boolean doOutput = true;
	
	public HttpReq() {
		super();
	}
	
	/**
	 * Reads fields in the order writeToParcel writes them. The header map comes back as a HashMap.
	 */
	private HttpReq(Parcel in) {
		super();
		protocol = in.readString();
		url = in.readString();
		requestMethod = in.readString();
		entityData = in.readString();
		int size = in.readInt();
		properties = new HashMap<String, String>();
		for (int i = 0; i < size; i++) {
			String key = in.readString();
			String value = in.readString();
			properties.put(key, value);
		}
		allowUserInteraction = in.readInt() != 0;
		connectTimeout = in.readInt();
		readTimeout = in.readInt();
		doInput = in.readInt() != 0;
		doOutput = in.readInt() != 0;
	}
	
	public String getProtocol() {
		return protocol;
	}
	
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public String getRequestMethod() {
		return requestMethod;
	}
	
	public void setRequestMethod(String requestMethod) {
		this.requestMethod = requestMethod;
	}
	
	public String getEntityData() {
		return entityData;
	}
	
	public void setEntityData(String entityData) {
		this.entityData = entityData;
	}
	
	public Map<String, String> getProperties() {
		return properties;
	}
	
	public void setProperties(Map<String, String> properties) {
		if (properties == null) {
			this.properties = new HashMap<String, String>();
		} else {
			this.properties = properties;
		}
	}
	
	public boolean getAllowUserInteraction() {
		return allowUserInteraction;
	}
	
	public int getConnectTimeout() {
		return connectTimeout;
	}
	
	public int getReadTimeout() {
		return readTimeout;
	}
	
	public boolean getDoInput() {
		return doInput;
	}
	
	public boolean getDoOutput() {
		return doOutput;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(protocol);
		dest.writeString(url);
		dest.writeString(requestMethod);
		dest.writeString(entityData);
		// The map is written as its size followed by key and value pairs.
		dest.writeInt(properties.size());
		for (Map.Entry<String, String> entry : properties.entrySet()) {
			dest.writeString(entry.getKey());
			dest.writeString(entry.getValue());
		}
		dest.writeInt(allowUserInteraction ? 1 : 0);
		dest.writeInt(connectTimeout);
		dest.writeInt(readTimeout);
		dest.writeInt(doInput ? 1 : 0);
		dest.writeInt(doOutput ? 1 : 0);
	}
	
	public static final Parcelable.Creator<HttpReq> CREATOR
	= new Parcelable.Creator<HttpReq>() {

		@Override
		public HttpReq createFromParcel(Parcel source) {
			return new HttpReq(source);
		}

		@Override
		public HttpReq[] newArray(int size) {
			return new HttpReq[size];
		}
	};
}
