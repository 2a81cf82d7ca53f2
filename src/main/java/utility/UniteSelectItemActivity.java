/*
 * Lets the user pick a place in one of three flows and hands the choice back to the launching
 * screen through setResult, with the "Activity" extra deciding which flow onCreate builds. The
 * speed-camera flow fills city and town spinners from web service helpers. The police-unit flow
 * fills them from JSON read straight from a remote endpoint. The towing flows use the "Status"
 * extra to show either a search form or a single city spinner. Network work runs in
 * AsyncTask.doInBackground, and views change only in onPostExecute; spinner listeners write shared
 * name, code and index fields, which the confirm buttons later copy into the result Intent. The
 * flags firstInto and isFirstTimeGetTowns make listeners ignore the first onItemSelected call, the
 * one Android delivers for the initial selection, so filling a spinner neither finishes the
 * activity nor refetches towns.
 */
package utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.prisalin.speedcam.SpeedcamData;
import com.prisalin.speedcam.SpeedcamListViewAdapter;
import com.prisalin.speedcam.UtilityLib;
import com.prisalin.towing.ToWebService;
import com.prisalin.towing.TowingFragment_01;
import com.prisalin.towing.TowingFragment_02;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.activities.BaseActivity;
import tw.gov.prisalin.callservice.activities.UnitedPoliceWhereActivity;

import utility.activity.UnitedTowFieldActivity;
import utility.dataprocess.TowFieldData;
import utility.object.CityObject;
import utility.object.TownObject;

/**
 * Lets the caller pick a city/town (speed cameras, police units) or a towing field.
 */
public class UniteSelectItemActivity extends BaseActivity {
	/**
	 * Holds the seven tag values of one tow search in a fixed order: name, address, three phone
	 * numbers, latitude, longitude. It is then copied into placeInfo.
	 */
	private ArrayList<String> tmpAry;
	
	/**
	 * Static, so the last city text picked on the tow search spinner survives into later
	 * instances.
	 */
	public static String SELECT_CITY = "臺北市";
	private static String checkCityFlag = "0";
	/**
	 * Outcome of the most recent web service call, shared by several tasks: "0" means success, "2"
	 * a socket timeout, "1" any other exception. onPostExecute picks its dialog text from it.
	 */
	private String WSconnFlag = "0";
	/**
	 * The same seven values as tmpAry; index 0 to 2 (name, address, first phone) decide whether a
	 * search counts as found.
	 */
	private String[] placeInfo;
	/**
	 * Parallel arrays for the speed-camera flow: the name at index i belongs to the code at index
	 * i. The town pair also reserves index 0 for the "全部" / "@" entry.
	 */
	private String[] aryCityNm = null;
	private String[] aryCityCd = null;
	private String[] aryTownNm = null;
	private String[] aryTownCd = null;
	
	
	/**
	 * Parallel name/code arrays for the police flow, rebuilt from the fetched JSON each time a
	 * list arrives.
	 */
	private String[] aryPoliceCityNm = null;
	private String[] aryPoliceCityCd = null;
	private String[] aryPoliceTownNm = null;
	private String[] aryPoliceTownCd = null;
	/**
	 * Spinner positions to select; the adapter builders overwrite both from the current city and
	 * town names.
	 */
	private int SELECT_CITY_IDX = 1;
	private int SELECT_TOWN_IDX = 1;

	/**
	 * Stays empty until the user changes the police city, because the first selection callback is
	 * skipped. The confirm button then substitutes the default city.
	 */
	private String cityPoliceNm = "";
	private String cityPoliceCd = "";
	
	/**
	 * Written by ListenTownSpinner in the police flow whenever the town spinner selection changes.
	 */
	private String townPoliceNm = "";
	private String townPoliceCd = "";
	/**
	 * The speed-camera choice. getCityTown seeds these four fields, the adapter builders and
	 * spinner listeners update them, and the confirm button returns the two codes.
	 */
	private String cityNm = "";
	private String cityCd = "";
	private String townNm = "";
	private String townCd = "";
	
	//預設縣市
	private String default_cityNm = "臺北市";
	/**
	 * Fallback values used together by getCityTown when its lookup fails in any way. The town code
	 * begins with the city code, the same relation getCityTown relies on.
	 */
	private String default_cityCd = "63000";
	private String default_townNm = "中正區";
	private String default_townCd = "63000050";
	
	/**
	 * Appended unchanged to the town lookup path in getCityTown; no method here assigns it.
	 */
	private String zipCd = "";

	/**
	 * Shared by both city spinner listeners. It is true only until the first selection callback,
	 * which is the programmatic one from setSelection.
	 */
	private boolean isFirstTimeGetTowns = true;
	
// --------policeWhere
	private String jsonCity = "";
	/**
	 * Position of the last police city whose name contains "臺北市"; it stays 0 when none matches.
	 */
	private int jsonCityIndex = 0;
	/**
	 * Raw town JSON text. A background thread writes it and the matching onPostExecute parses it.
	 */
	private String jsonTown = "";
	
// --------towingXml
	private String xmlString = "";
	/**
	 * Tow flow mode copied from the "Status" extra: "Map", "List", "Taxi" or "Info".
	 * ListenTowFieldSpinner reads it to choose the result keys.
	 */
	private String status = "";
	/**
	 * True from onCreate until the first spinner callback, so only a real user choice returns a
	 * result.
	 */
	private boolean firstInto;	


