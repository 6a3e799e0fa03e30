/*
 * Personal center that shows the name and company from the login result saved in preferences. If
 * that JSON is missing or does not parse, it opens the login screen and finishes. Otherwise it
 * registers a Handler with MessageHandler, which rereads the preferences and refreshes both texts
 * when user info changes. onDestroy unregisters that handler. Logout clears the stored login
 * parameters and closes the screen.
 */
package com.norrefen.reporter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.lorrarix.MessageHandler;
import com.lorrarix.SharedPreferencesHandler;
import com.model.TaskType;

import org.json.JSONObject;

/**
 * 个人中心
 */
public class PersonActivity extends BaseActivity {

	JSONObject mUserObj;
	Handler mHandler;
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person);
		mMainLayout.setBackgroundColor(Color.parseColor("#f2f2f2"));
		// A parse failure is swallowed and leaves mUserObj null, which sends the user to login
		// below.
		try {
			mUserObj = new JSONObject(
					SharedPreferencesHandler.getLoginResultObj(this));
		} catch (Exception e) {
		}
		if (mUserObj == null) {
			startActivity(new Intent(PersonActivity.this, LoginActivity.class));
			finish();
		} else {
			((TextView) findViewById(R.id.textview_name)).setText(mUserObj
					.optString("name"));
			((TextView) findViewById(R.id.textview_dwmc)).setText(mUserObj
					.optString("company"));
			// This message comes from PersonInfoActivity after a successful edit. If parsing fails
			// there, the previous mUserObj and its texts are kept.
			MessageHandler.getInstance().setMessageHandler(mHandler = new Handler(){

				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
					case MessageHandler.Message_ChangeUserInfo:///需要更新用户信息
						try {
							mUserObj = new JSONObject(
									SharedPreferencesHandler.getLoginResultObj(PersonActivity.this));
						} catch (Exception e) {
							e.printStackTrace();
						} 
						if (mUserObj != null) {
							((TextView) findViewById(R.id.textview_name)).setText(mUserObj
									.optString("name"));
							((TextView) findViewById(R.id.textview_dwmc)).setText(mUserObj
									.optString("company"));
						}
						break;

					default:
						break;
					}
				}
				
			});
		}
	}

	/**
	 * 个人中心点击事件
	 */
	public void onItemClick(View view) {
		switch (view.getId()) {
		case R.id.group_info:
			startActivity(new Intent(PersonActivity.this,
					PersonInfoActivity.class));
			break;
		} 
	}

	/**
	 * 退出登录
	 */
	public void onLogoutClick(View view) {
		// Login parameters are cleared before finish, so the login check of other screens then
		// runs against the cleared values.
		SharedPreferencesHandler.removeLoginItemParams(PersonActivity.this);
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the handler so that change messages stop reaching this destroyed activity. After
		// the login redirect in onCreate, mHandler is still null here.
		MessageHandler.getInstance().removeMessageHandler(mHandler);
	}
	
	@Override
	public void taskFinished(TaskType type, Object result) {
		super.taskFinished(type, result);
	}
}
