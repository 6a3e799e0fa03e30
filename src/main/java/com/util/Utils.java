/*
 * Small static helpers for blank-text and phone checks, build and version info, date formatting,
 * dip conversion and hiding the soft keyboard.
 */
package com.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 通用工具
 */
public class Utils {

	public static boolean isTextEmpty(String text) {
		// Whitespace-only text counts as empty.
		return text == null || text.trim().length() == 0;
	}

	/**
	 * 大陆手机号：1开头，第二位3-9，共11位
	 */
	public static boolean isMobileNO(String mobile) {
		// 13800138000 passes; 23800138000 fails on its first digit, and a 10-digit number fails on
		// length.
		return mobile != null && mobile.matches("^1[3-9]\\d{9}$");
	}

	public static int getAndroidSDKVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * 清单中的versionCode
	 */
	public static int getVersionNumber(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
			// 0 is returned when the package info cannot be read.
			return 0;
		}
	}

	public static String getStrFromDate(Date date) {
		// A new formatter is made on each call.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(date);
	}

	public static int dipToPixels(Context context, float dip) {
		// Adding 0.5 before truncating rounds to the nearest pixel: 11 dip at density 1.5 gives
		// 16.5 + 0.5 = 17 px.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static void removeSoftKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		// Nothing happens when no view has focus, since the window token comes from the focused
		// view.
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
