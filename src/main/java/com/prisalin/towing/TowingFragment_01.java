/*
 * Lets a user find where a towed vehicle was taken. The user picks a city, enters a two-part plate
 * and a vehicle type, and a background task queries a web service, then shows the lot's name,
 * address and phones with map and dial buttons. The city list lives in static lists shared with
 * other screens. It comes from a download once one has parsed, otherwise from a built-in fallback,
 * and the spinner position indexes both the name list and the code list. Location services and a
 * reverse geocode may preselect the user's own city, while static string flags carry each web
 * call's outcome from its background step to the UI step that picks the message.
 */
package com.prisalin.towing;

import utility.dataprocess.AddressLookup;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;

import tw.gov.prisalin.callservice.R;

/**
 * The fragment is also its own LocationListener so that getCity can register it with the location
 * manager; the callbacks below do no work beyond one log call.
 */
public class TowingFragment_01 extends Fragment implements LocationListener {
	public static final String EXTRA_ADDR_NAME_TEL = "";
	public static final String EXTRA_PHONE_NUM = "";
	
	/**
	 * Outcome of the last web call made by any task here or by updateCityforOtherFile: "0"
	 * success, "1" any other failure, "2" socket timeout. It is written in doInBackground and read
	 * in onPostExecute of the same task, and being static it is shared across instances.
	 */
	public static String WSconnFlag="0";
	/**
	 * SELECT_CITY and SELECT_CITY_IDX are static so the choice outlives this instance;
	 * getCitySpinner recomputes the index from the name on every bind, so the starting index 1 is
	 * overwritten before doGetData can read it.
	 */
	public static String SELECT_CITY="臺北市";
	public static int SELECT_CITY_IDX=1;
	public static String AppVerFlag="0";
	
	/**
	 * Parallel lists: entry i of listCityCd is the code for name i of listCityNm. The spinner
	 * position indexes both, so they must always be filled pairwise and in the same order.
	 */
	public static List<String> listCityCd = new ArrayList<String>();
	public static  List<String> listCityNm = new ArrayList<String>(); 
	
