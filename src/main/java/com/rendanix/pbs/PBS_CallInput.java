/*
 * Runs an Android form for reporting a road condition, either on a highway or on a city street,
 * keeping one draft in the local SQLite table ROAD_INPUT and uploading it as JSON. onCreate
 * inflates the form, calls loadData to bind views, clear fields and fill the spinners from code
 * tables, then calls loadExistData to refill the form from the first stored row. Spinner items are
 * "CODE.NAME" strings that are split on the dot when saving and rebuilt the same way when
 * restoring. Upload builds a PBS_CallInputData from getContentValues and posts it on a worker
 * thread, which reports back through mHandler. On success the worker deletes the stored draft; on
 * failure it saves the form locally with doSave.
 */
package com.rendanix.pbs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.gson.Gson;

import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.activities.BaseActivity;

public class PBS_CallInput extends BaseActivity {
	
    /**
     * Rows 4 to 8 hold the highway-only inputs and rows 9 to 12 hold the city-only inputs, as
     * switched by showHide; LinearLayout1 only takes the initial focus.
     */
    LinearLayout LinearLayout1,LinearLayout4,LinearLayout5,LinearLayout6,LinearLayout7,LinearLayout8,
    LinearLayout9,LinearLayout10,LinearLayout11,LinearLayout12;
    
    Uri uri;
    /**
     * editId holds the _ID of the stored ROAD_INPUT row; an empty value makes doSave insert and
     * makes doDelete do nothing.
     */
    EditText editId,editType,editRoadData,editSpeedS,editSpeedE,
    editKilS,editKilE,editAddr1,editWayTo1,editAddr2,editWayTo2;
    
    Button butSave,butUpload,butCancel;
    
    ImageButton imageButton1;
    
    /**
     * Every spinner item is a "CODE.NAME" string, and a full-width space item acts as the empty
     * choice.
     */
    Spinner spnCity,spnHArea,spnHTr,spnAreaList,spnKind,spnLevel,spnKindId;
    RadioButton rdoRoad,rdoCity;
    
    Intent myIntent;
    
    /**
     * intCitySelected is the spnCity position the highway list was last loaded for; the city
     * listener compares the new row id against it to avoid needless reloads.
     */
    int intCitySelected=0,intHAreaSelected=0;
    
    /**
     * Shown by doUpload and dismissed in the worker's finally block, so it stays up for the whole
     * network call.
     */
    ProgressDialog proDialog;
    
    /**
     * Each bitmap is recycled in onDestroy.
     */
    Bitmap bgBitmap,saveBitmap,uploadBitmap=null,cancleBitmap;
    
    // 處理資料上傳回來的結果，然後顯示資料
    Handler mHandler = new Handler() {
        // Receives the worker's result on the thread that created the Handler. On success,
        // loadData resets the fields and spinners but leaves editId alone, so editId is cleared
        // here separately and the next save inserts a new row.
        public void handleMessage(Message m) {
	     		// 顯示結果
	     		String strMessage=null;
	     		// A non-String obj leaves strMessage null, and the dialog then shows no text.
	     		if (m.obj instanceof String)	{
	     			strMessage = (String) m.obj;
	     		}
	     		switch (m.what)	
	     		{				
		     		case MSG_SUCCESS:
		     			loadData();
		     			editId.setText("");
		     			dialogMsg(strMessage).show();
		     		    break;				
	     			case MSG_FAILURE:
	     				dialogMsg(strMessage).show();	
	     				break;				
	     		}
	    }
    }; 
	// Handler 訊息代號
	private static final int MSG_SUCCESS = 0;
	/**
	 * Message codes posted by sendPostRunnable and read in handleMessage.
	 */
	private static final int MSG_FAILURE = 1;	
	
