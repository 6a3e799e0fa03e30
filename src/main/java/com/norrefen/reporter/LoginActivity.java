/*
 * Signs a user in with phone and password. onLoginClick validates the fields and starts a login
 * task with this activity as the listener, and taskFinished stores the credentials and the
 * returned JSON in shared preferences before closing. Registration returns through request code
 * 10001, and its phone and password are filled in and logged in automatically.
 */
package com.norrefen.reporter;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lorrarix.SharedPreferencesHandler;
import com.model.DataLoader;
import com.model.TaskType;
import com.util.Utils;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_login);
		
		//set title
		setTitleText(R.string.login_title);
		
		//set the password hidden
		EditText et = (EditText)findViewById(R.id.editview_password);
		// The password variation applies within the text class, so TYPE_CLASS_TEXT is combined
		// with it to get masked input.
		et.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
	}
	
	public void onRegisterClick(View view) {
		
		startActivityForResult(new Intent(this, RegisterActivity.class), 10001);
	}
	
	public void onLoginClick(View view) {
		
		EditText et = (EditText)findViewById(R.id.editview_phone);
		String phone = et.getText().toString();

		et = (EditText)findViewById(R.id.editview_password);
		String psw = et.getText().toString();
		
		//判断参数是否合法
		if (Utils.isTextEmpty(phone)) {
			
			// Checks run in order and stop at the first failure: empty phone, then a phone
			// rejected by Utils.isMobileNO, then an empty password; the task starts only when all
			// three pass.
			Toast.makeText(this, getResources().getString(R.string.login_phone_null), Toast.LENGTH_SHORT).show();
		}
		else if (!Utils.isMobileNO(phone)) {
			
			Toast.makeText(this, getResources().getString(R.string.login_phone_invalid), Toast.LENGTH_SHORT).show();
		}
		else if (Utils.isTextEmpty(psw)) {
			
			Toast.makeText(this, getResources().getString(R.string.login_psw_null), Toast.LENGTH_SHORT).show();
		}
		else {
			
			showDialogCustom();
			//加载协议
			DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_Login, DataLoader.getInstance().getLoginParams(phone, psw), this);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only RESULT_OK continues; any other result, or a missing intent, leaves the fields
		// untouched.
		if (resultCode == RESULT_OK && resultCode != RESULT_CANCELED) {
			
			if (data == null) {
				
				return;
			}
			
			switch (requestCode) {
			case 10001: {
				
				final String phone = data.getStringExtra("phone");
				final String password = data.getStringExtra("password");
				
				//set phone
				EditText et = (EditText)findViewById(R.id.editview_phone);
				et.setText(phone);

				//set password
				et = (EditText)findViewById(R.id.editview_password);
				et.setText(password);
				
				//登陆
				showDialogCustom();
				
				// The login runs 800 ms later on this thread's looper while the loading dialog is
				// already showing; phone and password are final so the Runnable can capture them.
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_Login, DataLoader.getInstance().getLoginParams(phone, password), LoginActivity.this);
					}
				}, 800);
			}
				break;

			default:
				break;
			}
		}
	}

	@Override
	public void taskFinished(TaskType taskType, Object obj) {
		super.taskFinished(taskType, obj);
		
		removeDialogCustom();
		
		if (obj != null) {
			
			if (obj instanceof Error) {
				
				Toast.makeText(this, ((Error)obj).getMessage(), Toast.LENGTH_SHORT).show();
				return;
			}
			
			switch (taskType) {
			case TaskOrMethod_Login: {
				
				if (obj instanceof JSONObject) {
					
					//保存账号和密码
					EditText et = (EditText)findViewById(R.id.editview_phone);
					// Credentials are read back from the fields, which normally still hold the
					// values just sent, whether typed in or filled from registration.
					String phone = et.getText().toString();

					et = (EditText)findViewById(R.id.editview_password);
					String psw = et.getText().toString();
					
					SharedPreferencesHandler.saveLoginParams(this, phone, psw);
					SharedPreferencesHandler.saveLoginResultObj(this, ((JSONObject)obj).toString());
				}
				
				// Any non-null login result that is not an Error closes the screen, but only a
				// JSONObject result is saved.
				finish();
			}
				break;

			default:
				break;
			}
		}
	}
}
