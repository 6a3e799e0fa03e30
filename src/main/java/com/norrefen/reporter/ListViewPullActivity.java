/*
 * Abstract base for screens built around a pull-to-refresh list. onCreate inflates the shared
 * layout, and init wires the list's refresh, item-click and remore callbacks to abstract methods
 * that subclasses implement.
 */
package com.norrefen.reporter;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.layout.PullToRefreshListView;
import com.util.ContentAdapter;

public abstract class ListViewPullActivity extends BaseActivity {

	PullToRefreshListView mListView;
	ContentAdapter mListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.pulltolistview);

		init();
	}

	/**
	 * Called once from onCreate after setContentView, since the list is looked up from that
	 * layout.
	 */
	public void init() {

		mListView = (PullToRefreshListView) findViewById(R.id.puulto_listview);
		mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				ListViewPullActivity.this.OnRefreshListener();
			}
		});

		// 设置Header view
		getHeaderView();

		// 设置适配器
		getAdapter();
		// getHeaderView and getAdapter run just before this line, so getAdapter must assign
		// mListAdapter; otherwise the list is given a null adapter.
		mListView.setAdapter(mListAdapter);

		// 设置Item点击事件
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ListViewPullActivity.this.OnItemClickListener(parent, view,
						position, id);
			}
		});
		
		// 设置是否自动下拉
		mListView.setRemoreable(false);
		mListView.setOnRemoreListener(new PullToRefreshListView.OnRemoreListener() {
			
			@Override
			public void onRemore() {
				ListViewPullActivity.this.OnRemoreListener();
			}
		});
	}
	
	//设置header view
	public abstract void getHeaderView();
	
	//设置适配器
	public abstract void getAdapter();

	//点击Item事件
	public abstract void OnItemClickListener(AdapterView<?> parent, View view,
			int position, long id);

	//下拉刷新
	public abstract void OnRefreshListener();

	//自动下拉
	public abstract void OnRemoreListener();
}
