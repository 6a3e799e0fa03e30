/*
 * Starts background request tasks, reads stored login and push state, merges JSON arrays, and
 * builds the parameter maps for channel-one requests. A caller builds a map with one of the
 * get...Params methods and passes it with a TaskType and listener to startTaskForResult, which
 * wraps them in a Task and runs it off the UI thread. Login state is read from
 * SharedPreferencesHandler on every call, and pushApplication clears the stored push message once
 * it has read one.
 */
package com.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.norrefen.reporter.WebViewActivity;
import com.lorrarix.LoginParamsItem;
import com.lorrarix.SharedPreferencesHandler;
import com.util.MD5;
import com.util.Utils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataLoader
{
	private static DataLoader	dataLoader;


	/**
	 * Created on first call and reused afterwards.
	 */
	public static DataLoader getInstance()
	{
		if (dataLoader == null)
		{
			dataLoader = new DataLoader();
		}
		
		return dataLoader;
	}
	
	/**
	 * From Honeycomb on, plain execute() runs tasks one at a time, so the thread-pool executor is
	 * used there to let requests run in parallel.
	 */
	@SuppressLint("NewApi")
	public void startTaskForResult(TaskType taskType, HashMap<String, Object> params, TaskListener listener)
	{
		Task task = new Task(taskType, listener, params);
		if (Utils.getAndroidSDKVersion() >= Build.VERSION_CODES.HONEYCOMB)
		{
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			task.execute();
		}
	}
	
	/**
	 * Logged in means stored login parameters exist; no server check is made.
	 */
	public boolean isLogin(Context context)
	{
		LoginParamsItem params = getLoginItemParams(context);
		if (params == null)
		{
			return false;
		}
		
		return true;
	}
	
	public LoginParamsItem getLoginItemParams(Context context)
	{
		return SharedPreferencesHandler.getLoginParams(context);
	}
	
	/**
	 * Falls back to Configs.DefaultUserName when nobody is logged in.
	 */
	public String getUserAccount(Context context)
	{
		LoginParamsItem params = getLoginItemParams(context);
		if (params == null)
		{
			return Configs.DefaultUserName;
		}
		
		return params.phone;
	}
	
	/**
	 * Opens the pending push in WebViewActivity: the stored JSON needs both an extra and a body
	 * object, with the title taken from body and the content id, time and author from extra.
	 */
	public void pushApplication(Context context)
	{
		try
		{
			String objStr = SharedPreferencesHandler.getPushMsg(context);
			// No message, or the literal text null, means nothing is pending.
			if (Utils.isTextEmpty(objStr) || objStr.equalsIgnoreCase("null"))
			{
				return;
			}
			
			JSONObject obj = new JSONObject(objStr);
			if (obj != null && obj.has("extra") && obj.has("body"))
			{
				JSONObject body_obj = obj.optJSONObject("body");
				if (body_obj == null)
				{
					SharedPreferencesHandler.savePushMsg(context, null);
					return;
				}
				JSONObject extra_obj = obj.optJSONObject("extra");
				if (extra_obj == null)
				{
					SharedPreferencesHandler.savePushMsg(context, null);
					return;
				}
				
				Intent intent = new Intent(context, WebViewActivity.class);
				intent.putExtra("title", body_obj.optString("title"));
				intent.putExtra("content_title", body_obj.optString("title"));
				intent.putExtra("contentId", extra_obj.optString("infoid"));
				intent.putExtra("time", extra_obj.optString("news_time"));// 推送新闻时间
				intent.putExtra("author", extra_obj.optString("author"));// 推送作者名字
				
				// 清空
				SharedPreferencesHandler.savePushMsg(context, null);
				// Cleared before launching so a later call cannot open the same push twice.
				intent.putExtra("isPush", true);
				// Needed because context may not be an Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);// 在新任务栈中启动
				context.startActivity(intent);
				return;
			}
			
			SharedPreferencesHandler.savePushMsg(context, null);
		}
		catch (Exception e)
		{
			// Bad JSON is still cleared so it does not fail on every call, then the error text is
			// shown.
			try
			{
				SharedPreferencesHandler.savePushMsg(context, null);
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
			}
			
			Toast.makeText(context, "" + e, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Serializes each element, joins them with commas inside brackets and reparses, so [{"a":1}]
	 * plus [{"b":2}] gives [{"a":1},{"b":2}]; a null argument returns the other one itself, and a
	 * non-object element or any error yields null.
	 */
	public JSONArray joinJSONArray(JSONArray old_jArray, JSONArray new_jArray)
	{
		if (old_jArray == null && new_jArray == null)
		{
			return null;
		}
		if (old_jArray == null)
		{
			return new_jArray;
		}
		if (new_jArray == null)
		{
			return old_jArray;
		}
		
		StringBuffer jArrayBuffer = new StringBuffer();
		try
		{
			JSONObject jObject = null;
			int old_lenth = old_jArray.length();
			for (int i = 0; i < old_lenth; i++)
			{
				jObject = (JSONObject) old_jArray.get(i);
				if (i == old_lenth - 1)
				{
					jArrayBuffer.append(jObject.toString());
				}
				else
				{
					jArrayBuffer.append(jObject.toString()).append(",");
				}
			}
			
			int new_lenth = new_jArray.length();
			// The comma between the halves is written only when both are non-empty.
			if (old_lenth > 0 && new_lenth > 0)
			{
				jArrayBuffer.append(",");
			}
			for (int i = 0; i < new_lenth; i++)
			{
				jObject = (JSONObject) new_jArray.get(i);
				if (i == new_lenth - 1)
				{
					jArrayBuffer.append(jObject.toString());
				}
				else
				{
					jArrayBuffer.append(jObject.toString()).append(",");
				}
			}
			
			jArrayBuffer.insert(0, "[").append("]");
			
			return new JSONArray(jArrayBuffer.toString());
		}
		catch (OutOfMemoryError e)
		{
			return null;
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Returns a new array with obj at index 0 followed by the old elements; a null obj returns
	 * old_jArray unchanged and a null array gives [obj].
	 */
	public JSONArray insertStacktop(JSONArray old_jArray, JSONObject obj)
	{
		if (obj == null)
		{
			return old_jArray;
		}
		if (old_jArray == null)
		{
			JSONArray jArray = new JSONArray();
			jArray.put(obj);
			return jArray;
		}
		
		StringBuffer jArrayBuffer = new StringBuffer();
		try
		{
			JSONObject jObject = null;
			
			// No trailing comma when the old array is empty, giving just [obj].
			jArrayBuffer.append(obj.toString()).append(old_jArray.length() > 0 ? "," : "");
			
			int old_lenth = old_jArray.length();
			for (int i = 0; i < old_lenth; i++)
			{
				jObject = (JSONObject) old_jArray.get(i);
				if (i == old_lenth - 1)
				{
					jArrayBuffer.append(jObject.toString());
				}
				else
				{
					jArrayBuffer.append(jObject.toString()).append(",");
				}
			}
			
			jArrayBuffer.insert(0, "[").append("]");
			
			return new JSONArray(jArrayBuffer.toString());
		}
		catch (OutOfMemoryError e)
		{
			return null;
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	
	// -------------------增删改查方法-params------------------------//

	
	// 渠道一：新闻infos相关
	public HashMap<String, Object> getFindContentInfoParams(String contentId)
	{
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("contentId", contentId);
		return params;
	}
	
	// 渠道一：新闻日志保存
	public HashMap<String, Object> getInsertQueryLogParams(String resultURL, String queryTime, String queryPlace)
	{
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("resultURL", resultURL);
		params.put("queryTime", queryTime);
		params.put("queryPlace", queryPlace);
		return params;
	}
	
	// 渠道一：新闻list相关
	public HashMap<String, Object> getFindNewsinfoListParams(String newsTime, int pageNo, String channelId)
	{
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("newsTime", newsTime);
		params.put("pageNo", pageNo);
		// Fixed page size of 20; pageNo picks the page.
		params.put("dataNum", 20);
		params.put("channelId", channelId);
		return params;
	}
	
	// 渠道一：新闻反馈
	public HashMap<String, Object> getAddQuestionnaireParams(String infoList)
	{
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("infoList", infoList);
		return params;
	}
	public HashMap<String, Object> getAddFeedbackInfoParams(String infoList)
	{
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("infoList", infoList);
		return params;
	}
	
	// 渠道一：新闻搜索（每次50条数据）
	public HashMap<String, Object> getFindNewsByKeywordParams(String text)
	{
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("keyword", text);
		// Always page 1 with 50 items, so only the first 50 matches are requested.
		params.put("pageNo", 1);
		params.put("dataNum", 50);
		return params;
	}
	
	// 渠道一：用户相关
	public HashMap<String, Object> getLoginParams(String phone, String password)
	{
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("phone", phone);
		try
		{
			// The password is prefixed with Configs.DefaultPasswordMd5Key and MD5-hashed; if
			// hashing throws, the map carries no password key.
			params.put("password", MD5.getStringMD5String(Configs.DefaultPasswordMd5Key + password));// 密码MD5编码混淆
		}
		catch (Exception e)
		{
		}
		
		return params;
	}
	public HashMap<String, Object> getSendVerificationParams(String phone)
	{
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("phone", phone);
		return params;
	}
	public HashMap<String, Object> getAddPersonAccountParams(String account_info, String account_status, String verification)
	{
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("account_info", account_info);
		params.put("account_status", account_status);
		params.put("verification", verification);
		return params;
	}
	
	// 渠道一：系统相关
	public HashMap<String, Object> getFindVersionParams()
	{
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("versionType", "aversion");
		return params;
	}
}
