/*
 * Runs the launch sequence: a version-check task, then an update dialog if the server asks for
 * one, then an automatic login with stored credentials, and finally MainActivity. Each network
 * step is started through DataLoader with this activity as listener, so the flow resumes in
 * taskFinished, which dispatches on the task type. A failed version check still attempts login,
 * and a failed login still opens the main page. The loading indicator stays visible until one of
 * the final branches hides it.
 */
package com.norrefen.reporter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.lorrarix.LoginParamsItem;
import com.lorrarix.SharedPreferencesHandler;
import com.model.DataLoader;
import com.model.TaskListener;
import com.model.TaskType;
import com.util.Utils;

import org.json.JSONObject;

public class StartupActivity extends Activity implements TaskListener {

	/**
	 * Codes passed to showVersionDialog, chosen by checkVerion from the server's version bounds.
	 */
	private final int UpdateForce = 1;
	private final int UpdateNonobligatory = 2;
	private final int UpdateNormal = 3;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the activity is relaunched only to bring an existing task forward, it closes at
		// once so the startup sequence does not run a second time.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			finish();
			return;
		}

		setContentView(R.layout.activity_startup);
		findViewById(R.id.startup_loading).setVisibility(View.VISIBLE);

		// The result arrives in taskFinished as TaskOrMethod_FindVersion.
		DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_FindVersion,
				DataLoader.getInstance().getFindVersionParams(), this);
	}

	/**
	 * Compares the installed version code with min_version and cur_version. Example with min 5 and
	 * cur 8: app 3 gets the forced dialog, app 6 the optional one, and app 8 or 9 goes straight to
	 * login. A null object, or one lacking either key, also goes straight to login.
	 */
	private void checkVerion(final JSONObject obj) {
		if (obj == null) {
			 userCheckLogin();
			return;
		}
		int appVersionCode = Utils.getVersionNumber(this);
		// 判断版本号公式
		if (obj != null && obj.has("min_version") && obj.has("cur_version")) {
			if (appVersionCode < obj.optInt("min_version")) {
				showVersionDialog(UpdateForce, obj);
			} else if(appVersionCode == obj.optInt("cur_version") || appVersionCode > obj.optInt("cur_version")) {
				showVersionDialog(UpdateNormal, obj);
			} else if (appVersionCode < obj.optInt("cur_version")) {
				showVersionDialog(UpdateNonobligatory, obj);
			}
		} else {
			showVersionDialog(UpdateNormal, obj);
		}
	}

	/**
	 * The forced and optional cases build non-cancelable dialogs, so the user must press a button;
	 * the normal case shows nothing and proceeds to login.
	 */
	private void showVersionDialog(int versionCompare, final JSONObject obj) {
		AlertDialog dialog = null;
		AlertDialog.Builder builder = null;
		switch (versionCompare) {
		case UpdateForce:
			// 强制更新
			builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setMessage(obj.optString("version_info"));
			builder.setPositiveButton(getResources().getString(R.string.version_update), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 从网络上下载最新版本
					String upgradeUrl = obj.optString("verision_url");
					if (upgradeUrl != null && upgradeUrl.length() > 0) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(upgradeUrl)));
					} else {
						Toast.makeText(StartupActivity.this, getResources().getString(R.string.version_valid), Toast.LENGTH_SHORT).show();
					}
					// The process exits after Update whether or not a URL was available, so the
					// installed version does not continue past this dialog.
					finish();
					System.exit(0);
				}
			});

			builder.setNegativeButton(getResources().getString(R.string.version_exit), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
					System.exit(0);
				}
			});

			dialog = builder.create();
			dialog.show();
			break;
		case UpdateNonobligatory:
			// 非强制更新
			builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setMessage(obj.optString("version_info"));
			builder.setPositiveButton(getResources().getString(R.string.version_update), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 从网络上下载最新版本
					String upgradeUrl = obj.optString("verision_url");
					if (upgradeUrl != null && upgradeUrl.length() > 0) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(upgradeUrl)));
					} else {
						Toast.makeText(StartupActivity.this, getResources().getString(R.string.version_valid), Toast.LENGTH_SHORT).show();
					}
					finish();
					System.exit(0);
				}
			});
			// Declining the optional update is the only dialog button that continues to login.
			builder.setNegativeButton(getResources().getString(R.string.version_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					userCheckLogin();
				}
			}).show();
			break;
		case UpdateNormal:
			// 不需要更新
			userCheckLogin();
			break;
		}
	}

	/**
	 * With no stored credentials it opens the main page directly; otherwise it starts a login task
	 * whose result returns to taskFinished.
	 */
	private void userCheckLogin() {
		LoginParamsItem item = DataLoader.getInstance().getLoginItemParams(this);
		if (item == null) {
			newPageStart();
		} else {
			DataLoader.getInstance().startTaskForResult(TaskType.TaskOrMethod_Login,
					DataLoader.getInstance().getLoginParams(item.phone, item.password), this);
		}
	}

	/**
	 * Finishing here removes the startup screen from the back stack.
	 */
	private void newPageStart() {
		findViewById(R.id.startup_loading).setVisibility(View.GONE);
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Frees the background bitmap; a missing view or a non-bitmap background throws, and
			// that exception or any Error is caught so teardown continues.
			BitmapDrawable bd = (BitmapDrawable) findViewById(R.id.imageview_startupbg).getBackground();
			bd.getBitmap().recycle();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
		}
		
	}

	@Override
	public void taskStarted(TaskType taskType) {

	}

	@Override
	public void taskFinished(TaskType taskType, final Object result) {
		// A null result or an Error object counts as failure for either task.
		if (result == null) {
			findViewById(R.id.startup_loading).setVisibility(View.GONE);
			goOnAfterFailure(taskType);
		} else if (result instanceof Error) {
			findViewById(R.id.startup_loading).setVisibility(View.GONE);
			Toast.makeText(this, ((Error) result).getMessage(), Toast.LENGTH_SHORT).show();
			goOnAfterFailure(taskType);
		} else {
			switch (taskType) {
			case TaskOrMethod_FindVersion:
				if (result instanceof JSONObject) {
					checkVerion((JSONObject) result);
				} else {
					// A non-JSON version result is treated like having no update information.
					userCheckLogin();
				}
				break;
			case TaskOrMethod_Login:
				findViewById(R.id.startup_loading).setVisibility(View.GONE);
				if (result instanceof JSONObject) {
					// Saves the login response, then opens MainActivity after a 100 ms delay.
					SharedPreferencesHandler.saveLoginResultObj(this, ((JSONObject) result).toString());
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							newPageStart();
						}
					}, 100);
				}
				break;
			default:
				break;
			}
		}
	}

	// 版本检查失败时照常检查登录，自动登录失败时进入主页
	private void goOnAfterFailure(TaskType taskType) {
		if (taskType == TaskType.TaskOrMethod_FindVersion) {
			userCheckLogin();
		} else {
			newPageStart();
		}
	}

	@Override
	public void taskIsCanceled(TaskType taskType) {

	}
}