	ScrollView mScrollView;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// requestWindowFeature must be called before setContentView; when it returns false, the
		// custom title layout is not applied.
		boolean customTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		setContentView(R.layout.pbs_callinput_main);
		if (customTitle)
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.maintitlebar);
		
		mScrollView=(ScrollView) findViewById(R.id.scrollableContents);

		// set background
		bgBitmap=PBS_UtilityLib.readBitMap(this, R.drawable.pbs_bg_input);
		// Fills the scroll area with the decoded background bitmap, which is kept so onDestroy can
		// recycle it.
		mScrollView.setBackgroundDrawable(new BitmapDrawable(bgBitmap));
		
		// draw UI
		LayoutInflater inflater = getLayoutInflater();
		// The form is inflated into the scroll view before loadData, because loadData looks up
		// every form view by id.
		inflater.inflate(R.layout.pbs_callinput, mScrollView);
		
		// 抓取 Layout 元件
		loadData();
		// 初始化控制項
		initControls();
		// Runs after loadData because restoring a selection needs the spinner adapters that
		// loadData sets.
		loadExistData();
		
		// save
		butSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closekeyboard();
				// Because "!!" is appended, the message is never empty, so the dialog appears for
				// every save outcome.
				String MsgStr=doSave()+"!!";	
				if (MsgStr.trim().length() != 0)
					dialogMsg(MsgStr).show();						
			}
		});
		// upload
		butUpload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closekeyboard();				
				// checkData returns newline-joined error messages; an empty result means every
				// check passed and the upload starts.
				String MsgStr=checkData();
				if (MsgStr.trim().length() == 0) {
	    			doUpload();	    				    			
				} else {
					// Duration 1 equals Toast.LENGTH_LONG.
					Toast.makeText(PBS_CallInput.this, MsgStr, 1).show();
				}				
			}
		});	
		
		// cancel
		butCancel.setOnClickListener(new Button.OnClickListener()   {           
			public void onClick(View v)   {
				closekeyboard();
				AlertDialog.Builder builder = new AlertDialog.Builder(PBS_CallInput.this);	
				builder
				.setTitle(R.string.pbs_callInput)
				.setMessage("是否要放棄輸入內容?");
				// Clears the fields only; the stored row and editId are kept.
				builder.setNeutralButton("清除畫面",new DialogInterface.OnClickListener() {		
					public void onClick(DialogInterface dialog, int which) {
						loadData();
					}     
				});
				builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {		
					public void onClick(DialogInterface dialog, int which) {
					}     
				});
				// Deletes the stored draft first, then closes the screen; a non-empty result from
				// doDelete is shown as a toast.
				builder.setPositiveButton("放棄並離開",new DialogInterface.OnClickListener() {		
					public void onClick(DialogInterface dialog, int which) {
						String MsgStr=doDelete();
		    			if (MsgStr.trim().length() != 0)
			    			Toast.makeText(PBS_CallInput.this, MsgStr, 1).show();
		    			finish();
					}     
				});	        
				builder.create().show();        	
			}         
		});	
    }		

	// 處理刪除資料
    public String doDelete() {
    	String strInsId,strTemp="";
    	strInsId=editId.getText().toString();
    	if (!strInsId.trim().equals("")) {
			if (PBS_SQLite.checkDataBase()) {
				SQLiteDatabase db=PBS_SQLite.writeableDB();
				SQLiteStatement stat = db.compileStatement("DELETE FROM ROAD_INPUT WHERE _ID=?");
				stat.bindString(1, strInsId);
				int intDel = stat.executeUpdateDelete();
				stat.close();
				if (intDel == -1)
			    	strTemp="刪除失敗!!";
				else {
			    	db.execSQL("update DATA_STATUS set COUNT_ROAD='0' where _ID=0");
					strTemp="刪除成功!!";
				}	
			} else
				strTemp="資料庫不存在";
    	}    
    	return strTemp;
    }
    
    // 載入已儲存的資料
    private void loadExistData() {
    	if (PBS_SQLite.checkDataBase()) {
		    String strTemp="select * from ROAD_INPUT ";
		    Cursor cursor = PBS_SQLite.getUserData(strTemp);
		    if (cursor != null) {
		    	if ((cursor.getCount() > 0) && cursor.moveToFirst()) {
		    		String strType=cursor.getString(cursor.getColumnIndex("ROAD_TYPE"));
		    		editType.setText(strType);
		    		editId.setText(cursor.getString(cursor.getColumnIndex("_ID")));
		    		editRoadData.setText(cursor.getString(cursor.getColumnIndex("ROAD_DTL")));		    		
		    		
		    		strTemp=cursor.getString(cursor.getColumnIndex("CITY_CD"))+"."+cursor.getString(cursor.getColumnIndex("CITY_NM"));
    				// Setting intCitySelected to the restored position makes the later
    				// city-selection callback see an unchanged id, so it skips reloadLoading the
    				// highway list and keeps the area selection restored below.
    				intCitySelected=getIndex(spnCity,strTemp);
    				spnCity.setSelection(getIndex(spnCity,strTemp));

		    		strTemp=cursor.getString(cursor.getColumnIndex("ROAD_AREACD"))+"."+cursor.getString(cursor.getColumnIndex("ROAD_AREANM"));		    			    		
		    		intHAreaSelected=getIndex(spnAreaList,strTemp);
    				spnAreaList.setSelection(getIndex(spnAreaList,strTemp));
		    		
    				strTemp=cursor.getString(cursor.getColumnIndex("ROAD_KINDCD"))+"."+cursor.getString(cursor.getColumnIndex("ROAD_KINDNM"));		    		    				
    				spnKind.setSelection(getIndex(spnKind,strTemp));
   				
    				strTemp=cursor.getString(cursor.getColumnIndex("LEVEL_CD"))+"."+cursor.getString(cursor.getColumnIndex("LEVEL_NM"));		    		    				
    				spnLevel.setSelection(getIndex(spnLevel,strTemp));
   				
    				strTemp=cursor.getString(cursor.getColumnIndex("KIND_CD"))+"."+cursor.getString(cursor.getColumnIndex("KIND_NM"));		    		    						    				
    				spnKindId.setSelection(getIndex(spnKindId,strTemp));

		    		// ROAD_TYPE "0" marks a highway report, as written by getContentValues; any
		    		// other value is treated as a city report.
		    		if (strType.equals("0")) {
		    			rdoRoad.setChecked(true);
		    			editKilS.setText(cursor.getString(cursor.getColumnIndex("KIL_S")));
		    			editKilE.setText(cursor.getString(cursor.getColumnIndex("KIL_E")));
		    			editSpeedS.setText(cursor.getString(cursor.getColumnIndex("SPEED_S")));
		    			editSpeedE.setText(cursor.getString(cursor.getColumnIndex("SPEED_E")));
		    			strTemp=cursor.getString(cursor.getColumnIndex("TR_CD"))+"."+cursor.getString(cursor.getColumnIndex("TR_NM"));		    		    						    				
			    		spnHTr.setSelection(getIndex(spnHTr,strTemp));
			    		
		    		} else {
		    			rdoCity.setChecked(true);
		    			editAddr1.setText(cursor.getString(cursor.getColumnIndex("ADDR1")));
		    			editWayTo1.setText(cursor.getString(cursor.getColumnIndex("WAY_TO1")));
		    			editAddr2.setText(cursor.getString(cursor.getColumnIndex("ADDR2")));
		    			editWayTo2.setText(cursor.getString(cursor.getColumnIndex("WAY_TO2")));
		    		}
		    		// The radio state is set before these calls because both read it: showHide
		    		// toggles the rows and loadHighway picks which list spnHArea gets.
		    		showHide();
		    		loadHighway();
		    		// Selected only after loadHighway, since loadHighway replaces spnHArea's
		    		// adapter and would discard an earlier selection.
		    		strTemp=cursor.getString(cursor.getColumnIndex("AREA_CD"))+"."+cursor.getString(cursor.getColumnIndex("AREA_NM"));		    		    				
		    		spnHArea.setSelection(getIndex(spnHArea,strTemp));
		    	}
		    	cursor.close();
		    }					
    	} else 
    		dialogMsg("資料庫不存在!!").show();    	
    }	
    
    /**
     * In city mode this lists the highwayCity codes, filtered by the city's name prefix. For
     * example, a city item "05.Sample" becomes "05@Sample", and split gives the filter " and CD_NM
     * LIKE 'Sample%'". Full-width spaces are removed first, so the placeholder item yields no
     * filter. In road mode the unfiltered highwayArea list is used.
     */
    private void loadHighway() {
    	String strTemp;
    	String strName="";
    	if (rdoCity.isChecked()) {
    		strTemp="highwayCity";	//縣市對應地區名	
    		strName=spnCity.getSelectedItem().toString().trim().replace("　", "");
   			if (!(strName.equals("")))
    			strName=" and CD_NM LIKE '"+strName.replace(".","@").split("@")[1]+"%'";

    	} else
    		strTemp="highwayArea";	    	    		
	    ArrayAdapter<String> cityList = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, PBS_UtilityLib.loadCdData(strTemp,strName));    
		cityList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spnHArea.setAdapter(cityList);    	   		
    }  

    /**
     * In city mode with a real city chosen, this looks up the first highwayCity code whose name
     * starts with the city name and selects it in spnHArea.
     */
    private void settingHArea() { //若選的是縣市，那要對應到公路地區
    	if (rdoCity.isChecked() && (!spnCity.getSelectedItem().toString().equals("　"))) {
	        String strTemp="SELECT CD,CD_NM FROM cdData where CD_TYPE = 'highwayCity' AND CD_NM like '"+spnCity.getSelectedItem().toString().replace(".","@").split("@")[1]+"%' ";
	    	Cursor cursor = PBS_SQLite.getData(strTemp);
			if (cursor != null) {
				if((cursor.getCount() > 0) && cursor.moveToFirst()) {
					spnHArea.setSelection(getIndex(spnHArea,cursor.getString(cursor.getColumnIndex("CD"))+"."+
							cursor.getString(cursor.getColumnIndex("CD_NM"))));	
				}
				cursor.close();
			}	
    	}
    }	  	    
    
    /**
     * Does the reverse of settingHArea. It takes the area name after the dot and cuts it at the
     * first "(", so "12.East(Coast)" gives "East". It then selects the city from the first
     * stationMap row whose name starts with that text.
     */
    private void settingHighway() { //若選的是縣市，由公路地區對應到縣市
    	if (rdoCity.isChecked() && (!spnHArea.getSelectedItem().toString().equals("　"))) {
    		String strTemp="SELECT CD,CD_NM FROM stationMap where CD_NM like '"+spnHArea.getSelectedItem().toString().replace(".","@").split("@")[1].replace("(", "@").split("@")[0]+"%' ";

	    	Cursor cursor = PBS_SQLite.getData(strTemp);
			if (cursor != null) {
				if((cursor.getCount() > 0) && cursor.moveToFirst()) {
					spnCity.setSelection(getIndex(spnCity,cursor.getString(cursor.getColumnIndex("CD"))+"."+
							cursor.getString(cursor.getColumnIndex("CD_NM"))));	
				}
				cursor.close();
			}	
    	} 	    
    }	    

    
    /**
     * Highway mode shows rows 4 to 8 and hides 9 to 12; city mode does the opposite, so exactly
     * one input group is visible at a time.
     */
    private void showHide() {
    	if (rdoRoad.isChecked()) {
    		LinearLayout4.setVisibility(View.VISIBLE);
    		LinearLayout5.setVisibility(View.VISIBLE);
    		LinearLayout6.setVisibility(View.VISIBLE);    		
    		LinearLayout7.setVisibility(View.VISIBLE);
    		LinearLayout8.setVisibility(View.VISIBLE);    		    		
    		LinearLayout9.setVisibility(View.GONE);
    		LinearLayout10.setVisibility(View.GONE);
    		LinearLayout11.setVisibility(View.GONE);    		
    		LinearLayout12.setVisibility(View.GONE); //公路    		    		
    	} else {
    		LinearLayout4.setVisibility(View.GONE);
    		LinearLayout5.setVisibility(View.GONE);
    		LinearLayout6.setVisibility(View.GONE);    		
    		LinearLayout7.setVisibility(View.GONE);
    		LinearLayout8.setVisibility(View.GONE);    		    		
    		LinearLayout9.setVisibility(View.VISIBLE);
    		LinearLayout10.setVisibility(View.VISIBLE);
    		LinearLayout11.setVisibility(View.VISIBLE);    		
    		LinearLayout12.setVisibility(View.VISIBLE);    		 //市區   		    		    		
    	}
    }	    

    /**
     * Serves both first setup and form reset. It rebinds every view, checks rdoRoad, clears the
     * text fields except editId and editType, and refills the spinners only when the database
     * exists.
     */
    private void loadData() {
		LinearLayout1=(LinearLayout) findViewById(R.id.LinearLayout1);
		LinearLayout4=(LinearLayout) findViewById(R.id.LinearLayout4);
		LinearLayout5=(LinearLayout) findViewById(R.id.LinearLayout5);
		LinearLayout6=(LinearLayout) findViewById(R.id.LinearLayout6);
		LinearLayout7=(LinearLayout) findViewById(R.id.LinearLayout7);
		LinearLayout8=(LinearLayout) findViewById(R.id.LinearLayout8);
		LinearLayout9=(LinearLayout) findViewById(R.id.LinearLayout9);
		LinearLayout10=(LinearLayout) findViewById(R.id.LinearLayout10);
		LinearLayout11=(LinearLayout) findViewById(R.id.LinearLayout11);
		LinearLayout12=(LinearLayout) findViewById(R.id.LinearLayout12);
		
		spnCity=(Spinner) findViewById(R.id.spnCity);
		spnHArea=(Spinner) findViewById(R.id.spnHArea);
		spnHTr=(Spinner) findViewById(R.id.spnHTr);
		spnAreaList=(Spinner) findViewById(R.id.spnAreaList);
		spnKind=(Spinner) findViewById(R.id.spnKind);
		spnLevel=(Spinner) findViewById(R.id.spnLevel);
		spnKindId=(Spinner) findViewById(R.id.spnKindId);
		
		butSave=(Button) findViewById(R.id.butSave);
		butUpload=(Button) findViewById(R.id.butUpload);
		butCancel=(Button) findViewById(R.id.butCancel);
		
		editId=(EditText) findViewById(R.id.editId);
		editType=(EditText) findViewById(R.id.editType);
		editRoadData=(EditText) findViewById(R.id.editRoadData);
		editSpeedE=(EditText) findViewById(R.id.editSpeedE);
		editSpeedS=(EditText) findViewById(R.id.editSpeedS);		
		editKilE=(EditText) findViewById(R.id.editKilE);
		editKilS=(EditText) findViewById(R.id.editKilS);				
		editAddr1=(EditText) findViewById(R.id.editAddr1);
		editWayTo1=(EditText) findViewById(R.id.editWayTo1);
		editAddr2=(EditText) findViewById(R.id.editAddr2);
		editWayTo2=(EditText) findViewById(R.id.editWayTo2);
		
		rdoRoad=((RadioButton) findViewById(R.id.rdoRoad));
    	rdoCity=((RadioButton) findViewById(R.id.rdoCity));
    	rdoRoad.setChecked(true);
    	// The button images are decoded again on each call and stored in the fields that onDestroy
    	// recycles.
    	saveBitmap=PBS_UtilityLib.readBitMap(this, R.drawable.pbs_save_btn);
    	uploadBitmap=PBS_UtilityLib.readBitMap(this, R.drawable.pbs_upload_btn);
    	cancleBitmap=PBS_UtilityLib.readBitMap(this, R.drawable.pbs_cancel_btn);
    	butSave.setBackgroundDrawable(new BitmapDrawable(saveBitmap));
    	butUpload.setBackgroundDrawable(new BitmapDrawable(uploadBitmap));
    	butCancel.setBackgroundDrawable(new BitmapDrawable(cancleBitmap));
    	
    	editRoadData.setText("");
    	editSpeedE.setText("");
    	editSpeedS.setText("");
    	editKilE.setText("");
    	editKilS.setText("");
	   	editAddr1.setText("");
    	editWayTo1.setText("");
    	editAddr2.setText("");
    	editWayTo2.setText("");

	    if (PBS_SQLite.checkDataBase()) {
	        //Spinner 方式繫結
	    	ArrayAdapter<String> cityList = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, PBS_UtilityLib.loadCdData("cityList",""));      
			cityList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    spnCity.setAdapter(cityList);	   
		    
	    	ArrayAdapter<String> highwayList = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, PBS_UtilityLib.loadCdData("highwayArea",""));      
			highwayList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    spnHArea.setAdapter(highwayList);	    
	   
	    	ArrayAdapter<String> areaList = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, PBS_UtilityLib.loadCdData("highwayTr",""));      
			areaList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    spnHTr.setAdapter(areaList);	
		    
	    	ArrayAdapter<String> areaList2 = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, PBS_UtilityLib.loadCdData("areaList",""));      
			areaList2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    spnAreaList.setAdapter(areaList2);	
		    
	    	ArrayAdapter<String> kindList = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, PBS_UtilityLib.loadCdData("eventKind",""));      
			kindList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    spnKind.setAdapter(kindList);		    
		    
	    	ArrayAdapter<String> levelList = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, PBS_UtilityLib.loadCdData("eventLevel",""));      
			levelList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    spnLevel.setAdapter(levelList);		    
		    
	    	ArrayAdapter<String> idList = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, PBS_UtilityLib.loadCdData("kindId",""));      
			idList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    spnKindId.setAdapter(idList);		    
		    	    
	       	// Called after spnCity gets its adapter, because city mode filters by the selected
	       	// city; in road mode it sets the full highwayArea list again.
	       	loadHighway();	       	

	    	showHide();
	    }
    	// Switching between road and city reloads the highway list for the new mode and swaps
    	// which input rows are visible.
    	View.OnClickListener listener = new View.OnClickListener() {
    		public void onClick(View v) {
        		loadHighway();
        		showHide();
    		}	
    	};

    	// Add Listener to the city list
    	spnCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    	    public void onItemSelected(AdapterView<?> a, View v, int position, long id) {
    	    	// For an ArrayAdapter the row id equals the position. The highway list is only
    	    	// reloaded when the chosen city differs from the position it was last loaded for.
    	    	if (intCitySelected!=id){
    	    		intCitySelected=(int) id;
    	    		loadHighway();
    	    	}	
    	    }
    	    public void onNothingSelected(AdapterView<?> arg0) {
    	    }       
    	});    	

    	rdoRoad.setOnClickListener(listener);
    	rdoCity.setOnClickListener(listener);        	    	
    	// Gives the focus to the container rather than to a text field.
    	LinearLayout1.setFocusable(true);
    	LinearLayout1.requestFocus();
    	LinearLayout1.setFocusableInTouchMode(true);
    }	

    /**
     * Sets the title and the bar buttons through the BaseActivity helpers, after registering this
     * activity as thisActivity.
     */
    private void initControls() {
		thisActivity = this;
		// 主旨
		setBarTitle(R.string.pbs_callInput);
		setLeftButton("行的安全",PBS_Mainsub.class);
		setRightButton(0,PBS_Main.class);
    }
    
	//自定義的對話窗
	public Dialog dialogMsg(String strMsg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Dialog));
		builder.setCancelable(false);
		builder.setTitle(R.string.pbs_callInput).setIcon(android.R.drawable.ic_dialog_info);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage(strMsg);
	    builder.setNegativeButton("關閉",         
	    new android.content.DialogInterface.OnClickListener()
	    {
			public void onClick(android.content.DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
	    return builder.create();
	}
	
	/**
	 * Validates only the inputs of the visible mode plus the shared fields. Each helper returns ""
	 * when its value passes, and each failure message is added on its own line.
	 */
	private String checkData() { 
		String strReturn="",strTemp;
		strTemp=PBS_UtilityLib.checkCombo(spnCity.getSelectedItem().toString(),true,"發生縣市");if (strTemp.trim().length() > 0) strReturn+=strTemp+"\n";
		strTemp=PBS_UtilityLib.checkCombo(spnHArea.getSelectedItem().toString(),true,"地區區分");if (strTemp.trim().length() > 0) strReturn+=strTemp+"\n";
		if (rdoRoad.isChecked()) {
			strTemp=PBS_UtilityLib.checkCombo(spnHTr.getSelectedItem().toString(),true,"國道方向");if (strTemp.trim().length() > 0) strReturn+=strTemp+"\n";
			strTemp=PBS_UtilityLib.checkInteger(editKilS.getText().toString(),false,"起點公里",10,1);if (strTemp.trim().length() > 0) strReturn+=strTemp+"\n";
			strTemp=PBS_UtilityLib.checkInteger(editKilE.getText().toString(),false,"終點公里",10,1);if (strTemp.trim().length() > 0) strReturn+=strTemp+"\n";
			strTemp=PBS_UtilityLib.checkInteger(editSpeedS.getText().toString(),false,"時速(起)",10,1);if (strTemp.trim().length() > 0) strReturn+=strTemp+"\n";
			strTemp=PBS_UtilityLib.checkInteger(editSpeedE.getText().toString(),false,"時速(迄)",10,1);if (strTemp.trim().length() > 0) strReturn+=strTemp+"\n";
		} else {
	  		strTemp=PBS_UtilityLib.checkLength(editAddr1.getText().toString(),true,"地址1",50);if (strTemp.trim().length() > 0) strReturn+=strTemp+"\n";
			strTemp=PBS_UtilityLib.checkLength(editWayTo1.getText().toString(),false,"往1",25);if (strTemp.trim().length() > 0) strReturn+=strTemp+"\n";
			strTemp=PBS_UtilityLib.checkLength(editAddr2.getText().toString(),false,"地址2",50);if (strTemp.trim().length() > 0) strReturn+=strTemp+"\n";
			strTemp=PBS_UtilityLib.checkLength(editWayTo2.getText().toString(),false,"往2",25);if (strTemp.trim().length() > 0) strReturn+=strTemp+"\n";
		}
  		strTemp=PBS_UtilityLib.checkLength(editRoadData.getText().toString(),true,"路況說明",50);if (strTemp.trim().length() > 0) strReturn+=strTemp+"\n";		
		strTemp=PBS_UtilityLib.checkCombo(spnAreaList.getSelectedItem().toString(),true,"路況區域");if (strTemp.trim().length() > 0) strReturn+=strTemp+"\n";
		strTemp=PBS_UtilityLib.checkCombo(spnKind.getSelectedItem().toString(),true,"路況類別");if (strTemp.trim().length() > 0) strReturn+=strTemp+"\n";
		strTemp=PBS_UtilityLib.checkCombo(spnLevel.getSelectedItem().toString(),true,"嚴重程度");if (strTemp.trim().length() > 0) strReturn+=strTemp+"\n";
		strTemp=PBS_UtilityLib.checkCombo(spnKindId.getSelectedItem().toString(),true,"分類編號");if (strTemp.trim().length() > 0) strReturn+=strTemp+"\n";

		return strReturn;
	}
	
    /**
     * Fills every code and name key with "" first, and LEVEL_CD with "0", so that the toString
     * calls and the parseInt in doUpload always find a value. A spinner left on "" or the
     * full-width placeholder keeps these defaults. For example, a level item "3.High" becomes
     * "3@High" and is stored as LEVEL_CD "3" and LEVEL_NM "High".
     */
    public ContentValues getContentValues() {
		ContentValues initialValues = new ContentValues();
		String strCity=spnCity.getSelectedItem().toString().replace(".","@");
		String strHArea=spnHArea.getSelectedItem().toString().replace(".","@");
		String strAreaList=spnAreaList.getSelectedItem().toString().replace(".","@");
		String strKind=spnKind.getSelectedItem().toString().replace(".","@");
		String strLevel=spnLevel.getSelectedItem().toString().replace(".","@");
		String strKindId=spnKindId.getSelectedItem().toString().replace(".","@");

		initialValues.put("CITY_NM","");
		initialValues.put("CITY_CD","");
		initialValues.put("AREA_NM","");
		initialValues.put("AREA_CD","");
		initialValues.put("ROAD_AREANM","");
		initialValues.put("ROAD_AREACD","");
		initialValues.put("ROAD_KINDNM","");
		initialValues.put("ROAD_KINDCD","");
		initialValues.put("LEVEL_NM","");
		initialValues.put("LEVEL_CD","0");
		initialValues.put("KIND_NM","");
		initialValues.put("KIND_CD","");
		initialValues.put("TR_NM","");
		initialValues.put("TR_CD","");
		if (!(strCity.equals("") || strCity.equals("　"))) {
			initialValues.put("CITY_NM", strCity.split("@")[1]); //縣市名稱
			initialValues.put("CITY_CD", strCity.split("@")[0]); //縣市CODE
		}
		if (!(strHArea.equals("") || strHArea.equals("　"))) {			
			initialValues.put("AREA_NM", strHArea.split("@")[1]); //公路地區名稱
			initialValues.put("AREA_CD", strHArea.split("@")[0]); //公路地區CODE
		}
		if (!(strAreaList.equals("") || strAreaList.equals("　"))) {						
			initialValues.put("ROAD_AREANM",strAreaList.split("@")[1]);  
			initialValues.put("ROAD_AREACD",strAreaList.split("@")[0]);
		}
		if (!(strKind.equals("") || strKind.equals("　"))) {						
			initialValues.put("ROAD_KINDNM",strKind.split("@")[1]);
			initialValues.put("ROAD_KINDCD",strKind.split("@")[0]);
		}
		if (!(strLevel.equals("") || strLevel.equals("　"))) {						
			initialValues.put("LEVEL_NM",strLevel.split("@")[1]);  
			initialValues.put("LEVEL_CD",strLevel.split("@")[0]);
		}
		if (!(strKindId.equals("") || strKindId.equals("　"))) {						
			initialValues.put("KIND_NM",strKindId.split("@")[1]);  
			initialValues.put("KIND_CD",strKindId.split("@")[0]);  
		}
		initialValues.put("ROAD_DTL",editRoadData.getText().toString());
		initialValues.put("ROAD_TYPE",rdoRoad.isChecked() ? "0" : "1");  //0:公路 1:市區
		initialValues.put("KIL_S",editKilS.getText().toString());
		initialValues.put("KIL_E",editKilE.getText().toString());
		initialValues.put("SPEED_S",editSpeedS.getText().toString());
		initialValues.put("SPEED_E",editSpeedE.getText().toString());
		initialValues.put("ADDR1",editAddr1.getText().toString());
		initialValues.put("WAY_TO1",editWayTo1.getText().toString());
		initialValues.put("ADDR2",editAddr2.getText().toString());
		initialValues.put("WAY_TO2",editWayTo2.getText().toString());
		initialValues.put("WAY_FROM1","");
		initialValues.put("WAY_FROM2","");
		initialValues.put("STATUS","1");
		initialValues.put("TABLE_TYPE","call");      //紀錄來源
		initialValues.put("UPD_DT",PBS_UtilityLib.getCurrEDate());  //更新日期         
		initialValues.put("UPD_TM", PBS_UtilityLib.getCurrTime()); //更新時間	
    	// Looks up the station by city code. When no row matches, the STATION keys stay absent,
    	// which is why doUpload checks getAsString for null.
    	String strTemp="SELECT STATIONR_CD,STATIONR_NM FROM stationMap where CD = '"+strCity.split("@")[0]+"'";
    	Cursor cursor = PBS_SQLite.getData(strTemp);
		if (cursor != null) {
			if((cursor.getCount() > 0) && cursor.moveToFirst()) {
				initialValues.put("STATION_NM", cursor.getString(cursor.getColumnIndex("STATIONR_NM")));
				initialValues.put("STATION_CD", cursor.getString(cursor.getColumnIndex("STATIONR_CD")));
			}
			cursor.close();
		}			
		// Direction values are stored only for highway reports; the length check skips the
		// single-character placeholder item.
		if (rdoRoad.isChecked()) {
			strTemp=spnHTr.getSelectedItem().toString().replace(".","@");			
			if (strTemp.length() > 1) {			
				initialValues.put("TR_NM",strTemp.split("@")[1]);  
				initialValues.put("TR_CD",strTemp.split("@")[0]);
			} 
		}			
		return initialValues;
    }      
    
    /**
     * Inserts the row, or updates the one named by editId, and returns the message to show.
     * Callers on the UI thread and the worker thread both use it.
     */
    public String doSave() {
		// 將資料更新到使用者資料表中，傳回處理結果訊息
		String strcde,strInsId;
		// Holds the result of update or insert: -1 on failure, otherwise the affected row count or
		// the new row id.
		long intInsque;
		if (PBS_SQLite.checkDataBase()) {
			SQLiteDatabase db=PBS_SQLite.writeableDB();
			intInsque=0;
	    	strInsId=editId.getText().toString().trim();
	    	// When editId is empty the row is inserted; insert gives -1 on failure like update.
	    	if (!strInsId.equals(""))
	    		intInsque=db.update("ROAD_INPUT", getContentValues(), "_ID=?", new String[]{strInsId});
	    	else
	    		intInsque=db.insert("ROAD_INPUT", null, getContentValues());
			if(intInsque == -1) {
				strcde = "儲存失敗";	    	
			} else{
				// doSave also runs on the upload worker thread, so the view change is posted to
				// the UI thread. Setting editId non-empty sends later saves down the update
				// branch.
				runOnUiThread(new Runnable() { //Android UI Thread
				    public void run() {	
				    	    editId.setText("1");		    			    	
				    	}
				}); 				
		    	// COUNT_ROAD '1' records that a draft is stored; doDelete sets it back to '0'.
		    	db.execSQL("update DATA_STATUS set COUNT_ROAD='1' where _ID=0");
				strcde = "儲存成功";	    	    
			}
		} else
			strcde = "資料庫不存在";			
		return strcde;
    }
    
	// 處理資料上傳
	public void doUpload() 	{
		
		ContentValues cont=getContentValues();  
		String changedID="";
		Gson gson = new Gson();
		String json;
		
		// SDK versions above 28 use Settings.Secure.ANDROID_ID. Older versions use the telephony
		// device id and fall back to ANDROID_ID when that is null.
		if (android.os.Build.VERSION.SDK_INT > 28) {
			// Android 10 以上
			try {
				changedID=Settings.Secure.getString(this.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
			} catch (Exception e) {
				changedID="";
			}			
		} else {
			TelephonyManager tManager=(TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);			
			if (tManager.getDeviceId()!=null)
				changedID=tManager.getDeviceId();	
			else
				changedID=Settings.Secure.getString(this.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		}

		
		// Arguments are positional and must match the PBS_CallInputData constructor order.
		// LEVEL_CD is parsed as an int, so a non-numeric level code throws here, before the
		// progress dialog appears.
		PBS_CallInputData cidata = new PBS_CallInputData(cont.get("AREA_CD").toString(),cont.get("TR_NM").toString(),
				cont.get("ROAD_AREACD").toString(),cont.get("ROAD_KINDCD").toString(),Integer.parseInt(cont.get("LEVEL_CD").toString()),
				cont.get("KIND_CD").toString(),cont.get("KIL_S").toString(),cont.get("KIL_E").toString(),cont.get("SPEED_S").toString(),
				cont.get("SPEED_E").toString(),cont.get("ROAD_DTL").toString(),cont.get("ADDR1").toString(),cont.get("ADDR2").toString(),
				cont.get("WAY_FROM1").toString(),cont.get("WAY_TO1").toString(),cont.get("WAY_FROM2").toString(),cont.get("WAY_TO2").toString(),
				1,cont.get("TABLE_TYPE").toString(),(cont.getAsString("STATION_CD")==null ? "" : cont.getAsString("STATION_CD")),changedID);	                
		json=gson.toJson(cidata);

		// The progress dialog is indeterminate and not cancelable, so it blocks input until the
		// worker dismisses it.
		proDialog = ProgressDialog.show(this,"請稍候", "資料處理中...",true,false);
		try {				
			Thread thread =new Thread(new sendPostRunnable(json));				
			thread.start();			
        } catch(Exception e) {			
        	// This catch only covers creating and starting the thread; errors during the upload
        	// are handled inside sendPostRunnable.
        	mHandler.obtainMessage(MSG_FAILURE, "查詢失敗!!").sendToTarget();
            e.printStackTrace();
        } 			
	}
		
	// 在背景執行緒上傳資料
	class sendPostRunnable implements Runnable {
		String strJson="";		
		public sendPostRunnable(String json) {
			strJson=json;
		}

		@Override
		public void run() {
			String strReturn,strTemp="";
			Resources res=getResources(); 
			try {		
				ConnectivityManager conMgr= (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);				
				strReturn = PBS_UtilityLib.sendPostDataToInternet(strJson,"roadData",conMgr);
				// A response starting with "200" counts as success. The stored draft is then
				// deleted only if editId shows one exists.
				if (strReturn != null && strReturn.startsWith("200")) {
					strTemp=editId.getText().toString().trim();
					if (!strTemp.equals(""))
						doDelete();											
					mHandler.obtainMessage(MSG_SUCCESS,res.getString(R.string.pbs_UploadSuccess)).sendToTarget();										    					
				} else {
					// On any non-success response the form is first saved locally, and then a
					// message is chosen by substring. The checks run in order, "disConnected",
					// then "Timeout", then "fail", and anything else is reported as a server
					// error.
					strTemp=doSave();
					if (strReturn==null)
						mHandler.obtainMessage(MSG_FAILURE, res.getString(R.string.pbs_ErrorServer)).sendToTarget();
					else if(strReturn.indexOf("disConnected") !=-1)											
						mHandler.obtainMessage(MSG_FAILURE, res.getString(R.string.pbs_ErrorConnect)).sendToTarget();
					else if(strReturn.indexOf("Timeout") !=-1)	
						mHandler.obtainMessage(MSG_FAILURE, res.getString(R.string.pbs_ErrorOverTime)).sendToTarget();
					else if(strReturn.indexOf("fail") !=-1)	
						mHandler.obtainMessage(MSG_FAILURE, res.getString(R.string.pbs_UploadFail)).sendToTarget();
					else
						mHandler.obtainMessage(MSG_FAILURE, res.getString(R.string.pbs_ErrorServer)).sendToTarget();
				}	
			} catch (Exception e) {
				// For exceptions, the message is chosen by whether the exception text contains
				// "Timeout"; every other case is reported as an upload failure.
				if (e.toString().contains("Timeout"))
					mHandler.obtainMessage(MSG_FAILURE, res.getString(R.string.pbs_ErrorOverTime)).sendToTarget();
				else 	
					mHandler.obtainMessage(MSG_FAILURE, res.getString(R.string.pbs_UploadFail)).sendToTarget();					
				e.printStackTrace();					
			}
		    finally {			    	
		    	// Runs on every path, so the dialog from doUpload is always closed.
		    	proDialog.dismiss();				    
			}	
		}	
	}	
	
	/**
	 * Compares each adapter item to myString and returns the last matching position. It returns 0
	 * when nothing matches, which lands on the first item.
	 */
	private int getIndex(Spinner spinner, String myString)	{
		int index = 0;
		for (int i=0;i<spinner.getCount();i++)
			if (spinner.getItemAtPosition(i).equals(myString))
				index = i;
		return index;
	}	

	// 關閉輸入法
	public void closekeyboard()  {
		// Hides the soft keyboard only when some view in the window has focus, because the window
		// token comes from that view.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// 隱藏軟體鍵盤
		if (this.getWindow().getCurrentFocus()!=null)
			imm.hideSoftInputFromWindow(this.getWindow().getCurrentFocus().getWindowToken(),0);
	}	  
    
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() 	{
        super.onResume();
		// Asks the VM to collect garbage each time the screen resumes.
		System.gc();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}	
	
	@Override
	protected void onDestroy() 	{
		super.onDestroy();
		// Each bitmap is recycled at most once, because of the isRecycled check, and its field is
		// set to null afterwards.
		if (bgBitmap != null && !bgBitmap.isRecycled()) 	{
			bgBitmap.recycle();	
			bgBitmap = null;
		}
		if (saveBitmap != null && !saveBitmap.isRecycled()) 	{
			saveBitmap.recycle();	
			saveBitmap = null;
		}  	
		if (uploadBitmap != null && !uploadBitmap.isRecycled())	{
			uploadBitmap.recycle();  
			uploadBitmap = null;   			
		}
		if (cancleBitmap != null && !cancleBitmap.isRecycled()) {
			cancleBitmap.recycle();				
			cancleBitmap = null;	
		}
		finish();	
		System.gc();
	}	
}