	//id
	public static List<String> listCityCd = new ArrayList<String>();
	//name
	public static List<String> listCityNm = new ArrayList<String>();	


	
	/**
	 * The caller must put an "Activity" extra; getStringExtra returns null without it, and each
	 * equals call below would throw. Tow flows also need a "Status" extra.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView. The returned flag later
		// decides whether the custom title layout is installed.
		boolean requestFeature = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		Intent callerIntent = getIntent();
		
		if (callerIntent.getStringExtra("Activity").equals("UnitedPsSpeedGunActivity")) {
			setContentView(R.layout.unite_select_psspeed_item);
			initialPsSpeedConformBottom();
			initialPsSpeedSpinner();
		}

//-----------------------------------------------------------------------policewhere

		if (callerIntent.getStringExtra("Activity").equals("UnitedPoliceWhereActivity")) {
			setContentView(R.layout.unite_police_item_select);
			getPoliceCitySpinner();
			//一開始有縣市名字了
				
			getPoliceTownSpinner();
			//一開始有行政區名字了(初始為台北市，需與city一起變)
				
			Button policeConformBottom = (Button) findViewById(R.id.unite_police_button_searchbyarea);
			// Falls back to the default city when the user never changed the city spinner. The
			// town values are sent as ListenTownSpinner last stored them.
			policeConformBottom.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent the = new Intent();
					if(cityPoliceNm == null || cityPoliceNm.length() == 0){
						the.putExtra("cityPoliceNm", "臺北市");
						the.putExtra("cityPoliceCd", "63000");
					}else{
						the.putExtra("cityPoliceNm", cityPoliceNm);
						the.putExtra("cityPoliceCd",cityPoliceCd);			
					}
					the.putExtra("townPoliceNm", townPoliceNm);
					the.putExtra("townPoliceCd", townPoliceCd);
					setResult(Activity.RESULT_OK, the);
					finish();
				}
			});
		}
//-----------------------------------------------------------------------policewhere

//-----------------------------------------------------------------------		TYPE	
		if(callerIntent.getStringExtra("Activity").equals("UnitedTowFieldActivity")) {
			// "List" and "Info" share one layout and listener and differ only in the result keys;
			// "Taxi" lists taxi city names instead.
			if(callerIntent.getStringExtra("Status").equals("Map")) {
				setContentView(R.layout.unite_select_towfield_search_item);
				status = "Map";
				initialTowFieldSearchSpinner();
			} else if(callerIntent.getStringExtra("Status").equals("List")) {
				setContentView(R.layout.unite_select_towfield_listview_item);
				status = "List";
				// Set before the spinner is built, because setting the adapter triggers the first
				// onItemSelected call, which must be ignored.
				firstInto = true;
				initialTowFieldListViewSpinner();
			} else if(callerIntent.getStringExtra("Status").equals("Taxi")) {
				setContentView(R.layout.unite_select_towfield_listview_item);
				status = "Taxi";
				firstInto = true;
				initialTowFieldTaxiSpinner();
			} else if(callerIntent.getStringExtra("Status").equals("Info")) {
				setContentView(R.layout.unite_select_towfield_listview_item);
				status = "Info";
				firstInto = true;
				initialTowFieldListViewSpinner();
			}
		}
//-----------------------------------------------------------------------
		if (requestFeature) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.maintitlebar);
		}
		setTitleColor(Color.parseColor("#00B293"));
		
		if (callerIntent.getStringExtra("Activity").equals("UnitedPsSpeedGunActivity")) {
			setBarTitle("測速執法點查詢");
			setLeftButton(R.string.back_last_page,UnitedTowFieldActivity.class);
		}
		
		if (callerIntent.getStringExtra("Activity").equals("UnitedTowFieldActivity")) {
			setBarTitle("拖吊場資訊查詢");
			setLeftButton(R.string.back_last_page,UnitedTowFieldActivity.class);
		}
//-----------------------------------------------------------------------policewhere
		if (callerIntent.getStringExtra("Activity").equals("UnitedPoliceWhereActivity")) {
			setBarTitle("執法機關查詢");
			setLeftButton(R.string.back_last_page,UnitedPoliceWhereActivity.class);
		}		
	}
/*-----------------拖吊場------------------------------------------------------------*/
/*-----------------拖吊場查詢------------------------------------------------------------*/
	private void initialTowFieldSearchSpinner() {
		final Spinner spCity = (Spinner) findViewById(R.id.unite_select_search_spinner);
		final EditText name = (EditText) findViewById(R.id.unite_select_search_editText);
		final RadioButton car = (RadioButton) findViewById(R.id.unite_select_search_rdo_car);
		final RadioButton small = (RadioButton) findViewById(R.id.unite_select_search_rdo_motorcycle);
		final RadioButton big = (RadioButton) findViewById(R.id.unite_select_search_rdo_bigcar);
		final Button button = (Button) findViewById(R.id.unite_select_search_button);
		
		//設定spinner填入的物件
		spCity.setAdapter(getCitySpinner());
		// The spinner lists TowFieldData.cityNm, while the search later reads listCityCd at this
		// same position, so both lists are addressed by SELECT_CITY_IDX.
		spCity.setSelection(SELECT_CITY_IDX);
		ListenSearchCitySpinner(spCity);
		// Fills the static code list before the search button can read from it.
		updateCityList();
		
		final AlertDialog.Builder gpsDialog = new AlertDialog.Builder(this);
		
		//查詢按鈕
		button.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
			// onPreExecute shows a progress dialog, doInBackground calls the service and sets
			// WSconnFlag, and onPostExecute dismisses the dialog and either returns the XML or
			// explains the failure.
			final AsyncTask<Void, Void, Void> searchTOW = new AsyncTask<Void, Void, Void>() {
					ProgressDialog PDialog = null;
	
					//在doInBackground執行前所呼叫
					@Override
					protected void onPreExecute() {
						// 	準備執行		
						if (PDialog == null) {
							PDialog = new ProgressDialog(UniteSelectItemActivity.this);
							PDialog .setMessage("查詢中...");
							PDialog .setProgressStyle(ProgressDialog.STYLE_SPINNER);
							PDialog .show();
						}
						super.onPreExecute();
					}
					
					@Override		//現在不是在UI thread了
					protected Void doInBackground(Void... paramss) {
						
						try {									
							//check selectCity
							String CityCityCd = listCityCd.get(SELECT_CITY_IDX);
							EditText TowName = (EditText) findViewById(R.id.unite_select_search_editText);
							String TowType = "";
							RadioButton Car = (RadioButton) findViewById(R.id.unite_select_search_rdo_car);
							RadioButton Small = (RadioButton) findViewById(R.id.unite_select_search_rdo_motorcycle);
							RadioButton Big = (RadioButton) findViewById(R.id.unite_select_search_rdo_bigcar);
							
							// Maps the checked radio button to the service's vehicle type: car
							// "1", motorcycle "2", big car "3", none "".
							if(Car.isChecked()) 	TowType = "1";
			                else if(Small.isChecked())  TowType = "2";
			                else if(Big.isChecked())    TowType = "3";
			                else                        TowType = "";
							
				
							String strTowXML = "";
							
							// The name is upper-cased and then trimmed. Example: city "63000",
							// name " abc ", car gives "SearchTow.svc/xml/63000/ABC/1/"; an empty
							// name leaves an empty path segment.
							strTowXML = ToWebService.invokeAppverWS_OLD("SearchTow.svc/xml/" + CityCityCd
									                        + "/" + TowName.getText().toString().toUpperCase().trim()
									                        + "/" + TowType + "/");
							
							tmpAry = new ArrayList<String>();
							
							// Each call parses the whole XML again and takes only the first
							// element with that tag, so only the first tow field in the response
							// fills placeInfo. A missing tag gives "".
							tmpAry.add(getXMLNodeValue("a:TowingNAME", strTowXML));
							tmpAry.add(getXMLNodeValue("a:TowingAddress", strTowXML));
							tmpAry.add(getXMLNodeValue("a:TEL_1", strTowXML));
							tmpAry.add(getXMLNodeValue("a:TEL_2", strTowXML));
							tmpAry.add(getXMLNodeValue("a:TEL_3", strTowXML));
							tmpAry.add(getXMLNodeValue("a:Latitude", strTowXML));
							tmpAry.add(getXMLNodeValue("a:Longitude", strTowXML));
							
							// The array already has seven slots, matching the seven adds, so
							// toArray fills placeInfo in place.
							placeInfo = new String[7];
							tmpAry.toArray(placeInfo);
							xmlString = strTowXML;
							
							// Reached only when every step above succeeded; the catch blocks below
							// set the failure codes instead.
							WSconnFlag = "0";
						} catch (SocketTimeoutException e) {
							e.printStackTrace();
							WSconnFlag = "2";
						} catch (Exception e) {
							e.printStackTrace();
							WSconnFlag = "1";
							e.printStackTrace();				
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						if (PDialog != null) {
							PDialog.dismiss();
						}
						PDialog = null;
						
						//-------------------------------------------------------
						if (WSconnFlag.equals("0")) {
							// An empty name, address or first phone means no data. The dialog's
							// button handler does nothing, so the user stays on the form.
							if (placeInfo[0].equals("")
									|| placeInfo[1].equals("")
									|| placeInfo[2].equals("")) {
								gpsDialog
										.setTitle("查無資料");
								gpsDialog
										.setPositiveButton(
												R.string.goGPSsetting,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														
													}
												});
								gpsDialog.create().show();
							} else {
								
								String tempTowName = placeInfo[0] + "\n" + placeInfo[1]
										+ "\n" + placeInfo[2] + "\n" + placeInfo[3]
										+ "\n" + placeInfo[4];										
								
								Intent intent = new Intent();
								// The caller receives the whole XML document, not the trimmed
								// fields in placeInfo.
								intent.putExtra("UnitedTowFieldActivityXML", xmlString);
				                setResult(Activity.RESULT_OK, intent);
				                finish();
							}
						//-------------------------------------------------------
						} else if (WSconnFlag.equals("2")) {
							gpsDialog
									.setTitle("無法連線違規拖吊查詢主機 \n目前網路品質不佳，無法連線");
							gpsDialog.setPositiveButton(
									R.string.goGPSsetting,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									});
							gpsDialog.create().show();
						} else {
							gpsDialog
									.setTitle("無法連線違規拖吊查詢主機\n主機暫時維護中，無法連線");
							gpsDialog.setPositiveButton(
									R.string.goGPSsetting,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									});				
							if ( this != null)
								gpsDialog.create().show();
						}
					}
				};
				searchTOW.execute();
			}
		});
	}
	
	/**
	 * Returns the text of the first child of the first element whose tag name equals tagName,
	 * prefix included (for example "a:TEL_1"). It returns "" when the element is missing or has no
	 * children, or when parsing throws.
	 */
	private String getXMLNodeValue(String tagName, String xmlString)
	{
		String value = "";
		try {
			DocumentBuilderFactory dbFactory= DocumentBuilderFactory.newInstance(); 		        
			dbFactory.setExpandEntityReferences(false);		      
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder(); 			
			InputSource is = new InputSource( new StringReader(xmlString)  );
			Document doc = dBuilder.parse(is);
			
			NodeList nodeList = doc.getDocumentElement().getElementsByTagName(tagName);
			if (nodeList != null && nodeList.getLength() > 0) {
				NodeList child = nodeList.item(0).getChildNodes();
				if (child != null && child.getLength() > 0) {					
					// Only the first child node is read. A text node gives its text, while an
					// element child gives null under the DOM rules.
					value = child.item(0).getNodeValue();
				}
			}			
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return value;
	}
	
	/**
	 * Fills the static city lists at most once while they stay non-empty. Both lists get eleven
	 * entries in the same order.
	 */
	private void updateCityList() {
		if(!listCityCd.isEmpty() || !listCityNm.isEmpty())//city無空
			return;
		
		// Codes and names are paired by index; for example, index 2 pairs "63000" with "臺北市".
		String[] CityCityCd = {"10017", "10002", "63000", "65000", "68000", 
							   "10018", "66000", "10008", "10020", "67000", 
							   "64000"};
		String[] CityCityNm = {"基隆市", "宜蘭縣", "臺北市", "新北市", "桃園市", 
				  			   "新竹市", "臺中市", "南投縣", "嘉義市", "臺南市", 
				  			   "高雄市"};
		
		// The bound 11 equals the length of both literal arrays.
		for(int i=0; i<11; i++) {
			listCityCd.add(CityCityCd[i]);
		}
		
		for(int i=0; i<11; i++) {
			listCityNm.add(CityCityNm[i]);
		}
	}
	
	// Set City Spinner Listener onClick
	private void ListenSearchCitySpinner(Spinner spCity){
		spCity.setOnItemSelectedListener(new OnItemSelectedListener(){
			//当选择其中的一个时触发此事件方法
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// 如果选中位置>=0
				if (position >= 0) {
					//異常捕捉
					try {
						SELECT_CITY = parent.getItemAtPosition(position).toString();
						SELECT_CITY_IDX = position;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}	
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}	
		});
		// performClick opens the dropdown at once, so the user sees the choices without a tap.
		spCity.performClick();
	}
	/*-----------------拖吊場計程車------------------------------------------------------------*/
	private void initialTowFieldTaxiSpinner() {
		
		final Spinner spCity = (Spinner) findViewById(R.id.tow_listview_spinner);
		spCity.setAdapter(getTaxiSpinner());
		spCity.setSelection(TowingFragment_01.SELECT_CITY_IDX);
		ListenTowFieldTaxiSpinner(spCity);
	}
	
	private ArrayAdapter<String> getTaxiSpinner() {
		
		// Loaded first so TowFieldData.cityTaxiNm is populated before the adapter wraps it.
		TowingFragment_02.loadXmlData();
		String[] TaxiCityNm = TowFieldData.cityTaxiNm;
		
		ArrayAdapter<String> aspSelectCityName = new ArrayAdapter<String>(this, R.layout.towing_spinner_layout, TaxiCityNm );
		aspSelectCityName.setDropDownViewResource(R.layout.towing_spinner_layout);
		// Stores the position of "臺北市" in the taxi list as the shared default;
		// ArrayAdapter.getPosition gives -1 when the name is absent.
		TowingFragment_01.SELECT_CITY_IDX = aspSelectCityName.getPosition("臺北市");
		
		//把city丟進spinner裡
		return aspSelectCityName;
	}	
	
	//選取縣市後回傳計程車縣市名稱
	private void ListenTowFieldTaxiSpinner(Spinner spCity){
		spCity.setOnItemSelectedListener(new OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Skips the first callback, which comes from the initial selection; any later
				// choice returns the taxi city name at that position and closes the screen.
				if ((arg2 >= 0) && (!firstInto)){
					Intent intent = new Intent();
					intent.putExtra("UniteSelectItemActivityTaxiCityNm", TowFieldData.cityTaxiNm[arg2]);
	                setResult(Activity.RESULT_OK, intent);
	                finish();
				}
				firstInto = false;
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}	
		});
		spCity.performClick();
	}	
