/*
 * Queries the remaining entry quota for one chosen place over a date range. setView reads the
 * place name and code from the application object, wires both buttons, and shows whatever
 * resultData holds, which is empty at first. The query button validates the inputs, then an
 * AsyncTask runs doQryCase in the background. doQryCase downloads a JSON file, parses it into
 * resultData, and onPostExecute calls setView again to redisplay the list. onResume also calls
 * setView, so returning from the place-search screen NV05A01Q_02 reloads the place fields from the
 * application object.
 */
package npa.nv.work;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.net.URLEncoder;

import npa.nv.util.NvFileUtil;
import npa.nv.util.UtilityLib;
import npa.nv.util.ValidUtil;

import org.json.JSONObject;

import tw.gov.prisalin.callservice.MyApplication;
import tw.gov.prisalin.callservice.R;

/**
 * 此介面主要是查詢入山地點人數
 * 
 * 
 */
public class NV05A01Q_01 extends AppCompatActivity {

	private static final String TAG = "NV";
	private static final boolean D = false;
	private MyApplication globalVariable;
	EditText showSelectPlace;
	EditText sdate;
	EditText edate;
	Button btnSelectPlace;
	Button btnQryLimit;	
    /**
     * Place code sent to the server; the EditText shows only the place name.
     */
    String selectPlaceCd;
    private ProgressDialog prgDialog = null;
    /**
     * One display line per day, filled by doQryCase. It stays null until a query returns data.
     */
    String[] resultData = null;
	private String[] qryListBasicSeq;
    
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.nv05a01q_01_fragment);
		globalVariable = (MyApplication)getApplicationContext();
		View rootView = findViewById(R.layout.nv05a01q_01_fragment);
		setView();
		

	}
	
	
	/**
	 * Safe to call repeatedly: each call re-fetches the views, replaces the click listeners and
	 * builds a new adapter from the current resultData.
	 */
	private void setView(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		ListView listView = (ListView)findViewById(R.id.nvLimitList);
		btnSelectPlace = (Button) findViewById(R.id.btnSearchPlace); 
		btnQryLimit = (Button) findViewById(R.id.btnQryLimit);
		showSelectPlace = (EditText)findViewById(R.id.showSelectPlace);
		sdate = (EditText)findViewById(R.id.sdate);
		edate = (EditText)findViewById(R.id.edate);

		showSelectPlace.setText(globalVariable.nV05A01Q_SelectedPlaceNmString);
		selectPlaceCd = globalVariable.nV05A01Q_SelectedPlaceCdString;
		
	    btn_goSearchPlace_lstr(btnSelectPlace);
	    btn_doQryCase_lstr(btnQryLimit);
		NVQryresultListView adapter = new NVQryresultListView(this,resultData);
	    listView.setAdapter(adapter);

	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
	    {
	      public void onItemClick(AdapterView<?> adapterview, View view, int i, long l)
	      {
	 	  }
	 	});
	}

	private void btn_goSearchPlace_lstr(Button btn) {
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    Intent goSearchPlace = new Intent(v.getContext(),NV05A01Q_02.class);

			    startActivity(goSearchPlace);
				
			}
		});

	}	

	private void btn_doQryCase_lstr(Button btn) {
		btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (doValidate()){
					InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		            imm.hideSoftInputFromWindow(edate.getWindowToken(), 0);

					// onPreExecute disables the button and shows a progress dialog. onPostExecute
					// rebuilds the list from resultData, then re-enables the button.
					AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
		                @Override
		                protected void onPreExecute() {
		                	btn.setEnabled(false);
		                	prgDialog = ProgressDialog.show(NV05A01Q_01.this, "", "資料查詢中...", true);

		                }
		 
		                @Override
		                protected Void doInBackground(Void... arg0) {
		                	doQryCase();
		                   return null;
		                }
		 
		                @Override
		                protected void onPostExecute(Void result) {
		                    setView();
		                    btn.setEnabled(true);
		                    prgDialog.dismiss();
		                }
					};
					task.execute(new Void[0]);
					
					// Right after starting the task, it sends a usage record to psAppUsage.svc.
					// The path is built from URL-encoded segments using the platform default
					// charset.
					try {
						String taskNameEncode;
						taskNameEncode = URLEncoder.encode("入山許可證");			 			
						taskNameEncode = taskNameEncode + "APP";
						taskNameEncode = taskNameEncode + "/3/";
						taskNameEncode = taskNameEncode + URLEncoder.encode("查詢"); 

						UtilityLib.invokeAppverWS("psAppUsage.svc/json/nv/"+taskNameEncode + "/");
					}catch (Exception e) {
						e.printStackTrace();
					}					
					
				}
		
			}
		});
	}
    
	/**
	 * Collects every failed check into one message, separated by newlines, and shows it in a
	 * single alert. Dates are typed as seven digits (YYYMMDD) and converted with getDateC2E before
	 * isValidEDate checks them.
	 */
	private boolean doValidate(){
		boolean bvalid = true;
		String errmsg = "";
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		 if (UtilityLib.getString(sdate.getText()).equals("")){
		   errmsg += "請輸入起始日期";
		   bvalid = false;	 

		 }
		 else{
			 String strQryValue = "";
			 strQryValue = UtilityLib.getString(sdate.getText());
	         if (ValidUtil.isValidEDate(UtilityLib.getDateC2E(strQryValue))) {
		         bvalid = true;	  
			     } 

	         else {
		         errmsg += "起始日期格式錯誤(YYYMMDD)";

		         bvalid = false;	
	         }
	         
		 }
		
		 if (UtilityLib.getString(edate.getText()).equals("")){
				if (!bvalid)
					errmsg += "\n";
			   errmsg += "請輸入結束日期";
			   bvalid = false;	 
		
	    }
		 else{
			 String strQryValue = "";
			 strQryValue = UtilityLib.getString(edate.getText());
			 // Adds the separator whenever an earlier check failed, before this date's format is
			 // known.
			 if (!bvalid)
				 errmsg += "\n";
			 
			 if (ValidUtil.isValidEDate(UtilityLib.getDateC2E(strQryValue))){
 	    	     
				 }
			 else{
				   errmsg += "結束日期格式錯誤(YYYMMDD)";
		
				   bvalid = false;	  
				 }
			 
		 }
			if (UtilityLib.getString(showSelectPlace.getText()).equals("")){
				if (!bvalid)
					errmsg += "\n";
			   errmsg += "請選擇地點";
			   bvalid = false;	 
		
	    }

		// The range checks run only when every field passed, so parseInt sees digit strings of the
		// validated form.
		if (bvalid) {
			// Compares the typed digits as integers. With fixed-width YYYMMDD, a larger number
			// means a later day, so 1000105 < 1000110.
			if (Integer.parseInt(sdate.getText().toString()) < Integer.parseInt(UtilityLib.getCurrCDate())){
				if (!bvalid)
					errmsg += "\n";
				   errmsg += "起始日期不可小於系統日期";
				   bvalid = false;	   
				
			   
		}
			if (Integer.parseInt(sdate.getText().toString()) > Integer.parseInt(edate.getText().toString())){
				if (!bvalid)
					errmsg += "\n";
				   errmsg += "起始日期不可大於結束日期";
				   bvalid = false;	   
				
			   
		}
		}

		 if (!bvalid) {
		    UtilityLib.alertTool(builder,"請輸入正確內容",errmsg,"確定","");
		 }
		return bvalid;
	}
	

	/**
	 * Runs on the background thread. The three key/value pairs sent are the place code and the
	 * start and end dates, both converted by getDateC2E.
	 */
	private void doQryCase(){
	    String[][] nvEvents = new String[3][2];
	    nvEvents[0][0] = "placeCd"; //查詢入山限量
	    nvEvents[0][1] = selectPlaceCd;
	    nvEvents[1][0] = "stayDateS"; //查詢入山限量
	    nvEvents[1][1] = UtilityLib.getDateC2E(sdate.getText().toString());
	    nvEvents[2][0] = "stayDateE"; //查詢入山限量
	    nvEvents[2][1] = UtilityLib.getDateC2E(edate.getText().toString());
	    
	    boolean isPlaceInfoOK = false;
	    try { 
	    	System.out.println("doquery...");
	    	// If the download reports failure, resultData is left unchanged, so the list shows the
	    	// previous result again.
	    	isPlaceInfoOK = NvFileUtil.nvDownloadJson("chkIsFull_days", nvEvents, "NV02A01M_chkIsFull_days");
	        if (isPlaceInfoOK) {	        	
	          // The response is read from the file whose name matches "R-chkIsFull" in
	          // NvUnzipFiles. Files matching "chkIsFull" are then deleted, so the next query
	          // starts clean.
	          String strResult = NvFileUtil.readFilesFromFolder("NvUnzipFiles","R-chkIsFull");
	          NvFileUtil.deleteFilesFromFolder("NvUnzipFiles", "chkIsFull");
			  if (!strResult.equals("")) {
			    	JSONObject json = new JSONObject(strResult);
			    	// The JSON holds a "count" and entries keyed "1" to "count", each stored as a
			    	// JSON string. Key i goes into slot i-1, so a count of 3 fills indices 0 to 2.
			    	int totalRows = json.getInt("count");
				    resultData = new String[totalRows];
			    	for (int i = 1; i <= totalRows ; i++) {
			    		JSONObject jsonObject = new JSONObject(json.getString(Integer.toString(i)));
			    		resultData[i-1] = "\n"; 
		    			// NV_SDATE goes through getDateC2E and then formatE2CDate for display,
		    			// followed by the AVALIBLE quota.
		    			resultData[i-1] += UtilityLib.formatE2CDate(UtilityLib.getDateC2E(jsonObject.getString("NV_SDATE")));//日期
		    			resultData[i-1] += " : ";
		    			resultData[i-1] += jsonObject.getString("AVALIBLE");//可用名額
		    			resultData[i-1] += "\n";
			    	} 
		
			  }else{
				  // An empty response clears the list instead of keeping the old rows.
				  resultData = null;
			  }
	       }	           
	       prgDialog.dismiss();

	    
		}catch (Exception e) {
			// A parse error leaves resultData partly filled: slots not yet reached stay null.
			e.printStackTrace();
		}		
	}
	
	

	private void setupActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.mtn_case_qry, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
	    switch (item.getItemId()) {
	      // 加入home按鈕 跳到首頁
	      case R.id.action_home:
	    	  // Resets the shared application key to "0" before closing. The case then falls
	    	  // through to the default break.
	    	  globalVariable.paraNewNvSeqNo = "0";
	        finish();
	      default:
	        break;
	      }
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Refreshes the place fields after NV05A01Q_02 returns, and shows the current resultData
	 * again.
	 */
	@Override
	protected void onResume() {
	  super.onResume();
	  setView();
	}

	   
	   

}
