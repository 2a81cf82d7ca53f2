/*
 * Describes a SOAP envelope to be built and carries that description across a Parcel, together
 * with an int target handler id. The envelope namespace, the qualified name and the body element
 * start with SOAP 1.2 values, while the header, the namespace list, the method namespace and the
 * parameters start null. writeToParcel and the Parcel constructor handle the nine fields in one
 * fixed order, so a field added on one side must be added on the other at the same position.
 */
package tw.gov.prisalin.callservice.services.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import tw.gov.prisalin.callservice.modules.entities.NameSpace;
import tw.gov.prisalin.callservice.modules.entities.ParamInfo;

/**
 * 建置XML內容傳遞資料的單一實體類別
 */
public class SoapEncodeReq implements Parcelable {

	private static final boolean D = false;
	private static final String TAG = "SoapEncodeReq";
	
	private int toHandler;
	/**
	 * The default SOAP 1.2 envelope namespace URI, which goes with the soap12 prefix used in
	 * qualifiedName and soapBody.
	 */
	private String namespaceUri = "http://www.w3.org/2003/05/soap-envelope";
	private String qualifiedName = "soap12:Envelope";
	/**
	 * Null means no header; writeString and readString carry a null through the Parcel unchanged.
	 */
	private String soapHeader = null;
	private String method;
	private String soapBody = "soap12:Body";
	private ArrayList<NameSpace> nameSpaces = null;
	private NameSpace methodNamespace = null;
	private ArrayList<ParamInfo> params = null;

	public SoapEncodeReq() {
		super();
	}

	/**
	 * Reads in the exact order writeToParcel writes, which is not field declaration order:
	 * soapBody comes before nameSpaces and method.
	 */
	private SoapEncodeReq(Parcel in) {
		toHandler = in.readInt();
		namespaceUri = in.readString();
		qualifiedName = in.readString();
		soapHeader = in.readString();
		soapBody = in.readString();
		// Lists are rebuilt with the element class's loader so that NameSpace and ParamInfo
		// entries can be unparcelled; a null list written by writeList comes back as null.
		nameSpaces = in.readArrayList(NameSpace.class.getClassLoader());
		method = in.readString();
		methodNamespace = in.readParcelable(NameSpace.class.getClassLoader());
		params = in.readArrayList(ParamInfo.class.getClassLoader());
	}

	public int getToHandler() {
		return toHandler;
	}

	public void setToHandler(int toHandler) {
		this.toHandler = toHandler;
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
	
	public String getSoapHeader() {
		return soapHeader;
	}
	
	public void setSoapHeader(String soapHeader) {
		this.soapHeader = soapHeader;
	}
	
	public String getMethod() {
		return method;
	}
	
	public void setMethod(String method) {
		this.method = method;
	}
	
	public ArrayList<NameSpace> getNameSpaces() {
		return nameSpaces;
	}

	public void setNameSpaces(ArrayList<NameSpace> nameSpaces) {
		this.nameSpaces = nameSpaces;
	}

	public String getSoapBody() {
		return soapBody;
	}
	
	public void setSoapBody(String soapBody) {
		this.soapBody = soapBody;
	}

	public NameSpace getMethodNamespace() {
		return methodNamespace;
	}

	public void setMethodNamespace(NameSpace methodNamespace) {
		this.methodNamespace = methodNamespace;
	}

	public ArrayList<ParamInfo> getParams() {
		return params;
	}

	public void setParams(ArrayList<ParamInfo> params) {
		this.params = params;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(toHandler);
		dest.writeString(namespaceUri);
		dest.writeString(qualifiedName);
		dest.writeString(soapHeader);
		dest.writeString(soapBody);
		dest.writeList(nameSpaces);
		dest.writeString(method);
		dest.writeParcelable(methodNamespace, flags);
		dest.writeList(params);
	}

	public static final Parcelable.Creator<SoapEncodeReq> CREATOR = new Parcelable.Creator<SoapEncodeReq>() {
		public SoapEncodeReq createFromParcel(Parcel in) {
			return new SoapEncodeReq(in);
		}

		public SoapEncodeReq[] newArray(int size) {
			return new SoapEncodeReq[size];
		}
	};
}
