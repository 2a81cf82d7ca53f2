package com.landaNix.util;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.landaNix.adapters.AbstractWheelTextAdapter;

/**
 * A vertical picker: shows the visible items around the current one, the current one
 * highlighted. Tapping an item makes it current.
 */
public class WheelView extends LinearLayout {

	private AbstractWheelTextAdapter viewAdapter;
	private int visibleItems = 5;
	private int currentItem = 0;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		rebuild();
	}

	public void setViewAdapter(AbstractWheelTextAdapter viewAdapter) {
		this.viewAdapter = viewAdapter;
		rebuild();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		if (viewAdapter == null || index < 0 || index >= viewAdapter.getItemsCount()) {
			return;
		}
		currentItem = index;
		rebuild();
	}

	private void rebuild() {
		removeAllViews();
		if (viewAdapter == null) {
			return;
		}
		int first = Math.max(0, Math.min(currentItem - visibleItems / 2, viewAdapter.getItemsCount() - visibleItems));
		for (int i = first; i < Math.min(first + visibleItems, viewAdapter.getItemsCount()); i++) {
			final int index = i;
			View item = viewAdapter.getItem(i, null, this);
			item.setBackgroundColor(i == currentItem ? Color.rgb(136, 184, 204) : Color.TRANSPARENT);
			item.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					setCurrentItem(index);
				}
			});
			addView(item);
		}
	}
}
