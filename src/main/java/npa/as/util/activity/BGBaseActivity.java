/*
 * Base for these screens that keeps the display awake while the activity exists, setting the flag
 * in onCreate() and clearing it in onDestroy().
 */
package npa.as.util.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import npa.as.util.BGService;

import tw.gov.prisalin.callservice.activities.BaseActivity;

/**
 * @ClassName BGBaseActivity.java
 * @Description 這個class是負責常駐顯示
 */
public class BGBaseActivity extends BaseActivity{
	/**
	 * Holds this activity once onCreate() has run; null before that.
	 */
	Activity bgbaseactivity = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
	    //screen will always on
	    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    BGService.LogE("WindowsFlag","Add FLAG_KEEP_SCREEN_ON");
	    
	    bgbaseactivity = this;
	}
	
	@Override
	protected void onDestroy() {
	    // The flag is cleared after super.onDestroy() returns, on the same window.
	    super.onDestroy();
	    //Clear "screen will always on"
	    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    BGService.LogE("WindowsFlag","Clear FLAG_KEEP_SCREEN_ON");
	}
}
