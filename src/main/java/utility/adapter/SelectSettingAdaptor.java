/*
 * Lists every item from DirectObject.getAllItemList() as a row of name and image, and shows the
 * npa_select drawable on rows whose itemName also appears in
 * DirectObjectSingleton.arrayListContent. Both lists are read on each getView call, so the rows
 * reflect their current contents without a copy held here.
 */
package utility.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;

import tw.gov.prisalin.callservice.R;

import utility.sidemenuandsettinglist.DirectObject;
import utility.sidemenuandsettinglist.DirectObjectSingleton;

public class SelectSettingAdaptor extends BaseAdapter {

    private Context context;
    private Resources mResources;
    private LayoutInflater mInflater;

    public SelectSettingAdaptor(Context context,Resources resources) {
        this.context = context;
        this.mResources = resources;
        mInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return DirectObject.getAllItemList().size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A fresh view is inflated on each call and convertView is ignored, so a selected image
        // from another row never carries over and no reset is needed.
        View view = mInflater.inflate(R.layout.select_setting_item,parent,false);
        // 把select_setting_item載入一個view中用來顯示list的每個item
        ImageView img1 = (ImageView)view.findViewById(R.id.setting_display_click_img_btn);
        // 分別把物件顯示在view中
        TextView text1 = (TextView)view.findViewById(R.id.setting_display_txt_view);
        // 透過position取得對應的list項目
        Map<String, Object> item = DirectObject.getAllItemList().get(position);
        // 把這些物件顯示到view
        text1.setText(item.get("itemName").toString());

        boolean inTheCollection = false;

        // Names are compared by string equality, and duplicates in the selected list just set the
        // flag again. The description is set inside the loop, so it stays unset when the selected
        // list is empty.
        for(int i=0 ; i < DirectObjectSingleton.arrayListContent.size() ; i++){
            Map<String, Object> item1 = DirectObjectSingleton.arrayListContent.get(i);

            // The description holds this row's own item name.
            img1.setContentDescription(item.get("itemName").toString());
            // 判斷此項目是否已在已選清單中

            if (item1.get("itemName").toString().equals(item.get("itemName").toString()))
                inTheCollection = true;
        }

        if (inTheCollection){
            img1.setImageDrawable(mResources.getDrawable(R.drawable.npa_select));
        }


        return view;
    }
}
