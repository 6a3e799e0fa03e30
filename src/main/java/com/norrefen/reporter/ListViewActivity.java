/*
 * Base for list screens. onCreate sets the listview layout and lets the subclass add header and
 * footer views. onPostCreate then asks the subclass for its adapter and attaches it, and item
 * clicks are forwarded to the abstract OnItemClickListener.
 */
package com.norrefen.reporter;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.util.ContentAdapter;

/**
 * 普通列表界面基类
 */
public abstract class ListViewActivity extends BaseActivity {

	ListView mListView;
	ContentAdapter mListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview);

		mListView = (ListView) findViewById(R.id.listview);
		// Headers and footers are added before any adapter is set, which is the order ListView
		// needs on older platforms.
		getHeaderView();
		getFooterView();
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position is the raw list position, so it counts any header rows added in
				// getHeaderView.
				ListViewActivity.this.OnItemClickListener(parent, view, position, id);
			}
		});
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// 子类在onCreate中准备数据，之后再设置适配器
		getAdapter();
		// getAdapter is expected to assign mListAdapter; whatever that field holds at this point
		// is what the list shows.
		mListView.setAdapter(mListAdapter);
	}

	// 设置header view
	public abstract void getHeaderView();

	// 设置适配器
	public abstract void getAdapter();

	// 设置footer view
	public abstract void getFooterView();

	// 点击Item事件
	public abstract void OnItemClickListener(AdapterView<?> parent, View view, int position, long id);
}
