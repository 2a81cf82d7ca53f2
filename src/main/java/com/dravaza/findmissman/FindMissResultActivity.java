/*
 * Shows the result of a missing-person match whose data arrives in the launching Intent's extras.
 * initialUI reads those extras and fills up to two police-station slots from a JSON array. It then
 * either starts GetMissImageAsyncTask to download the matched photo (when IsMiss is "S") or shows
 * a not-missing message. The progress dialog opened first is dismissed when the download ends, or
 * at once when there is nothing to fetch. MissPic is written by the background task, shown in
 * onPostExecute and recycled in onDestroy. One click listener routes the map, call and back
 * buttons, and the 110 image confirms before sending a GPS report and opening the dialer.
 */
package com.dravaza.findmissman;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONException;

import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.activities.BaseActivity;

import utility.dataprocess.SendGPSDataWS;

public class FindMissResultActivity extends BaseActivity
{
	private static String TAG = "FindMissResultActivity ";
	private Intent intent;
	private Bundle bundle;
	private String ImageUrl;
	private String IsMiss;
	private String PoliceAddress1;
	private String PoliceUnit1;
	private String PoliceLat1;
	private String PoliceLong1;
	private String PolicePhoneNum1;
	private String PoliceAddress2;
	private String PoliceUnit2;
	private String PoliceLat2;
	private String PoliceLong2;
	private String PolicePhoneNum2;
	private ImageView faceImage;
	private TextView ImageDetail;
	private Button logoutButton;
	private TextView PoliceName1;
	private TextView PoliceName2;
	private Button PoliceMap1;
	private Button PoliceMap2;
	private Button PolicePhone1;
	private Button PolicePhone2;
	private TextView ResultWord;
	private TextView ResultDetail;
	/**
	 * Set on the background thread in doInBackground, read on the main thread in onPostExecute,
	 * and recycled in onDestroy; it stays null when the download fails.
	 */
	private Bitmap MissPic = null;
	/**
	 * Shown at the start of initialUI; each branch of the IsMiss check ends up dismissing it,
	 * either directly or in onPostExecute.
	 */
	ProgressDialog dialog;
	private ImageView btn110 = null;  //電話報案
	private AlertDialog dialogDial110; //電話報案

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        // Window features must be requested before setContentView adds content, so this call has
        // to stay ahead of it.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_miss_result);
        
