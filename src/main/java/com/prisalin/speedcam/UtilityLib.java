/*
 * Static parsers for web-service responses whose top-level object holds an array under
 * "jsonDataResult". Each method walks that array and builds records or semicolon-joined strings.
 * Each one catches every exception itself, so on bad input it returns what it collected so far,
 * possibly an empty list or empty string, and the declared JSONException does not leave these
 * bodies.
 */
package com.prisalin.speedcam;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UtilityLib {	
	
	/**
	 * Maps each element's Address, Latitude and Longitude to a SpeedcamData. A missing key or a
	 * non-numeric coordinate stops the loop and keeps the entries read before it.
	 */
	public static List<SpeedcamData> getSpeedcamListfromJSON(String json) throws JSONException {
		SpeedcamData speedcam;
		List<SpeedcamData> speedcamList = new ArrayList<SpeedcamData>();
		JSONArray jarray=null;
		try {
			JSONObject jsonObj = new JSONObject(json);
			
			jarray = jsonObj.getJSONArray("jsonDataResult");
			
			int len = jarray.length();
			for (int i = 0 ; i < len; i++ ){
				JSONObject tmpJSobj = jarray.getJSONObject(i);
								
				speedcam = new SpeedcamData(tmpJSobj.getString("Address"),
										       tmpJSobj.getDouble("Latitude"),
										       tmpJSobj.getDouble("Longitude")
										       );				
				speedcamList.add(speedcam);				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return speedcamList;
	}
	
	public static List<String> getCityListfromJSON(String json) throws JSONException {	
		List<String> citylist = new ArrayList<String>();
		JSONArray jarray=null;
		try {
			JSONObject jsonObj = new JSONObject(json);
			
			jarray = jsonObj.getJSONArray("jsonDataResult");
			
			int len = jarray.length();
			for (int i = 0 ; i < len; i++ ){
				JSONObject tmpJSobj = jarray.getJSONObject(i);
								
				// Each entry becomes "CITY_CD;CITY_NM"; for example, code A and name B give "A;B".
				citylist.add(tmpJSobj.getString("CITY_CD")+ ";" +tmpJSobj.getString("CITY_NM"));
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return citylist;
	}
	public static List<String> getTownListfromJSON(String json) throws JSONException {	
		List<String> townlist = new ArrayList<String>();
		JSONArray jarray=null;
		try {
			JSONObject jsonObj = new JSONObject(json);
			
			jarray = jsonObj.getJSONArray("jsonDataResult");
			
			int len = jarray.length();
			for (int i = 0 ; i < len; i++ ){
				JSONObject tmpJSobj = jarray.getJSONObject(i);
								
				// Each entry becomes "TOWN_CD;TOWN_ALIAS", in the same code-first form as the city
				// list.
				townlist.add(tmpJSobj.getString("TOWN_CD")+ ";" +tmpJSobj.getString("TOWN_ALIAS"));
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return townlist;
	}
	/**
	 * Reads only the first element and returns "TOWN_CD;TOWN_ALIAS;TOWN_NM". An empty array or a
	 * parse failure yields the empty string.
	 */
	public static String getTownCityfromJSON(String json) throws JSONException {	
		String cityName = "";
		JSONArray jarray=null;
		try {
			JSONObject jsonObj = new JSONObject(json);
			
			jarray = jsonObj.getJSONArray("jsonDataResult");
			
			int len = jarray.length();	
			if (len>0){
				JSONObject tmpJSobj = jarray.getJSONObject(0);								
				cityName = tmpJSobj.getString("TOWN_CD") +";"+tmpJSobj.getString("TOWN_ALIAS") +";"+ tmpJSobj.getString("TOWN_NM");				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cityName;
	}
	
	
}
