/*
 * Holds towing-yard records as parallel string lists, one list per column, so index i across the
 * lists forms row i. Four constructors fill it: two from XML elements, one from an array of info
 * objects and one from a JSON array. The multi-row XML constructor fills all thirteen lists. The
 * other three fill only name, first phone, address, latitude and longitude, leaving the other
 * lists empty. dataCount holds the row count, and the getters hand out the lists themselves for
 * display code to read by index.
 */
package com.prisalin.towing;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import tw.gov.prisalin.callservice.modules.JSTowingFieldInfoObject;

public class TowingFieldData {
	/**
	 * Each constructor and setDataCount set this directly rather than deriving it from list sizes,
	 * so code that loops up to dataCount relies on every list it reads holding at least that many
	 * entries.
	 */
	private int dataCount = 0;
	/**
	 * The multi-row XML constructor appends exactly one entry to each list per row, empty text
	 * included, so positions stay aligned across all columns.
	 */
	private ArrayList<String> dAddress = new ArrayList<String>();
	private ArrayList<String> dCityName = new ArrayList<String>();
	private ArrayList<String> dEffectiveDate = new ArrayList<String>();
	private ArrayList<String> dExpireDate = new ArrayList<String>();
	private ArrayList<String> dLatitude = new ArrayList<String>();
	private ArrayList<String> dLongitude = new ArrayList<String>();
	private ArrayList<String> dTEL_1 = new ArrayList<String>();
	private ArrayList<String> dTEL_2 = new ArrayList<String>();
	private ArrayList<String> dTEL_3 = new ArrayList<String>();
	private ArrayList<String> dTowingNAME = new ArrayList<String>();
	private ArrayList<String> dTowingType = new ArrayList<String>();
	private ArrayList<String> dUpdateDateTime = new ArrayList<String>();
	private ArrayList<String> dUpdateStaff = new ArrayList<String>();

	 
	String Latitude ="";
	String Longitude="";

	/**
	 * Reads exactly one row, taken from the first occurrence of each tag. Every tag must exist and
	 * have a text child. Nothing here is caught, so a missing one throws out of the constructor.
	 * forTest is not read, and dataCount is 1.
	 */
	public TowingFieldData(Element entry, boolean forTest) {
		this.dataCount = 1;

		String Name = entry.getElementsByTagName("a:TowingNAME").item(0)
				.getChildNodes().item(0).getNodeValue();
		String TEL_1 = entry.getElementsByTagName("a:TEL_1").item(0)
				.getChildNodes().item(0).getNodeValue();
		String Address = entry.getElementsByTagName("a:TowingAddress").item(0)
				.getChildNodes().item(0).getNodeValue();
		
		 String Latitude = entry.getElementsByTagName("a:Latitude").item(0)
				.getChildNodes().item(0).getNodeValue();
		 
		 String Longitude = entry.getElementsByTagName("a:Longitude").item(0)
				.getChildNodes().item(0).getNodeValue();
				

		dTowingNAME.add(Name);
		dTEL_1.add(TEL_1);
		dAddress.add(Address);
		dLatitude.add(Latitude);
		dLongitude.add(Longitude);
		
	}

