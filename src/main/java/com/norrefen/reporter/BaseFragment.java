/*
 * Keeps the host activity between onAttach and onDetach, measures the screen width in onCreate,
 * and returns a prebuilt mMainLayout as its view. It also offers a shared loading ProgressDialog
 * whose cancel is routed to onCancelMethod, and empty TaskListener callbacks for subclasses to
 * override. On destroy it unregisters mBroadcastReceiver when one is set.
 */
package com.norrefen.reporter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.model.TaskListener;
import com.model.TaskType;

public class BaseFragment extends Fragment implements TaskListener {

	protected Activity mActivity;
	
	protected ProgressDialog mProgressDialog;
	protected int mWidth;
	/**
	 * Subclasses must set this before onCreateView runs, because that method returns it as the
	 * fragment's view.
	 */
	protected ViewGroup mMainLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// mActivity is already set here because the framework calls onAttach before onCreate.
		WindowManager wm = mActivity.getWindowManager();
		mWidth = wm.getDefaultDisplay().getWidth();
	}
	
	protected void onReceive(String brodecast) {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The same layout object is returned each time the view is recreated, so it is first
		// detached from any earlier parent; a view that still has a parent cannot be added to a
		// new one.
		ViewGroup parent = (ViewGroup) mMainLayout.getParent();
        if (parent != null) {
        	parent.removeAllViews();
        }
        mMainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        return mMainLayout;
	}
	
	public void onClick(View v) {
		
	}
	
	public void showDialogCustom() {
		
		// A dialog that is still showing gets cancelled here, and that also fires onCancelMethod
		// through the listener set below.
		removeDialogCustom();
		
        if (mProgressDialog == null) {
        	mProgressDialog = new ProgressDialog(mActivity);
        	mProgressDialog.setIndeterminate(false);
        	mProgressDialog.setCanceledOnTouchOutside(false);
        	mProgressDialog.setCancelable(true);
        	mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					onCancelMethod();
				}
			});
        }
        
        try {
        	mProgressDialog.show();
        	// The content view is set after show() so that the custom loading layout replaces the
        	// default progress content.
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
	
	public void onCancelMethod() {
		//子类可以重写这个方法
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		mActivity = null;
	}

	@Override
	public void taskStarted(TaskType taskType) {
		
	}

	@Override
	public void taskFinished(TaskType taskType, Object obj) {
		
	}

	@Override
	public void taskIsCanceled(TaskType taskType) {
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		//注销广播
        if (mBroadcastReceiver != null) {
            // mActivity is still non-null here because onDetach runs after onDestroy.
            mActivity.unregisterReceiver(mBroadcastReceiver);
        }
	}
	
	protected BroadcastReceiver mBroadcastReceiver;
}
