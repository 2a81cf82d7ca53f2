/*
 * A RelativeLayout that inflates a layout holding one WheelView and shows the strings in strClass
 * as its items through an inner adapter. The wheel shows five rows at a time and starts at index
 * 1. getClassIdx and setItem read and set the selected index by looking up the wheel by its id
 * each time.
 */
package com.landaNix.picker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.landaNix.adapters.AbstractWheelTextAdapter;
import com.landaNix.util.WheelView;

import tw.gov.prisalin.callservice.R;

public class OneItemPicker extends RelativeLayout {

	private Context context = null;
	private String[] strClass;
	private String[][] strItem;
	private boolean scrolling = false;

	public OneItemPicker(Context context) {
		super(context);
		this.context = context;
		// An empty array means the wheel has zero items, not a null list.
		this.strClass = new String[0];
		onCreate();
	}

	public OneItemPicker(Context context, String[] strClass) {
		super(context);
		this.context = context;
		this.strClass = strClass;
		onCreate();
	}

	private void onCreate() {
		final LayoutInflater inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.oneitempicker, this, true);
		WheelView wvClass = (WheelView) findViewById(R.id.wv_class);
		wvClass.setVisibleItems(5);
		wvClass.setViewAdapter(new ClassAdapter(context));
		wvClass.setCurrentItem(1);

	}

	private class ClassAdapter extends AbstractWheelTextAdapter {	
		 protected ClassAdapter(Context context) {
			super(context, R.layout.classpicker, 0);
			setItemTextResource(R.id.class_name);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			return super.getItem(index, cachedView, parent);
		}
		 
		@Override
		 public int getItemsCount() {
		 // A null array counts as zero items, so getItemText is never asked for an index of a null
		 // array.
		 return strClass!=null?strClass.length:0;
		 }
		 
		@Override
		 protected CharSequence getItemText(int index) {
		 // index must be below getItemsCount().
		 return strClass[index];
		 }

	}

	// 以下為動作方法,取得資料/設定資料
	public int getClassIdx() {
		return ((WheelView) this.findViewById(R.id.wv_class)).getCurrentItem();
	}

	public void setItem(int pItemIdx) {
		((WheelView) this.findViewById(R.id.wv_class))
				.setCurrentItem(pItemIdx);
	}

}
