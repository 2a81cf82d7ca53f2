/*
 * Hosts the towing screens in an activity with four tabs, each backed by a fragment class given to
 * TowingTabManager, plus a custom title bar with back navigation. onCreate must request the custom
 * title before setContentView, then set up the TabHost before tabs are added. Tab widths are then
 * widened from the screen width, and _initControls sets the bar title and buttons last.
 */
package com.prisalin.towing;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TabWidget;

import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.activities.BaseActivity;
import tw.gov.prisalin.callservice.activities.NpaCallActivity;

public class TowingFragment_00 extends BaseActivity {
	private TabHost mTabHost;
	private TowingTabManager mTabManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView. The returned flag tells whether
		// the custom title is available, and the title layout is applied only in that case.
		boolean hasBar = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.towing_00_fragment);
        
        if (hasBar ) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.maintitlebar);
		}
		
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        // setup() is required before adding tabs to a TabHost found by id in an activity that is
        // not a TabActivity.
        mTabHost.setup();

        mTabManager = new TowingTabManager(this, mTabHost, R.id.realtabcontent);

        mTabHost.setCurrentTab(0);
        mTabManager.addTab(mTabHost.newTabSpec("違規拖吊查詢").setIndicator("違規拖吊查詢"),
        		TowingFragment_01.class, null);

        mTabManager.addTab(mTabHost.newTabSpec("拖吊場資訊").setIndicator("拖吊場資訊 "),
        		TowingFragment_02.class, null);
        
        mTabManager.addTab(mTabHost.newTabSpec("呼叫計程車").setIndicator("呼叫計程車 "),
        		TowingFragment_03.class, null);
        
        mTabManager.addTab(mTabHost.newTabSpec("領車注意事項").setIndicator("領車注意事項"),
        		TowingFragment_04.class, null);
        
        DisplayMetrics metrics = new DisplayMetrics();

	    this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    int width = metrics.widthPixels;
	    TabWidget tw = mTabHost.getTabWidget();
	    for (int i = 0, count = tw.getChildCount(); i < count; i++) {
	        // Each tab gets at least a third of the screen width plus 4 pixels. For example, 1080
	        // pixels gives 1080/3 + 4 = 364 per tab.
	        tw.getChildTabViewAt(i).setMinimumWidth((width/3) + 4);
	    }
        
        
		
			
		
        this._initControls();
    }

	private void _initControls(){
        
		thisActivity = this;
        this.setBarTitle(R.string.title_activity_findcar_main);
        this.setLeftButton(R.string.back_last_page, NpaCallActivity.class);
        this.setRightButton(0, NpaCallActivity.class);

    }
    
    
    
    
    private void setupActionBar() {
		getActionBar().setIcon(
				this.getBaseContext().getResources()
						.getDrawable(R.drawable.towing_actbar_icon));
		getActionBar().setBackgroundDrawable(
				this.getBaseContext().getResources()
						.getDrawable(R.drawable.towing_actbar_bg));
		getActionBar().show();

	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home item closes this activity, yet the item is still passed to the superclass
		// afterwards.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true without inflating anything gives a menu with no items.
		return true;
	}
	
}
