/*
 * Read-only profile page that fills five text views from the stored login-result JSON. The modify
 * button opens RegisterActivity in edit mode for a result. On RESULT_OK with the modify request
 * code, the page rereads the stored JSON and sends Message_ChangeUserInfo through MessageHandler
 * so that PersonActivity refreshes its name and company as well.
 */
package com.norrefen.reporter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorrarix.MessageHandler;
import com.lorrarix.SharedPreferencesHandler;
import com.model.Configs;

import org.json.JSONObject;

/**
 * 个人信息Activity
 */
public class PersonInfoActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personinfo);
		setTitleText(R.string.person_info);
		findViewById(R.id.textview_modify).setVisibility(View.VISIBLE);
		setPersonInfo();
	}

	public void onModifyClick(View view) {
		Intent intent = new Intent(this, RegisterActivity.class);
		intent.putExtra("isModify", true);
		// The request code must match the case in onActivityResult; other codes are ignored.
		startActivityForResult(intent, Configs.RequestCode_Modify);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result with the modify code acts; cancel or any other result leaves the shown
		// info as it is.
		if (resultCode == Activity.RESULT_OK && resultCode != Activity.RESULT_CANCELED) {
			switch (requestCode) {
			case Configs.RequestCode_Modify:
				setPersonInfo();
				// PersonActivity's handler checks only msg.what, so the empty Object payload is
				// not read there.
				MessageHandler.getInstance().sendMessage(MessageHandler.Message_ChangeUserInfo, new Object());
				break;
			}
		}
	}

	private void setPersonInfo() {
		JSONObject userObj = null;
		// If the stored JSON is missing or invalid, the exception is swallowed and the text views
		// keep their layout values.
		try {
			userObj = new JSONObject(
					SharedPreferencesHandler.getLoginResultObj(this));
		} catch (Exception e) {
		}
		if (userObj != null) {
			((TextView) findViewById(R.id.textview_result_phone))
					.setText(userObj.optString("phone"));
			((TextView) findViewById(R.id.textview_result_name))
					.setText(userObj.optString("name"));
			((TextView) findViewById(R.id.textview_result_sex)).setText(userObj
					.optString("sex"));
			((TextView) findViewById(R.id.textview_result_dwmc))
					.setText(userObj.optString("company"));
			((TextView) findViewById(R.id.textview_result_sfzh))
					.setText(userObj.optString("personid"));
		}
	}
}
