/*
 * Collects registration or profile-edit details, validates them, and sends them to the server,
 * with a second request path for SMS verification codes. The "isModify" intent extra picks the
 * mode. Edit mode pre-fills fields from the stored login result and login params and locks the
 * phone field, while registration mode starts with empty fields. onTipBtnClick starts requests
 * through DataLoader, and taskFinished handles their replies: a sent code starts the 60-second
 * resend countdown, and a saved account stores the login params before the activity finishes with
 * RESULT_OK, also rewriting the stored profile in edit mode. mSex and mAccountStatus are set in
 * onCreate or by taps and read when the request is built.
 */
package com.norrefen.reporter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrarix.LoginParamsItem;
import com.lorrarix.SharedPreferencesHandler;
import com.model.Configs;
import com.model.DataLoader;
import com.model.TaskType;
import com.util.IdcardUtils;
import com.util.MD5;
import com.util.Utils;

import java.util.Date;

import org.json.JSONObject;

/**
 * 注册界面
 * 
 */
public class RegisterActivity extends BaseActivity {

	/**
	 * Also passed with the ID number to IdcardUtils.validateCard, so changing the selection can
	 * change whether the ID check passes.
	 */
	int mSex = 0;// 0为男，1为女

	/**
	 * Sent as the status argument of the account request built in onTipBtnClick.
	 */
	String mAccountStatus;// 401注册，402修改
	/**
	 * Set only in edit mode; it stays null if the stored login result is not valid JSON, and then
	 * the profile fields stay empty.
	 */
	JSONObject mUserObj;// 用户信息JSON Object

	CountDownTimer mCountDownTimer;// 验证码发送倒计时

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		// Ticks every second for 60 seconds, keeping the code button disabled. Integer division
		// shows whole seconds, so 42300 ms left shows "42s". It starts only after a code is sent
		// successfully and is cancelled in onDestroy.
		mCountDownTimer = new CountDownTimer(60000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				findViewById(R.id.textview_authcode).setEnabled(false);
				((TextView) findViewById(R.id.textview_authcode)).setText(millisUntilFinished / 1000
						+ "s");
			}

