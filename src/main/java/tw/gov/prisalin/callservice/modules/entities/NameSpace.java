package tw.gov.prisalin.callservice.modules.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One namespace attribute for SoapPart: qualifiedName is the attribute name (for example
 * "xmlns:soapenv" or "xmlns") and value is the attribute value, which may be "" to undeclare the
 * default namespace. namespaceUri records the namespace the attribute stands for; SoapPart writes
 * only qualifiedName and value.
 */
public class NameSpace implements Parcelable {
	private String namespaceUri;
	private String qualifiedName;
	private String value;
	
	public NameSpace() {
		super();
	}
	
	/**
	 * Reads fields in the order writeToParcel writes them.
	 */
	private NameSpace(Parcel in) {
		super();
		namespaceUri = in.readString();
		qualifiedName = in.readString();
		value = in.readString();
	}
	
	public String getNamespaceUri() {
		return namespaceUri;
	}
	
	public void setNamespaceUri(String namespaceUri) {
		this.namespaceUri = namespaceUri;
	}
	
	public String getQualifiedName() {
		return qualifiedName;
	}
	
	public void setQualifiedName(String qualifiedName) {
		this.qualifiedName = qualifiedName;
	}
	
	public String getValue() {
		return value;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeString carries null through, so unset fields come back null.
		dest.writeString(namespaceUri);
		dest.writeString(qualifiedName);
		dest.writeString(value);
	}
	
	public static final Parcelable.Creator<NameSpace> CREATOR
	= new Parcelable.Creator<NameSpace>() {

		@Override
		public NameSpace createFromParcel(Parcel source) {
			return new NameSpace(source);
		}

		@Override
		public NameSpace[] newArray(int size) {
			return new NameSpace[size];
		}
	};
}
