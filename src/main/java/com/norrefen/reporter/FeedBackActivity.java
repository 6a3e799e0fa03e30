/*
 * Collects free-text feedback, wraps it with the current time in a JSON request, and submits it
 * through DataLoader. onCommitClick starts the task with this activity as the listener, and
 * taskFinished receives the result. On completion it either toasts the error or shows a success
 * dialog that closes the screen.
 */
package com.norrefen.reporter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.model.DataLoader;
import com.model.TaskType;
import com.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedBackActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_feedback);
		
		Intent intent = getIntent();
		setTitleText(intent.getStringExtra("title"));
	}
	
	public void onCommitClick(View view) {
		
		EditText et = (EditText)findViewById(R.id.editview_feedback);
		String content = et.getText().toString();
		
		// Empty input only shows a toast; nothing is sent.
		if (Utils.isTextEmpty(content)) {
			
			Toast.makeText(this, getResources().getString(R.string.feedback_content_null), Toast.LENGTH_SHORT).show();
		}
		else {
			
			JSONObject obj = new JSONObject();
			JSONObject feedback = new JSONObject();
			JSONArray arr = new JSONArray();
			
			try {
				feedback.put("feedback_time", format.format(new Date()));
				feedback.put("feedback_content", content);
				arr.put(feedback);
				
				// The body has the shape {"infoList":[{"feedback_time":"yyyy-MM-dd
				// HH:mm:ss","feedback_content":"..."}]}, a list with one element.
				obj.put("infoList", arr);
			}
			catch (Exception e) {
				
			}
			
			showDialogCustom();
			DataLoader.getInstance(). startTaskForResult(TaskType.TaskOrMethod_AddFeedbackInfo, DataLoader.getInstance().getAddFeedbackInfoParams(obj.toString()), this);
		}
	}
	
	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	@Override
	public void taskFinished(TaskType taskType, Object obj) {
		super.taskFinished(taskType, obj);
		
		// The loading dialog is dismissed on every outcome; a null result ends here with no
		// message.
		removeDialogCustom();
		
		if (obj != null) {
			
			if (obj instanceof Error) {
				
				Toast.makeText(this, ((Error)obj).getMessage(), Toast.LENGTH_SHORT).show();
				return;
			}
			
			switch (taskType) {
			case TaskOrMethod_AddFeedbackInfo: {
				
				// The screen closes only when the user confirms the success dialog.
				new AlertDialog.Builder(this).setMessage(R.string.questionnaire_commit_success).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				}).show();
			}
				break;
			default:
				break;
			}
		}
	}
}
