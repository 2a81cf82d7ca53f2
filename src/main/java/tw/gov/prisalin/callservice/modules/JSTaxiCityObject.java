/*
 * Pairs a city code with its name, stored exactly as given without parsing.
 */
package tw.gov.prisalin.callservice.modules;

public class JSTaxiCityObject {
	public String citycode;
	public String cityname;
	
	public JSTaxiCityObject(String code, String name) {
		this.citycode = code;
		this.cityname = name;
	}
}
