/*
 * Lets the user search lost-and-found notices by an item class picked from a spinner and a
 * start/end date range, or open an external notice page in a browser after a confirmation dialog.
 * The search button validates input with checkData, builds a query string, checks connectivity and
 * then fetches results on a worker thread through PBS_UtilityLib.getDataFromInternet. The worker
 * never touches views; it sends MSG_SUCCESS with the result list or MSG_FAILURE with a message to
 * mHandler, which runs on the main thread and either opens PBS_SearchResult or shows a toast. The
 * three decoded bitmaps are kept in fields so onDestroy can recycle them.
 */
package com.rendanix.pbs;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.activities.BaseActivity;

public class PBS_SearchLost  extends BaseActivity {
	TextView txtMsgSer, txtLostNm1, txtDT, txtDTE;
	EditText editDTS, editDTE;
	Spinner spnLost;
	Button butSearch, butHome;
	Intent myIntent;
	LinearLayout LinearLayout1;
	private ScrollView mScrollView;
	Uri uri;
	Bitmap bgBitmap, searchBitmap, homeBitmap;
	/**
	 * Written by the search worker thread; the same list is also sent in the MSG_SUCCESS message,
	 * and the handler reads it from there.
	 */
	ArrayList<HashMap<String, Object>> templist = null;
	
	/**
	 * Values for mHandler's what field: MSG_SUCCESS carries the result list, and MSG_FAILURE
	 * carries a String to show as a toast.
	 */
	private static final int MSG_SUCCESS = 0;
	private static final int MSG_FAILURE = 1;
	
	protected static final int REFRESH_DATA = 0x00000001;  	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//set the format of titile bar
		boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// The custom title request just above must come before setContentView, and the title
		// layout is installed only if that request was granted.
		setContentView(R.layout.pbs_searchlost_main);
		
