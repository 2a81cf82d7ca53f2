/*
 * Home screen that first syncs reference data from the server, then shows four navigation buttons
 * and the three newest news items. onCreate saves the display size into the shared application
 * object, opens the static NvDBUtil database handle and starts an AsyncTask. The view is built
 * once before the download, from whatever news is already stored, and again after it. In the
 * background, prepareData sends update stamps from setUseAppPara, then reads, deletes and passes
 * each downloaded JSON file to insertData, which writes the matching table in one transaction.
 * onDestroy closes the database only after the task finishes.
 */
package npa.nv.work;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.Array;
import java.util.Iterator;

import npa.nv.util.NvDBUtil;
import npa.nv.util.NvFileUtil;
import npa.nv.util.UtilityLib;

import org.json.JSONObject;

import tw.gov.prisalin.callservice.MyApplication;
import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.activities.BaseActivity;
import tw.gov.prisalin.callservice.activities.NpaCallActivity;

public class NV01A01Q_01 extends BaseActivity {
	private static final String TAG = "NV";
	private static final boolean D = false;
	/**
	 * Shared application object: onCreate writes the screen size into it, setView reads the width
	 * back, and the menu and onDestroy reset its sequence id.
	 */
	private MyApplication globalVariable;
	private ProgressDialog prgDialog  = null;
	/**
	 * Kept as a field so onDestroy can check whether the sync is still running before it closes
	 * the database.
	 */
	private AsyncTask<Void, Void, Void> download = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView; the custom title layout is applied
		// afterwards only if the feature was granted.
		boolean hasWindowTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.nv01a01q_01_fragment);
		globalVariable = (MyApplication)getApplicationContext();
		DisplayMetrics displaysmetrics=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaysmetrics);
		if (hasWindowTitle) {
	    	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.maintitlebar);
		}
		// 50 px is taken off each dimension; setView splits the remaining width into four button
		// slots.
		globalVariable.screenWidth  = displaysmetrics.widthPixels - 50;
		globalVariable.screenHeight = displaysmetrics.heightPixels - 50;
		// Opens the database handle used by the static NvDBUtil helpers; onDestroy closes it once the
		// download has finished.
		NvDBUtil.db = new NvDBUtil(this).getWritableDatabase();
		ProgressBar prgBar = (ProgressBar)findViewById(R.id.progBar1);
		  download = new AsyncTask<Void, Void, Void>(){
			  @Override
			  protected void onPreExecute() {
				  // First build shows the news already stored by an earlier run, before any
				  // download result exists.
				  setView();
				  // Shown here together with the dialog, and both are hidden again in
				  // onPostExecute.
				  prgBar.setVisibility(View.VISIBLE);
				  // 画面のくるくる（処理中）を表示
				  prgDialog = ProgressDialog.show(NV01A01Q_01.this, "", "最新消息下載中...",true);
			  }

			  @Override
			  protected Void doInBackground(Void... params) {
				  // 処理中はここに記述する
				  prepareData();
				  return null;
			  }

			  @Override
			  protected void onPostExecute(Void result) {
				  // 処理完了後に呼ばれる
				  // Left while downloading: the screen and its dialog are already gone.
				  if (isDestroyed()) return;
				  // Second build reloads the list from the tables prepareData just wrote. It also
				  // runs when the download failed, because prepareData catches its own exceptions.
				  setView();
				  prgBar.setVisibility(View.GONE);
				  prgDialog.dismiss();
			  }
		  }.execute();

	}
	
	/**
	 * Runs on the worker thread. Nothing is written unless nvDownloadJson reports success. Each
	 * unzipped file is then read and deleted, so a later run does not import it again, and an
	 * empty read leaves that table unchanged. Any exception is printed and dropped, so the task
	 * still completes and onPostExecute runs.
	 */
	private void prepareData(){
		try{
			boolean isSuccess=false;
			//基底資料下載
			isSuccess=NvFileUtil.nvDownloadJson("useAppFile",setUseAppPara(),"useApp");
			if(isSuccess) {
				String strJson= "";
				//[NVDT_THE_NEWS]
				strJson = NvFileUtil.readFilesFromFolder( "NvUnzipFiles" , "R-" + "NvdtTheNews" );
				// The file is deleted before the insert, so it is gone even if insertData rolls
				// back.
				NvFileUtil.deleteFilesFromFolder( "NvUnzipFiles" , "NvdtTheNews" );
				if(!strJson.equals("") ) insertData("NVDT_THE_NEWS", strJson);
				//[NVDT_INMT_PLACE]
				strJson = NvFileUtil.readFilesFromFolder( "NvUnzipFiles" , "R-" + "NvdtInmtPlace" );
				NvFileUtil.deleteFilesFromFolder( "NvUnzipFiles" , "NvdtInmtPlace" );
				if(!strJson.equals("") ) insertData("NVDT_INMT_PLACE", strJson);
				//[NVDT_CLIMB_PATH]
				strJson = NvFileUtil.readFilesFromFolder( "NvUnzipFiles" , "R-" + "NvdtClimbPath" );
				NvFileUtil.deleteFilesFromFolder( "NvUnzipFiles" , "NvdtClimbPath" );
				if(!strJson.equals("") ) insertData("NVDT_CLIMB_PATH", strJson);
				//[NVDT_INMT_RSN]
				strJson = NvFileUtil.readFilesFromFolder( "NvUnzipFiles" , "R-" + "NvdtInmtRsn" );
				NvFileUtil.deleteFilesFromFolder( "NvUnzipFiles" , "NvdtInmtRsn" );
				if(!strJson.equals("") ) insertData("NVDT_INMT_RSN", strJson);						
				//[NVDT_APLDL_PARA]
				strJson = NvFileUtil.readFilesFromFolder( "NvUnzipFiles" , "R-" + "NvdtApldlPara" );
				NvFileUtil.deleteFilesFromFolder( "NvUnzipFiles" , "NvdtApldlPara" );
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Runs twice per download, so each listener, button size and adapter set here is replaced by
	 * the second call rather than added to.
	 */
	private void setView(){
		_initControls();
    	
		ListView list = (ListView)findViewById(R.id.nvTheNews);
		
		Button btnQry = (Button)findViewById(R.id.btnQry);
		btnQry.setBackgroundDrawable(getResources()
				.getDrawable(R.drawable.nv_btn_menu02_click)); 
		Button btnnApply = (Button)findViewById(R.id.btnnApply);
		btnnApply.setBackgroundDrawable(getResources()
				.getDrawable(R.drawable.nv_btn_menu01_click));
		Button btnCheckLimit = (Button)findViewById(R.id.btnCheckLimit);
		btnCheckLimit.setBackgroundDrawable(getResources()
				.getDrawable(R.drawable.nv_btn_menu04_click));
		Button btnUnSend = (Button)findViewById(R.id.btnUnSend);
		btnUnSend.setBackgroundDrawable(getResources()
				.getDrawable(R.drawable.nv_btn_menu03_click));
		
		btn_goCaseAdd_lstr(btnnApply);//申請勤務查察書
		btn_goCaseQry_lstr(btnQry);//勤務查察書查詢
		btn_goCaseNAdd_lstr(btnUnSend);//已申請未送勤務查察書
		btn_goCheckLimit_lstr(btnCheckLimit);//勤務查察期間查詢
		
		// Makes the buttons square, each a quarter of the stored width less 10 px. A 1080 px
		// display stores 1030, which gives 1030/4 - 10 = 247 px by integer division.
		int btnWidth = (globalVariable.screenWidth/4)-10;
		btnnApply.getLayoutParams().width = btnWidth;
		btnnApply.getLayoutParams().height = btnWidth;
		btnQry.getLayoutParams().width = btnWidth;
		btnQry.getLayoutParams().height = btnWidth;
		btnUnSend.getLayoutParams().width = btnWidth;
		btnUnSend.getLayoutParams().height = btnWidth;
		btnCheckLimit.getLayoutParams().width = btnWidth;
		btnCheckLimit.getLayoutParams().height = btnWidth;
				
        // The list holds at most three items. Tapping the title opens NV01B01Q_01 with the full
        // list.
        list.setAdapter(new NVQryresultListView(this, getNews(0) ));		
        TextView tvTitle01  = (TextView)findViewById(R.id.title01);
        btn_getMoreNews_lstr(tvTitle01); 
	}
	
	/**
	 * Each of these helpers attaches a listener that starts one other screen, and this activity
	 * stays on the back stack beneath it.
	 */
	private void btn_getMoreNews_lstr(TextView tv){
        tv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent intent = new Intent(v.getContext(), NV01B01Q_01.class);
            	startActivity(intent);
            }			
        });			
	}		
	
	private void btn_goCaseQry_lstr(Button btn){
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent intent = new Intent(v.getContext(), NV03A01Q_01.class);
            	startActivity(intent);
            }			
        });			
	}
	
	private void btn_goCaseAdd_lstr(Button btn){
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent intent = new Intent(v.getContext(), NV02A01M_01.class);
            	startActivity(intent);
            }			
        });			
	}	
	
	private void btn_goCaseNAdd_lstr(Button btn){
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent intent = new Intent(v.getContext(), NV04A01Q_01.class);
            	startActivity(intent);
            }			
        });			
	}	
	
	private void btn_goCheckLimit_lstr(Button btn){
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent intent = new Intent(v.getContext(), NV05A01Q_01.class);
            	startActivity(intent);
            }			
        });			
	}	
	
	
	/**
	 * Builds at most three display strings from NVDT_THE_NEWS, ordered by pinned items first
	 * (NV_IS_TOP desc), then by newest publish start and update time. Each item is a newline, then
	 * [unit name], a newline, the formatted update time in parentheses followed directly by the
	 * message, and a final newline. An empty table gives a single "no news" entry, and any
	 * exception returns null.
	 */
	private String[] getNews(int qryNum){		
		String[] items = null;		
		try{
			 String currDate = UtilityLib. getCurrEDate();
			 String selectSql = "select NV_UPD_UNIT_NM, NV_UPD_DTTM, NV_MSG from NVDT_THE_NEWS " +
			 		            "order by NV_IS_TOP desc, NV_PUB_SDATE desc, NV_UPD_DTTM desc";
			 Cursor c =  NvDBUtil.getCursor(selectSql);
	         if(c.getCount()>0){
	        	 items = new String[3]; //只顯示三筆
	        	 int rcordSize = c.getCount();
	        	 // The array length matches the number of rows that will be filled: 5 rows give 3
	        	 // slots, 2 rows give 2 slots.
	        	 if (rcordSize <3) items = new String[rcordSize];     	 
	        	 int i=0; //游標位置 ; 可顯示筆數
	        	 // The cursor starts before the first row, so moveToNext comes before each read.
	        	 // With 5 rows the loop reads rows 0 to 2 and stops when i reaches 3. With 2 rows
	        	 // it stops after row 1, because isLast is then true.
	        	 while(!c.isLast() && i<3){
	            	c.moveToNext();
	            	//防止筆數不同
	            	if (i!=rcordSize){ 
	            		items[i]="\n";
	            		items[i]+="["+ c.getString(0) + "]";
	                	items[i]+="\n";//換行
	                	items[i]+="("+ UtilityLib.formatCDttm(c.getString(1)) + ")";
	                	items[i]+=c.getString(2); 
	                	items[i]+="\n";//換行
	            	}
	            	i = i+1;
	          }		         
	         } else items= new String[]{"\n無最新消息\n"};				        
	         c.close(); 
	         
		}catch(Exception e){
			e.printStackTrace();
			items = null;
		}

		return items;
	}
	
	/**
	 * Builds the name/value pairs sent with the download request: four rows of {parameter name,
	 * stamp}, using the slots of getMaxUpdDttm in the same order.
	 */
	private String[][] setUseAppPara(){
		String[] maxUpdate = getMaxUpdDttm();
		//系統參數帶入
		String[][] keyValue = (String[][]) Array.newInstance(String.class,4,2);
		keyValue[0][0]= "inmtPlacedate";keyValue[0][1]= maxUpdate[0];
		keyValue[1][0]= "climbPathdate";keyValue[1][1]= maxUpdate[1];
		keyValue[2][0]= "inmtRsndate";keyValue[2][1]= maxUpdate[2];
		keyValue[3][0]= "apldlParadate";keyValue[3][1]= maxUpdate[3];
		
		return keyValue ;
	}
	/**
	 * Returns four stamps, in the order of the keys used by setUseAppPara. Only slot 0 is read
	 * from the database, as the max NV_UPD_DTTM of NVDT_INMT_PLACE. The other three always keep
	 * the fixed base stamp. A query error leaves slot 0 at that stamp as well.
	 */
	private String[] getMaxUpdDttm(){		
		String[] maxUpdate = {"20140101000001","20140101000001","20140101000001","20140101000001"};//系統基準日
		 try{			 
			 // max() without GROUP BY always returns one row. On an empty table that row holds
			 // NULL, and slot 0 keeps the fixed stamp.
			 String selectSql = "select max(NV_UPD_DTTM) from NVDT_INMT_PLACE ";			 
			 Cursor c =  NvDBUtil.getCursor(selectSql);
	         if(c.getCount()>0){
	        	  c.moveToNext();
	        	  if(!c.isNull(0))
	        		  maxUpdate[0] = c.getString(0);
	          }
	         c.close(); 		         
		 }catch(Exception e){
			e.printStackTrace();
		}
		
		return maxUpdate;
	}
	
	/**
	 * Parses strJson as one object. Each key except "count" and "flag" maps to a record given as
	 * JSON text. For NVDT_INMT_PLACE, each record replaces the row with the same NV_PLACE_CD and
	 * leaves all other rows. The other three tables call deleteTable with an empty condition, then
	 * insert every record. All work runs in one transaction on NvDBUtil.db. A table name that
	 * matches no branch commits an empty transaction.
	 */
	private void insertData(String table_Name, String strJson){
		String tb_Name = table_Name;
		// One ContentValues object is reused for every row. Each branch puts the same keys for
		// every record, so the previous row's values are overwritten and none carry over.
		ContentValues values = new ContentValues();
		try{
			NvDBUtil.db.beginTransaction();
			JSONObject jObjectDesp  = new JSONObject(strJson);
			Iterator<?> keys        = jObjectDesp.keys();
			if(tb_Name.equals("NVDT_INMT_PLACE")){ //羈押處所(事由清單)
				while( keys.hasNext() ){
				  String key = (String)keys.next();
				  if (key.equals("count") || key.equals("flag")){
					  continue;
				  }
			      // The record's value is read as text and parsed into its own JSONObject.
			      JSONObject jObjectSub  = new JSONObject(jObjectDesp.getString(key));
			      //去除記錄
			      NvDBUtil.deleteTable(tb_Name, "NV_PLACE_CD=?" , new String[]{jObjectSub.getString("id")});
			      
			      values.put("NV_PLACE_CD",jObjectSub.getString("id"));
			      values.put("NV_PLACE_NM",jObjectSub.getString("nvPlaceNm"));
			      values.put("NV_CITY_CD",jObjectSub.getString("nvCityCd"));
			      values.put("NV_CITY_NM",jObjectSub.getString("nvCityNm"));
			      values.put("NV_TOWN_CD",jObjectSub.getString("nvTownCd"));
			      values.put("NV_TOWN_NM",jObjectSub.getString("nvTownNm"));
			      values.put("NV_CL_TYPE",jObjectSub.getString("nvClType"));
			      values.put("NV_AC_UNIT_CD",jObjectSub.getString("nvAcUnitCd"));
			      values.put("NV_AC_UNIT_NM",jObjectSub.getString("nvAcUnitNm"));
			      // These four fields become empty strings when the JSON value is null or absent.
			      // Every other field must be present, or getString throws and the whole table
			      // write rolls back.
			      if (jObjectSub.isNull("nvAcBUnitCd"))
			    	   values.put("NV_AC_B_UNIT_CD","");
			      else values.put("NV_AC_B_UNIT_CD",jObjectSub.getString("nvAcBUnitCd"));
			      if (jObjectSub.isNull("nvAcBUnitNm"))
		    	   values.put("NV_AC_B_UNIT_NM","");
			      else values.put("NV_AC_B_UNIT_NM",jObjectSub.getString("nvAcBUnitNm"));
			      values.put("NV_AC_UNIT_TEL",jObjectSub.getString("nvAcUnitTel"));
			      values.put("NV_O_PONUM_LMT",jObjectSub.getString("nvOPonumLmt"));
			      values.put("NV_IS_STOPIN",jObjectSub.getString("nvIsStopin"));
			      values.put("NV_STOPIN_SDATE",jObjectSub.getString("nvStopinSdate"));
			      values.put("NV_STOPIN_EDATE",jObjectSub.getString("nvStopinEdate"));
			      values.put("NV_STOPIN_RPRC",jObjectSub.getString("nvStopinRprc"));
			      values.put("NV_STOPIN_RSN",jObjectSub.getString("nvStopinRsn"));
			      values.put("NV_IS_SEND_MAIL",jObjectSub.getString("nvIsSendMail"));
			      values.put("NV_IS_ANNOUNCE",jObjectSub.getString("nvIsAnnounce"));
			      values.put("NV_DELETE_FLAG",jObjectSub.getString("nvDeleteFlag"));			      
			      values.put("NV_UPD_DTTM",jObjectSub.getString("nvUpdDttm"));
			      values.put("NV_UPD_NM",jObjectSub.getString("nvUpdNm"));			      
			      if (jObjectSub.isNull("nvE7Pcode"))
	                		values.put("NV_E7_PCODE","");
	                	else values.put("NV_E7_PCODE",jObjectSub.getString("nvE7Pcode"));
			      if (jObjectSub.isNull("nvE7Nvpcode"))
	                		values.put("NV_E7_NVPCODE","");
	                	else values.put("NV_E7_NVPCODE",jObjectSub.getString("nvE7Nvpcode"));
			      NvDBUtil.db.insert(tb_Name, null, values);
				}
			}
			
			if(tb_Name.equals("NVDT_CLIMB_PATH")){ //爬山書型態
			  // Clears by calling deleteTable with an empty condition and null arguments before
			  // any record is inserted, unlike the per-id delete above.
			  NvDBUtil.deleteTable(tb_Name, "", null);	
			  while( keys.hasNext() ){
				  String key = (String)keys.next();
				  if (key.equals("count") || key.equals("flag")){
					  continue;
				  }
			      JSONObject jObjectSub  = new JSONObject(jObjectDesp.getString(key));
			     
			      values.put("NV_CLIMBBOOK_CD",jObjectSub.getString("id"));
			      values.put("NV_CLIMBBOOK_NM",jObjectSub.getString("nvClimbbookNm"));
			      values.put("NV_LEVEL",jObjectSub.getString("nvLevel"));
			      values.put("NV_FATHER_CD",jObjectSub.getString("nvFatherCd"));
			      values.put("NV_DELETE_FLAG",jObjectSub.getString("nvDeleteFlag"));			      
			      values.put("NV_MEMO",jObjectSub.getString("nvMemo"));
			      values.put("NV_UPD_DTTM",jObjectSub.getString("nvUpdDttm"));
			      values.put("NV_UPD_NM",jObjectSub.getString("nvUpdNm"));		
			      NvDBUtil.db.insert(tb_Name, null, values);
				}
			}
			
			if(tb_Name.equals("NVDT_INMT_RSN")){ //申請緣由
			  NvDBUtil.deleteTable(tb_Name, "", null);	
			  while( keys.hasNext() ){
				  String key = (String)keys.next();
				  if (key.equals("count") || key.equals("flag")){
						  continue;
				  }
			      JSONObject jObjectSub  = new JSONObject(jObjectDesp.getString(key));
			     
			      values.put("NV_INMT_RSN_CD",jObjectSub.getString("id"));
			      values.put("NV_INMT_RSN_NM",jObjectSub.getString("nvInmtRsnNm"));
			      values.put("NV_DELETE_FLAG",jObjectSub.getString("nvDeleteFlag"));
			      
			      values.put("NV_UPD_DTTM",jObjectSub.getString("nvUpdDttm"));
			      values.put("NV_UPD_NM",jObjectSub.getString("nvUpdNm"));		
			      NvDBUtil.db.insert(tb_Name, null, values);
				}
			}
			
			if(tb_Name.equals("NVDT_THE_NEWS")){ //最新消息
				NvDBUtil.deleteTable(tb_Name, "", null);
				while( keys.hasNext() ){
					 String key = (String)keys.next();
					 if (key.equals("count") || key.equals("flag")){
							  continue;
					 }
				     JSONObject jObjectSub  = new JSONObject(jObjectDesp.getString(key));
				     
				     values.put("NV_MSG_TYPE_CD",jObjectSub.getString("nvMsgTypeCd"));
                	 values.put("NV_MSG_TYPE_NM",jObjectSub.getString("nvMsgTypeNm"));
                	 values.put("NV_SC_SEQ_NO",jObjectSub.getString("nvScSeqNo"));
                	 values.put("NV_MSG",jObjectSub.getString("nvMsg"));
                	 values.put("NV_IS_LMT",jObjectSub.getString("nvIsLmt"));
                	 values.put("NV_PUB_SDATE",jObjectSub.getString("nvPubSdate"));
                	 values.put("NV_PUB_EDATE",jObjectSub.getString("nvPubEdate"));
                	 values.put("NV_MEMO",jObjectSub.getString("nvMemo"));
                	 values.put("NV_VER_FLAG",jObjectSub.getString("nvVerFlag"));
                	 values.put("NV_IS_TOP",jObjectSub.getString("nvIsTop"));
                	 values.put("NV_ADD_DTTM",jObjectSub.getString("nvAddDttm"));
                	 values.put("NV_ADD_ID",jObjectSub.getString("nvAddId"));
                	 values.put("NV_ADD_NM",jObjectSub.getString("nvAddNm"));
                	 values.put("NV_ADD_UNIT_CD",jObjectSub.getString("nvAddUnitCd"));
                	 values.put("NV_ADD_UNIT_NM",jObjectSub.getString("nvAddUnitNm"));
                	 values.put("NV_UPD_DTTM",jObjectSub.getString("nvUpdDttm"));
                	 values.put("NV_UPD_ID",jObjectSub.getString("nvUpdId"));
                	 values.put("NV_UPD_NM",jObjectSub.getString("nvUpdNm"));
                	 values.put("NV_UPD_UNIT_CD",jObjectSub.getString("nvUpdUnitCd"));
                	 values.put("NV_UPD_UNIT_NM",jObjectSub.getString("nvUpdUnitNm"));
                	 NvDBUtil.db.insert(tb_Name, null, values);
	 			}
			}
			
			// Reached only after every record of the chosen branch has been inserted.
			NvDBUtil.db.setTransactionSuccessful();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// An exception skips setTransactionSuccessful, so the deletes and writes made before
			// it are rolled back.
			NvDBUtil.db.endTransaction();
		}
	}
	
	private void setupActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setIcon(getBaseContext().getResources().getDrawable(R.drawable.title));
		getActionBar().setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.drawable.title));
		getActionBar().show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.mtn_case_add_flow, menu);
		System.out.println("onCreateOptionsMenu....");
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		System.out.println("onOptionsItemSelected....");
	    int id = item.getItemId();
	    // The settings item is consumed and does nothing.
	    if (id == R.id.action_settings) {
	    	System.out.println(id+"....");
	        return true;
	    }
	    //在menu選回主選單
	    if (id == R.id.action_home) {
	    	System.out.println(id+"....");
	    	// The home item resets the shared sequence id to "0" and closes the screen. onDestroy
	    	// resets it again.
	    	globalVariable.paraNewNvSeqNo = "0";
	    	System.out.println(globalVariable.paraNewNvSeqNo);
	    	finish();
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onDestroy() {
	  super.onDestroy();
	  // Resets the shared id and closes the database opened in onCreate, unless the download
	  // is still writing through it; then the handle is left open.
	  globalVariable.paraNewNvSeqNo = "0";
	  if (download.getStatus() == AsyncTask.Status.FINISHED)
		  NvDBUtil.closeDB();
	  finish();
	}

	@Override
	protected void onResume() {
	  super.onResume();
	  ProgressBar prgBar = (ProgressBar)findViewById(R.id.progBar1);
	}
	
    /**
     * BaseActivity title-bar setup. It is called from setView, so it runs again on each build.
     */
    private void _initControls() {
    	setBarTitle( R.string.mt_app_name );
        setLeftButton(R.string.last_page, NpaCallActivity.class);
        setRightButton(0, NpaCallActivity.class);
	}
}
