/*
 * Feeds the news list. Each input string is split on semicolons into content, link, date and id,
 * which are stored in parallel arrays, and getView binds one row per index. Rows reuse a ViewTag
 * holder, get a NewsButton_Click that carries the arrays, and show the bitmap at the same index in
 * HotNewsListActivity.bitmapImg when one exists. The row total is fixed when the adapter is
 * constructed.
 */
package tw.gov.prisalin.callservice.modules;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.activities.HotNewsListActivity;

/**
 * I am a classical custom adapter!
 */
public class NewsListViewAdapter extends BaseAdapter {
	
	private Activity activity;
	private List<String> NewsDataList;
	private int count;		// overall count of NewsData
	private CharSequence[] Content = null;	// hotnews item content text, semi-content
	private ArrayList<String> aryContent = new ArrayList<String>();
	private CharSequence[] Xitem = null;	// hotnews item Web site url
	private ArrayList<String> aryXitem = new ArrayList<String>();
	private CharSequence[] Date = null;	// hotnews item date text, Newsdate
	private ArrayList<String> aryDate = new ArrayList<String>();
	private CharSequence[] ID = null; // hotnews item No.
	private ArrayList<String> aryID = new ArrayList<String>();	
	
	private LayoutInflater myInflater;
	public Resources res;

	/**
	 * 	每筆資料以分號分隔為 內容;網址;日期;編號，分割後存取進陣列中
	 */
	public NewsListViewAdapter(Activity a, List<String> d, Resources resLocal) {
        activity = a;
        // The cast requires the caller to pass an ArrayList; any other List type throws
        // ClassCastException.
        NewsDataList = (ArrayList<String>) d;
        res = resLocal;
        count = 0;
        
        String item = null;
        // 1. 開始遊歷資料，一一將資料取出存入陣列中
		if(NewsDataList.size() > 0) {
			for (Iterator<String > it = NewsDataList.iterator(); it.hasNext(); ) {
				item = it.next();
				String newsContent = item.split(";")[0];
				String newsXitem = item.split(";")[1];
				String newsDate = item.split(";")[2];
				String newsID = item.split(";")[3];
				aryContent.add(newsContent);
				aryXitem.add(newsXitem);
				aryDate.add(newsDate);
				aryID.add(newsID);
				// record counts... 
				count += 1;
			}
		}
		// 2. 將Arraylist填寫入陣列中
		Content = new CharSequence[count];
		// count equals the number of items read, so each toArray call fills its array exactly.
		Xitem = new CharSequence[count];
		Date = new CharSequence[count];
		ID = new CharSequence[count];
		aryContent.toArray(Content);
		aryXitem.toArray(Xitem);
		aryDate.toArray(Date);
		aryID.toArray(ID);
		
        myInflater = (LayoutInflater) this.activity.getSystemService(this.activity.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// Later changes to the source list are not reflected, because the count was fixed in the
		// constructor.
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Returns only the content text, not the whole record.
		return Content[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * This method will be called each time an item appears on the screen.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = convertView;
		ViewTag holder;
		// A row is inflated and its holder built only when there is no recycled view. Recycled
		// views get their holder back from the tag and skip findViewById.
		if (itemView == null) {
			itemView = myInflater.inflate (R.layout.hotnews_listview, null);
			
			holder = new ViewTag(
										(TextView)itemView.findViewById(R.id.txv_content), 
										(ImageView)itemView.findViewById(R.id.view_btn_news), 
										(TextView)itemView.findViewById(R.id.txv_pushdate)
										);
			
			itemView.setTag(holder);
			
		} else {
			holder = (ViewTag) itemView.getTag();
		}
		
		// 於 adapter 內部實做newsButton Click Listener，重用的 view 也要對應目前的 position
		itemView.setOnClickListener(new NewsButton_Click (position, Content, Xitem, Date, myInflater));	
		
		// display details on landing
		String strTextName = Content[position].toString();		// content
		// Content and Date share one index, so position must be below count.
		String strDate = Date[position].toString();				// date  
		holder.name.setText(strTextName);
		holder.push_date.setText(strDate);
		
		// 依據position(陣列) 讓對應的圖片顯示在按鈕上
		if(HotNewsListActivity.bitmapImg != null && 
				HotNewsListActivity.bitmapImg.length > 0 && 
				(position >= 0) && 
				(position < HotNewsListActivity.bitmapImg.length)) {
			// The bounds check keeps a missing or shorter image array from throwing. When this
			// position has no bitmap, a recycled row keeps whatever image it showed before.
			holder.btn_news.setImageBitmap(HotNewsListActivity.bitmapImg[position]);
		}
		return itemView;
	}

}