		try
		{
			// The catch only logs, so on failure the screen keeps whatever initialUI had set
			// before the exception.
			initialUI();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	private void initialUI() throws JSONException
	{
        dialog = new ProgressDialog(this);
        dialog.setMessage("讀取中請稍候");
        dialog.show();
		faceImage = (ImageView) findViewById(R.id.faceImage);
		faceImage.setOnClickListener(onClickListener);
		ImageDetail = (TextView) findViewById(R.id.ImageDetail);
		logoutButton = (Button) findViewById(R.id.logoutButton);
		logoutButton.setOnClickListener(onClickListener);
		PoliceMap1 = (Button) findViewById(R.id.PoliceMap1);
		PoliceMap1.setOnClickListener(onClickListener);
		PoliceMap2 = (Button) findViewById(R.id.PoliceMap2);
		PoliceMap2.setOnClickListener(onClickListener);
		PolicePhone1 = (Button) findViewById(R.id.PolicePhone1);
		PolicePhone1.setOnClickListener(onClickListener);
		PolicePhone2 = (Button) findViewById(R.id.PolicePhone2);
		PolicePhone2.setOnClickListener(onClickListener);
		PoliceName1 = (TextView) findViewById(R.id.PoliceName1);
		PoliceName2 = (TextView) findViewById(R.id.PoliceName2);
		ResultWord = (TextView) findViewById(R.id.ResultWord);
		ResultDetail = (TextView) findViewById(R.id.ResultDetail);

		btn110 = (ImageView) findViewById(R.id.onCall110View);
		// Kept hidden unless the result is a match ("S"), so the 110 report option appears only
		// for matched persons.
		btn110.setVisibility(View.INVISIBLE);

		intent = this.getIntent();
		bundle = intent.getExtras();
		// ImageUrl and IsMiss have no default and are used with equals below, so the caller must
		// supply both extras and a non-null bundle.
		ImageUrl = bundle.getString("ImageUrl");
		IsMiss = bundle.getString("IsMiss");
		// Defaulting to "" makes a missing extra take the same no-location path as an empty one.
		String temp = bundle.getString("PoliceAddress","");
		if(!temp.equals("")) {
			try {
				JSONArray obj = new JSONArray(temp);
				// Only the first two array entries fill the two police slots, and later entries are
				// ignored. If there is only one entry, the second slot is hidden below.
				for(int i = 0;i<obj.length();i++) {
					if(i == 0) {
						// Each entry needs the ADDRESS, LATITUDE, LONGITUDE, PHONE and UNIT keys. A
						// missing key throws JSONException, caught below.
						PoliceAddress1 = obj.getJSONObject(i).getString("ADDRESS");
						PoliceLat1 = obj.getJSONObject(i).getString("LATITUDE");
						PoliceLong1 = obj.getJSONObject(i).getString("LONGITUDE");
						PolicePhoneNum1 = obj.getJSONObject(i).getString("PHONE");
						PoliceUnit1 = obj.getJSONObject(i).getString("UNIT");
						PoliceName1.setText(PoliceUnit1);
						PolicePhone1.setText(PolicePhoneNum1);
					}
					if(i == 1) {
						PoliceAddress2 = obj.getJSONObject(i).getString("ADDRESS");
						PoliceLat2 = obj.getJSONObject(i).getString("LATITUDE");
						PoliceLong2 = obj.getJSONObject(i).getString("LONGITUDE");
						PolicePhoneNum2 = obj.getJSONObject(i).getString("PHONE");
						PoliceUnit2 = obj.getJSONObject(i).getString("UNIT");
						PoliceName2.setText(PoliceUnit2);
						PolicePhone2.setText(PolicePhoneNum2);
					}
				}
				// With one entry, slot two keeps no data, so its name, phone and map views are
				// removed. An empty array "[]" also lands here but does not reach the no-location
				// message, because temp is not "".
				if (obj.length() < 2) {
					PoliceName2.setVisibility(View.GONE);
					PolicePhone2.setVisibility(View.GONE);
					PoliceMap2.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				// A malformed list or an entry without one of the keys shows as no location.
				e.printStackTrace();
				// Resetting temp sends control into the no-location branch below, which overwrites
				// any slot-one text already set from a partly read entry.
				temp = "";
			}
		}
		// Reached when the extra is missing, empty or unparsable. Only the first name view stays,
		// showing the advice to dial 110, and every phone and map button is hidden.
		if (temp.equals("")) {
			PoliceName1.setText("取無定位資料，若有需要請撥110取得協助");
			PolicePhone1.setVisibility(View.GONE);
			PoliceName2.setVisibility(View.GONE);
			PolicePhone2.setVisibility(View.GONE);
			PoliceMap2.setVisibility(View.GONE);
			PoliceMap1.setVisibility(View.GONE);
		}

		if (IsMiss.equals("S")) {
			// An empty URL skips the download. The ImageDetail text stays visible in place of a
			// photo, and the dialog closes here because no task will close it.
			if (!ImageUrl.equals("")) {
				GetMissImageAsyncTask mGetMissImageAsyncTask = new GetMissImageAsyncTask();
				mGetMissImageAsyncTask.execute(ImageUrl);
			} else {
				ImageDetail.setVisibility(View.VISIBLE);
				dialog.dismiss();
			}
			btn110.setVisibility(View.VISIBLE);
		}
		else {
			ResultWord.setText("比對後非失蹤人口");
			ResultDetail.setText("若有問題，請洽鄰近警察機關請求協助");
			dialog.dismiss();
		}
			

	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the activity closes only when "是" is chosen in
		// the dialog; "否" just dismisses it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(FindMissResultActivity.this)
    		.setTitle("返回")
    		.setMessage("你確定要返回？")
    		.setPositiveButton("是", new DialogInterface.OnClickListener(){
    			@Override
    			public void onClick(DialogInterface dialog, int which)
    			{
    				finish();
    			}
    			})
    			.setNegativeButton("否", new DialogInterface.OnClickListener(){
    				@Override
    				public void onClick(DialogInterface dialog, int which)
    				{
    				}
    			})
    			.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	private View.OnClickListener onClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.PoliceMap1:
					// The query is "q=" followed by the latitude and longitude strings exactly as
					// received, joined by a comma.
					String strUri1 = "http://maps.google.com/maps?q=" + PoliceLat1 + "," + PoliceLong1;     
					Intent intent1 = new Intent(android.content.Intent.ACTION_VIEW,   
					Uri.parse(strUri1));     
					startActivity(intent1);
                    break;
				case R.id.PoliceMap2:
					String strUri2 = "http://maps.google.com/maps?q=" + PoliceLat2 + "," + PoliceLong2;     
					Intent intent2 = new Intent(android.content.Intent.ACTION_VIEW,   
					Uri.parse(strUri2));     
					// Pinning the class makes the second map button open only that maps app, while
					// the first leaves the choice of viewer to the system.
					intent2.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");       
					startActivity(intent2);
					
                    break;
				case R.id.PolicePhone1:
					// ACTION_CALL places the call immediately without a dialer step, which needs
					// the CALL_PHONE permission; the number text from the JSON is used unchanged.
					Intent mIntent = new Intent(Intent.ACTION_CALL);
					mIntent.setData(Uri.parse("tel:" + PolicePhoneNum1));
					startActivity(mIntent);
                    break;
				case R.id.PolicePhone2:
					Intent mIntent1 = new Intent(Intent.ACTION_CALL);
					mIntent1.setData(Uri.parse("tel:" + PolicePhoneNum2));
					startActivity(mIntent1);
                    break;
				case R.id.logoutButton:
					// Same yes/no confirmation as the back key, so both exits behave alike.
					new AlertDialog.Builder(FindMissResultActivity.this)
		    		.setTitle("返回")
		    		.setMessage("你確定要返回？")
		    		.setPositiveButton("是", new DialogInterface.OnClickListener(){
		    			@Override
		    			public void onClick(DialogInterface dialog, int which)
		    			{
		    				finish();
		    			}
		    			})
		    			.setNegativeButton("否", new DialogInterface.OnClickListener(){
		    				@Override
		    				public void onClick(DialogInterface dialog, int which)
		    				{
		    				}
		    			})
		    			.show();
                    break;
				default:
					Log.e(TAG, "unknown operation");
			}
		}
	};

