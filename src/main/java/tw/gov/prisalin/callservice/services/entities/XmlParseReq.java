/*
 * Carries an XML parse request across a Parcel: an int naming the target handler, the XML text and
 * a list of tag names. writeToParcel writes them as int, string and list, and the Parcel
 * constructor reads them back in that same order.
 */
package tw.gov.prisalin.callservice.services.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class XmlParseReq implements Parcelable {

	private static final boolean D = false;
	private static final String TAG = "XmlParseReq";
	
	private int toHandler;
	private String xml;
	private ArrayList<String> tags;

	public XmlParseReq() {
		super();
	}

	public int getToHandler() {
		return toHandler;
	}

	public void setToHandler(int toHandler) {
		this.toHandler = toHandler;
	}

	public String getXml() {
		return xml;
	}

	public void setXml(String xml) {
		this.xml = xml;
	}
	
	public ArrayList<String> getTags() {
		return tags;
	}

	public void setTags(ArrayList<String> tags) {
		this.tags = tags;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(toHandler);
		dest.writeString(xml);
		dest.writeList(tags);
	}

	private XmlParseReq(Parcel in) {
		toHandler = in.readInt();
		xml = in.readString();
		// String's class loader is enough here because the list holds only strings, which Parcel
		// writes natively; a null tags list comes back as null.
		tags = in.readArrayList(String.class.getClassLoader());
	}

	public static final Parcelable.Creator<XmlParseReq> CREATOR = new Parcelable.Creator<XmlParseReq>() {
		public XmlParseReq createFromParcel(Parcel in) {
			return new XmlParseReq(in);
		}

		public XmlParseReq[] newArray(int size) {
			return new XmlParseReq[size];
		}
	};

}
