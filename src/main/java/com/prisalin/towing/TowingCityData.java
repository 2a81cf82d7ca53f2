/*
 * Turns a parsed XML element into three parallel string lists: sort key, city code and city name.
 * There is one entry per a:dCityCD element, read index by index from the i-th element of each tag.
 * The getters return the stored lists themselves.
 */
package com.prisalin.towing;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TowingCityData {
	
	private ArrayList<String> dSort = new ArrayList<String>();
	private ArrayList<String> dCityCode = new ArrayList<String>();
	private ArrayList<String> dCityName = new ArrayList<String>();
	private int dataCount = 0;
	
	TowingCityData(Element root)
	{
		Node node;      
		
		 
		 // The count comes from a:dCityCD, but each iteration reads a:dSort first. With 4
		 // a:dCityCD elements and 3 a:dSort elements, index 3 throws before anything is added, so
		 // each list holds 3 entries while dataCount stays 4.
		 dataCount = root.getElementsByTagName("a:dCityCD").getLength(); 
		 
		 try{
					
					for(int i = 0; i < dataCount; i++)
					{
						//dSort的
						node = root.getElementsByTagName("a:dSort").item(i).getChildNodes().item(0);
						// A tag without a text child is stored as an empty string, which keeps the
						// three lists aligned by index.
						if( node != null )
						{
							dSort.add( node.getNodeValue() );
						}
						else
							dSort.add( "" );
						
						//dCityCode的
						node = root.getElementsByTagName("a:dCityCD").item(i).getChildNodes().item(0);
						if( node != null)
						{
							dCityCode.add( node.getNodeValue() );
						}
						else
							dCityCode.add( "" );
						
						
						//dCityName的
						node = root.getElementsByTagName("a:dCityNM").item(i).getChildNodes().item(0);
						if( node != null )
						{
							dCityName.add( node.getNodeValue() );
						}
						else
							dCityName.add( "" );				
					};
				}
		 		catch(Exception ex)
				{					
					ex.printStackTrace();
				}
	}

	public int getDataCount() {
		return dataCount;
	}

	public ArrayList<String> getdSort() {
		return dSort;
	}

	public void setdSort(ArrayList<String> dSort) {
		this.dSort = dSort;
	}

	public ArrayList<String> getdCityCode() {
		return dCityCode;
	}

	public void setdCityCode(ArrayList<String> dCityCode) {
		this.dCityCode = dCityCode;
	}

	public ArrayList<String> getdCityName() {
		return dCityName;
	}

	public void setdCityName(ArrayList<String> dCityName) {
		this.dCityName = dCityName;
	}

	public void setDataCount(int dataCount) {
		this.dataCount = dataCount;
	}
	
	
	
	
}