	/**
	 * Becomes "1" only after a downloaded city list was parsed into the shared lists; "0" means
	 * they hold the fallback entries, partial data or nothing.
	 */
	private static String checkCityFlag="0";
	private LocationListener locationListener;
	boolean isEnabled = false;
	private static Location mostRecentLocation = null;
	private View rootView;
	private LocationManager locationManager;
	/**
	 * Static, so once a geocode result has been stored, later instances skip getCity; it stays
	 * null when the lookup returned no list, and the next onCreateView tries again.
	 */
	private static List<Address> addresses=null;
	/**
	 * Filled by doGetData with seven values in this order: lot name, address, TEL_1, TEL_2, TEL_3,
	 * latitude, longitude. The map and dial buttons read slots 0 to 2.
	 */
	private String[] placeInfo; 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.towing_01_main, container, false);
		TextView btnBackHome=(TextView) rootView.findViewById(R.id.backHome);
		TextView nf=(TextView) rootView.findViewById(R.id.txt_no_result);
		
		nf.setText("＊提醒您：\n1.有可能因人工作業時間差而暫時查無結果，建議您可至下方「拖吊場資訊」功能中撥打鄰近拖吊場電話查詢。" +
				"\n2.縣市選項清單顯示目前已開通違規拖吊查詢系統的縣市。");
		TableLayout backTB = (TableLayout) rootView.findViewById(R.id.backhomeTB);
		backTB.setVisibility(View.GONE);
		
		// The return value is not used here; the search button calls it again and queries only
		// when it returns true.
		UtilityLib.checkNetWork(rootView);
		
		// After a successful download the shared lists are current, so they are bound at once;
		// otherwise the fallback is loaded, which happens only when both lists are empty.
		if(checkCityFlag.equals("1")){
			final Spinner spinnerCitys = (Spinner) rootView.findViewById(R.id.spinner_citys);
			spinnerCitys.setAdapter(getCitySpinner());
			spinnerCitys.setSelection(SELECT_CITY_IDX);	
			ListenCitySpinner(spinnerCitys);
		}
		else{
			updateCityList();
		}
		
		boolean checkGPS=UtilityLib.checkGPS(rootView);
		// Geocoding needs the GPS check to pass; with GPS off the spinner keeps whatever
		// SELECT_CITY already holds.
		if(addresses ==null && checkGPS){
			getCity();
		}
		
		// A geocoded SELECT_CITY arrives later and rebinds the spinner itself; this binds it now
		// with the current SELECT_CITY. It rebinds the spinner in both branches above.
		updateSpinnerList();
		btn_goBackHome_lstr(btnBackHome);//回主畫面
		btn_findcar_lstr((Button) rootView.findViewById(R.id.btn_findcar));//查詢車輛
		btn_goFindCarMaps_lstr((ImageView)rootView.findViewById(R.id.btn_map));
		btn_goDialPhone_lstr((ImageView)rootView.findViewById(R.id.btn_tel));
		
		TableLayout infoTB = (TableLayout) rootView.findViewById(R.id.table_findcar_result);
		infoTB.setVisibility(View.VISIBLE);
		
		return rootView;
	}

	/**
	 * Fills the shared lists from eleven built-in code/name pairs, but only when both are empty,
	 * so a downloaded list is never replaced and a repeated call adds no duplicates.
	 */
	private void updateCityList(){
		if (listCityCd.isEmpty() && listCityNm.isEmpty()) {
			String cityCD[] = {"10017", "10002", "63000", "65000",  "68000", "10018", "66000", "10008", "10020","67000","64000"};
			String cityNM[] = {"基隆市", "宜蘭縣", "臺北市", "新北市","桃園市", "新竹市", "臺中市", "南投縣","嘉義市","臺南市","高雄市"};
			
			for(int i=0; i<cityCD.length;i++){
				listCityCd.add(cityCD[i]);
			}
			for(int j=0; j<cityNM.length;j++){
				listCityNm.add(cityNM[j]);
			}
		}
	}
	
	/**
	 * Called from onCreateView and from the geocode callback; because getCitySpinner derives the
	 * index from SELECT_CITY, the selection follows the city name even if the list order changed.
	 */
	private void updateSpinnerList(){
		final Spinner spinnerCitys = (Spinner) rootView.findViewById(R.id.spinner_citys);
		spinnerCitys.setAdapter(getCitySpinner());
		spinnerCitys.setSelection(SELECT_CITY_IDX);
		ListenCitySpinner(spinnerCitys);
	}
	/*===================================================
	* 查車資按鍵
	* 1.檢查網路是否可用
	* 2.組合車號並查詢
	===================================================*/
	private void btn_findcar_lstr(Button button) {
		button.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if(UtilityLib.checkNetWork(rootView)){
					EditText carid = (EditText) rootView.findViewById(R.id.txt_carid);//車號1
					EditText carid2 = (EditText) rootView.findViewById(R.id.txt_carid2);//車號2
					// Each part is trimmed and uppercased, then joined by a hyphen: "7556" and "
					// jt" give "7556-JT".
					String carNo = carid.getText().toString().toUpperCase().trim() + "-" +carid2.getText().toString().toUpperCase().trim();
					
					InputMethodManager imm =  (InputMethodManager) rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(carid.getWindowToken(), 0);
					imm.hideSoftInputFromWindow(carid2.getWindowToken(), 0);				
					
					// An empty field leaves the hyphen at an edge: an empty first field gives
					// "-JT", two empty fields give "-", and both are rejected with a dialog. Only
					// emptiness is checked here, not the characters.
					if(!carNo.startsWith("-") && !carNo.endsWith("-")){
						doGetData(carNo);
					}
					else{
						AlertDialog.Builder abcd = new AlertDialog.Builder(rootView.getContext());
						abcd.setTitle("請輸入標準車牌格式英數字之間必須有\"-\"符號，例如︰'7556-JT'");
						// The button's listener is empty, so pressing it only dismisses the
						// dialog; the same pattern is used for every dialog in this class.
						abcd.setPositiveButton(R.string.goGPSsetting, 
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						
						abcd.create().show();
					}			
					}
				}
			}); 
	}
	
	/**
	 * Background-only variant of updateCity with no dialog and no spinner refresh. Downloaded
	 * cities replace whatever the shared lists already hold.
	 */
	public static void updateCityforOtherFile(){
		// With no UI step, WSconnFlag and checkCityFlag are the only record of the outcome, and
		// callers see the new list only when they next read the shared statics.
		new AsyncTask<Void,Void,Void>(){
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(Void... params) {
					String cityInfo="";
				try {
					cityInfo = ToWebService.invokeAppverWS("downloadCity.svc/xml");
					WSconnFlag = "0";
					System.out.println("縣市資料webservice完成");
				} catch (SocketTimeoutException e) {
					e.printStackTrace();					
					WSconnFlag="2";//無法連線或timeout
					System.out.println("縣市資料webservice timeout");
				} catch (Exception e) {
					e.printStackTrace();						
					WSconnFlag="1";//無法連線或平時維護
					System.out.println("縣市資料webservice exception");
				}
				
				if(WSconnFlag.equals("0")){
					try {
						Element xmlE = UtilityLib.getXMLElement(cityInfo);
						
						TowingCityData towingInfos = new TowingCityData(xmlE);
						
						// The lists are cleared only after the call returned and the XML was
						// parsed into TowingCityData, so a failed call or a parse error leaves the
						// previous entries in place.
						listCityCd.clear();
						listCityNm.clear();
						int count=0;
						// Codes and names are appended in the same pass, which keeps index i
						// aligned across both lists.
						while(count<towingInfos.getDataCount()){
							listCityCd.add(towingInfos.getdCityCode().get(count));
							listCityNm.add(towingInfos.getdCityName().get(count));
							count++;
						}
						
						checkCityFlag = "1";
						System.out.println("縣市資料更新完成");
					} catch (Exception e) {
						e.printStackTrace();
						checkCityFlag = "0";
						System.out.println("縣市資料更新未完成:exceptione");
					}
				}


				return null;
			}
	}.execute();
	}
	
	/**
	 * Runs the same download as updateCityforOtherFile, but shows a modal progress dialog while it
	 * runs and afterwards either an error dialog or a spinner rebind. onPreExecute and
	 * onPostExecute run on the main thread, so the dialogs and spinner are only touched there.
	 */
	public void updateCity(){
		System.out.println("updateCity.......");
		final ProgressDialog mypDialog = new ProgressDialog(rootView.getContext());
		final AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());
		
		new AsyncTask<Void,Void,Void>(){
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				mypDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mypDialog.setTitle("縣市資料下載中");
				mypDialog.setMessage("請稍後...");
				mypDialog.setIndeterminate(false);
				// Not cancelable, so only the cancel() call in onPostExecute removes it.
				mypDialog.setCancelable(false);
				mypDialog.show();
			}

			@Override
			protected Void doInBackground(Void... params) {
					String cityInfo="";
				try {
					cityInfo = ToWebService.invokeAppverWS("downloadCity.svc/xml");
					WSconnFlag = "0";
					System.out.println("縣市資料webservice完成");
				} catch (SocketTimeoutException e) {
					e.printStackTrace();					
					WSconnFlag="2";//無法連線或timeout
					System.out.println("縣市資料webservice timeout");
				} catch (Exception e) {
					e.printStackTrace();						
					WSconnFlag="1";//無法連線或平時維護
					System.out.println("縣市資料webservice exception");
				}
				
				if(WSconnFlag.equals("0")){
					try {
						Element xmlE = UtilityLib.getXMLElement(cityInfo);
						
						TowingCityData towingInfos = new TowingCityData(xmlE);
						
						listCityCd.clear();
						listCityNm.clear();
						int count=0;
						while(count<towingInfos.getDataCount()){
							listCityCd.add(towingInfos.getdCityCode().get(count));
							listCityNm.add(towingInfos.getdCityName().get(count));
							count++;
						}
						
						checkCityFlag = "1";
						System.out.println("縣市資料更新完成");
					} catch (Exception e) {
						e.printStackTrace();
						checkCityFlag = "0";
						System.out.println("縣市資料更新未完成:exceptione");
					}
				}


				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				mypDialog.cancel();
				// A call that succeeded but whose XML failed to parse has WSconnFlag "0" and
				// checkCityFlag "0", so it reaches the generic update-failed title rather than a
				// connection message.
				if(checkCityFlag.equals("0") || !WSconnFlag.equals("0")){
					if (WSconnFlag.equals("2")) {
						builder.setTitle("無法連線違規拖吊查詢主機 \n目前網路品質不佳，無法連線");
					} else if (WSconnFlag.equals("1")) {
						builder.setTitle("無法連線違規拖吊查詢主機\n主機暫時維護中，無法連線");
					}
					else{
						builder.setTitle("縣市資料更新失敗，請稍後再試");
					}
					builder.setPositiveButton(R.string.goGPSsetting,new DialogInterface.OnClickListener() { 
								@Override
								public void onClick(DialogInterface dialog, int which) {
									}
								});
					builder.create().show();
				}
			
				else{
					final Spinner spinnerCitys = (Spinner) rootView.findViewById(R.id.spinner_citys);
					spinnerCitys.setAdapter(getCitySpinner());
					spinnerCitys.setSelection(SELECT_CITY_IDX);	
					ListenCitySpinner(spinnerCitys);
					}
			}
	}.execute();
	}
	/*===================================================
	* 尋找車輛
	* 1.查findcar結果
	* 2.取得資訊顯示至畫面
	===================================================*/
	public void doGetData(String carNo) {	
		
		// Views are looked up on the calling thread and captured as finals: the radio buttons are
		// read inside doInBackground and the rest are changed in onPostExecute.
		final ProgressBar prgBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
		final TableLayout table_findcar_result = (TableLayout) rootView.findViewById(R.id.table_findcar_result);
		final RadioButton rdo_car=(RadioButton) rootView.findViewById(R.id.rdo_car);
		final RadioButton rdo_motorcycle=(RadioButton)rootView.findViewById(R.id.rdo_motorcycle);
		final RadioButton rdo_bigcar=(RadioButton)rootView.findViewById(R.id.rdo_bigcar);
		final TextView txtGetPlace = (TextView) rootView.findViewById(R.id.txt_getplace_by_carid);
		txtGetPlace.setMovementMethod(ScrollingMovementMethod.getInstance());
		
		final TextView txtTitle = (TextView) rootView.findViewById(R.id.txt_lbl_result);
		final TextView nf=(TextView) rootView.findViewById(R.id.txt_no_result);
		final ImageView tel=(ImageView) rootView.findViewById(R.id.btn_tel);
		final ImageView map=(ImageView) rootView.findViewById(R.id.btn_map);
		final AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());
				
		new AsyncTask<Void,Void,Void>(){
				protected Void doInBackground(Void... params) {
					try {
						//==============   設 定 請 求 參 數   ===============
						String CityCode =listCityCd.get(TowingFragment_01.SELECT_CITY_IDX);
						String intCarType="";
						// Vehicle type code: large vehicle "3", motorcycle "2", anything else,
						// including no button checked, "1".
						if (rdo_bigcar.isChecked()) {
							intCarType="3";
						}else if (rdo_motorcycle.isChecked()) {
							intCarType="2";
						}
						else{
							intCarType="1";
						}															

						
						// Example: code "63000", plate "7556-JT" and type "1" give the path
						// SearchTow.svc/xml/63000/7556-JT/1/.
						String result_xml =ToWebService.invokeAppverWS_OLD("SearchTow.svc/xml/"+CityCode+"/"+carNo+"/"+intCarType+"/");
					
						ArrayList<String> data = new ArrayList<String>();
						
						// Seven fields are read by tag in a fixed order, and that order fixes the
						// placeInfo slots used in onPostExecute and by the map and dial buttons.
						data.add(UtilityLib.getXMLNodeValue("a:TowingNAME", result_xml));
						data.add(UtilityLib.getXMLNodeValue("a:TowingAddress", result_xml));
						data.add(UtilityLib.getXMLNodeValue("a:TEL_1", result_xml));
						data.add(UtilityLib.getXMLNodeValue("a:TEL_2", result_xml));
						data.add(UtilityLib.getXMLNodeValue("a:TEL_3", result_xml));
						data.add(UtilityLib.getXMLNodeValue("a:Latitude", result_xml));//緯度
						data.add(UtilityLib.getXMLNodeValue("a:Longitude", result_xml));//經度
						
						// Its size matches the seven adds, so toArray fills this array in place
						// and returns it.
						placeInfo=new String[7];
						data.toArray(placeInfo);
						
						WSconnFlag = "0";
						builder.setTitle("");
						
					} catch (SocketTimeoutException e) {
						e.printStackTrace();
						WSconnFlag="2";//無法連線或timeout
					} 
					catch (Exception e) {
						e.printStackTrace();	
						WSconnFlag="1";//無法連線或平時維護
						e.printStackTrace();
					}	
					return null;
				}
				@Override
				protected void onPreExecute() {
				super.onPreExecute();
				// The bar shows and the result table hides while the query runs; onPostExecute
				// reverses both before choosing a message.
				prgBar.setVisibility(View.VISIBLE);
				table_findcar_result.setVisibility(View.GONE);
				}
				@Override
				protected void onPostExecute(Void result) {
					prgBar.setVisibility(View.GONE);
					table_findcar_result.setVisibility(View.VISIBLE);			
					if(WSconnFlag.equals("0")){
						txtTitle.setVisibility(View.VISIBLE);
						// A hit needs name, address and first phone all non-empty; if any is empty
						// it counts as not found and the map and dial buttons are hidden.
						if (placeInfo[0].equals("") ||placeInfo[1].equals("") || placeInfo[2].equals("")) {
							tel.setVisibility(View.GONE);
							map.setVisibility(View.GONE);
							nf.setVisibility(View.VISIBLE);
							txtGetPlace.setText("\n查無資料");	
							
							nf.setText("＊提醒您：\n1.有可能因人工作業時間差而暫時查無結果，建議您可至下方「拖吊場資訊」功能中撥打鄰近拖吊場電話查詢。" +
									"\n2.縣市選項清單顯示目前已開通違規拖吊查詢系統的縣市。");
						}
						else{
							// Shows five lines, the name, address and three phone fields; the
							// coordinates are not displayed.
							String strInfo = placeInfo[0] + "\n"+ placeInfo[1] + "\n" +placeInfo[2]+ "\n" +placeInfo[3]+ "\n" +placeInfo[4];
							txtGetPlace.setText(strInfo);
							tel.setVisibility(View.VISIBLE);
							map.setVisibility(View.VISIBLE);
							nf.setVisibility(View.VISIBLE);
						}
					}
					else if (WSconnFlag.equals("2")){
					
						builder.setTitle("無法連線違規拖吊查詢主機 \n目前網路品質不佳，無法連線");
						builder.setPositiveButton(R.string.goGPSsetting, new DialogInterface.OnClickListener() { 
								@Override
								public void onClick(DialogInterface dialog, int which) {}
								});
						builder.create().show();
						tel.setVisibility(View.GONE);
						map.setVisibility(View.GONE);
						nf.setVisibility(View.VISIBLE);
						txtGetPlace.setText("\n查無資料");
						nf.setText("無法連線違規拖吊查詢主機 \n目前網路品質不佳，無法連線");
					
					}else{
						builder.setTitle("無法連線違規拖吊查詢主機\n主機暫時維護中，無法連線");
						builder.setPositiveButton(R.string.goGPSsetting, new DialogInterface.OnClickListener() { 
								@Override
								public void onClick(DialogInterface dialog, int which) {}
								});
						if(rootView!=null){
							builder.create().show();
						}
						
						tel.setVisibility(View.GONE);
						map.setVisibility(View.GONE);
						nf.setVisibility(View.VISIBLE);
						txtGetPlace.setText("\n查無資料");
						nf.setText("無法連線違規拖吊查詢主機\n主機暫時維護中，無法連線");
							
					}
				}	
			}.execute();		
		
	}
	
	/**=====================================================================
	 * 功能說明：地圖頁面
	 =======================================================================*/
	private void btn_goFindCarMaps_lstr(ImageView button) {
		button.setOnClickListener(new ImageView.OnClickListener() {
			public void onClick(View v) {
				boolean checkNetWork=UtilityLib.checkNetWork(v);
				boolean checkGPS=UtilityLib.checkGPS(v);

				// Both network and GPS checks must pass; otherwise the tap does nothing.
				if (checkNetWork && checkGPS) {
				Intent intent = new Intent(v.getContext(), TowingMaps.class);
					System.out.println("towingmaps.setupwebview----->placeInfo = "+placeInfo.length);
					// Name, address and TEL_1 are joined into one string with '#', e.g. "A#B#C".
					intent.putExtra(EXTRA_ADDR_NAME_TEL, 
										placeInfo[0]+"#"+
										placeInfo[1]+"#"+
										placeInfo[2]);//場站名，地址，電話

					
					startActivity(intent);
				}
			}

		});
	}
	/**=====================================================================
	* 功能說明：撥打
	=======================================================================*/
	private void btn_goDialPhone_lstr(ImageView button) {
	button.setOnClickListener(new ImageView.OnClickListener() {
		public void onClick(View v) {
			// Uses TEL_1; ACTION_DIAL opens the dialer with the number filled in and leaves
			// placing the call to the user.
			String num = placeInfo[2];													
			
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + num));
			startActivity(intent);
			}
		});
 }
	
	/**===================================================
	 * 功能說明 :btn_goBackHome
	 * 關閉目前頁面
	 =====================================================*/
	public void btn_goBackHome_lstr(TextView btn) {
		btn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Closes the host activity, not just this fragment.
				getActivity().finish();
			}
		});
	}
	
	/**===================================================
	* Spinner縣市結構
	* 台 轉換為 臺 後取得目前縣市的位置
	===================================================*/
	private ArrayAdapter<String> getCitySpinner(){
		// The array is sized to the list, so toArray fills it in place.
		String[] cityListSpinner=new String[listCityNm.size()];
		cityListSpinner =listCityNm.toArray(cityListSpinner);
		
		ArrayAdapter<String> adapter=new ArrayAdapter<String>(rootView.getContext(),R.layout.towing_spinner_layout,cityListSpinner);
		adapter.setDropDownViewResource(R.layout.towing_spinner_layout);
		
		// Replacing 台 with 臺 lets a name such as 台中市, as the geocoder may write it, match the list
		// spelling 臺中市. getPosition returns -1 when no entry matches, and that -1 is stored as the
		// index.
		SELECT_CITY_IDX=adapter.getPosition(SELECT_CITY.replaceAll("台", "臺"));
		
		return adapter;
	}

	/*** ==================================================
	* 監聽Spinner縣市結構
	* 記錄所選縣市名稱與位置
	*===================================================*/
	private void ListenCitySpinner(final Spinner tspinnerCitys) {
		// Both name and position go into the statics, which doGetData reads from its background
		// thread; pos is a spinner position, so the same index picks the city code.
		tspinnerCitys.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        @Override
	        public void onItemSelected(AdapterView<?> parent, View view,int pos, long id) {
				try {
					if(pos>=0){
						SELECT_CITY=parent.getItemAtPosition(pos).toString();
			        	SELECT_CITY_IDX=pos;
			        }
		  		}
		  		catch (Exception e) {
		  			e.printStackTrace();
		  		}
			}

	        @Override
	        public void onNothingSelected(AdapterView<?> parent) {
	        }
	    });
	}
	
	private void getCity(){
		// Get the location manager
		try{	
			// Tries up to three sources in turn for a last known fix: the best enabled
			// fine-accuracy provider, the same query again, then the network provider. Each
			// attempt that runs also registers this fragment for updates, which onDestroyView
			// removes.
			locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			// The true argument limits the choice to enabled providers; null means none qualifies,
			// and that step is skipped.
			String bestProvider = locationManager.getBestProvider(criteria,true);
			if (bestProvider != null) {
				locationManager.requestLocationUpdates(bestProvider, 2000, 0,this);
				isEnabled = locationManager.isProviderEnabled(bestProvider);
				mostRecentLocation = locationManager.getLastKnownLocation(bestProvider);
			}
			if (mostRecentLocation == null) {
				String bestProvider2 = locationManager.getBestProvider(criteria,true);
				if (bestProvider2 != null) {
					locationManager.requestLocationUpdates(bestProvider2, 2000,0, this);
					isEnabled = locationManager.isProviderEnabled(bestProvider2);
					mostRecentLocation = locationManager.getLastKnownLocation(bestProvider2);
				}
			}
			if(mostRecentLocation == null){
				// 1000 ms and 1 m are the minimum time and distance between updates; the earlier
				// requests use 2000 ms and 0 m.
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000,1, this);
				isEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				mostRecentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}

			final Geocoder geoCoder = new Geocoder(rootView.getContext(),Locale.getDefault());

			if(mostRecentLocation != null){
				final double latitude = mostRecentLocation.getLatitude();
				final double longitude = mostRecentLocation.getLongitude();
				// The lookup may use the network, so it runs off the main thread.
				// At most one address is requested; only the first is used.
				new AddressLookup(geoCoder, latitude, longitude) {
					@Override
					protected void onPostExecute(List<Address> result) {
						addresses = result;
						try {

							// With no result, addresses is still null here. The exception is caught
							// below and SELECT_CITY keeps its prior value.
							if (!addresses.isEmpty()) {
								// Example: an admin area of 台北市 becomes 臺北市, and the rebind then
								// selects that entry if the list has it; a null admin area throws
								// and is caught like a null list.
								SELECT_CITY=addresses.get(0).getAdminArea().replaceAll("台", "臺");
								updateSpinnerList();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.execute();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onDestroyView() {
		// locationManager is null when getCity never ran, e.g. GPS was off or addresses was
		// already set, and then there is nothing to remove.
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
		super.onDestroyView();
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// Fixes that arrive here are ignored; the city comes only from the last known location
		// read in getCity.
		Log.d("","");
	}
	@Override
	public void onProviderDisabled(String provider) {
		
	}
	@Override
	public void onProviderEnabled(String provider) {
		
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
}