/*-----------------Listview(拖吊場)------------------------------------------------------------*/
	private void initialTowFieldListViewSpinner() {
		
		final Spinner spCity = (Spinner) findViewById(R.id.tow_listview_spinner);
		spCity.setAdapter(getCitySpinner());
		spCity.setSelection(TowingFragment_01.SELECT_CITY_IDX);
		ListenTowFieldSpinner(spCity);
	}
	
	//設定城市的spinner
	private ArrayAdapter<String> getCitySpinner() {
		TowingFragment_02.loadXmlData();
		String[] CityCityNm = TowFieldData.cityNm;
		
		ArrayAdapter<String> aspSelectCityName = new ArrayAdapter<String>(this, R.layout.towing_spinner_layout, CityCityNm );
		aspSelectCityName.setDropDownViewResource(R.layout.towing_spinner_layout);
		TowingFragment_01.SELECT_CITY_IDX = aspSelectCityName.getPosition("臺北市");
		
		//把city丟進spinner裡
		return aspSelectCityName;
	}	
	
	//選取縣市後依狀態回傳縣市名稱、編號與索引
	private void ListenTowFieldSpinner(Spinner spCity){
		spCity.setOnItemSelectedListener(new OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				if ((status == "List") && (arg2 >= 0) && (!firstInto)){
					TowingFragment_01.SELECT_CITY = TowFieldData.cityNm[arg2];
					TowingFragment_01.SELECT_CITY_IDX = arg2;
					
					Intent intent = new Intent();
					intent.putExtra("UniteSelectItemActivitySelectNm", TowingFragment_01.SELECT_CITY);
					intent.putExtra("UniteSelectItemActivitySelectCd", TowFieldData.cityCd[arg2]);
					// The index travels as a string; for example, position 3 is sent as "3".
					intent.putExtra("UniteSelectItemActivitySelectIDX", String.valueOf(arg2));
					
	                setResult(Activity.RESULT_OK, intent);
	                finish();
				}
				
				if ((status == "Info") && (arg2 >= 0) && (!firstInto)) {
					TowingFragment_01.SELECT_CITY = TowFieldData.cityNm[arg2];
					TowingFragment_01.SELECT_CITY_IDX = arg2;
					
					Intent intent = new Intent();
					intent.putExtra("UniteSelectItemActivitySelectInfoNm", TowingFragment_01.SELECT_CITY);
					intent.putExtra("UniteSelectItemActivitySelectInfoCd", TowFieldData.cityCd[arg2]);
					intent.putExtra("UniteSelectItemActivitySelectInfoIDX", String.valueOf(arg2));
	                setResult(Activity.RESULT_OK, intent);
	                finish();
	                				
				}
				firstInto = false;
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}	
		});
		spCity.performClick();
	}
	// 1 click selected city
	
	private void initialPsSpeedConformBottom() {
		Button reSearch = (Button) findViewById(R.id.unite_select_button_searchbyarea);
		reSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent the = new Intent();
				the.putExtra("UniteSelectItemActivityCityCd", cityCd);
				the.putExtra("UniteSelectItemActivityTownCd", townCd);
				setResult(Activity.RESULT_OK, the);
				finish();
			}
		});
	}

	/**
	 * Loads the speed-camera spinners in a background task behind a modal progress dialog, which
	 * onPostExecute cancels at its end.
	 */
	private void initialPsSpeedSpinner() {
		final ProgressDialog mypDialog = ProgressDialog.show(this, "取得縣市資料",
				"請稍後...", true);
		final AlertDialog.Builder gpsDialog = new AlertDialog.Builder(this);

		// 非同步JSON-web service抓取city
		final AsyncTask<Void, Void, Void> getCityTownTask = new AsyncTask<Void, Void, Void>() {
			ArrayAdapter<String> aryCityAdapter = null;
			ArrayAdapter<String> aryTownAdapter = null;

			@Override
			protected Void doInBackground(Void... paramss) {
				try {
					// Order matters: getCityTown sets cityNm, cityCd and townNm, which the two
					// adapter builders then use to find the initial selections.
					getCityTown(zipCd);
					// get citys
					aryCityAdapter = getCitySpinnerAdapter();
					// get town by default city code
					aryTownAdapter = getTownSpinnerAdapter(cityCd);
					WSconnFlag = "0";
				} catch (Exception e) {
					e.printStackTrace();
					WSconnFlag = "1";
					System.out.println("測速執法點webservice exception");
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// This task only sets "0" or "1", so the "2" branch below is never reached from
				// here.
				boolean gpsDialogFlag = false;
				if (WSconnFlag.equals("0")) {
				} else {
					gpsDialogFlag = true;
					if (WSconnFlag.equals("2")) {
						gpsDialog
								.setTitle("無法連線測速執法點查詢主機 \n目前網路品質不佳，無法連線");
					} else if (WSconnFlag.equals("1")) {
						gpsDialog
								.setTitle("無法連線測速執法點查詢主機\n主機暫時維護中，無法連線");
					} else {
						gpsDialog.setTitle("測速執法點資料更新失敗，請稍後再試");
					}
				}
				// check gpsFlag is true
				if (gpsDialogFlag) {
					gpsDialog.setPositiveButton(R.string.goGPSsetting,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					gpsDialog.create().show();
				}
				// Listeners are attached after setSelection. updateSpeedcamList then runs once
				// with the codes chosen so far.
				try {
					// add city
					final Spinner spCity = (Spinner) findViewById(R.id.unite_select_spinner_citys_byarea);
					spCity.setAdapter(aryCityAdapter);
					spCity.setSelection(SELECT_CITY_IDX);
					
					ListenCitySpinner(spCity);
					
					final Spinner spTown = (Spinner) findViewById(R.id.unite_select_spinner_towns_byarea);
					spTown.setAdapter(aryTownAdapter);
					spTown.setSelection(SELECT_TOWN_IDX);
					
					ListenTownSpinner(spTown);
					
					updateSpeedcamList();
				} catch (Exception e) {

					e.printStackTrace();
				}
				mypDialog.cancel();
			}
		};
		getCityTownTask.execute();
	}
	
	/**
	 * Resolves a zip lookup into city and town fields. Any exception, including a missing field or
	 * an index out of range, replaces all four fields with the defaults together.
	 */
	private void getCityTown(String zipCode) {
		try {		
			String strCityTown = "";
			strCityTown = ToWebService.invokeAppverWS("psTOWNs.svc/json/2/" + zipCode);
			
			//參數字串名稱或序號
			strCityTown = UtilityLib.getTownCityfromJSON(strCityTown);
			
			// The helper yields "townCode;townName;cityAndTownName". Example:
			// "63000050;中正區;臺北市中正區" gives city code "63000" (the first five characters) and city
			// name "臺北市" (the text before the town name).
			String rsTownCd = strCityTown.split(";")[0]; 
			String rsTownNm = strCityTown.split(";")[1];
			String rsCityNm = strCityTown.split(";")[2];
			cityCd = rsTownCd.substring(0, 5);
			cityNm = rsCityNm.substring(0, rsCityNm.indexOf(rsTownNm));
			
			townNm = rsTownNm;
			townCd = rsTownCd;
						
		} catch (Exception e) {
			e.printStackTrace();
			cityNm = default_cityNm;
			cityCd = default_cityCd;
			townNm = default_townNm;
			townCd = default_townCd;
		}
	}
	
	/**
	 * After the first, programmatic callback, each choice fetches the chosen city's towns in the
	 * background and swaps in a new town adapter. The town selection comes from the current
	 * townNm.
	 */
	private void ListenCitySpinner(Spinner spCity) {
		spCity.setOnItemSelectedListener(new OnItemSelectedListener() {
			//當選取過後觸發此函數
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
				if ((position >= 0) && (!isFirstTimeGetTowns)) {
                    final ProgressDialog mypDialog = ProgressDialog.show(
                    		UniteSelectItemActivity.this, "讀取市區鄉鎮", "請稍後...",
							true);
					final AsyncTask<Void, Void, Void> getCitys = new AsyncTask<Void, Void, Void>() {
						ArrayAdapter<String> aryTownAdapter = null;

						@Override
						protected Void doInBackground(Void... paramss) {							
							// Runs on the worker thread, so cityCd changes before the new town
							// list is ready.
							cityCd = aryCityCd[position]; //異動要將區域編號轉成縣市
							try {																
								//get town,地點跟city有關
								aryTownAdapter = getTownSpinnerAdapter(cityCd);
							} catch (Exception e) {
								e.printStackTrace();
							}
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							// 	將資料塞入spTown
							try {
								final Spinner spTown = (Spinner) findViewById(R.id.unite_select_spinner_towns_byarea);
								spTown.setAdapter(aryTownAdapter);
								spTown.setSelection(SELECT_TOWN_IDX);
								// The progress dialog is cancelled only when the spinner update
								// does not throw.
								mypDialog.cancel();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
					getCitys.execute();						
				}
				// Cleared on every call, so only the first callback is skipped.
				isFirstTimeGetTowns = false;
			}
		 
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		//呼叫performClick觸發listener
		spCity.performClick();
	}
	
	/**
	 * Reads the launching Intent again to tell the police flow from the speed-camera flow, and
	 * copies the town at the chosen position into the matching fields.
	 */
	private void ListenTownSpinner(Spinner spTown) {		
		spTown.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				
				Intent intent = getIntent();
				if(intent.getStringExtra("Activity").equals("UnitedPoliceWhereActivity")){
					townPoliceCd = aryPoliceTownCd[position];
					townPoliceNm = aryPoliceTownNm[position];
				}else if (position >= 0) {
					townCd = aryTownCd[position];
					townNm = aryTownNm[position];
				}
			}
			 
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {	
			}
		});
	}
	
	/**
	 * Queries speed cameras for the current cityCd and townCd. The parsed list only decides
	 * between showing the empty-area dialog and showing nothing.
	 */
	private void updateSpeedcamList() {
		final ProgressDialog mypDialog = ProgressDialog.show(this, "查詢測速執法點", "請稍後...", true);
		final AlertDialog.Builder gpsDialog = new AlertDialog.Builder(this);
		final AsyncTask<Void, Void, Void> nearBySpeedgunTask = new AsyncTask<Void, Void, Void>() {
			List<SpeedcamData> ListSpeedcamData = new ArrayList<SpeedcamData>();
			String json = "";
			SpeedcamListViewAdapter speedcamAdapter;
			
			@Override
			protected Void doInBackground(Void... params) {
				try {
					//參數字串名稱或序號
					json = ToWebService.invokeAppverWS("psSpeedGun.svc/json/2/" + cityCd + "/" + townCd + "/");
					WSconnFlag = "0";
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
					WSconnFlag = "2";
					System.out.println("測速執法點webservice timeout");
				} catch (Exception e) {
					e.printStackTrace();
					{
						WSconnFlag = "1";
						System.out.println("測速執法點webservice exception");
					}
				}
				return null; 
			}

			@Override
			protected void onPostExecute(Void result) {
				// 取得webservice Json
				boolean gpsDialogFlag = true;
				// A successful call that returns empty text falls to the else branch, and with
				// flag "0" it shows the generic update-failure title.
				if (WSconnFlag.equals("0")&& json.length() > 0) {
					try {
						// 放入ListSpeedcamData
						ListSpeedcamData = UtilityLib .getSpeedcamListfromJSON(json);

						if (ListSpeedcamData.isEmpty()) {
							gpsDialog.setTitle("您所查詢的區域沒有測速執法點");
						} else {
							gpsDialogFlag = false;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					if (WSconnFlag.equals("2")) {
						gpsDialog.setTitle("無法連線測速執法點查詢主機 \n目前網路品質不佳，無法連線");
					} else if (WSconnFlag.equals("1")) {
						gpsDialog.setTitle("無法連線測速執法點查詢主機\n主機暫時維護中，無法連線");
					} else {
						gpsDialog.setTitle("測速執法點資料更新失敗，請稍後再試");
					}
				}
				// check gpsFlag is true
				if (gpsDialogFlag) {
					gpsDialog.setPositiveButton(R.string.goGPSsetting,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					gpsDialog.create().show();
				}
				mypDialog.cancel();
			}
		};
		nearBySpeedgunTask.execute();
	}
	
/*-----------------Listview(執法機關下拉手風琴)------------------------------------------------------------*/
	
	private void getPoliceCitySpinner() {
		final AsyncTask<Void, Void, Void> getPoliceCity = new AsyncTask<Void, Void, Void>() {
			ArrayAdapter<String> aryCityAdapter = null;
			ArrayAdapter<String> aryTownAdapter = null;
			
			@Override
			protected Void doInBackground(Void... paramss) {
				StringBuilder sb = new StringBuilder();
				String line = "";				
				URL url;
				BufferedReader br = null;
				try {
					url = new URL("https://proxy.agency.example/GOProxy/default.aspx?GO=GO&MethodNM=E0Citys");
					br = new BufferedReader(new InputStreamReader(url.openStream())); 
				      
					// Lines are joined without separators, which JSON parsing tolerates.
					line=br.readLine();
				      while(line!=null){
				        sb.append(line);
				        line= br.readLine();
				      }
				      jsonCity = sb.toString(); 
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (br != null) {
						try {
							br.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				      return null;				
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// 取得webservice
				try {
					Resources res = getResources();
			    	ArrayList<String> cityArrayList = new ArrayList<String>();
			    	ArrayList<CityObject> cityObj = new ArrayList<CityObject>();
					JSONArray jsonArray = new JSONArray(jsonCity.toString());
					
			    	//Store the JSON Object
					for( int i=0; i < jsonArray.length() ; i++){
						cityObj.add( new CityObject( jsonArray.getJSONObject(i)));
					}
					aryPoliceCityNm = new String[cityObj.size()];
					aryPoliceCityCd = new String[cityObj.size()];
			    	for( int i=0; i < cityObj.size(); i++){
			    		CityObject temp = new CityObject( jsonArray.getJSONObject(i));
			    		aryPoliceCityNm[i] = temp.cityName; 
			    		aryPoliceCityCd[i] = temp.cityCode;
			    		// A later matching entry overrides an earlier one, so the last name
			    		// containing "臺北市" wins.
			    		if(temp.cityName.contains("臺北市")){
			    			jsonCityIndex = i; 
			    		}
					}
		    						

				//set default city
					ArrayAdapter<String> aspCityAdapter = new ArrayAdapter<String>
	                   (UniteSelectItemActivity.this, R.layout.towing_spinner_layout, aryPoliceCityNm);
					aspCityAdapter.setDropDownViewResource(R.layout.towing_spinner_layout);
					
					townCd = aryPoliceCityNm[0];
					
					final Spinner spCity = (Spinner) findViewById(R.id.unite_police_spinner_citys_byarea);
					spCity.setAdapter(aspCityAdapter);
					// Selection is set before the listener is attached; the listener still skips
					// its first callback through isFirstTimeGetTowns.
					spCity.setSelection(jsonCityIndex);					
			        //當選取時觸發此函數
					
					ListenPoliceCitySpinner(spCity);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		getPoliceCity.execute();
	}
	
	/**
	 * For every choice after the first callback, stores the chosen name and code for the confirm
	 * button, then loads that city's towns and selects the first one.
	 */
	private void ListenPoliceCitySpinner(Spinner spCity) {
		spCity.setOnItemSelectedListener(new OnItemSelectedListener() {
			//當選取過後觸發此函數
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
				Log.d("","");
				if ((position >= 0) && (!isFirstTimeGetTowns)) {
					if (aryPoliceCityNm != null){
						// Guards against a position beyond the arrays, for example when a callback
						// arrives while the arrays still come from an older list.
						if(aryPoliceCityNm.length>position){
							cityPoliceNm = aryPoliceCityNm[position];
							cityPoliceCd = aryPoliceCityCd[position];
				    	}
					}			
					
					final AsyncTask<Void, Void, Void> getPoliceCitys = new AsyncTask<Void, Void, Void>() {
						ArrayAdapter<String> aryTownAdapter = null;

						@Override
						protected Void doInBackground(Void... paramss) {							
							cityCd = aryPoliceCityCd[position]; //異動要將區域編號轉成縣市
							StringBuilder sb = new StringBuilder();
							String line = "";
							URL url;
							BufferedReader br = null;
							try {
								// The chosen city code is passed as the P1 query parameter.
								url = new URL("https://proxy.agency.example/GOProxy/default.aspx?GO=GO&MethodNM=E0TOWNs&P1=" + aryPoliceCityCd[position]);
								br = 
							        	new BufferedReader(
							          	new InputStreamReader(url.openStream()));   
								      //read from the urlconnection via the bufferedreader
								      line=br.readLine();
								      while(line!=null){
							        	sb.append(line);
							        	line= br.readLine();
							      }
								      jsonTown = sb.toString(); 
								      
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								if (br != null) {
									try {
										br.close();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
							return null;						
						}

						@Override
						protected void onPostExecute(Void result) {
							// 	將資料塞入spTown
							try {
								Resources res = getResources();
								ArrayList<String> townArrayList = new ArrayList<String>();
								ArrayList<TownObject> townObj = new ArrayList<TownObject>();
								JSONArray jsonArray = new JSONArray(jsonTown.toString());
								
						    	//Store the JSON Object
								for( int i=0; i < jsonArray.length() ; i++){
									TownObject temp = new TownObject( jsonArray.getJSONObject(i));
									// Entries whose code contains "＊" are dropped, so positions in
									// the town arrays count only the kept entries.
									if(temp.townCode.contains("＊")){
										continue;
									}else{
										townObj.add(temp);
									}
								}
						        
						    	aryPoliceTownNm =new String[townObj.size()];
								aryPoliceTownCd =new String[townObj.size()];
							    for( int i=0; i < townObj.size(); i++){
							        TownObject temp = townObj.get(i);
							        aryPoliceTownNm[i] = temp.townName; 
							        aryPoliceTownCd[i] = temp.townCode;
							    	if(temp.townName.contains("臺北市")){
							    		jsonCityIndex = i; 
							        }
							           
							    }									
							    	ArrayAdapter<String> aspPoliceCityAdapter = new ArrayAdapter<String>
							           (UniteSelectItemActivity.this, R.layout.towing_spinner_layout, aryPoliceTownNm);									        
							           aspPoliceCityAdapter.setDropDownViewResource(R.layout.towing_spinner_layout);
						//	set default aryPoliceTownNm town
							        townCd = aryPoliceTownNm[0];
							    //初始設定00
							     final Spinner spTown = (Spinner) findViewById(R.id.unite_police_spinner_towns_byarea);
							     spTown.setAdapter(aspPoliceCityAdapter);							
							     // The listener that getPoliceTownSpinner attached stays on this
							     // spinner, so this selection updates townPoliceNm and
							     // townPoliceCd.
							     spTown.setSelection(0);
									
						  
						} catch (Exception e) {
								e.printStackTrace();
						}
					}
				};
				getPoliceCitys.execute();							
				}
				isFirstTimeGetTowns = false;
			}
			 
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
			//呼叫performClick觸發listener
			spCity.performClick();
		}
	
	/**
	 * Loads the town list for the fixed code "63000", the same default city the confirm button
	 * falls back to, and attaches ListenTownSpinner so the town fields follow this spinner.
	 */
	private void getPoliceTownSpinner() {
		final AsyncTask<Void, Void, Void> getPoliceTown = new AsyncTask<Void, Void, Void>() {
			
			@Override
			protected Void doInBackground(Void... paramss) {
				StringBuilder sb = new StringBuilder();
			      String line = "";
			      URL url;      
				BufferedReader br = null;
				try {
					url = new URL("https://proxy.agency.example/GOProxy/default.aspx?GO=GO&MethodNM=E0TOWNs&P1=63000");
					br = 
				        	new BufferedReader(
				          	new InputStreamReader(url.openStream()));   
				      line=br.readLine();
				      while(line!=null){
				        sb.append(line);
				        line= br.readLine();
				    }
				    jsonTown = sb.toString(); 
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (br != null) {
						try {
							br.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				try {	
					Resources res = getResources();
					ArrayList<String> townArrayList = new ArrayList<String>();
					ArrayList<TownObject> townObj = new ArrayList<TownObject>();
					JSONArray jsonArray = new JSONArray(jsonTown.toString());
			    	//Store the JSON Object
					for( int i=0; i < jsonArray.length(); i++){
						TownObject temp = new TownObject( jsonArray.getJSONObject(i));
						if(temp.townCode.contains("＊")){
							continue;
						}else{
							townObj.add(temp);
						}
					}
			        
					aryPoliceTownNm =new String[townObj.size()];
					aryPoliceTownCd =new String[townObj.size()];
				    for( int i=0; i < townObj.size(); i++){
				    	TownObject temp = townObj.get(i);
				    	aryPoliceTownNm[i] = temp.townName; 
				        aryPoliceTownCd[i] = temp.townCode;
				    }
									
				    ArrayAdapter<String> aspPoliceCityAdapter = new ArrayAdapter<String>(UniteSelectItemActivity.this
									        , R.layout.towing_spinner_layout, aryPoliceTownNm);				              
				    aspPoliceCityAdapter.setDropDownViewResource(R.layout.towing_spinner_layout);
				            //	set default town
				    townCd = aryPoliceTownNm[0];
				        
				    final Spinner spTown = (Spinner) findViewById(R.id.unite_police_spinner_towns_byarea);
				    spTown.setAdapter(aspPoliceCityAdapter);
					// In the police flow nothing changes SELECT_TOWN_IDX from 1, so the second
					// kept town starts selected.
					spTown.setSelection(SELECT_TOWN_IDX);
					ListenTownSpinner(spTown);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		getPoliceTown.execute();				
	}
	

	/**
	 * Returns the response body with line breaks removed. A failure part way returns what was read
	 * so far, or "" when nothing was read.
	 */
	public String getTextFromUrl(String url) {
		StringBuffer sb = new StringBuffer();
		BufferedReader bReader = null;
		try {
			HttpURLConnection httpConnection = (HttpURLConnection) new URL(url).openConnection();
			bReader = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
			String line = "";
			while((line = bReader.readLine()) != null) {
				sb.append(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				bReader.close();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	
	//設定縣市的spinner
	private ArrayAdapter<String> getCitySpinnerAdapter() {
		ArrayAdapter<String> aspCityAdapter = null;

		try {
			String jsonString = ToWebService.invokeAppverWS("psCITYs.svc/json/");

			List<String> ListCity = new ArrayList<String>();
			ListCity = UtilityLib.getCityListfromJSON(jsonString);
			int i = 0;
			
			aryCityCd = new String[ListCity.size()];
			aryCityNm = new String[ListCity.size()];
			
			for (String outStr : ListCity) {
				aryCityCd[i] = outStr.split(";")[0];
				aryCityNm[i] = outStr.split(";")[1];
				i++;
			}
			
			aspCityAdapter = new ArrayAdapter<String>(this, R.layout.towing_spinner_layout, aryCityNm);
			aspCityAdapter.setDropDownViewResource(R.layout.towing_spinner_layout);
			
			// "台" is normalised to "臺" before the lookup; for example, "台北市" matches "臺北市". If no
			// entry matches, the index is -1, the next line throws and is caught, and cityCd keeps
			// its earlier value.
			SELECT_CITY_IDX = aspCityAdapter.getPosition(cityNm.replaceAll("台", "臺"));
			cityCd = aryCityCd[SELECT_CITY_IDX];
		} catch (Exception e) {
			e.printStackTrace();
		}
		return aspCityAdapter;
	}
	
	//設定鄉鎮的spinner
	private ArrayAdapter<String> getTownSpinnerAdapter(String city) {
		ArrayAdapter<String> aspTownAdapter = null;

		try {
			String jsonString = ToWebService.invokeAppverWS("psTOWNs.svc/json/1/" + city);

			List<String> ListCity = new ArrayList<String>();
			ListCity = UtilityLib.getTownListfromJSON(jsonString);
			// Starts at 1 because index 0 holds the "全部" entry, so three service towns give four
			// entries, with the first service town at index 1.
			int i = 1;
			
			aryTownCd = new String[ListCity.size() + 1];
			aryTownNm = new String[ListCity.size() + 1];
			
			aryTownCd[0] = "@";
			aryTownNm[0] = "全部";
				
			for (String outStr : ListCity) {

				aryTownCd[i] = outStr.split(";")[0];
				aryTownNm[i] = outStr.split(";")[1];
				i++;
			}
			
			aspTownAdapter = new ArrayAdapter<String>
                   (this, R.layout.towing_spinner_layout, aryTownNm);
			aspTownAdapter.setDropDownViewResource(R.layout.towing_spinner_layout);
			// The town is matched by townNm, so the town spinner opens on the town that
			// getCityTown or an earlier choice left there.
			SELECT_TOWN_IDX = aspTownAdapter.getPosition(townNm);
			townCd = aryTownCd[SELECT_TOWN_IDX];
		} catch (Exception e) {
			e.printStackTrace();
		}
		return aspTownAdapter;
	}
	
	
	/**
	 * Uses the default back handling; unless setResult already ran, the caller gets
	 * RESULT_CANCELED.
	 */
	@Override
	public void onBackPressed(){
		super.onBackPressed();
	}

}