	/**
	 * Downloads one image URL; the string result is "" on success and "error" when the connection
	 * or read throws IOException.
	 */
	public class GetMissImageAsyncTask extends AsyncTask<String, Void, String> {
	
		@Override
		protected String doInBackground(String... url) {
			Bitmap bm = null;
			BufferedInputStream bis = null;
			try {
				Log.i(TAG, "url : " + url[0]);
				URL aURL = new URL(url[0]);
				URLConnection conn = aURL.openConnection();
				// Each of the connect and read waits is capped at 2000 ms, so a slow server ends
				// as an IOException and the "error" result.
				conn.setConnectTimeout(2000);
				conn.setReadTimeout(2000);
				conn.connect();
				bis = new BufferedInputStream(conn.getInputStream());
				// decodeStream returns null for data it cannot decode, yet the method still
				// returns "", which is why onPostExecute also checks MissPic.
				bm = BitmapFactory.decodeStream(bis);
				MissPic = bm;
				return "";
			} catch (IOException e) {
				Log.e(TAG, e.toString());
				return "error";
			} finally {
				if (bis != null) {
					try {
						bis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	
		@Override
		protected void onPostExecute(String result) {
			try {
				// Only a successful, decoded download replaces the placeholder; on any failure
				// ImageDetail stays visible, and the dialog is dismissed in both cases.
				if (result.equals("") && MissPic != null) {
					faceImage.setImageBitmap(MissPic);
					ImageDetail.setVisibility(View.GONE);
				}
				dialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		finish();
		// The isRecycled check keeps recycle from being applied to a bitmap that was already
		// released.
		if(MissPic != null && !MissPic.isRecycled()) {
			MissPic.recycle();
		}
		System.gc();
	}
	/**
	 * 電話報案
	 * @param event
	 */
	public void onCall110(View event)
	{
		// The analytics event is recorded on the tap itself, before the user confirms or cancels.
		sendEventToGoogleAnalytics("電話報案", "110");
		Log.d("cch", "是否撥打110?");
		dialogDial110 = new AlertDialog.Builder(this)
		.setTitle("是否撥打110?")
		.setIcon(android.R.drawable.ic_dialog_info)
		.setNegativeButton("取消",_OnDialogDial110Click)
		.setPositiveButton("確認",_OnDialogDial110Click)
		.create();
		// Not cancelable, so the dialog closes only through one of its two buttons.
		dialogDial110.setCancelable(false);
		dialogDial110.show();
	}
	/**
	 * 110 撥號確認對話框的按鈕處理
	 */
	private DialogInterface.OnClickListener _OnDialogDial110Click = new DialogInterface.OnClickListener()
	{
		// Captured as the activity so SendGPSDataWS gets a Context from inside the anonymous
		// listener.
		Context context = FindMissResultActivity.this;
		
		
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			Log.d("cch", "110報案專線");
            // The GPS report is sent only when the call is confirmed.
			switch (which)
			{
            case DialogInterface.BUTTON_POSITIVE: 
            	new SendGPSDataWS(context).start();
            	sendEventToGoogleAnalytics(getResources().getString(R.string.title_balloon_hotline),"110報案專線");
                Intent it = new Intent(); 
				PhoneNumberUtils.isEmergencyNumber("110");
				// ACTION_DIAL opens the dialer with 110 filled in and leaves the actual call to
				// the user, unlike the ACTION_CALL used for the station numbers.
				it.setAction(Intent.ACTION_DIAL);
				it.setData(Uri.parse("tel:"+ "110"));
				FindMissResultActivity.this.startActivityForResult(it, 0);
            	break;
			}
		}
	};

}
