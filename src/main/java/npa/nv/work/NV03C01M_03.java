/*
 * Shows the people listed under one permit application, reading NVDT_O_NAMELIST rows whose
 * NV_BASIC_SEQ_NO equals the application object's paraNewNvSeqNo. setView writes the head count
 * first; getCompany then builds one summary line per person and, as a side effect, fills
 * nvNameListSeqNo with each row's key in the same order. Tapping a row looks up that key, and
 * showDetail runs a second query to build the multi-line text for an alert dialog. paraNewNvSeqNo
 * must be set before this screen starts, because both the count and the list query depend on it.
 */
package npa.nv.work;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import npa.nv.util.NvDBUtil;
import npa.nv.util.UtilityLib;

import tw.gov.prisalin.callservice.MyApplication;
import tw.gov.prisalin.callservice.R;

/**
 * 此介面主要是顯示 入山許可證申請名冊
 * 
 * 
 */
public class NV03C01M_03 extends AppCompatActivity {

	private static final String TAG = "NV";
	private static final boolean D = false;
	private MyApplication globalVariable;
	/**
	 * Row keys from column 0, index-aligned with the adapter lines returned by getCompany;
	 * showDetail matches them against NV_SEQ_NO.
	 */
	String[] nvNameListSeqNo;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.nv03c03q_01_fragment);
		globalVariable = (MyApplication)getApplicationContext();
		View rootView = findViewById(R.layout.nv03c03q_01_fragment);
		setView();
	}
	
	
	/**
	 * getCompany runs while the adapter is built, so nvNameListSeqNo already exists before any row
	 * can be tapped.
	 */
	private void setView(){
		setNameListCount();
		ListView listView = (ListView)findViewById(R.id.nvUnSendList);
        NVQryresultListView adapter = new NVQryresultListView(this, getCompany());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
 
          public void onItemClick(AdapterView<?> parent, View view, int position, long id)
          {
        	// position is the list position, which matches the index getCompany used when it
        	// filled nvNameListSeqNo.
        	String nvNameListSeq = nvNameListSeqNo[position];
   	        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
   	        builder.setTitle("人員明細");
   	        builder.setMessage(showDetail(nvNameListSeq));
   	        builder.setPositiveButton("確認", new DialogInterface.OnClickListener()
            {
   	          public void onClick(DialogInterface dialog, int which)
              {
   	          }
            });
   	        builder.create().show();
 	 		
 	 	  }
 	 	});	
		
	}
	
	/**
	 * Builds one "\n[name,ID number]\n" line per person, taking columns 2 and 7, and records each
	 * row's key as it goes.
	 */
	private String[] getCompany(){
		// Both arrays are sized from a separate count query, not from the cursor. If the cursor
		// returns fewer rows, the trailing entries stay null.
		int recordcnt = UtilityLib.getNameListCount("NVDT_O_NAMELIST", globalVariable.paraNewNvSeqNo);	
		String[] qryListResult = new String[recordcnt];
		nvNameListSeqNo = new String[recordcnt];
		String qrySql;
		Cursor cursor = null;
		try {
			qrySql = "select * from NVDT_O_NAMELIST where NV_BASIC_SEQ_NO=" + globalVariable.paraNewNvSeqNo;
			cursor = NvDBUtil.getCursor(qrySql);
		 	if (cursor.getCount() > 0) {
		 	    int listnum = 0 ;
				// The cursor starts before the first row, so each pass moves forward first. The
				// loop ends once the last row has been read.
				while (!cursor.isLast()){
					cursor.moveToNext();
				    // This guard stops writes past the array when the cursor holds more rows than
				    // counted. For example, with recordcnt 3 and 5 rows, rows 4 and 5 are skipped.
				    if (listnum != recordcnt){
                       nvNameListSeqNo[listnum] = UtilityLib.getString(cursor.getString(0));
                       qryListResult[listnum] = "\n[";
	                   qryListResult[listnum] += UtilityLib.getString(cursor.getString(2));//姓名
	    			   qryListResult[listnum] += ",";
	    			   qryListResult[listnum] += UtilityLib.getString(cursor.getString(7));//證號
	    			   qryListResult[listnum] += "]\n";
					}
				 listnum++;	
				}
		 	}
		 			
		 	cursor.close();

		}catch (Exception e) { 
 				// On an exception the arrays are returned as far as they were filled.
 				e.printStackTrace();
   		}	
		finally {
			// Closes the cursor if the exception came before the normal close.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return qryListResult;
	}
	
    /**
     * Returns "" when no row matches. Otherwise it returns labelled lines for name, ID number,
     * gender, phone, address, contact and contact phone, from columns 2, 7, 3, 8, 10, 11 and 12.
     */
    private String showDetail(String nvNameListSeq){
    	String indivualstring = "";	
		try {
			Cursor cursor = NvDBUtil.getCursor("select * from NVDT_O_NAMELIST where NV_SEQ_NO=" + nvNameListSeq);

		 	if (cursor.getCount() > 0) {	
					cursor.moveToNext();
	    			indivualstring += "姓名 : ";
                    indivualstring += UtilityLib.getString(cursor.getString(2));//姓名
	    			indivualstring += "\n"; 
	    			indivualstring += "證號"; 
	    			indivualstring += " : ";
	    			indivualstring += UtilityLib.getString(cursor.getString(7));//證號
	    			indivualstring += "\n";
 	    			indivualstring += "性別";//性別
	    			indivualstring += " : ";
	    			// Gender code "1" appends 男 and "2" appends 女. Any other code leaves the value
	    			// after the label empty.
	    			if (UtilityLib.getString(cursor.getString(3)).equals("1"))
	    				indivualstring += "男";//性別
	    			if (UtilityLib.getString(cursor.getString(3)).equals("2"))
	    				indivualstring += "女";//性別			
	    			indivualstring += "\n";
					indivualstring += "電話"; //電話
					indivualstring += " : "; //電話
					indivualstring += UtilityLib.getString(cursor.getString(8));//電話
					indivualstring += "\n"; //電話
					indivualstring += "地址"; //地址
		 			indivualstring += " : "; //地址
					indivualstring += UtilityLib.getString(cursor.getString(10));//地址
					indivualstring += "\n"; //地址
					indivualstring += "聯絡人"; //聯絡人
		 			indivualstring += " : "; //聯絡人
					indivualstring += UtilityLib.getString(cursor.getString(11));//聯絡人
					indivualstring += "\n"; //聯絡人
					indivualstring += "聯絡人電話"; //聯絡人電話
		 			indivualstring += " : "; //聯絡人電話
					indivualstring += UtilityLib.getString(cursor.getString(12));//聯絡人電話
					indivualstring += "\n"; //聯絡人電話	
		 	}
		 	cursor.close();
		}catch (Exception e) { 
 				e.printStackTrace();
   		}		
		return indivualstring;
    }

	/**
	 * Uses the same count query as getCompany, so the label and the list length agree.
	 */
	private void setNameListCount(){
    	int recordcnt = UtilityLib.getNameListCount("NVDT_O_NAMELIST", globalVariable.paraNewNvSeqNo);
	    TextView viewPlaceCd = (TextView)findViewById(R.id.nvNameListCount);
        viewPlaceCd.setText("名冊輸入(目前輸入人數:"+UtilityLib.getString(recordcnt)+"人)");
	}
	
	

	private void setupActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.mtn_case_dtl_03, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		// The OK and cancel items both just close the screen; the super call still runs
		// afterwards.
		if (id == R.id.action_ok) {
			finish();
		}
		if (id == R.id.action_no) {
			finish();
		}		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * super is not called, so Back does not leave this screen. It only shows a notice pointing to
	 * the top back button.
	 */
	@Override
	public void onBackPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		UtilityLib.alertTool(builder, "離開","請使用上方回上一頁按鈕。","確定","");
	}

	   
	   

}
