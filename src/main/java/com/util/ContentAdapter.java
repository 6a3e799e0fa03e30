/*
 * Adapter base whose items and ids are just their positions, so position 3 gives item 3 and id 3.
 */
package com.util;

import android.widget.BaseAdapter;

/**
 * 列表适配器基类，子类实现getCount与getView
 */
public abstract class ContentAdapter extends BaseAdapter {

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
