/*
 * Shows a non-cancelable notice over a titled screen; its confirm button finishes the activity, so
 * the screen offers nothing else.
 */
package com.norrefen.reporter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.model.TaskType;

public class VerificationYearActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleText(getIntent().getStringExtra("title"));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.channel_building);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				VerificationYearActivity.this.finish();
			}
		});
		builder.show();
	}

	@Override
	public void taskFinished(TaskType taskType, Object resultObj) {
		// Only the base handling applies; this screen starts no task of its own.
		super.taskFinished(taskType, resultObj);
		
	}

}
