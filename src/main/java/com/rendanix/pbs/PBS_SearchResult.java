/*
 * Shows the search results handed over by PBS_SearchLost in a list and opens PBS_SearchDtl for the
 * tapped row. The list arrives as a Serializable intent extra under templist and is bound through
 * PBS_SearchAdapter; each row's map supplies the values passed on to the detail screen. The
 * background bitmap is kept in a field so onDestroy can recycle it.
 */
package com.rendanix.pbs;

import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;

import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.activities.BaseActivity;

public class PBS_SearchResult extends BaseActivity{
	ListView listView1;
	RelativeLayout container;
	SQLiteDatabase DB;
	ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	Intent myIntent; 	
	//自定義adapter
	PBS_SearchAdapter adapter;
	Cursor cursor = null;
	Bundle bundle;
	Bitmap bgBitmap = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.pbs_searchresult);		
		if (customTitleSupported) 		    
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.maintitlebar);
		
		//取得各控制物件
		listView1 = (ListView) findViewById(R.id.listView1); 
		container = (RelativeLayout) findViewById(R.id.container); 	
		
		bgBitmap = PBS_UtilityLib.readBitMap(this, R.drawable.pbs_bg_input);
		container.setBackgroundDrawable(new BitmapDrawable(bgBitmap));		
		
		myIntent = new Intent(); 
		myIntent = this.getIntent();
		ArrayList<HashMap<String, Object>> templist = new ArrayList<HashMap<String, Object>>();
		//取得ArrayList資料
		@SuppressWarnings("unchecked")
		ArrayList<HashMap<String, Object>> tempList = (ArrayList<HashMap<String, Object>>) myIntent.getSerializableExtra("templist");
		
		// Keys and view ids are matched by position, so ItemInfo fills R.id.ItemInfo, ItemNo fills
		// R.id.ItemNo and so on; both arrays must keep the same length and order.
		adapter = new PBS_SearchAdapter(this, 
				tempList,  //查詢資料
				R.layout.pbs_search_adapter,
				new String[] {"ItemInfo","ItemNo","ItemDate","ItemId","ItemButton","ItemImage"},
				new int[] {R.id.ItemInfo, R.id.ItemNo, R.id.ItemDate, R.id.ItemId, R.id.ItemButton, R.id.ItemImage});
		listView1.setAdapter(adapter);
		listView1.setOnItemClickListener(listener);
		_initControls();
	}
	/**
	 * Both title bar buttons lead back to PBS_SearchLost, and the left one carries the
	 * back-to-last-page label.
	 */
	private void _initControls() {		
		thisActivity = this;	
		
		setBarTitle(R.string.pbs_lostSearch);
		setLeftButton(R.string.back_last_page, PBS_SearchLost.class);
		setRightButton(0 , PBS_SearchLost.class);
	}
	//按下listview其中一個元素
	//利用getItemAtPosition取得選取的資料，開啟明細頁面 	
	private ListView.OnItemClickListener listener = new ListView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View arg1, int position, long id) {
		  //利用getItemAtPosition取得指定資料  
			@SuppressWarnings("unchecked")
			HashMap<String, String> item = (HashMap<String, String>) parent.getItemAtPosition(position);  //獲得listview選取元素值
			Intent intent = new Intent();
			intent.setClass(PBS_SearchResult.this, PBS_SearchDtl.class);
			// With FLAG_ACTIVITY_CLEAR_TOP, if a PBS_SearchDtl is already in the task, the
			// activities above it are closed instead of another copy being stacked on top.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);       		
			bundle = new Bundle();  //傳遞選取資料  					
			// The ItemInfo value travels under the key phone; the detail screen must read these
			// exact keys.
			bundle.putString("phone", item.get("ItemInfo").toString()); 
			bundle.putString("date", item.get("ItemDate").toString());
			bundle.putString("no", item.get("ItemNo").toString());			
			bundle.putString("id", item.get("ItemId").toString());  
			bundle.putString("itemImage", item.get("ItemImage").toString());
			intent.putExtras(bundle);
  	        //利用startActivityForResult(intent, 0)啟動下一個Activity
  			startActivityForResult(intent, 0);
		}
	};

	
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
	    System.gc();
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
	    System.gc();	    
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();	
		// Recycles the background bitmap only if present and not yet recycled, then detaches the
		// container's background so the view no longer references it.
		if(bgBitmap != null && !bgBitmap.isRecycled()){
            bgBitmap.recycle();
            bgBitmap = null;
        }
		container.setBackgroundDrawable(null); 	
		finish();
		System.gc();
	}	
	
	
	public static class PlaceholderFragment extends Fragment {
		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_main, container,
					false);
			return rootView;
		}
	}
	
}
