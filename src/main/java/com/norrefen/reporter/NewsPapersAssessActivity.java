/*
 * Placeholder screen that shows the title passed in the "title" extra, then a dialog the user
 * cannot cancel. Its only button closes the activity, so back presses cannot dismiss the dialog
 * and leave a blank page.
 */
package com.norrefen.reporter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * 频道建设中提示页
 */
public class NewsPapersAssessActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleText(getIntent().getStringExtra("title"));

		new AlertDialog.Builder(NewsPapersAssessActivity.this)
				.setMessage(R.string.channel_building).setCancelable(false)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						NewsPapersAssessActivity.this.finish();
					}
				}).show();
	}
}
