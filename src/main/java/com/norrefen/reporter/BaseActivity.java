/*
 * Base screen that puts a navigation bar on top and each subclass's layout beneath it. onCreate
 * installs activity_base as the real content view, and the overridden setContentView(int) then
 * inflates the subclass layout into it, so subclasses must call super.onCreate first. It also
 * offers a message dialog, one reusable loading dialog, and empty TaskListener callbacks for
 * subclasses to override.
 */
package com.norrefen.reporter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.model.TaskListener;
import com.model.TaskType;

/**
 * 界面基类：顶部导航栏，内容放在导航栏下方
 */
public class BaseActivity extends FragmentActivity implements TaskListener {

	private ViewGroup mBaseLayout;
	protected ViewGroup mMainLayout;
	protected ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBaseLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.activity_base, null);
		// Calling super here keeps this call from going through the override below.
		super.setContentView(mBaseLayout);
	}

	@Override
	public void setContentView(int layoutResID) {
		// The base layout is passed as parent only to get matching layout params; the view is then
		// added below the nav bar with height 0 and weight 1, so it fills the rest of the screen.
		mMainLayout = (ViewGroup) getLayoutInflater().inflate(layoutResID, mBaseLayout, false);
		mBaseLayout.addView(mMainLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
	}

	public View getNavBar() {
		return findViewById(R.id.group_navbar);
	}

	public void setTitleText(int resId) {
		setTitleText(getResources().getString(resId));
	}

	public void setTitleText(String title) {
		((TextView) findViewById(R.id.textview_title)).setText(title);
	}

	public void onBackClick(View view) {
		finish();
	}

	public void showMsgDialog(String msg) {
		new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(R.string.confirm, null).show();
	}

	public void showDialogCustom() {

		// Any dialog already showing is cancelled first, and the same instance is reused, so
		// repeated calls leave a single dialog.
		removeDialogCustom();

		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setCanceledOnTouchOutside(false);
			// The back key can cancel the dialog, but a touch outside it cannot.
			mProgressDialog.setCancelable(true);
		}

		try {
			mProgressDialog.show();
			// The custom layout is set after show, replacing the dialog's default content.
			mProgressDialog.setContentView(R.layout.loading_custom);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void removeDialogCustom() {
		try {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.cancel();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// Cancelling here keeps the dialog from outliving its activity.
		removeDialogCustom();
		super.onDestroy();
	}

	/**
	 * These do nothing by default; subclasses override only the callbacks they need.
	 */
	@Override
	public void taskStarted(TaskType taskType) {
	}

	@Override
	public void taskFinished(TaskType taskType, Object result) {
	}

	@Override
	public void taskIsCanceled(TaskType taskType) {
	}
}
