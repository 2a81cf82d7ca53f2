/*
 * Lists permit applications that have not been sent yet, read from NVDT_O_APL_BASIC_UNSEND.
 * getUnSendData builds one text line per row and fills nvUnSendListSeqNo with the row keys in the
 * same order. Tapping a row stores that key in the application object's paraNewNvSeqNo and opens
 * NV04A01M_01, which reads it from there. onResume rebuilds the list, so changes made on the
 * detail screen show up on return.
 */
package npa.nv.work;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import npa.nv.util.NvDBUtil;
import npa.nv.util.UtilityLib;

import tw.gov.prisalin.callservice.MyApplication;
import tw.gov.prisalin.callservice.R;

/**
 * 此介面主要是顯示 尚未送出入山許可證申請案件.
 * 
 * 
 */
public class NV04A01Q_01 extends AppCompatActivity {

	private static final String TAG = "NV";
	private static final boolean D = false;
	private MyApplication globalVariable;
	/**
	 * Row keys from column 0, index-aligned with the list lines. This is null when there are no
	 * unsent rows.
	 */
	String[] nvUnSendListSeqNo;
    private SQLiteDatabase db;  
    private View v; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.nv04a01q_01_fragment);
		View rootView = findViewById(R.layout.nv04a01q_01_fragment);
		globalVariable = (MyApplication)getApplicationContext();
		db = NvDBUtil.db;
		
		setView();
	}
	
	
	/**
	 * Called from both onCreate and onResume, so it rebuilds the adapter from the database each
	 * time the screen comes to the front.
	 */
	private void setView(){
		ListView listView = (ListView)findViewById(R.id.nvUnSendList);
        NVQryresultListView adapter = new NVQryresultListView(this, getUnSendData());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
 
          public void onItemClick(AdapterView<?> adapterview, View view, int i, long l)
          {
        	// When the table is empty, the only line shown is the placeholder and this array is
        	// null, so the tap is ignored.
        	if (nvUnSendListSeqNo != null && nvUnSendListSeqNo.length > 0){
		      globalVariable.paraNewNvSeqNo = nvUnSendListSeqNo[i];
		      Intent goCaseDetail = new Intent(view.getContext(),NV04A01M_01.class);
		      startActivity(goCaseDetail);
        	}
 	 		
 	 	  }
 	 	});
	    
	}
	
	/**
	 * Each line reads "\n[start~end]\n前往<mountain> 等地\n", using columns 30 and 31 as dates and
	 * column 19 as the destination. Returns null if the query throws.
	 */
	private String[] getUnSendData(){
		String[] unsendlistresult = null;
		String sql;
		try {
			sql = "select * from NVDT_O_APL_BASIC_UNSEND";
			Cursor cursor = NvDBUtil.getCursor(sql);

		 	if (cursor.getCount() > 0) {

		 		int recordcnt = cursor.getCount();
		 		unsendlistresult = new String[recordcnt];	
		 		nvUnSendListSeqNo = new String[recordcnt];		 		
		 	    int listnum = 0 ;
				// The first moveToNext lands on row 0, and the loop stops after the last row. The
				// listnum guard keeps writes inside the array.
				while (!cursor.isLast()){
					cursor.moveToNext();
				    if (listnum != recordcnt){
				       nvUnSendListSeqNo[listnum] = UtilityLib.getString(cursor.getString(0)) ;
	                   unsendlistresult[listnum] = "\n[";
	                   unsendlistresult[listnum] += UtilityLib.formatE2CDate(UtilityLib.getString(cursor.getString(30)));//開始日期
	    			   unsendlistresult[listnum] += "~";
	    			   unsendlistresult[listnum] += UtilityLib.formatE2CDate(UtilityLib.getString(cursor.getString(31)));//結束日期
	    			   unsendlistresult[listnum] += "]\n";
	    			   unsendlistresult[listnum] += "前往";
	    			   unsendlistresult[listnum] += UtilityLib.getString(cursor.getString(19));//預計前往山
	    			   unsendlistresult[listnum] += " 等地\n";
					}
					listnum++;		 				
				}
		 	}
		 	else {
		 		// Clearing the key array here keeps a tap on the placeholder line from opening a
		 		// detail screen.
		 		nvUnSendListSeqNo = null;
		 		unsendlistresult = new String[]{"\n無未送出案件\n"};
		 	}


		 			
		 	cursor.close();

		}catch (Exception e) { 
 				e.printStackTrace();
 				unsendlistresult = null;
   		}	
		return unsendlistresult;
	}

	private void setupActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.mtn_case_nadd, menu);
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
	 * Runs after onCreate as well, so on first launch the list is built twice.
	 */
	@Override
	protected void onResume() {
	  super.onResume();
	  setView();
	}
	@Override
	protected void onPause() {
	  super.onPause();
	}	   
	   

}
