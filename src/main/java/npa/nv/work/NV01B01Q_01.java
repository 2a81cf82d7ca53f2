/*
 * Full news screen, opened from the home screen's title. It lists every NVDT_THE_NEWS row in an
 * NVQryresultListView, in the same order and text format as the three-item preview there.
 */
package npa.nv.work;

import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import npa.nv.util.NvDBUtil;
import npa.nv.util.UtilityLib;

import tw.gov.prisalin.callservice.R;

public class NV01B01Q_01 extends AppCompatActivity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nv01b01q_01_fragment);
		findViewById(R.layout.nv01b01q_01_fragment);
		ListView list = (ListView)findViewById(R.id.nvTheNews);

        list.setAdapter(new NVQryresultListView(this, getNews() ));
	}
	
	/**
	 * Unlike the preview, the array is sized to hold every row. An empty table or any exception
	 * leaves items null, and that null is passed to the adapter. The finally block closes the
	 * cursor when an exception skipped the close inside the try.
	 */
	private String[] getNews(){		
		String[] items = null;		
		Cursor c = null;
		try{
			 String currDate = UtilityLib. getCurrEDate();
			 String selectSql = "select NV_UPD_UNIT_NM, NV_UPD_DTTM, NV_MSG from NVDT_THE_NEWS " +
			 		            "order by NV_IS_TOP desc, NV_PUB_SDATE desc, NV_UPD_DTTM desc";
			 c =  NvDBUtil.getCursor(selectSql);
	         if(c.getCount()>0){
	        	 int rcordSize = c.getCount();
	        	 items = new String[rcordSize];
	        	 int i=0; //游標位置 ; 可顯示筆數
	        	 // The loop stops once the cursor reaches the last row, so each row is read once.
	        	 while(!c.isLast())   {
	            	c.moveToNext();
	            	//防止筆數不同
	            	if (i!=rcordSize){ 
	            		items[i]="\n";
	            		items[i]+="["+ c.getString(0) + "]";
	                	items[i]+="\n";//換行
	                	items[i]+="("+ UtilityLib.formatCDttm(c.getString(1)) + ")";
	                	items[i]+=c.getString(2); 
	                	items[i]+="\n";//換行
	            	}
	            	i = i+1;
	          }		         
	         }
	         c.close(); 
	         
		}catch(Exception e){
			e.printStackTrace();
			items = null;
		}finally{
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		return items;

	}
	private void setupActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.mtn_news_more, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    int id = item.getItemId();
	    // The action_no item closes this screen, returning to the screen that opened it.
	    if (id == R.id.action_no) {
	        finish();
	    }
	    return super.onOptionsItemSelected(item);
	}
}
