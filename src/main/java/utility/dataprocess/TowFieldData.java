package utility.dataprocess;

import java.util.ArrayList;

import tw.gov.prisalin.callservice.modules.JSTaxiCityObject;
import tw.gov.prisalin.callservice.modules.JSTowingCityObject;
import utility.jsondatadownloader.JSLocalDataDownloadManger;

/**
 * City lists for the towing and taxi pickers. cityNm and cityCd are parallel (towing cities,
 * TowingCitys feed); cityTaxiNm holds the taxi city names. The arrays are filled once, when the
 * class is first used. While the towing feed is not available (no cache, no asset) the towing
 * lists fall back to the taxi cities, which use the same city codes. None of them is ever null.
 */
public class TowFieldData {

	// 拖吊縣市名稱
	public static String[] cityNm;
	// 拖吊縣市代碼 (與 cityNm 同索引)
	public static String[] cityCd;
	// 計程車縣市名稱
	public static String[] cityTaxiNm;

	static {
		JSTaxiCityObject[] taxiCities = JSLocalDataDownloadManger.getTaxiCityList();
		ArrayList<String> taxiNm = new ArrayList<String>();
		ArrayList<String> taxiCd = new ArrayList<String>();
		for (JSTaxiCityObject city : taxiCities) {
			if (city != null && city.cityname != null) {
				taxiNm.add(city.cityname);
				taxiCd.add(city.citycode == null ? "" : city.citycode);
			}
		}
		cityTaxiNm = taxiNm.toArray(new String[taxiNm.size()]);

		ArrayList<String> towNm = new ArrayList<String>();
		ArrayList<String> towCd = new ArrayList<String>();
		try {
			JSTowingCityObject[] towingCities = JSLocalDataDownloadManger.getTowingCityList();
			for (JSTowingCityObject city : towingCities) {
				if (city != null && city.cityname != null && city.cityname.length() > 0) {
					towNm.add(city.cityname);
					towCd.add(city.citycode == null ? "" : city.citycode);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (towNm.isEmpty()) {
			towNm = taxiNm;
			towCd = taxiCd;
		}
		cityNm = towNm.toArray(new String[towNm.size()]);
		cityCd = towCd.toArray(new String[towCd.size()]);
	}
}
