/*
 * Lists pushed news entries from the shared DirectObjectSingleton.pushNewsList and opens the
 * tapped entry's "UIDURL" value in UnitedCustomWebContent, titled "推播訊息". The adapter and the
 * click handler read the same list, so a row position maps straight to an entry.
 */
package tw.gov.prisalin.callservice.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import tw.gov.prisalin.callservice.MyApplication;
import tw.gov.prisalin.callservice.R;

import utility.adapter.PushNewsListAdapter;
import utility.sidemenuandsettinglist.DirectObjectSingleton;
import utility.webview.UnitedCustomWebContent;

public class PushNewsListActivity extends BaseActivity {
	ListView list;
    PushNewsListAdapter adapter;
    /**
     * Built once at class load from the parent of the app's files directory plus "/jpegFile/", so
     * the application context must exist before this class is first used.
     */
    public static String Jpeg_File_Path = MyApplication.getAppContext().getFilesDir().getParent() + "/jpegFile/";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title is requested before setContentView and applied only if granted.
        final boolean customTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_push_news_list);
        if (customTitle)
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.maintitlebar);
        
        setBarTitle("推播訊息");
        setLeftButton(R.string.last_page,  NpaCallActivity.class);
        
        
        list=(ListView)findViewById(R.id.push_news_list);
        adapter=new PushNewsListAdapter(this, getResources(),DirectObjectSingleton.pushNewsList);
        // An exception from setAdapter is printed, and the list is left without an adapter.
        try{
        	list.setAdapter(adapter);
        }catch(Exception e){
        	e.printStackTrace();
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The entry at the tapped position must hold a non-null "UIDURL" value, or
				// toString() throws.
				String url=DirectObjectSingleton.pushNewsList.get(position).get("UIDURL").toString();
				Intent intent = new Intent(PushNewsListActivity.this, UnitedCustomWebContent.class);
				intent.putExtra("url", url);
				intent.putExtra("title", "推播訊息");
				startActivity(intent);
				
			}
		});
    }
}
