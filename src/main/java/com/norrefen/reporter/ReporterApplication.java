/*
 * Sets up process-wide services at start: the image loader, and a push message handler that stores
 * each incoming message through SharedPreferencesHandler instead of showing it.
 */
package com.norrefen.reporter;

import android.app.Application;
import android.content.Context;

import com.lorrarix.SharedPreferencesHandler;
import com.model.ImageLoaderConfigs;
import com.umeng.message.PushAgent;

/**
 * 应用启动：图片加载器与推送消息
 */
public class ReporterApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		ImageLoaderConfigs.initImageLoader(this);

		// 推送的新闻先保存，主界面恢复时打开
		PushAgent.getInstance(this).setMessageHandler(new PushAgent.MessageHandler() {
			@Override
			public void handleMessage(Context context, String message) {
				try {
					// If storing fails, the error is printed and the message is dropped.
					SharedPreferencesHandler.savePushMsg(context, message);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
