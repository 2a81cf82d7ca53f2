/*
 * The entry screen for the towing section. It shows the main page layout, wires the main button to
 * launch TowingFragment_00, and styles the action bar and then hides it.
 */
package com.prisalin.towing;

import android.os.Bundle;
import android.view.Menu;
import android.widget.Button;

import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.activities.BaseActivity;

// 拖吊頁 第一頁
public class TowingActivity_00 extends BaseActivity{
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.towing_00_mainpage);
        
        Button btn_main = (Button) this.findViewById(R.id.mainButton);
        btn_main.setOnClickListener(new MainButton_Click());
        
        setupActionBar();
        
        
    } 
	
	/**
	 * getActionBar() must return non-null here, which depends on the activity theme providing an
	 * action bar.
	 */
	private void setupActionBar()
	{        	
		getActionBar().setDisplayHomeAsUpEnabled(false);
		getActionBar().setIcon(getBaseContext().getResources().getDrawable(R.drawable.towing_actbar_icon));
		getActionBar().setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.drawable.towing_actbar_bg));
		getActionBar().hide();
	}
	
	/**
	 * Returns true without adding any items, so the options menu is enabled but empty.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
}
