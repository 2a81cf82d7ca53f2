/*
 * Shows towing-yard caution notes for each city. onCreateView fills a city spinner from the city
 * lists held statically in TowingFragment_01 and attaches a listener. Each selection stores the
 * city name and index back there and calls showCaution, which downloads that city's notes on a
 * background task, parses them into the shared static fData and binds them to the notes list.
 * updateData is a variant that compares the server's last-update date with the one stored in the
 * local ParaList table and reparses the full data set only when they differ. Both tasks report
 * failures through WSconnFlag and checkFlag, which onPostExecute maps to an alert title.
 */
package com.prisalin.towing;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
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

public class TowingFragment_04 extends Fragment {
	private String updateFlag = "0"; 
	private View v;
	/**
	 * Parsed caution data; it is static, so it is shared by every instance and replaced whole by
	 * each successful parse.
	 */
	static public TowingCautionData fData;
	/**
	 * "1" when the last task produced data, "0" otherwise; it is static, so its value outlives the
	 * fragment instance.
	 */
	private static String checkFlag = "0";
	/**
	 * Web-service outcome of the last task: "0" success, "1" any other exception, "2" socket
	 * timeout.
	 */
	private String WSconnFlag ="0";

	public TowingFragment_04() {  
		
	} 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		v = inflater.inflate(R.layout.towing_04_caution, container, false);
		TextView btn_gobackhome = (TextView) v.findViewById(R.id.backHome04);
		TableLayout backhomeTB04 = (TableLayout) v.findViewById(R.id.backhomeTB04);
		backhomeTB04.setVisibility(View.GONE);
		btn_goBackHome_lstr(btn_gobackhome);
		UtilityLib.checkNetWork(v);
		
		Spinner spCitys3 = (Spinner) v.findViewById(R.id.spinner_citys3);
		spCitys3.setAdapter(getCitySpinner());
		// getCitySpinner has just recomputed SELECT_CITY_IDX from SELECT_CITY, so this selects the
		// stored city in the new adapter.
		spCitys3.setSelection(TowingFragment_01.SELECT_CITY_IDX); 
		
		// The listener is attached after setSelection; a Spinner still reports its initial
		// selection once laid out, which triggers the first showCaution load.
		ListenCitySpinner(spCitys3);
		
