/*
 * Stand-in for the Umeng push SDK's PushAgent (the push service is not rebuilt here): the app
 * registers a handler, and a run or a test delivers a pushed message with push(), which reaches
 * the handler on the main thread while push is enabled.
 */
package com.umeng.message;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class PushAgent {

	public interface MessageHandler {
		void handleMessage(Context context, String message);
	}

	private static PushAgent sInstance;

	private final Context mContext;
	private boolean mEnabled;
	private MessageHandler mHandler;

	private PushAgent(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized PushAgent getInstance(Context context) {
		// one agent per application: another application gets an agent of its own
		if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
			sInstance = new PushAgent(context);
		}
		return sInstance;
	}

	public void enable() {
		mEnabled = true;
	}

	public void onAppStart() {
	}

	public void setMessageHandler(MessageHandler handler) {
		mHandler = handler;
	}

	/**
	 * Delivers a pushed message (its JSON text) to the registered handler.
	 */
	public void push(final String message) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mEnabled && mHandler != null) {
					mHandler.handleMessage(mContext, message);
				}
			}
		});
	}
}
