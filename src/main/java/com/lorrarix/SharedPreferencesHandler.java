/*
 * Stores small strings in private SharedPreferences, using a separate preferences file for each
 * kind of data: location, login phone and password, login result, a push message and a push device
 * token. Each save writes its keys and commits them synchronously without checking the result.
 * Each getter reads its key back. The remove methods overwrite values with empty strings instead
 * of deleting keys.
 */
package com.lorrarix;

import android.content.Context;
import android.content.SharedPreferences;

import com.util.Utils;

public class SharedPreferencesHandler {
	final static String STRING_Location = "Location";
	final static String STRING_LoginParams = "LoginParams";
	final static String STRING_LoginResultObj = "LoginResultObj";
	final static String STRING_SAVEUmengPush = "UmengPush";
	final static String STRING_SAVEUmengRegistrar = "UmengRegistrar";

	/**
	 * 去除经纬度
	 */
	public static void removeLocation(Context context) {
		// After this call, getLocation returns an empty string rather than null.
		SharedPreferencesHandler.saveLocation(context, "");
	}

	/**
	 * 去除登录信息
	 */
	public static void removeLoginItemParams(Context context) {
		// Empty strings are written rather than keys removed, so getLoginResultObj afterwards
		// returns an empty string, not null.
		SharedPreferencesHandler.saveLoginParams(context, "", "");
		SharedPreferencesHandler.saveLoginResultObj(context, "");
	}

	/**
	 * 保存经纬度
	 */
	public static void saveLocation(Context context, String location) {
		SharedPreferences settings = context.getSharedPreferences(STRING_Location, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("location", location);
		// commit writes synchronously on the calling thread, and the boolean it returns is
		// ignored.
		editor.commit();
	}

	public static String getLocation(Context context) {
		SharedPreferences settings = context.getSharedPreferences(STRING_Location, Context.MODE_PRIVATE);

		// Returns null only when the key has never been written.
		String location = settings.getString("location", null);

		return location;
	}

	/**
	 * 保存登录信息
	 */
	public static void saveLoginParams(Context context, String phone, String password) {
		SharedPreferences settings = context.getSharedPreferences(STRING_LoginParams, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("phone", phone);
		// Phone and password are stored as given and go through one commit, so both update
		// together.
		editor.putString("password", password);
		editor.commit();
	}

	public static LoginParamsItem getLoginParams(Context context) {
		SharedPreferences settings = context.getSharedPreferences(STRING_LoginParams, Context.MODE_PRIVATE);

		LoginParamsItem item = new LoginParamsItem();
		item.phone = settings.getString("phone", null);
		item.password = settings.getString("password", null);
		
		// A phone that Utils.isTextEmpty rejects discards the whole item, so callers get null even
		// when a password is stored.
		if (Utils.isTextEmpty(item.phone)) {
			item = null;
		}
		return item;
	}

	/**
	 * 保存登录结果
	 */
	public static void saveLoginResultObj(Context context, String obj) {
		SharedPreferences settings = context.getSharedPreferences(STRING_LoginResultObj, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("result", obj);
		editor.commit();
	}

	public static String getLoginResultObj(Context context) {
		SharedPreferences settings = context.getSharedPreferences(STRING_LoginResultObj, Context.MODE_PRIVATE);

		String obj = settings.getString("result", null);
		return obj;
	}

	/**
	 * 保存友盟推送内容
	 */
	public static void savePushMsg(Context context, String obj) throws Exception {
		// The declared throws Exception forces callers to catch or rethrow, although nothing in
		// this body throws a checked exception.
		SharedPreferences settings = context.getSharedPreferences(STRING_SAVEUmengPush, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("pushObj", obj);
		editor.commit();
	}

	public static String getPushMsg(Context context) throws Exception {
		SharedPreferences settings = context.getSharedPreferences(STRING_SAVEUmengPush, Context.MODE_PRIVATE);

		String push = settings.getString("pushObj", null);
		return push;
	}

	/**
	 * 保存友盟推送唯一标识
	 */
	public static void saveUmengRegistrar(Context context, String device_token) throws Exception {
		SharedPreferences settings = context.getSharedPreferences(STRING_SAVEUmengRegistrar, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("device_token", device_token);
		editor.commit();
	}

	public static String getUmengRegistrar(Context context) throws Exception {
		SharedPreferences settings = context.getSharedPreferences(STRING_SAVEUmengRegistrar, Context.MODE_PRIVATE);

		// Unlike the other getters, a missing token returns an empty string instead of null.
		String device_token = settings.getString("device_token", "");
		return device_token;
	}
}
