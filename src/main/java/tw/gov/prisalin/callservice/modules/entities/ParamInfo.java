/*
 * Describes one parameter element for SoapPart.decode, which uses tag as the element name,
 * nameSpaces as its attributes and text as its content. As a Parcelable, it can also be passed
 * between Android components.
 */
package tw.gov.prisalin.callservice.modules.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ParamInfo implements Parcelable {
	private String tag;
	private String text;
	private ArrayList<NameSpace> nameSpaces = null;
	
	/**
	 * Leaves nameSpaces null; set a list, even an empty one, before passing this object to
	 * SoapPart.decode.
	 */
	public ParamInfo() {
		super();
	}
	
	/**
	 * Reads fields in the same order writeToParcel writes them (tag, text, list); changing one
	 * side without the other corrupts the restored object.
	 */
	private ParamInfo(Parcel in) {
		super();
		tag = in.readString();
		text = in.readString();
		nameSpaces = in.readArrayList(NameSpace.class.getClassLoader());
	}
	
	public ParamInfo(String tag, String text, ArrayList<NameSpace> nameSpaces) {
		super();
		this.tag = tag;
		this.text = text;
		this.nameSpaces = nameSpaces;
	}	
	
	public String getTag() {
		return tag;
	}
	public void setTag(String tag) {
		this.tag = tag;
	}
	
	public String getText() {
		return text;
	}
	
	public void setText(String text) {
		this.text = text;
	}
		
	public ArrayList<NameSpace> getNameSpaces() {
		return nameSpaces;
	}
	
	public void setNameSpaces(ArrayList<NameSpace> ns) {
		this.nameSpaces = ns;
	}
		
		@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(tag);
		dest.writeString(text);
		dest.writeList(nameSpaces);
	}
	
    public static final Parcelable.Creator<ParamInfo> CREATOR
    = new Parcelable.Creator<ParamInfo>() {

	@Override
	public ParamInfo createFromParcel(Parcel source) {
		return new ParamInfo(source);
	}
	
	@Override
	public ParamInfo[] newArray(int size) {
		return new ParamInfo[size];
	}
};
}