			@Override
			public void onFinish() {
				// Re-enables the button and restores its label so that another code can be
				// requested.
				findViewById(R.id.textview_authcode).setEnabled(true);
				((TextView) findViewById(R.id.textview_authcode)).setText(getResources().getString(
						R.string.register_valid));
			}
		};

		// 判断是否页面启动模式，true，进入修改界面
		if (getIntent().getBooleanExtra("isModify", false)) {
			setTitleText(R.string.person_info_modify);
			mAccountStatus = "402";// 修改状态

			// 获取登录数据，填充用户信息
			try {
				mUserObj = new JSONObject(SharedPreferencesHandler.getLoginResultObj(this));
			} catch (Exception e) {
			}
			if (mUserObj != null) {
				((TextView) findViewById(R.id.editview_name)).setText(mUserObj.optString("name"));
				// Any stored sex other than the male label, including a missing one, selects
				// female.
				if (mUserObj.optString("sex").equalsIgnoreCase(
						getResources().getString(R.string.register_xb_man))) {
					mSex = 0;
					findViewById(R.id.check1).setBackgroundResource(R.drawable.sign_p);
					findViewById(R.id.check2).setBackgroundResource(R.drawable.sign_n);
				} else {
					mSex = 1;
					findViewById(R.id.check1).setBackgroundResource(R.drawable.sign_n);
					findViewById(R.id.check2).setBackgroundResource(R.drawable.sign_p);
				}
				((TextView) findViewById(R.id.editview_dwmc)).setText(mUserObj
						.optString("company"));
				((TextView) findViewById(R.id.editview_sfzh)).setText(mUserObj
						.optString("personid"));
			}

			// 获取登录参数
			LoginParamsItem item = DataLoader.getInstance().getLoginItemParams(RegisterActivity.this);
			((EditText) findViewById(R.id.editview_phone)).setText(item == null ? "" : item.phone);
			((EditText) findViewById(R.id.editview_password)).setText(item == null ? "" : item.password);
			((EditText) findViewById(R.id.editview_password_re)).setText(item == null ? ""
					: item.password);

			// 手机号不可修改
			findViewById(R.id.editview_phone).setEnabled(false);
			((EditText) findViewById(R.id.editview_phone)).setTextColor(Color.parseColor("#999999"));
			// 验证码获取焦点。
			findViewById(R.id.editview_authcode).setFocusable(true); 
			findViewById(R.id.editview_authcode).setFocusableInTouchMode(true);
			((EditText) findViewById(R.id.editview_authcode)).setCursorVisible(true);
			findViewById(R.id.editview_authcode).requestFocus(); 
			InputMethodManager inputManager = (InputMethodManager) findViewById(R.id.editview_authcode)
					.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			// Toggles the soft keyboard's visibility while the code field has focus; if the
			// keyboard is already showing, this hides it.
			inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

		} else {
			setTitleText(R.string.register_title);
			mAccountStatus = "401";// 注册状态
			// Registration keeps the phone editable because it is sent as both "account" and
			// "phone".
			findViewById(R.id.editview_phone).setEnabled(true);
		}

		// 设置密码模式
		((EditText) findViewById(R.id.editview_password)).setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
		((EditText) findViewById(R.id.editview_password_re)).setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
	}

	/**
	 * Works as a radio pair: tapping a group selects that sex and swaps the two check backgrounds,
	 * and tapping the group already selected changes nothing.
	 */
	public void onItemSignClick(View v) {
		switch (v.getId()) {
		case R.id.group_xb1:
			if (mSex != 0) {
				mSex = 0;
				findViewById(R.id.check1).setBackgroundResource(R.drawable.sign_p);
				findViewById(R.id.check2).setBackgroundResource(R.drawable.sign_n);
			}
			break;
		case R.id.group_xb2:
			if (mSex != 1) {
				mSex = 1;
				findViewById(R.id.check1).setBackgroundResource(R.drawable.sign_n);
				findViewById(R.id.check2).setBackgroundResource(R.drawable.sign_p);
			}
			break;

		default:
			break;
		}
	}

	public void onTipBtnClick(View v) {
		// Read once for both buttons because both requests need the phone number.
		String phone = ((EditText) findViewById(R.id.editview_phone)).getText().toString();

		switch (v.getId()) {
		case R.id.textview_authcode:

			// The button is disabled only when the success reply starts the countdown, so taps
			// made before then send more requests.
			if (Utils.isTextEmpty(phone)) {
				showMsgDialog(getResources().getString(R.string.register_msg1));
			} else if (!Utils.isMobileNO(phone)) {
				showMsgDialog(getResources().getString(R.string.register_msg11));
			} else {
				showDialogCustom();
				DataLoader.getInstance().startTaskForResult(
						TaskType.TaskOrMethod_SendVerification,
						DataLoader.getInstance().getSendVerificationParams(phone), this);
			}

			break;
		case R.id.textview_done:
			// Checks run in form order and stop at the first failure, showing its message and
			// sending nothing: phone, code, name, both passwords and their match, company, then ID
			// number.
			if (Utils.isTextEmpty(phone)) {
				showMsgDialog(getResources().getString(R.string.register_msg1));
				break;
			} else if (!Utils.isMobileNO(phone)) {
				showMsgDialog(getResources().getString(R.string.register_msg11));
				break;
			}
			String code = ((EditText) findViewById(R.id.editview_authcode)).getText().toString();
			if (Utils.isTextEmpty(code)) {
				showMsgDialog(getResources().getString(R.string.register_msg2));
				break;
			}
			String name = ((EditText) findViewById(R.id.editview_name)).getText().toString();
			if (Utils.isTextEmpty(name)) {
				showMsgDialog(getResources().getString(R.string.register_msg3));
				break;
			}
			String password = ((EditText) findViewById(R.id.editview_password)).getText()
					.toString();
			if (Utils.isTextEmpty(password)) {
				showMsgDialog(getResources().getString(R.string.register_msg4));
				break;
			}
			String password_re = ((EditText) findViewById(R.id.editview_password_re)).getText()
					.toString();
			if (Utils.isTextEmpty(password_re)) {
				showMsgDialog(getResources().getString(R.string.register_msg5));
				break;
			}
			if (!password.equals(password_re)) {
				showMsgDialog(getResources().getString(R.string.register_msg10));
				break;
			}
			String dwmc = ((EditText) findViewById(R.id.editview_dwmc)).getText().toString();
			if (Utils.isTextEmpty(dwmc)) {
				showMsgDialog(getResources().getString(R.string.register_msg7));
				break;
			}
			String sfzh = ((EditText) findViewById(R.id.editview_sfzh)).getText().toString();
			if (Utils.isTextEmpty(sfzh)) {
				showMsgDialog(getResources().getString(R.string.register_msg9));
				break;
			} else if (!IdcardUtils.validateCard(sfzh, mSex)) {
				showMsgDialog(getResources().getString(R.string.register_sfz_valid));
				break;
			}

			JSONObject cell = new JSONObject();
			try {
				cell.put("verification", code);
				cell.put("account", phone);
				// The password is sent as the MD5 of Configs.DefaultPasswordMd5Key followed by the
				// typed text; the typed text itself is not in the payload.
				cell.put("password", MD5.getStringMD5String(Configs.DefaultPasswordMd5Key + password));
				cell.put("name", name);
				cell.put(
						"sex",
						mSex == 0 ? getResources().getString(R.string.register_xb_man) : getResources()
								.getString(R.string.register_xb_women));
				cell.put("company", dwmc);
				cell.put("personid", sfzh);
				cell.put("phone", phone);
				// Registration time is the device's current date formatted by
				// Utils.getStrFromDate, and address is always sent empty.
				cell.put("registime", Utils.getStrFromDate(new Date()));
				cell.put("address", "");
			} catch (Exception e) {
			}

			showDialogCustom();
			// mAccountStatus marks the request as a new account or an edit, and the verification
			// code goes both inside the JSON and as a separate argument.
			DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_AddPersonAccount,
					DataLoader.getInstance().getAddPersonAccountParams(cell.toString(), mAccountStatus,code), this);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops onTick and onFinish from touching views after the activity is
		// destroyed.
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
		}
	}

	@Override
	public void taskFinished(TaskType type, Object result) {
		// A null result only closes the progress dialog, and an Error shows its message; otherwise
		// the task type picks the follow-up.
		super.taskFinished(type, result);
		removeDialogCustom();
		if (result != null) {
			if (result instanceof Error) {
				Toast.makeText(RegisterActivity.this, ((Error) result).getMessage(),
						Toast.LENGTH_SHORT).show();
			} else {
				switch (type) {
				// 发送短信验证码
				case TaskOrMethod_SendVerification:
					Toast.makeText(this, getResources().getString(R.string.register_authcode_send),
							Toast.LENGTH_SHORT).show();
					if (mCountDownTimer != null) {
						mCountDownTimer.start();
					}
					break;

				case TaskOrMethod_AddPersonAccount:
					// Values are read from the form again, not from the request that was sent, so
					// any edits made while it ran are what get stored.
					final String account = ((EditText) findViewById(R.id.editview_phone)).getText()
							.toString();
					final String password = ((EditText) findViewById(R.id.editview_password))
							.getText().toString();
					if (getIntent().getBooleanExtra("isModify", false)) {
						// Saves the typed password as the login params, while the profile below
						// stores the hashed form.
						SharedPreferencesHandler.saveLoginParams(RegisterActivity.this, account,
								password);
						try {
							// Re-reads the stored login result so that keys not on this form are
							// kept, then overwrites the edited ones. Any exception skips the
							// profile save, but the success dialog still shows.
							mUserObj = new JSONObject(
									SharedPreferencesHandler.getLoginResultObj(this));
							mUserObj.put("name", ((TextView) findViewById(R.id.editview_name))
									.getText().toString());
							mUserObj.put(
									"sex",
									mSex == 0 ? getResources().getString(R.string.register_xb_man)
											: getResources().getString(R.string.register_xb_women));
							mUserObj.put("company", ((TextView) findViewById(R.id.editview_dwmc))
									.getText().toString());
							mUserObj.put("personid", ((TextView) findViewById(R.id.editview_sfzh))
									.getText().toString());
							mUserObj.put("phone", ((TextView) findViewById(R.id.editview_phone))
									.getText().toString());
							mUserObj.put("account", ((TextView) findViewById(R.id.editview_phone))
									.getText().toString());
							mUserObj.put(
									"verification",
									((TextView) findViewById(R.id.editview_authcode)).getText()
											.toString());
							mUserObj.put("password", MD5.getStringMD5String(Configs.DefaultPasswordMd5Key + password));

							SharedPreferencesHandler.saveLoginResultObj(this,
									mUserObj.toString());
						} catch (Exception e) {
						}

						// Not cancelable, so the activity finishes with RESULT_OK only through the
						// confirm button.
						new AlertDialog.Builder(RegisterActivity.this)
								.setCancelable(false)
								.setMessage(R.string.register_change_success)
								.setPositiveButton(R.string.confirm,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												setResult(Activity.RESULT_OK);
												RegisterActivity.this.finish();
											}
										}).show();

					} else {
						SharedPreferencesHandler.saveLoginParams(RegisterActivity.this, account,
								password);
						// Returns the phone number and the typed password to the caller under
						// "phone" and "password".
						Intent data = new Intent();
						data.putExtra("phone", account);
						data.putExtra("password", password);
						RegisterActivity.this.setResult(Activity.RESULT_OK, data);
						RegisterActivity.this.finish();
					}

					break;
				default:
					break;
				}
			}
		}
	}
}
