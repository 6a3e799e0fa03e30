/*
 * Lays out a horizontal row of equal-width cells built from an adapter. Clicking a cell or calling
 * selectItem asks the adapter for a selected view for that index and an unselected view for every
 * other cell, then tells the listener. The adapter may return the cell it was given to update it
 * in place, or a new view, which then replaces the old one at the same index.
 */
package com.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 横向标签栏，点击单元格即选中
 */
public class TabBarView extends LinearLayout {

	public interface TabBarAdapter {
		public int getCount();

		public View getSeletedView(int index, View view);

		public View getNOSeletedView(int index, View view);
	}

	public interface OnItemSelectedListeners {
		public void onItemSelected(int index);
	}

	private TabBarAdapter mAdapter;
	private OnItemSelectedListeners mListener;

	public TabBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void setAdapter(TabBarAdapter adapter) {
		mAdapter = adapter;
		removeAllViews();
		// Every cell starts unselected; nothing is selected and the listener is not called until
		// selectItem runs.
		for (int i = 0; i < adapter.getCount(); i++) {
			addCell(i, adapter.getNOSeletedView(i, null));
		}
	}

	public void setOnItemSelectedListener(OnItemSelectedListeners listener) {
		mListener = listener;
	}

	public void selectItem(int index) {
		for (int i = 0; i < getChildCount(); i++) {
			View cell = getChildAt(i);
			View view = i == index ? mAdapter.getSeletedView(i, cell) : mAdapter.getNOSeletedView(i, cell);
			// A returned view that differs from the current cell takes its slot; removing and
			// adding at i keeps the child order, so the loop index stays valid.
			if (view != cell) {
				removeViewAt(i);
				addCell(i, view);
			}
		}
		// The listener is called even when the index was already selected.
		if (mListener != null) {
			mListener.onItemSelected(index);
		}
	}

	private void addCell(final int index, View view) {
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectItem(index);
			}
		});
		// Width 0 with weight 1 splits the bar evenly among the cells.
		addView(view, index, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
	}
}
