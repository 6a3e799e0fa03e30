/*
 * Callbacks that a Task makes on the main thread as its request starts, finishes or is cancelled.
 */
package com.model;

/**
 * 任务回调
 */
public interface TaskListener
{
	public void taskStarted(TaskType taskType);
	
	public void taskFinished(TaskType taskType, Object result);
	
	public void taskIsCanceled(TaskType taskType);
}