		return v;
	}
	
	private void updateData(){
		System.out.println("updateData.......");
	    final ProgressDialog mypDialog = new ProgressDialog(v.getContext());
	    final AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
	    final Spinner A_spCitys3 = (Spinner) v.findViewById(R.id.spinner_citys3);
	    
	    new AsyncTask<Void, Void, Void>(){
	       
	    	@Override
	    	protected void onPreExecute(){
	    	    super.onPreExecute();
	    	    mypDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    	    mypDialog.setTitle("拖吊場注意事項資料下載中");
	    	    mypDialog.setMessage("請稍後...");
	    	    mypDialog.setIndeterminate(false);
	    	    mypDialog.setCancelable(false);
	    	    mypDialog.show();
	    	}
	    	
	    	@Override
			protected Void doInBackground(Void... arg0) {
	    		
	    		String CautionFullXml = "";
				String fServerVer="";
	    		try{
	    			
					// The first call returns XML carrying the server's last-update date and the
					// second returns the full caution data set; a timeout or error in either one
					// skips the comparison below.
					fServerVer = ToWebService.invokeAppverWS("lastupdatedate.svc/caution/xml");
					CautionFullXml = ToWebService.invokeAppverWS("downloadcaution.svc/xml");
	    			WSconnFlag ="0";
					System.out.println("拖吊場注意事項資料webservice完成");
	    		}
	    		catch (SocketTimeoutException e){
	    			e.printStackTrace();
	    			WSconnFlag ="2"; //timeout
	    			System.out.println("拖吊場注意事項資料webservice timeout");
	    		}    
	    		catch (Exception e) {
	    			e.printStackTrace();
	    			WSconnFlag ="1"; //exception
	    			System.out.println("拖吊場注意事項資料webservice exception");
	    		} 
	    		
	    		if (WSconnFlag.equals("0")){
		    		String sCautionUpdateDate = "";
					String fLocalVer="";
		    		try{
						fLocalVer = "";
		    	        //從xml讀取server端最後update date
				 		sCautionUpdateDate = UtilityLib.getXMLNodeValue("CautionxmlDataResult", fServerVer);
		    	        //從db讀取database最後update date
                        TowingDBCheck localDB = new TowingDBCheck(v.getContext());
                        String tmpselect = "select ParaValue from ParaList where ParaName = 'CautionUpdateDate'";
			    		Cursor csr_caution = localDB.getCursor(tmpselect);
			    		if(csr_caution.getCount() > 0)
			    		{
			    			// A fresh cursor sits before the first row, so one moveToNext lands on
			    			// row 0; fLocalVer stays empty when ParaList has no CautionUpdateDate
			    			// row.
			    			if (!csr_caution.isLast()){
			        			csr_caution.moveToNext();
			        			fLocalVer = csr_caution.getString(0);
			    			}
			    		}
			    		localDB.closeCursor();
			    		System.out.println("拖吊場注意事項版本比對完成");
		    		}
		    		catch (Exception e) {
		    			e.printStackTrace();
		    			System.out.println("拖吊場注意事項版本比對失敗");
		    		} 		        
		    		 
		    		try{
		    			// An empty server date means the date node could not be read, and the
		    			// update counts as failed.
		    			if (!sCautionUpdateDate.equals("")){
		    				
		    				if (!sCautionUpdateDate.equals(fLocalVer)){
		    					// An empty where clause deletes every Caution row before the full
		    					// XML is parsed again into fData. Example: if the server date
		    					// differs from the local one, the rows are wiped and the data
		    					// reparsed; if they are equal, nothing is reparsed, yet checkFlag
		    					// is still set to "1".
		    					new TowingDBCheck(v.getContext()).getDB().delete("Caution", "", null);
								Element CautionFullData = UtilityLib.getXMLElement(CautionFullXml);
								fData = new TowingCautionData(CautionFullData);
				    		} 
		    				else{
		    					System.out.println("拖吊場注意事項資料版本相同");
		    				} 
						    checkFlag = "1";	
						    System.out.println("拖吊場注意事項資料更新完成");
							   
		    			}  	
		    			else{
		    				checkFlag = "0";
		    				System.out.println("拖吊場注意事項資料更新未完成:未取得server端資料版本");
		    			}
		    		}
		    		catch (Exception e) {
		    			e.printStackTrace();
		    			checkFlag = "0";	
		    			System.out.println("拖吊場注意事項資料更新未完成:exceptione");
		    		} 
	    		}
		    		
    			return null;
	    	}
	    	
	    	@Override
			protected void onPostExecute(final Void unused){
	    	    mypDialog.cancel();

	    	    // Example: a timeout sets WSconnFlag to "2" and gives the poor-network title, "1"
	    	    // gives the host-maintenance title, and a reached server with no usable data gives
	    	    // the generic retry title. The button's empty listener just lets the dialog close.
	    	    if (checkFlag.equals("0")){
	    	    	if (WSconnFlag.equals("2"))
	    	    		builder.setTitle("無法連線違規拖吊查詢主機 \n目前網路品質不佳，無法連線");
	    	    	else if (WSconnFlag.equals("1"))
	    	    		builder.setTitle("無法連線違規拖吊查詢主機\n主機暫時維護中，無法連線");
	    	    	else
	    	    		builder.setTitle("拖吊場注意事項資料更新失敗，請稍後再試");
 	        		builder.setPositiveButton(R.string.goGPSsetting, new DialogInterface.OnClickListener() {
 						@Override
 						public void onClick(DialogInterface dialog, int which) {

 						}
 	        		});
 	        		AlertDialog alert = builder.create();
 	    			alert.show();
		        }
		        else{
	    			
	    			// On success the spinner adapter is rebuilt and the listener reattached, which
	    			// also recomputes SELECT_CITY_IDX.
	    			A_spCitys3.setAdapter(getCitySpinner());
	    			A_spCitys3.setSelection(TowingFragment_01.SELECT_CITY_IDX); 
		        	ListenCitySpinner(A_spCitys3);
		        	
		        }

	    		    	
	    	}  
	    }.execute();
		
		
	}
	
	private void showCaution(){
		final ProgressDialog mypDialog = new ProgressDialog(v.getContext());
	    final AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
	    final Spinner A_spCitys3 = (Spinner) v.findViewById(R.id.spinner_citys3);
	    new AsyncTask<Void, Void, Void>(){

    	@Override
    	protected void onPreExecute(){
    	    super.onPreExecute();
    	    mypDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	    mypDialog.setTitle("拖吊場注意事項資料下載中");
    	    mypDialog.setMessage("請稍後...");
    	    mypDialog.setIndeterminate(false);
    	    mypDialog.setCancelable(false);
    	    mypDialog.show();
    	}
    	
    	@Override
		protected Void doInBackground(Void... arg0) {
    		
    		
    		// The code and name lists in TowingFragment_01 are indexed alike, so the selected
    		// index picks the city code appended to the request path.
    		String CityCd_Nt = TowingFragment_01.listCityCd.get(TowingFragment_01.SELECT_CITY_IDX);
    		String CautionFullXml = "";
    		try{

				CautionFullXml = ToWebService.invokeAppverWS("downloadcaution.svc/xml/"+CityCd_Nt);  
    			WSconnFlag ="0";
				System.out.println("拖吊場注意事項資料webservice完成");
    		}
    		catch (SocketTimeoutException e){
    			e.printStackTrace();
    			WSconnFlag ="2"; //timeout
    			System.out.println("拖吊場注意事項資料webservice timeout");
    		}    
    		catch (Exception e) {
    			e.printStackTrace();
    			WSconnFlag ="1"; //exception
    			System.out.println("拖吊場注意事項資料webservice exception");
    		} 
    		
    		// Reset before parsing so that a failed download or parse leaves "0" and shows the
    		// alert instead of a stale success.
    		checkFlag = "0";
    		if (WSconnFlag.equals("0")){

	    		try{
					Element CautionFullData = UtilityLib.getXMLElement(CautionFullXml);
					fData = new TowingCautionData(CautionFullData);
			    	checkFlag = "1";	 
				    
				    System.out.println("拖吊場注意事項資料更新完成");
	    		}
	    		catch (Exception e) {
	    			e.printStackTrace();
	    			checkFlag = "0";	
	    			System.out.println("拖吊場注意事項資料更新未完成:exceptione");
	    		} 
    		}
    		
			return null;
    	}
    	
    	@Override
		protected void onPostExecute(final Void unused){
    	    mypDialog.cancel();
    	    if (checkFlag.equals("0")){
    	    	if (WSconnFlag.equals("2"))
    	    		builder.setTitle("無法連線違規拖吊查詢主機 \n目前網路品質不佳，無法連線");
    	    	else if (WSconnFlag.equals("1"))
    	    		builder.setTitle("無法連線違規拖吊查詢主機\n主機暫時維護中，無法連線");
    	    	else
    	    		builder.setTitle("拖吊場注意事項資料更新失敗，請稍後再試");
        		builder.setPositiveButton(R.string.goGPSsetting, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
        		});
        		AlertDialog alert = builder.create();
    			alert.show();
	        }
	        else{
		        ListView list = (ListView) v.findViewById(R.id.notes_list);
		        
		        
		        try{
			        // The adapter reads fData, which this task has just replaced.
			        list.setAdapter(new TowingListView_Caution(v.getContext(), fData)); 
			        list.setTextFilterEnabled(true);	   		        	
		        }
		        catch (Exception e)
		        {
		        	e.printStackTrace();
		        }

	        	
	        }	    	
    	}  
}.execute();
	    
	}
	
	/**
	 * Builds a spinner adapter over the city names and, as a side effect, sets SELECT_CITY_IDX to
	 * the position of SELECT_CITY after turning each 台 into 臺, so both spellings match the list;
	 * getPosition yields -1 when the name is absent.
	 */
	private ArrayAdapter<String> getCitySpinner()
	{
		String[] scity = new String[TowingFragment_01.listCityNm.size()];
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(v.getContext(),
				R.layout.towing_spinner_layout, TowingFragment_01.listCityNm.toArray(scity));
		adapter.setDropDownViewResource(R.layout.towing_spinner_layout);
		TowingFragment_01.SELECT_CITY_IDX = adapter.getPosition(TowingFragment_01.SELECT_CITY.replaceAll("台", "臺"));

		return adapter;
	}
	
	private void ListenCitySpinner(Spinner A_spCitys3)
	{
		A_spCitys3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id)
			{
				if (pos >= 0) {
					// The name and index are stored before showCaution runs, because the download
					// reads the city code at SELECT_CITY_IDX.
					TowingFragment_01.SELECT_CITY = parent.getItemAtPosition(pos).toString();
					TowingFragment_01.SELECT_CITY_IDX = pos;
					showCaution();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});

	}



	public void btn_goBackHome_lstr(TextView btn) { // 回首頁

		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Closes the hosting activity rather than removing only the fragment.
				getActivity().finish();
			}
		});
	}

}
