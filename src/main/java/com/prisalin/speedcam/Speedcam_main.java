/*
 * Speed-camera menu screen with a custom title bar, a left button linked to PBS_Mainsub and a
 * right button linked to NpaCallActivity. Its two click handlers open the location map only when
 * both the network and GPS checks pass, or the area list when the network check passes. Each sends
 * an event first and starts the next screen without a transition animation. The page background is
 * set in onResume and released in onStop and onDestroy.
 */
package com.prisalin.speedcam;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.rendanix.pbs.PBS_Mainsub;

import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.activities.BaseActivity;
import tw.gov.prisalin.callservice.activities.NpaCallActivity;

public class Speedcam_main extends BaseActivity {   
	    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean hasTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);  // must call before setContentView	
		
		setContentView(R.layout.speedcam_main);
		if (hasTitle) {
			 getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.maintitlebar);
		}

		_initControls();
	}
	
	private void _initControls() {// 初始化各item
		setBarTitle(R.string.speedcam_title);     // 設定 Title的文字
   
		setLeftButton(R.string.back_last_page, PBS_Mainsub.class);  // 設定左方 button的文字 與 連結
		setRightButton(0, NpaCallActivity.class);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		setBackground(true, R.drawable.page_bg);  // 顯示背景圖
	}

	@Override
	protected void onStop() {
		super.onStop();
		setBackground(false,R.drawable.page_bg);
		System.gc();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		setBackground(false, R.drawable.page_bg);
		System.gc();
	}
	
	public void onGoBack(View v) {
		finish();
	}
	public void onCallByLocation (View v) {
		// Both checks receive the clicked view. The map screen needs network and GPS, while
		// onCallByArea below needs only the network.
		boolean isNetworkAvailable = com.prisalin.towing.UtilityLib.checkNetWork(v);
		boolean isGPSenable        = com.prisalin.towing.UtilityLib.checkGPS(v);
		if(isNetworkAvailable&&isGPSenable) {
			sendEventToGoogleAnalytics(getResources().getString(R.string.speedcam_title),getResources().getString(R.string.speedcam_byLoc));
			Intent tmpIt = new Intent(this,Speedcam_byLoc_map.class);
			startActivity(tmpIt);
			// Passing 0 for both animations starts the next screen without a transition.
			overridePendingTransition(0,0);    
		}
	}

	public void onCallByArea (View v) {
		boolean isNetworkAvailable = com.prisalin.towing.UtilityLib.checkNetWork(v);
		if(isNetworkAvailable ) {
			sendEventToGoogleAnalytics(getResources().getString(R.string.speedcam_title),getResources().getString(R.string.speedcam_byArea));
			Intent tmpIt = new Intent(this, Speedcam_byArea_List.class);
			startActivity(tmpIt);
			overridePendingTransition(0,0); 
		}	
	}
	

}
