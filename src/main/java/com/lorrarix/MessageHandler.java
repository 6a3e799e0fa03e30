/*
 * Broadcasts integer-coded messages to every registered Android Handler through one shared
 * instance, created on the first getInstance call. Handlers join with setMessageHandler and leave
 * with removeMessageHandler. sendMessage posts a fresh Message to each handler. releaseAllHandler
 * drops the whole list, and the next call creates a new one.
 */
package com.lorrarix;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

/**
 * 消息处理类
 */
public class MessageHandler {
	/** 信息状态更改广播 **/
	public static final int Message_ChangeUserInfo = 1;

	public static MessageHandler mMessageHandler = null;

	private ArrayList<Handler> mHandlers = null;

	public static MessageHandler getInstance() {
		if (mMessageHandler == null) {
			mMessageHandler = new MessageHandler();
		}
		return mMessageHandler;
	}

	public void setMessageHandler(Handler handler) {
		if (mHandlers == null) {
			mHandlers = new ArrayList<Handler>();
		}
		if (handler != null) {
			mHandlers.add(handler);
		}
	}

	public void removeMessageHandler(Handler handler) {
		if (mHandlers == null) {
			mHandlers = new ArrayList<Handler>();
		}
		if (handler != null && mHandlers.contains(handler)) {
			mHandlers.remove(handler);
		}
	}

	/**
	 * 发送消息
	 */
	public void sendMessage(int messageType, Object... objects) {
		if (mHandlers == null) {
			mHandlers = new ArrayList<Handler>();
		}
		if (mHandlers.size() > 0) {
			for (Handler handler : mHandlers) {
				Message msg = handler.obtainMessage();
				msg.what = messageType;
				// Receivers get the varargs array itself, so msg.obj is an Object[]:
				// sendMessage(1, user) delivers new Object[]{user}.
				msg.obj = objects;
				msg.sendToTarget();
			}
		}
	}

	public void releaseAllHandler() {
		if (mHandlers != null && mHandlers.size() > 0) {

			mHandlers.clear();
			mHandlers = null;
		}
		System.gc();
	}

}
