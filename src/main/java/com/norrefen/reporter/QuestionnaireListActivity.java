/*
 * Fixed list of questionnaires built from two string-array resources, with names and URLs paired
 * by index. The adapter shows one row per name, and the first row gets an extra time text
 * appended. A tap opens QuestionnaireWebActivity with the name and URL at that position.
 */
package com.norrefen.reporter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.util.ContentAdapter;
import com.util.Utils;

/**
 * 我要问卷调查
 */
public class QuestionnaireListActivity extends ListViewActivity {
	String[] mListrArr;
	String[] mListrUrlList;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleText(getIntent().getStringExtra("title"));
		// The two arrays must have the same length and order, because a click reads the URL at the
		// same index as the name.
		mListrArr = getResources().getStringArray(R.array.arr_questionnaire);
		mListrUrlList = getResources().getStringArray(R.array.questionnaire_urllist);
	}

	@Override
	public void getHeaderView() {
	}

	@Override
	public void getAdapter() {
		mListAdapter = new ContentAdapter() {

			@Override
			public int getCount() {
				return (mListrArr != null && mListrArr.length > 0) ? mListrArr.length : 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if(convertView == null) {
					convertView = ViewGroup.inflate(QuestionnaireListActivity.this, R.layout.listcell_questionnaire, null);
					// The fixed 65dp height is converted to pixels and set only on inflation,
					// since recycled rows already carry it.
					convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Utils.dipToPixels(QuestionnaireListActivity.this, 65.0F)));
				}
				// The text is set on every call, so a recycled row never keeps the suffix of row
				// 0.
				if(position==0){
					((TextView) convertView.findViewById(R.id.textview_name)).setText(mListrArr[position] + getResources().getString(R.string.questionnaire_title_time));
				}else{
					((TextView) convertView.findViewById(R.id.textview_name)).setText(mListrArr[position]);
				}
				return convertView;
			}
		};
	}

	@Override
	public void getFooterView() {
	}

	@Override
	public void OnItemClickListener(AdapterView<?> parent, View view,
			int position, long id) {
		if (mListrArr == null || mListrArr.length == 0) {
			return;
		}
		{
			Intent intent = new Intent(QuestionnaireListActivity.this, QuestionnaireWebActivity.class);
			// The position is used as the array index without any offset.
			intent.putExtra("title", mListrArr[position]);
			intent.putExtra("url", mListrUrlList[position]);
			startActivity(intent);
		}
	}
}