		if (customTitleSupported) {		    
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.maintitlebar);
	    }
		mScrollView = (ScrollView) findViewById(R.id.scrollableContents);
		// Kept in a field rather than only wrapped in a drawable so onDestroy can recycle it.
		bgBitmap = PBS_UtilityLib.readBitMap(this, R.drawable.pbs_bg_input);
		/*分別設定背景與邊框*/
		mScrollView.setBackgroundDrawable(new BitmapDrawable(bgBitmap));
		// The form layout is inflated straight into the scroll view, so the findViewById calls
		// below only find their views after this line.
		getLayoutInflater().inflate(R.layout.pbs_searchlost, mScrollView);
				
		//取得各控制項
		txtMsgSer = (TextView) findViewById(R.id.txtMsgSer);
		txtLostNm1 = (TextView) findViewById(R.id.txtLostNm1);
		txtDT = (TextView) findViewById(R.id.txtDT);
		txtDTE = (TextView) findViewById(R.id.txtDTE);
		spnLost = (Spinner) findViewById(R.id.spnLost);
		butSearch = (Button) findViewById(R.id.butSearch);
		butHome = (Button) findViewById(R.id.butHome);
		editDTS = (EditText) findViewById(R.id.editDTS);
		editDTE = (EditText) findViewById(R.id.editDtE); 	
		LinearLayout1 = (LinearLayout) findViewById(R.id.LinearLayout1);
		
		//運用純圖像背景
		butSearch.setBackgroundResource(R.drawable.pbs_find_btn);
		butHome.setBackgroundResource(R.drawable.pbs_home_btn);
		setTextSize(PBS_UtilityLib.screenText);
		// The button images are decoded again as bitmaps and replace the resource backgrounds set
		// just above; keeping the references lets onDestroy recycle them.
		searchBitmap = PBS_UtilityLib.readBitMap(this, R.drawable.pbs_find_btn);
		homeBitmap  = PBS_UtilityLib.readBitMap(this, R.drawable.pbs_home_btn);
		butSearch.setBackgroundDrawable(new BitmapDrawable(searchBitmap));
		butHome.setBackgroundDrawable(new BitmapDrawable(homeBitmap));
		
        //取得下拉選單所選物品類別
		ArrayAdapter<String> spinnerArrayAdapter = null;
		// Spinner entries come from loadCdData for the articlefound code set; checkData and the
		// search click treat an entry equal to a single ideographic space as no class chosen.
		spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, PBS_UtilityLib.loadCdData("articlefound", ""));
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);		
		spnLost.setAdapter(spinnerArrayAdapter);
		
		
		//查詢網址資訊
		butHome.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
				closekeyboard();
				AlertDialog.Builder dialog = new AlertDialog.Builder(PBS_SearchLost.this);
				dialog.setTitle(R.string.pbs_lostSearch).
					   setMessage("將開啟 內政部警政署「拾得遺失物網路公告」查詢作業");			
		   
				// Cancel has no action of its own; the dialog just closes.
				dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								public void onClick(
								DialogInterface dialog, int which) {
							}
					}) ;   
				dialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
								public void onClick(
								DialogInterface dialog, int which) {
									// Confirm hands the page to the system with ACTION_VIEW, so
									// whichever browser handles the URI opens it.
									uri = Uri.parse("http://eli.prisalin.gov.tw/NPA97-217Client/");									
									myIntent = new Intent(Intent.ACTION_VIEW, uri);
									startActivity(myIntent);					// 開啟自訂意圖							 					
							}
					});
		
				AlertDialog alg=dialog.create();
				alg.show();
				dialog=null;
				alg=null;
				
			}
		});			
	    //連接server傳資料
		butSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					final String para;
					String sClsNo,sDateB,sDateE,strErr="";
					final Resources res = getResources();
					//關閉鍵盤
					closekeyboard();
					//判斷是否有需要輸入卻沒輸入或輸入中有錯誤的地方
					strErr = checkData();
					// An empty string from checkData means the input passed; otherwise the
					// combined error text goes through mHandler as a MSG_FAILURE toast.
					if (strErr.length() == 0) {
						sClsNo = spnLost.getSelectedItem().toString().trim();
						// Only the text before the first period or @ is sent: an entry such as
						// "12.Wallet" becomes "12@Wallet" and split gives "12" at index
						// MSG_SUCCESS, which is 0. The blank entry sends an empty clsNo.
						sClsNo = sClsNo.replace(".", "@");
						if (!sClsNo.equals("\u3000"))
							sClsNo = sClsNo.split("@")[MSG_SUCCESS];
						else
							sClsNo = "";
						// para becomes a query string such as clsNo=12&dateB=...&dateE=...; it is
						// final so the worker thread can capture it.
						sDateB = editDTS.getText().toString();
						sDateE = editDTE.getText().toString();						
						//準備要上傳Server的資料
						para =  "clsNo=" + sClsNo + "&dateB=" + sDateB + "&dateE=" + sDateE;
						
						//取得網路服務的連線管理器,判斷目前手機網路狀態							
						ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);						
												
						//若與網路連線狀態良好才進行連接
						if (PBS_UtilityLib.checkConnection(cm)) {								
							//第三個參數值為‘true’代表此進度框為不定型(旋轉箭頭)，為‘false’表示此進度框有進度框為制
							final ProgressDialog proDialog = ProgressDialog.show(PBS_SearchLost.this,
							"請稍候", "資料處理中...", true, false);									
							// The network call runs off the main thread; the progress dialog is
							// indeterminate and not cancelable, so it stays until the finally
							// block dismisses it.
							new Thread(new Runnable() { //執行緒內部不可直接執行Toast.makeText
								@SuppressWarnings("unchecked")
								public void run() {
									try {
									
										// A null return is reported as a server error and an empty
										// list as no data; only a non-empty list reaches
										// PBS_SearchResult.
										templist = PBS_UtilityLib.getDataFromInternet(para, "articlefound");
										
										//判斷回傳資料是否為空,來選擇要顯示的訊息
										if (templist == null)    //查詢資料為空
											mHandler.obtainMessage(MSG_FAILURE, res.getString(R.string.pbs_ErrorServer)).sendToTarget();										 									
										else if (templist.isEmpty()) //查詢資料無資料
											mHandler.obtainMessage(MSG_FAILURE, res.getString(R.string.pbs_ErrorNoData)).sendToTarget();							
										else										
											mHandler.obtainMessage(MSG_SUCCESS, templist).sendToTarget();																		
										
									} catch (Exception e) {
										// A timeout is recognised only by the word Timeout in the
										// exception's string form; any other exception gives the
										// generic failure toast.
										if (e.toString().contains("Timeout"))    //判斷Timeout
											mHandler.obtainMessage(MSG_FAILURE, res.getString(R.string.pbs_ErrorOverTime)).sendToTarget();
										else
											mHandler.obtainMessage(MSG_FAILURE, "查詢失敗!!").sendToTarget();
										e.printStackTrace();
									} finally {
										// Dismissal is posted to the same handler after the result
										// message, so it runs on the main thread after that
										// message is handled; the catch covers a window that is
										// already gone.
										mHandler.post(new Runnable() {
											public void run() {
												try {
													proDialog.dismiss();
												} catch (IllegalArgumentException e) {
													// The activity window is already gone.
												}
											}
										});
									}
								}
							}).start();
						} else {
							// Without a connection no thread is started and no progress dialog is
							// shown.
							Toast.makeText(PBS_SearchLost.this, R.string.pbs_ErrorConnect,
							Toast.LENGTH_LONG).show();
						}
					} else 
						mHandler.obtainMessage(MSG_FAILURE, strErr).sendToTarget();
						
		         }
		      }
		    );				  
		     _initControls();
	    }
	
	/**
	 * Applies the shared screenText size to the labels and both date fields; the spinner and
	 * buttons keep their own sizes.
	 */
	private void setTextSize(int textSize) {
		txtMsgSer.setTextSize(textSize);
		txtLostNm1.setTextSize(textSize);
		txtDT.setTextSize(textSize);
		txtDTE.setTextSize(textSize);
		editDTS.setTextSize(textSize);
		editDTE.setTextSize(textSize);
    }
	
	/**
	 * Sets up the BaseActivity title bar: both side buttons lead to PBS_Main, and the right one
	 * uses label resource 0.
	 */
	private void _initControls() {
		
		thisActivity = this;
		setBarTitle(R.string.pbs_lostSearch);
		setLeftButton(R.string.pbs_app_name, PBS_Main.class);
		setRightButton(0, PBS_Main.class);
	}
	/**
	 * function:	檢查物品類別及公告日期
	 * @return	error message	
	 */
	private String checkData() {
		// Returns an empty string when the input is acceptable. If the class is blank and both
		// dates are empty, only the fill-in-at-least-one message is returned; otherwise each
		// non-blank message from checkCombo and checkDateInterval is appended with a trailing
		// newline, so both problems are reported together.
		String errorster = "", cls = spnLost.getSelectedItem().toString().trim(), dte = editDTE
				.getText().toString().trim(), dts = editDTS.getText().toString()
				.trim();
		if (cls.equals("\u3000") && dts.length() == 0
				&& dte.length() == 0)
			errorster = "必須至少輸入其中一個欄位！";
		else {			
			String checkClsMsg1 = PBS_UtilityLib.checkCombo(
					spnLost.getSelectedItem().toString(), false, "物品類別");
			if (checkClsMsg1.trim().length() > 0)
				errorster = checkClsMsg1 + "\n";
			String checkDateMsg = PBS_UtilityLib.checkDateInterval(dts,dte,"公告日期");
			if (checkDateMsg.trim().length() > 0)
				errorster += checkDateMsg + "\n";
		}
		return errorster;
	}
	
	//建立一個Handler事件，用來顯示執行緒所回傳的資料	
	private Handler mHandler = new Handler() {
		// Created as a field initializer on the main thread, so it is bound to the main looper and
		// may touch views; both the worker thread and the validation path deliver messages here.
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {						
      	switch (msg.what) {
      		case MSG_SUCCESS:
      				PBS_SQLite.closeDB();
      				myIntent = new Intent(PBS_SearchLost.this, PBS_SearchResult.class);
      				// Sent as a Serializable extra under the key templist, which PBS_SearchResult
      				// reads back with the same key.
      				myIntent.putExtra("templist", (ArrayList<HashMap<String, Object>>) msg.obj);      							
      				startActivityForResult(myIntent, 0);
      		break;
 
				case MSG_FAILURE:
						Toast.makeText(PBS_SearchLost.this, (String) msg.obj,
						Toast.LENGTH_LONG).show();
				break;
      	}
      }
	};
        
    /**
	 * function:關閉鍵盤
	 */			 
	public void closekeyboard() {
		InputMethodManager immgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    	// getCurrentFocus is null when no view has focus, so the window token is fetched only when
    	// one exists.
    	if (this.getWindow().getCurrentFocus() != null)	    	     	
    		immgr.hideSoftInputFromWindow(this.getWindow().getCurrentFocus().getWindowToken(), 0);
	}	      	      
     //測試 Activity LifeCycle
	 @Override
	 protected void onStart() {
	     super.onStart();	     
	     // The activity is about to become visible.
	 }
	 
	 @Override
	 protected void onResume() {
	     super.onResume();
	     // The activity has become visible (it is now "resumed").
	 }
	
	 @Override
	 protected void onPause() {
	     super.onPause();
	     // Another activity is taking focus (this activity is about to be "paused").	     
	     System.gc();
	 }
	
	 @Override
	 protected void onStop() {
	     super.onStop();
	     // The activity is no longer visible (it is now "stopped")
	 }
	 
	 @Override
	 protected void onDestroy() {		 
	    super.onDestroy();
	    // Each bitmap is recycled only if present and not already recycled, then its field is
	    // cleared, so a repeat pass does nothing more.
	    if(bgBitmap != null && !bgBitmap.isRecycled()){
            bgBitmap.recycle();
            bgBitmap = null;
        }
	    if(searchBitmap != null && !searchBitmap.isRecycled()){
	    	searchBitmap.recycle();
	    	searchBitmap = null;
        }
	    if(homeBitmap != null && !homeBitmap.isRecycled()){
            homeBitmap.recycle();
	        homeBitmap = null;
	    }
	    // Detaches the backgrounds so the views stop referencing drawables built from the recycled
	    // bitmaps.
	    mScrollView.setBackgroundDrawable(null); 
	    butSearch.setBackgroundDrawable(null);
	    butHome.setBackgroundDrawable(null);
		finish();
		System.gc();
	 }
	
	public static class PlaceholderFragment extends Fragment {
		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Inflates without attaching, because the fragment manager adds the returned view to
			// the container itself.
			View rootView = inflater.inflate(R.layout.fragment_main, container,
					false);
			return rootView;
		}
	}
	
}
