/*
 * Binds a list of row maps to search-result rows. The constructor copies the from keys and to view
 * ids. getView inflates pbs_search_adapter, caches its six views in an ItemView tag, and fills
 * them from the row map. Array positions pair keys with views: 0 phone text, 1 item number, 2
 * date, 3 id, 4 an Integer drawable id for the button background, and 5 a Y/N image flag. Each
 * button gets an ItemButton_Click that packs the row's strings into a Bundle and starts
 * PBS_SearchDtl.
 */
package com.rendanix.pbs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import tw.gov.prisalin.callservice.R;

/**
 * 查詢結果畫面排版
 */
public class PBS_SearchAdapter extends BaseAdapter implements ListAdapter {
    /**
     * Held by reference, so getCount and getItem follow later changes to the caller's list.
     */
    private ArrayList<HashMap<String, Object>> list;
    private LayoutInflater mInflater;
    /**
     * Both arrays need at least six entries, because getView reads indices 0 to 5.
     */
    private String[] keyString;
    private int[] valueViewID;
    /**
     * Shared across calls: it holds the views of whichever row getView handled last.
     */
    private ItemView itemView;
    private Context context;

    /**
     * 建構子
     */
    public PBS_SearchAdapter(Context context, ArrayList<HashMap<String, Object>> list, int resource, String[] from, int[] to) {
        this.list = list;
        this.context = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        keyString = new String[from.length];
        valueViewID = new int[to.length];
        System.arraycopy(from, 0, keyString, 0, from.length);
        System.arraycopy(to, 0, valueViewID, 0, to.length);
    }

    public int getCount() {
        return list.size();
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the id, so ids change if the list is reordered.
        return position;
    }

    /**
     * 手機電話與物品寄件序號 、 掛號類別、 寄出日期與編號等欄位賦值
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already carries its ItemView in its tag, so the findViewById lookups run
        // only when a new row is inflated.
        if (convertView == null) {
            itemView = new ItemView();
            // Inflated with no parent, so the layout params of the XML root are not resolved
            // against the list.
            convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate
                    (R.layout.pbs_search_adapter,
                            null);
            itemView.ItemInfo = (TextView) convertView.findViewById(valueViewID[0]);
            itemView.ItemNo = (TextView) convertView.findViewById(valueViewID[1]);
            itemView.ItemDate = (TextView) convertView.findViewById(valueViewID[2]);
            itemView.ItemId = (TextView) convertView.findViewById(valueViewID[3]);
            itemView.itemBtn = (Button) convertView.findViewById(valueViewID[4]);
            itemView.ItemImage = (TextView) convertView.findViewById(valueViewID[5]);
            convertView.setTag(itemView);
        } else {
            itemView = (ItemView) convertView.getTag();
        }

        HashMap<String, Object> lists = list.get(position);
        if (lists != null) {
            String ItemInfoText = ""; //手機電話號碼
            if (!keyString[0].equals(null)) {
                ItemInfoText = (String) lists.get(keyString[0]);
            }
            String ItemNoText = ""; //物品寄件號碼
            if (!keyString[1].equals(null)) {
                ItemNoText = (String) lists.get(keyString[1]);
            }
            String ItemDateText = ""; //日期
            if (!keyString[2].equals(null)) {
                ItemDateText = (String) lists.get(keyString[2]);
            }
            String ItemIdText = ""; //編號
            if (!keyString[3].equals(null)) {
                ItemIdText = (String) lists.get(keyString[3]);
            }
            int imgViewID = 0; //視窗按鈕顯示圖檔
            if (!keyString[4].equals(null)) {
                // The value under key 4 must be an Integer; a missing entry throws on unboxing,
                // and any other type throws ClassCastException.
                imgViewID = (Integer) lists.get(keyString[4]);
            }
            String ItemImageText = ""; //有無圖片Y、N
            if (!keyString[5].equals(null)) {
                ItemImageText = (String) lists.get(keyString[5]);
            }

            itemView.ItemInfo.setText(ItemInfoText);
            itemView.ItemNo.setText(ItemNoText);
            itemView.ItemDate.setText(ItemDateText);
            itemView.ItemId.setText(ItemIdText);
            itemView.itemBtn.setBackgroundDrawable(itemView.itemBtn.getResources().getDrawable(imgViewID));
            // A new listener on every bind carries this row's position, so a recycled button opens
            // the row it currently shows.
            itemView.itemBtn.setOnClickListener(new ItemButton_Click(position));
            itemView.ItemImage.setText(ItemImageText);
        }
        return convertView;
    }

    /**
     * 暫時存放查詢結果的TEXTVIEW與BUTTTON
     */
    private class ItemView {
        TextView ItemInfo;
        TextView ItemNo;
        TextView ItemDate;
        TextView ItemId;
        TextView ItemImage;
        Button itemBtn;
    }

    /**
     * 按下查詢結果，連至顯示明細畫面
     */
    class ItemButton_Click implements View.OnClickListener {
        private int position;

        ItemButton_Click(int position) {
            this.position = position;
        }

        /**
         * The Bundle keys phone, no, date, id and itemImage are the ones PBS_SearchDtl reads; the
         * drawable id under key 4 is not passed on.
         */
        public void onClick(View v) {
            if (v.getId() == itemView.itemBtn.getId()) {
                Log.v("ola_log", String.valueOf(position));
                HashMap<String, Object> lists = list.get(position);
                if (lists != null) {
                    Intent intent = new Intent(context, PBS_SearchDtl.class);
                    Bundle bundle = new Bundle();
                    String phone = (String) lists.get(keyString[0]);
                    bundle.putString("phone", phone);
                    String ItemNo = (String) lists.get(keyString[1]);
                    bundle.putString("no", ItemNo);
                    String ItemDate = (String) lists.get(keyString[2]);
                    bundle.putString("date", ItemDate);
                    String id = (String) lists.get(keyString[3]);
                    bundle.putString("id", id);
                    String ItemImage = (String) lists.get(keyString[5]);
                    bundle.putString("itemImage", ItemImage);
                    intent.putExtras(bundle);

                    context.startActivity(intent);
                }
            }
        }
    }
}
