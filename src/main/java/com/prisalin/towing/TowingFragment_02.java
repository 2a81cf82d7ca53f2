/*
 * Lists towing yards for a chosen city. A spinner of city names uses TowingFragment_01's static
 * lists, and each selection starts a background download whose XML is parsed into the static fData
 * and bound to a list view. The state is shared through statics: both the selection task and
 * loadXmlData write fData and checkFlag, and TowingFragment_01's SELECT_CITY and SELECT_CITY_IDX
 * choose the city code. WSconnFlag records the connection outcome and checkFlag the parse outcome,
 * and onPostExecute reads both to pick an error title or fill the list.
 */
package com.prisalin.towing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.net.SocketTimeoutException;

import org.w3c.dom.Element;

import tw.gov.prisalin.callservice.R;

public class TowingFragment_02 extends Fragment {
	private View rootView;
	public static TowingFieldData fData;
	private ProgressDialog mypDialog;
	/**
	 * Static, so it keeps its last value across downloads: a failed connection does not reset it,
	 * and it returns to "0" only when a later parse throws.
	 */
	private static String checkFlag = "0";
	private  String updateFlag = "0";
	private String WSconnFlag="0";	//網路連線狀態 , 0=成功 , 1=exception , 2 = TimeOutException
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.towing_02_field, container, false);
		
		TextView back = (TextView) rootView.findViewById(R.id.backHome02) ;
		TableLayout backTB = (TableLayout) rootView.findViewById(R.id.backhomeTB02) ;
		backTB.setVisibility(View.GONE);
		btn_goBackHome_lstr(back);
		
		UtilityLib.checkNetWork(rootView);	//檢查連線狀態
		
		Spinner dropdown = (Spinner) rootView.findViewById(R.id.spinner_citys2);
		// getCitySpinner also recomputes SELECT_CITY_IDX from SELECT_CITY, so the adapter must be
		// built before setSelection reads that index.
		dropdown.setAdapter(getCitySpinner());
		dropdown.setSelection(TowingFragment_01.SELECT_CITY_IDX);
		// Every selection event on the spinner, including the one for its starting position,
		// stores the choice and starts a download.
		ListenCitySpinner(dropdown);
		
		// The progress dialog shows at once and stays up until the next download's onPostExecute
		// cancels it, since it cannot be cancelled by the user.
		setupDialog();
		return rootView;
	}
	
	private void setupDialog() //建立dialog
	{
		mypDialog = new ProgressDialog(rootView.getContext());
		mypDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mypDialog.setTitle("拖吊場資料下載中");
		mypDialog.setMessage("請稍後...");
		mypDialog.setIndeterminate(false); // 進度是否"不明確"
		mypDialog.setCancelable(false);
		mypDialog.show();
	}
	
	private void showCityFieldData(){
		
		final ProgressDialog mypDialoginside = new ProgressDialog(rootView.getContext());
    	final AlertDialog.Builder builder = new AlertDialog.Builder(rootView
				.getContext());
    	Spinner dropdown = (Spinner) rootView.findViewById(R.id.spinner_citys2);
		
		    	
		new AsyncTask<Void, Void, Void>() {
	    
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			        runOnUiThread(new Runnable() {      
			            @Override
			            public void run() {      
			          		if(mypDialog != null)
			        		   return;
			            	mypDialoginside.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			            	mypDialoginside.setTitle("拖吊場資料下載中");
			            	mypDialoginside.setMessage("請稍後...");
			            	mypDialoginside.setIndeterminate(false); // 進度是否"不明確"
			            	mypDialoginside.setCancelable(false);
			            	mypDialoginside.show();
			                   
			            }      
			        });   
			   		
			}
			@Override
			protected Void doInBackground(Void... params) {
				String CITY_CD="";

				// The code is taken by the same index as the spinner's names, so listCityCd and
				// listCityNm must be in matching order.
				CITY_CD = TowingFragment_01.listCityCd.get(TowingFragment_01.SELECT_CITY_IDX);
				String resultString = "";

				
				try {
					// The path ends with the city code; for example, code 63000 requests
					// "downloadTowingField.svc/xml/63000".
					resultString = ToWebService
							.invokeAppverWS("downloadTowingField.svc/xml/"+CITY_CD);

					WSconnFlag = "0";
					System.out.println("拖吊場資料webservice完成");
				} catch (SocketTimeoutException e) {
					 e.printStackTrace();
					 WSconnFlag  = "2";
					 System.out.println("拖吊場資料webservice timeout");
					 
				} catch (Exception e) {
					e.printStackTrace();
					 WSconnFlag  = "1";
					 System.out.println("拖吊場資料webservice exception");
				}
				
				// Parsing is attempted only after a successful call, so on a connection failure
				// fData keeps the previous city's data.
				if(WSconnFlag.equals("0"))
				{
					try {

						Element TowingField = UtilityLib
								.getXMLElement(resultString);
						// TowingFieldData(Element) catches its own parse errors, so a partly
						// parsed result still reaches here and sets checkFlag to "1".
						fData = new TowingFieldData(TowingField);
						checkFlag = "1";
						System.out.println("拖吊場資料更新完成");
					} catch (Exception e) {
						e.printStackTrace();
						System.out.println("拖吊場資料更新未完成:exceptione");
						checkFlag = "0";
					}
				}
				return null;
			}
			
			protected void onPostExecute(Void result) {
			    if(mypDialog != null)
			    	mypDialog.cancel();
			    
			    mypDialoginside.cancel(); 


			    // There are three error titles: "2" for a timeout, "1" for any other connection
			    // exception, and the last one for a good connection whose parse threw.
			    if(checkFlag.equals("0") || !WSconnFlag.equals("0")){
					if(WSconnFlag.equals("2"))
					{
				    	builder.setTitle("無法連線違規拖吊查詢主機 \n目前網路品質不佳，無法連線");
					}
					else if(WSconnFlag.equals("1"))
					{
				    	builder.setTitle("無法連線違規拖吊查詢主機\n主機暫時維護中，無法連線"); 
					}
					else
					{
						builder.setTitle("拖吊場資料更新失敗，請稍後再試"); 
					}
					// The click handler is empty, so the button only closes the dialog.
					builder.setPositiveButton(R.string.goGPSsetting, 
			            	new DialogInterface.OnClickListener() {
			            	public void onClick(
			        	    	DialogInterface dialog, int which) {
			        	    	;}});
			        Dialog important = builder.create();          
		           important.show();
				}


			    
			    else{
			       	ListView lv = (ListView) rootView.findViewById(
							R.id.place_list);
			       	try {
			       		// The list is rebuilt from the shared fData, the object just stored by
			       		// this task.
			       		lv.setAdapter(new TowingListView_Field(rootView.getContext(), fData));
			       		lv.setTextFilterEnabled(true);
					} catch (Exception e) {
						e.printStackTrace();
					}
			    	
			    	
			    }
			}

			// Does not run the given task.
			private void runOnUiThread(Runnable runnable) {
			}
		}.execute();
	}
	
	
	private ArrayAdapter<String> getCitySpinner() {
		String[] arrayCityName = new String[TowingFragment_01.listCityNm.size()];
		arrayCityName = TowingFragment_01.listCityNm.toArray(arrayCityName);
		
		
    	
    	ArrayAdapter<String> cityDataAdapter = new ArrayAdapter<String>(
    			rootView.getContext(), R.layout.towing_spinner_layout, arrayCityName); 
    	cityDataAdapter.setDropDownViewResource(R.layout.towing_spinner_layout);
    	// Replacing 台 with 臺 lets a name such as 台北市 match the spinner entry 臺北市. getPosition
    	// gives -1 when no entry matches.
    	TowingFragment_01.SELECT_CITY_IDX = cityDataAdapter.getPosition(TowingFragment_01.SELECT_CITY.replaceAll("台","臺"));
    	return cityDataAdapter;
	}
	
	private void ListenCitySpinner(Spinner spinner) {
    	spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    		public void onItemSelected(
    				AdapterView<?> parent, View view, int position, long id) {
    			
    			// The name and index are written into TowingFragment_01's statics, so both
    			// fragments see the same city choice before the download starts.
    			if (position >= 0) {
    				//have been selected
					 TowingFragment_01.SELECT_CITY = parent.getItemAtPosition(position).toString();	//選取縣市
					 TowingFragment_01.SELECT_CITY_IDX = position;	//選取縣市IDX
					 
					 showCityFieldData();
				 }
    			
    		}
    		public void onNothingSelected(AdapterView<?> parent) {
    			
    		}
    	});
	}

	public void btn_goBackHome_lstr(TextView gohome_tv) {
		gohome_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				getActivity().finish();

			}
		});
	}
	
	
	/**
	 * A static preload with no dialog or list update. It runs the same download and parse as the
	 * selection task and writes the same fData and checkFlag.
	 */
	public static void loadXmlData() {
		new AsyncTask<Void, Void, Void>() {
			
			// A per-task connection flag, separate from the fragment's WSconnFlag, so this preload
			// does not change the outcome the list screen reports.
			private String SconnFlag="";
			
			@Override
			protected Void doInBackground(Void... params) 
			{
				
				// The fixed default code is used when the city code list is still empty. Otherwise
				// SELECT_CITY_IDX must be a valid index into that list.
				String CITY_CD = "63000";
						
				if(TowingFragment_01.listCityCd.size() > 0)
					CITY_CD = TowingFragment_01.listCityCd.get(TowingFragment_01.SELECT_CITY_IDX);
				
				
				String resultString = "";
				try {
					resultString = ToWebService.invokeAppverWS("downloadTowingField.svc/xml/"+CITY_CD);
					SconnFlag="0";
					System.out.println("拖吊場資料webservice完成");
				} catch (SocketTimeoutException e) {
					 e.printStackTrace();
					 SconnFlag = "2";
					 System.out.println("拖吊場資料webservice timeout");
				} catch (Exception e) {
					e.printStackTrace();
					SconnFlag="1";
					 System.out.println("拖吊場資料webservice exception");
				}
				
				if(SconnFlag.equals("0"))
				{
					try {

						Element TowingField = UtilityLib.getXMLElement(resultString);
						fData = new TowingFieldData(TowingField);
						checkFlag = "1";
						System.out.println("拖吊場資料更新完成");
					} catch (Exception e) {
						e.printStackTrace();
						checkFlag = "0";
						System.out.println("拖吊場資料更新未完成:exceptione");
						
					}
				}
				return null;
			}
			
		}.execute();
	}
}