	/**
	 * The row count is how many a:dTowingNAME elements occur anywhere under entry. For row i, each
	 * column takes the i-th occurrence of its own tag, and an element with no child node is stored
	 * as "". If a column tag occurs fewer times than there are rows, item(i) is null and the
	 * chained call throws. The catch below then prints the trace, leaving the lists partly filled
	 * while dataCount keeps the full count.
	 */
	public TowingFieldData(Element entry) {
		this.dataCount = 0;

		// Example: three a:dTowingNAME elements give dataCount 3, so three passes append three
		// entries to each list.
		dataCount = entry.getElementsByTagName("a:dTowingNAME").getLength();

		try {

			for (int i = 0; i < dataCount; i++) {
				// getChildNodes().item(0) is the element's first child, normally its text node. An
				// empty element such as <a:dAddress/> has none, so "" is stored and the row stays
				// aligned.
				Node tmpNode = entry.getElementsByTagName("a:dAddress").item(i)
						.getChildNodes().item(0);
				if (tmpNode != null) {
					dAddress.add(tmpNode.getNodeValue());
				} else {
					dAddress.add("");
				}

				tmpNode = entry.getElementsByTagName("a:dCityName").item(i)
						.getChildNodes().item(0);
				if (tmpNode != null) {
					dCityName.add(tmpNode.getNodeValue());
				} else {
					dCityName.add("");
				}

				tmpNode = entry.getElementsByTagName("a:dEffectiveDate")
						.item(i).getChildNodes().item(0);
				if (tmpNode != null) {
					dEffectiveDate.add(tmpNode.getNodeValue());
				} else {
					dEffectiveDate.add("");
				}

				tmpNode = entry.getElementsByTagName("a:dExpireDate").item(i)
						.getChildNodes().item(0);
				if (tmpNode != null) {
					dExpireDate.add(tmpNode.getNodeValue());
				} else {
					dExpireDate.add("");
				}

				tmpNode = entry.getElementsByTagName("a:dLatitude").item(i)
						.getChildNodes().item(0);
				if (tmpNode != null) {
					dLatitude.add(tmpNode.getNodeValue());
				} else {
					dLatitude.add("");
				}

				tmpNode = entry.getElementsByTagName("a:dLongitude").item(i)
						.getChildNodes().item(0);
				if (tmpNode != null) {
					dLongitude.add(tmpNode.getNodeValue());
				} else {
					dLongitude.add("");
				}

				tmpNode = entry.getElementsByTagName("a:dTEL_1").item(i)
						.getChildNodes().item(0);
				if (tmpNode != null) {
					dTEL_1.add(tmpNode.getNodeValue());
				} else {
					dTEL_1.add("");
				}

				tmpNode = entry.getElementsByTagName("a:dTEL_2").item(i)
						.getChildNodes().item(0);
				if (tmpNode != null) {
					dTEL_2.add(tmpNode.getNodeValue());
				} else {
					dTEL_2.add("");
				}

				tmpNode = entry.getElementsByTagName("a:dTEL_3").item(i)
						.getChildNodes().item(0);
				if (tmpNode != null) {
					dTEL_3.add(tmpNode.getNodeValue());
				} else {
					dTEL_3.add("");
				}

				// The name is read in the same pass as the other columns, so rows are matched by
				// occurrence order of each tag, not by a shared parent element.
				tmpNode = entry.getElementsByTagName("a:dTowingNAME").item(i)
						.getChildNodes().item(0);
				if (tmpNode != null) {
					dTowingNAME.add(tmpNode.getNodeValue());
				} else {
					dTowingNAME.add("");
				}

				tmpNode = entry.getElementsByTagName("a:dTowingType").item(i)
						.getChildNodes().item(0);
				if (tmpNode != null) {
					dTowingType.add(tmpNode.getNodeValue());
				} else {
					dTowingType.add("");
				}

				tmpNode = entry.getElementsByTagName("a:dUpdateDateTime")
						.item(i).getChildNodes().item(0);
				if (tmpNode != null) {
					dUpdateDateTime.add(tmpNode.getNodeValue());
				} else {
					dUpdateDateTime.add("");
				}

				tmpNode = entry.getElementsByTagName("a:dUpdateStaff").item(i)
						.getChildNodes().item(0);
				if (tmpNode != null) {
					dUpdateStaff.add(tmpNode.getNodeValue());
				} else {
					dUpdateStaff.add("");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds one row per array element, filling only name, first phone, address and coordinates.
	 * dataCount is the number of elements.
	 */
	public TowingFieldData(JSTowingFieldInfoObject[] datas) {
		// A null array throws at .length; a null element throws when its fields are read below.
		dataCount = datas.length;
		for (int i = 0; i < datas.length; i++) {
			JSTowingFieldInfoObject data = datas[i];
			
			// Values are appended as the object holds them, so a null field becomes a null entry
			// rather than "".
			dTowingNAME.add(data.name);	// 拖吊車場名稱
			dTEL_1.add(data.tel1);			// 電話
			dAddress.add(data.address);	// 地址
			dLatitude.add(data.latitude);		// 緯度
			dLongitude.add(data.longitude);	// 經度

		}
	}
	
	/**
	 * getString throws JSONException when a key is missing, and the cast fails when an element is
	 * not an object. Either way construction stops. Only five lists are filled, and dataCount
	 * is the number of elements.
	 */
	public TowingFieldData(JSONArray datas) throws JSONException {
		dataCount = datas.length();
		for (int i = 0; i < datas.length(); i++) {
			JSONObject data = (JSONObject) datas.get(i);
			
			// These JSON keys map to the same columns that the XML tags fill, so display code can
			// read either source the same way.
			dTowingNAME.add(data.getString("PS_TOWINGFIELDNM"));	// 拖吊車場名稱
			dTEL_1.add(data.getString("PS_TEL_1"));				// 電話
			dAddress.add(data.getString("PS_TOWINGADDRESS"));		// 地址
			dLatitude.add(data.getString("PS_LATITUDE"));			// 緯度
			dLongitude.add(data.getString("PS_LONGITUDE"));		// 經度

		}
	}

	/**
	 * Returns the live list, so a caller's edits to it change this object's data.
	 */
	public ArrayList<String> getdAddress() {
		return dAddress;
	}






	/**
	 * Replaces the whole column without touching dataCount or the other lists, so the caller keeps
	 * the sizes consistent.
	 */
	public void setdAddress(ArrayList<String> dAddress) {
		this.dAddress = dAddress;
	}






	public ArrayList<String> getdCityName() {
		return dCityName;
	}






	public void setdCityName(ArrayList<String> dCityName) {
		this.dCityName = dCityName;
	}






	public ArrayList<String> getdEffectiveDate() {
		return dEffectiveDate;
	}






	public void setdEffectiveDate(ArrayList<String> dEffectiveDate) {
		this.dEffectiveDate = dEffectiveDate;
	}






	public ArrayList<String> getdExpireDate() {
		return dExpireDate;
	}






	public void setdExpireDate(ArrayList<String> dExpireDate) {
		this.dExpireDate = dExpireDate;
	}






	public ArrayList<String> getdLatitude() {
		return dLatitude;
	}






	public void setdLatitude(ArrayList<String> dLatitude) {
		this.dLatitude = dLatitude;
	}






	public ArrayList<String> getdLongitude() {
		return dLongitude;
	}






	public void setdLongitude(ArrayList<String> dLongitude) {
		this.dLongitude = dLongitude;
	}






	public ArrayList<String> getdTEL_1() {
		return dTEL_1;
	}






	public void setdTEL_1(ArrayList<String> dTEL_1) {
		this.dTEL_1 = dTEL_1;
	}






	public ArrayList<String> getdTEL_2() {
		return dTEL_2;
	}






	public void setdTEL_2(ArrayList<String> dTEL_2) {
		this.dTEL_2 = dTEL_2;
	}






	public ArrayList<String> getdTEL_3() {
		return dTEL_3;
	}






	public void setdTEL_3(ArrayList<String> dTEL_3) {
		this.dTEL_3 = dTEL_3;
	}






	public ArrayList<String> getdTowingNAME() {
		return dTowingNAME;
	}






	public void setdTowingNAME(ArrayList<String> dTowingNAME) {
		this.dTowingNAME = dTowingNAME;
	}






	public ArrayList<String> getdTowingType() {
		return dTowingType;
	}






	public void setdTowingType(ArrayList<String> dTowingType) {
		this.dTowingType = dTowingType;
	}






	public ArrayList<String> getdUpdateDateTime() {
		return dUpdateDateTime;
	}






	public void setdUpdateDateTime(ArrayList<String> dUpdateDateTime) {
		this.dUpdateDateTime = dUpdateDateTime;
	}






	public ArrayList<String> getdUpdateStaff() {
		return dUpdateStaff;
	}






	public void setdUpdateStaff(ArrayList<String> dUpdateStaff) {
		this.dUpdateStaff = dUpdateStaff;
	}






	/**
	 * Row count as last set by a constructor or setDataCount, not recomputed from the lists.
	 */
	public int getDataCount() {
		return dataCount;
	}

	public void setDataCount(int dataCount) {
		this.dataCount = dataCount;
	}

}
