/*
 * A dialog anchored to the bottom of the screen lets the user pick one of three color patterns and
 * toggle which items belong to a shared settings list. The hosting context must implement
 * SelectSettingDialogProtocal, because the constructor casts it and calls it back after each
 * change. Each color button saves an index to the "colorPattern" preferences and passes the
 * matching entry of DirectObjectSingleton.arrayColorContent. Taps on list rows add items to, or
 * remove them from, DirectObjectSingleton.arrayListContent. The close button puts that list back
 * into master order, saves it, notifies the host and dismisses.
 */
package utility.uitool;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Map;

import tw.gov.prisalin.callservice.R;

import utility.adapter.SelectSettingAdaptor;
import utility.protocal.SelectSettingDialogProtocal;
import utility.sidemenuandsettinglist.DirectObject;
import utility.sidemenuandsettinglist.DirectObjectSingleton;

public  class SelectSettingDialog implements DialogInterface.OnCancelListener{
	final Context context;
	final ListView listView;
	final SelectSettingAdaptor adaptor;
	private Dialog my_dialog;
    private SelectSettingDialogProtocal protocal;
    private Resources mResources;
  

    public SelectSettingDialog(final Context context,Resources  mResources)
    {
    	this.context = context;
    	this.mResources = mResources ;
    	// Throws ClassCastException here if the context passed in does not implement
    	// SelectSettingDialogProtocal.
    	protocal= (SelectSettingDialogProtocal) context;
    
    	
    	this.my_dialog = new Dialog(context);
    	// The no-title feature has to be requested before setContentView, or the call fails.
    	my_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	my_dialog.setContentView(R.layout.custom_auto_select_setting_list_dialog_layout);
    	final Button settingColorForm1button   = (Button)my_dialog.findViewById(R.id.settingColorForm1button);
    	final Button settingColorForm2button   = (Button)my_dialog.findViewById(R.id.settingColorForm2button);
    	final Button settingColorForm3button   = (Button)my_dialog.findViewById(R.id.settingColorForm3button);
    	settingColorForm1button.setBackgroundColor(Color.rgb(241, 227, 221));
    	settingColorForm2button.setBackgroundColor(Color.rgb(73, 174, 205));
    	settingColorForm3button.setBackgroundColor(Color.rgb(128, 205, 233));
    	
    	
    	final ImageButton settingCancelbutton = (ImageButton)my_dialog.findViewById(R.id.settingCancelbutton);
        
        
        
        
	
		// The row-click listener below reads this final field when it works out which child view
		// to redraw.
		listView = (ListView)my_dialog.findViewById(R.id.setting_display_listview);
		
	settingColorForm1button.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View arg0) {
			    	
			      // commit() writes synchronously. The stored index 0 is the same index read from
			      // arrayColorContent, so the saved preference and the callback always agree. The
			      // other two buttons need that list to hold at least three entries.
			      SharedPreferences.Editor editor =  context.getSharedPreferences("colorPattern", Context.MODE_PRIVATE).edit();
			      editor.putInt("colorPatternKey",0);
			      editor.commit(); 
	
			      
			      protocal.notiftyUIUpdateInterface(DirectObjectSingleton.arrayColorContent.get(0));
		    }
	 
	});
		
		
	settingColorForm2button.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View arg0) {

	      SharedPreferences.Editor editor =  context.getSharedPreferences("colorPattern", Context.MODE_PRIVATE).edit();
		      editor.putInt("colorPatternKey",1);
		      editor.commit(); 
		      protocal.notiftyUIUpdateInterface(DirectObjectSingleton.arrayColorContent.get(1));
		    }
	});
		
	settingColorForm3button.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View arg0) {

	      SharedPreferences.Editor editor =  context.getSharedPreferences("colorPattern", Context.MODE_PRIVATE).edit();
		      editor.putInt("colorPatternKey",2);
		      editor.commit();
		      protocal.notiftyUIUpdateInterface(DirectObjectSingleton.arrayColorContent.get(2));
		    }
	});

		
		
	settingCancelbutton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View arg0) {
                // Rebuilds the selection in master order. Each master item is added once for every
                // selected entry whose "position" equals its own. Example: master positions A,B,C
                // with selection [C,A] gives [A,C]. A selected entry whose position is absent from
                // the master list is dropped.
                ArrayList<Map<String, Object>> changeOrderlist = new ArrayList<Map<String, Object>>();
                
                for(int k=0;k<DirectObject.getAllItemList().size();k++)
                {
                	Map<String,Object> dataAllitemMap = DirectObject.getAllItemList().get(k);
                	for(int i=0;i<DirectObjectSingleton.arrayListContent.size();i++)
                	{
                		Map<String, Object> dataStoreitemMap = DirectObjectSingleton.arrayListContent.get(i);
                		if(dataAllitemMap.get("position").equals(dataStoreitemMap.get("position")))
                		{
                			changeOrderlist.add(dataAllitemMap);
                		}
                	}
                }
                // The field now points to the new list, so a reference taken earlier to the old
                // list no longer sees changes.
                DirectObjectSingleton.arrayListContent = changeOrderlist;
          
		    	// The reordered list is saved first, then the host is told to refresh its list
		    	// view, and the dialog closes last.
		    	DirectObjectSingleton.saveStoreSettingList(context, DirectObjectSingleton.arrayListContent);
		    	protocal.notiftyUIUpdateListViewSetting();
		    	
		    	my_dialog.dismiss();
		    	
		      
		    }
	});
		
		
		
		Window my_dialogSetting = my_dialog.getWindow();
	    android.view.WindowManager.LayoutParams p = my_dialogSetting.getAttributes();
		    
        // The window sits at the bottom, fills the width and takes 86% of the screen height. For
        // example, 2000 px tall gives (int)1720.0 = 1720 px. Alpha 0.9 makes the whole window
        // slightly see-through.
        my_dialogSetting.setGravity(Gravity.BOTTOM);
        p.width = WindowManager.LayoutParams.MATCH_PARENT ;
        p.height =   (int)(mResources.getDisplayMetrics().heightPixels*0.86);
        p.alpha = 0.9f;

        my_dialogSetting.setAttributes(p);
    	
    	
		adaptor = new SelectSettingAdaptor(context,mResources);
		listView.setAdapter(adaptor);
		//定義AdapterView.OnItemClickListener事件
		listView.setOnItemClickListener(onSettingClickListener);

    }
    
    
    
    public void show()
    {
    	this.my_dialog.show();
    }
    public void dismiss()
    {
    	this.my_dialog.dismiss();
    }
    
    
    

	
	
	
	   //getView()方法的組件選項事件
    AdapterView.OnItemClickListener onSettingClickListener= new AdapterView.OnItemClickListener() {
        //回應子組件事件
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
            // Toggles the tapped master item in the selection. Any selected entry with the same
            // itemName is removed; if none matched, the item is appended. Position indexes the
            // master list, so the adapter's rows must follow DirectObject.getAllItemList() order.
            ArrayList<Map<String, Object>> list = DirectObject.getAllItemList();
            boolean isExist = false;
            if(DirectObjectSingleton.arrayListContent.size()!=0)
            {
	            for(int k=0;k<DirectObjectSingleton.arrayListContent.size();k++)
	            {
		         Map<String, Object> map2 =list.get(position);
		         
		         if(DirectObjectSingleton.arrayListContent.get(k).get("itemName").toString().equals(map2.get("itemName").toString()) )
		         {
		         DirectObjectSingleton.arrayListContent.remove(k);
		         isExist = true;
		         }

	            }
	              if(isExist == false)
	              {

		           DirectObjectSingleton.arrayListContent.add(list.get(position));

	              }
            }
            else{

		           // An empty selection cannot contain the item, so it is appended without a
		           // search.
		           DirectObjectSingleton.arrayListContent.add(list.get(position));

            
            }


           
           
            //取得第一個可見行與元后一個可見行
            int firstItem = listView.getFirstVisiblePosition();
            // Only a visible row can be refreshed. Its child index is position minus the first
            // visible position; for example, first visible 5 and a tap on 7 gives child 2.
            // notifyDataSetChanged then redraws every row.
            int lastItem = listView.getLastVisiblePosition();
            if(position >=firstItem && position<=lastItem){
                    //按照下標，取得組件
                    View selectview = listView.getChildAt(position - firstItem);
                    //再次呼叫BaseAdapter方法
                    adaptor.getView(position, selectview, listView);
                    adaptor.notifyDataSetChanged();

            }
            
        }
    };
    
    
    

    /**
     * Dismisses the wrapped dialog whenever this object is called as a cancel listener.
     */
    @Override
	public void onCancel(DialogInterface dialog) {
    	my_dialog.dismiss();
	}

}
