/*
 * Runs one web service call off the main thread. onPreExecute reports taskStarted, and
 * doInBackground calls ReportHandler.getSoapResult with the stored type and parameters.
 * onPostExecute passes that result to taskFinished, while a cancelled task reports taskIsCanceled
 * instead of taskFinished. Listener calls run on the main thread and are skipped when the listener
 * is null.
 */
package com.model;

import android.os.AsyncTask;

import com.lorrarix.ReportHandler;

import java.util.HashMap;

/**
 * 网络任务：后台请求接口，主线程回调
 */
public class Task extends AsyncTask<Void, Void, Object>
{
	private TaskType					mTaskType;
	private TaskListener				mListener;
	private HashMap<String, Object>	mParams;
	
	public Task(TaskType taskType, TaskListener listener, HashMap<String, Object> params)
	{
		mTaskType = taskType;
		mListener = listener;
		mParams = params;
	}
	
	@Override
	protected void onPreExecute()
	{
		if (mListener != null)
		{
			mListener.taskStarted(mTaskType);
		}
	}
	
	@Override
	protected Object doInBackground(Void... params)
	{
		// Runs on the worker thread; whatever it returns, including null, goes to taskFinished.
		return ReportHandler.getSoapResult(mTaskType, mParams);
	}
	
	@Override
	protected void onPostExecute(Object result)
	{
		if (mListener != null)
		{
			mListener.taskFinished(mTaskType, result);
		}
	}
	
	@Override
	protected void onCancelled()
	{
		if (mListener != null)
		{
			mListener.taskIsCanceled(mTaskType);
		}
	}
}
