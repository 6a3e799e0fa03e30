/*
 * Shows a tab bar whose titles come from a string array, and swaps one web fragment per tab into
 * R.id.group_webview. onCreate sets up the adapter, then selectItem(0) fires the listener, which
 * builds and caches a BadRecordFragment for the chosen index and replaces the container with it.
 * mCurrentFragment is updated on every switch, and the back-key handling asks it whether it can go
 * back.
 */
package com.norrefen.reporter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.layout.TabBarView;
import com.model.Configs;

@SuppressLint("InflateParams")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class BadRecordActivity extends BaseActivity {
	
	TabBarView mTabBarView = null;
	Fragment[] mFragments = null;
	String[] mTabbarArr;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_badrecord);
		
		//set title
		Intent intent = getIntent();
		setTitleText(intent.getStringExtra("title"));
		
		//init the param
		mTabbarArr = getResources().getStringArray(R.array.arr_badrecord);
		// One slot per tab, left null until that tab is first selected, so each fragment is built
		// once and reused on later visits.
		mFragments = new Fragment[mTabbarArr.length];
		
		//init the layout
		mTabBarView = (TabBarView)findViewById(R.id.tabbarview);
		mTabBarView.setAdapter(new TabBarView.TabBarAdapter() {
			
			// Selected and unselected cells use the same layout and differ only in whether
			// view_line is visible; a view passed in is reused and is inflated only when null.
			@Override
			public View getSeletedView(int index, View view) {
				
				if (view == null) {
					view = ViewGroup.inflate(BadRecordActivity.this, R.layout.tabbar_cell_badrecord, null);
				}
				
				TextView title = (TextView)view.findViewById(R.id.textview_name);
				title.setText(mTabbarArr[index]);
				
				View redmark = view.findViewById(R.id.view_line);
				redmark.setVisibility(View.VISIBLE);
					
				return view;
			}
			
			@Override
			public View getNOSeletedView(int index, View view) {
				
				if (view == null) {
					view = LayoutInflater.from(BadRecordActivity.this).inflate(R.layout.tabbar_cell_badrecord, null);
				}
				
				TextView title = (TextView)view.findViewById(R.id.textview_name);
				title.setText(mTabbarArr[index]);
				
				View redmark = view.findViewById(R.id.view_line);
				redmark.setVisibility(View.GONE);
		        
				return view;
			}
			
			@Override
			public int getCount() {
				return mTabbarArr.length;
			}
		});
		
		mFragmentManager = getSupportFragmentManager();
		
		mTabBarView.setOnItemSelectedListener(new TabBarView.OnItemSelectedListeners() {
			
			@Override
			public void onItemSelected(int index) {
				
				// mCurrentTab starts at -1, so the first selectItem(0) always loads; selecting the
				// tab already shown does nothing.
				if (mCurrentTab != index) {
					
					mCurrentTab = index;
					
					if (mFragments[index] == null) {
						// Index 0 loads the unit URL; every other index loads the person URL.
						mFragments[index] = new BadRecordFragment();
						((BadRecordFragment)mFragments[index]).setUrl(index == 0 ? Configs.BadRecoed_Unit : Configs.BadRecoed_Person);
					}
					
					mCurrentFragment = mFragments[index];
					
					mFragmentTransaction = mFragmentManager.beginTransaction();
					mFragmentTransaction.replace(R.id.group_webview, mFragments[index]);
					mFragmentTransaction.addToBackStack(null);
					
					// Allowing state loss lets the swap commit even after the activity state has
					// been saved, instead of throwing.
					mFragmentTransaction.commitAllowingStateLoss();
				}
			}
		});
		
		mTabBarView.selectItem(0);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		
		// Only the key-up of Back is handled here, and the activity finishes only when the current
		// fragment reports it cannot go back; the up event is consumed in both cases, while other
		// keys and the down event go to the default dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP) {
			
			if (!((BadRecordFragment)mCurrentFragment).isCanGoback()) {
				
				finish();
			}
			
			return true;
		}

		return super.dispatchKeyEvent(event);
	}
	
	FragmentManager mFragmentManager = null;
	FragmentTransaction mFragmentTransaction = null;
	int mCurrentTab = -1;
	Fragment mCurrentFragment;
}
