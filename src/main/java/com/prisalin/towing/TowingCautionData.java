/*
 * Turns a parsed XML element into four parallel string lists, with one entry per a:CautionDesc
 * element. The constructor walks indices from 0 to count-1 and, for each index, takes the text
 * child of the i-th element of each of the four tags. The getters expose the same list objects the
 * class holds. The setters replace those lists without updating dataCount.
 */
package com.prisalin.towing;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TowingCautionData {
	
	private ArrayList<String> CautionDesc = new ArrayList<String>();
	private ArrayList<String> cCityName = new ArrayList<String>();
	private ArrayList<String> cUpdateDateTime = new ArrayList<String>();
	private ArrayList<String> cUpdateStaff = new ArrayList<String>();
	private int dataCount = 0;
	
	public TowingCautionData(Element root) {
		
		Node node;
		
		
		// getElementsByTagName matches the prefixed name literally, so only elements written as
		// a:CautionDesc are counted.
		dataCount = root.getElementsByTagName("a:CautionDesc").getLength(); 

		try{
			
			// If another tag occurs fewer times, item(i) returns null and the resulting
			// NullPointerException ends the loop. For example, with 3 CautionDesc elements but 2
			// cCityName elements, CautionDesc ends with 3 entries and the other lists with 2,
			// while dataCount stays 3.
			for(int i = 0; i < dataCount; i++)
			{
				//CautionDesc的
				node = root.getElementsByTagName("a:CautionDesc").item(i).getChildNodes().item(0);
				// An element with no children, such as an empty a:CautionDesc, has a null first
				// child. It is stored as an empty string so the lists stay aligned by index.
				if( node != null )
				{
					CautionDesc.add( node.getNodeValue() );
				}
				else
					CautionDesc.add( "" );
				
				//cCityName的
				node = root.getElementsByTagName("a:cCityName").item(i).getChildNodes().item(0);
				if( node != null)
				{
					cCityName.add( node.getNodeValue() );
				}
				else
					cCityName.add( "" );
				
				
				//cUpdateDateTime的
				node = root.getElementsByTagName("a:cUpdateDateTime").item(i).getChildNodes().item(0);
				if( node != null )
				{
					cUpdateDateTime.add( node.getNodeValue() );
				}
				else
					cUpdateDateTime.add( "" );
				
				
				
				//cUpdateStaff的
				node = root.getElementsByTagName("a:cUpdateStaff").item(i).getChildNodes().item(0);
				if( node != null )
				{														
					cUpdateStaff.add( node.getNodeValue() );
				}
				else
					cUpdateStaff.add( "" );
			};
		}
		catch(Exception ex)
		{					
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the internal list itself, so changes made by callers alter this object's data.
	 */
	public ArrayList<String> getCautionDesc() {
		return CautionDesc;
	}

	public void setCautionDesc(ArrayList<String> cautionDesc) {
		CautionDesc = cautionDesc;
	}

	public ArrayList<String> getcCityName() {
		return cCityName;
	}

	public void setcCityName(ArrayList<String> cCityName) {
		this.cCityName = cCityName;
	}

	public ArrayList<String> getcUpdateDateTime() {
		return cUpdateDateTime;
	}

	public void setcUpdateDateTime(ArrayList<String> cUpdateDateTime) {
		this.cUpdateDateTime = cUpdateDateTime;
	}

	public ArrayList<String> getcUpdateStaff() {
		return cUpdateStaff;
	}

	public void setcUpdateStaff(ArrayList<String> cUpdateStaff) {
		this.cUpdateStaff = cUpdateStaff;
	}

	public int getDataCount() {
		return dataCount;
	}

	public void setDataCount(int dataCount) {
		this.dataCount = dataCount;
	};
	
	
	
}
