/*
 * Backs a list of speed cameras. The constructor copies each SpeedcamData's address, longitude and
 * latitude into parallel arrays. getView fills a new or recycled row with the address and attaches
 * MapButton_Click to both the row and its location icon, so either one opens the map for that
 * position.
 */
package com.prisalin.speedcam;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tw.gov.prisalin.callservice.R;

public class SpeedcamListViewAdapter extends BaseAdapter  {
    // 執行本Activity為Activity
    private Activity activity;
    
    // 測速照相資料
    private List<SpeedcamData> SpeedcamDataList;

    private int count;
    private LayoutInflater myInflater;
    public Resources res;

    // 檢試Click相關資訊
    private CharSequence [] camAddr = null;
    private ArrayList<String> aryAddr = new ArrayList<String>();
    
    private Double [] camLongitude = null;
    private ArrayList<Double> aryLongitude = new ArrayList<Double>();
    
    private Double [] camLatitude = null;
    private ArrayList<Double> aryLatitude = new ArrayList<Double>();
    
    //建構子
    public SpeedcamListViewAdapter(Activity activity, 
    		List<SpeedcamData> SpeedcamDataList, Resources resLocal) {
         
    	// 本Activity
        this.activity = activity;
        
        // 資料
        this.SpeedcamDataList = (ArrayList<SpeedcamData>) SpeedcamDataList;
        
        // 資源
        res = resLocal; 
        
        // 資料長度
        this.count=0;
        
        // 更新資料
        if (SpeedcamDataList.size() >0) {
        	
        	// The list has already been cast to ArrayList, so any other List type fails before
        	// this point. count ends equal to the list size, and the arrays are a snapshot, so
        	// later changes to the list are not shown.
        	for(SpeedcamData data : SpeedcamDataList) {
        		aryAddr.add(data.getAddress());
        		aryLongitude.add(Double.valueOf(data.getLongitude()));
        		aryLatitude.add(Double.valueOf(data.getLatitude()));
        		
        		count++;
        	}
        }	
        // 轉換資料格式
        camAddr = new CharSequence[count];
        camLongitude = new Double[count];
        camLatitude = new Double[count];
        aryAddr.toArray(camAddr);
        aryLongitude.toArray(camLongitude);
        aryLatitude.toArray(camLatitude);
         
        //設定貯體需求之layout
        myInflater = 
        	(LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
    }
     
    public int getCount() {
        return count;
    }
 
    /**
     * Returns the address text, not the SpeedcamData.
     */
    public Object getItem(int position) {
        return camAddr[position];
    }
 
    public long getItemId(int position) {
        return position;
    }
 
    /**取得目前畫面各個ListView元件的資料*/
    public View getView(int position, View convertView, ViewGroup parent) {
         
        View vi = convertView;
        ViewTag viewTag;   
         
        // Rows are inflated once and then recycled; the ViewTag stored on each row keeps its
        // views, so they are not looked up again.
        if(convertView==null){   
                    vi = myInflater.inflate(R.layout.speedcam_listview, null);   
                              
                    TextView title = (TextView)vi.findViewById(R.id.list_Speedcam_Nm);
                    
                    ImageView btn_loc = (ImageView)vi.findViewById(R.id.view_btn_loc);
                    viewTag = new ViewTag(title, btn_loc);                               
                    vi.setTag(viewTag);                                          
        } else {
            viewTag = (ViewTag)vi.getTag();
        }
         
        
        String camAddrString = camAddr[position].toString(); 
        // Full-width parentheses become ASCII ones. In replaceAll's replacement the backslash
        // makes the parenthesis literal, so A（B） becomes A(B).
        camAddrString  = camAddrString.replaceAll("（", "\\(") ;
        camAddrString  = camAddrString.replaceAll("）", "\\)") ;
        camAddrString  = camAddrString.replaceAll("\\(", "\\(") ;
        
        viewTag.name.setText(camAddrString);

		ButtonListener(viewTag, position);
  
		ButtonListener(viewTag, position);

		// Listeners are created on each call because a recycled row may now show a different
		// position.
		vi.setOnClickListener(new MapButton_Click(position, camAddr, camLongitude, camLatitude, myInflater));
        return vi;
    }
 
	/**設定各button的事件處理*/
	private void ButtonListener(ViewTag viewTag, int position){

		// Each listener holds the shared arrays and this row's position.
		viewTag.btn_loc.setOnClickListener(new MapButton_Click(position, camAddr, camLongitude, camLatitude, myInflater));

	};
}
