/*
 * Calls a SOAP web service and turns its reply into JSON or an error value. getSoapResult gets the
 * request body from getSoapMessageEntity, which picks an operation envelope by TaskType and fills
 * its in0..inN slots from named map entries. The body is posted through ReportContentHelper to the
 * address in system property reporter.service.url, or to Configs.NEWSURL when that property is
 * unset. The text inside the first ns1:out element of the reply is unescaped and parsed. Callers
 * must check the type of the returned Object: JSONObject, JSONArray, plain String, Error or null.
 */
package com.lorrarix;

import com.model.Configs;
import com.model.TaskType;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 任务处理中心
 */
public class ReportHandler {
	/**
	 * Escapes text parameters in place, so the caller's map holds the escaped strings afterwards,
	 * and then wraps the chosen envelope as a UTF-8 entity. Each map should pass through here
	 * once, because a second pass would turn &amp; into &amp;amp;.
	 */
	private static StringEntity getSoapMessageEntity(TaskType type, HashMap<String, Object> paramsMap) {
		StringEntity entity = null;
		String soapMessage = null;
		// 文本参数按XML转义，其中的 < > & 不会破坏请求结构
		for (Map.Entry<String, Object> param : paramsMap.entrySet()) {
			// Only String values are escaped; numbers and other objects go in through toString
			// unchanged. The & is replaced first so the ampersands added by &lt; and &gt; are not
			// escaped again: a<b&c becomes a&lt;b&amp;c.
			if (param.getValue() instanceof String) {
				param.setValue(((String) param.getValue()).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
			}
		}
		// Each case names one operation and places values by position, with in0 the first
		// parameter and in1 the second. A key missing from the map is concatenated as the text
		// null, and a TaskType with no case leaves soapMessage null.
		switch (type) {
			case TaskOrMethod_FindVersion:
				soapMessage = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ws=\"http://ws.reporterapp.module.newspaper.yxbxt.icss.com\">" +
						"<soapenv:Header/>" +
						"<soapenv:Body>" +
						"<ws:findVersion>" +
						"<ws:in0>" + paramsMap.get("versionType") + "</ws:in0>" +
						"</ws:findVersion>" +
						"</soapenv:Body>" +
						"</soapenv:Envelope>";
				break;
			case TaskOrMethod_FindEditorScore:
				soapMessage = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ws=\"http://ws.reporterapp.module.newspaper.yxbxt.icss.com\">" +
						"<soapenv:Header/>" +
						"<soapenv:Body>" +
						"<ws:findEditorScore>" +
						"<ws:in0>" + paramsMap.get("exameYear") + "</ws:in0>" +
						"<ws:in1>" + paramsMap.get("name") + "</ws:in1>" +
						"<ws:in2>" + paramsMap.get("idCard") + "</ws:in2>" +
						"</ws:findEditorScore>" +
						"</soapenv:Body>" +
						"</soapenv:Envelope>";
				break;
			case TaskOrMethod_FindNewsinfoList:
				soapMessage = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ws=\"http://ws.reporterapp.module.newspaper.yxbxt.icss.com\">" +
						"<soapenv:Header/>" +
						"<soapenv:Body>" +
						"<ws:findNewsinfoList>" +
						"<ws:in0>" + paramsMap.get("newsTime") + "</ws:in0>" +
						"<ws:in1>" + paramsMap.get("pageNo") + "</ws:in1>" +
						"<ws:in2>" + paramsMap.get("dataNum") + "</ws:in2>" +
						"<ws:in3>" + paramsMap.get("channelId") + "</ws:in3>" +
						"</ws:findNewsinfoList>" +
						"</soapenv:Body>" +
						"</soapenv:Envelope>";
				break;
			case TaskOrMethod_InsertQueryLog:
				soapMessage = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ws=\"http://ws.reporterapp.module.newspaper.yxbxt.icss.com\">" +
						"<soapenv:Header/>" +
						"<soapenv:Body>" +
						"<ws:insertQueryLog>" +
						"<ws:in0>" + paramsMap.get("resultURL") + "</ws:in0>" +
						"<ws:in1>" + paramsMap.get("queryTime") + "</ws:in1>" +
						"<ws:in2>" + paramsMap.get("queryPlace") + "</ws:in2>" +
						"</ws:insertQueryLog>" +
						"</soapenv:Body>" +
						"</soapenv:Envelope>";
				break;
			case TaskOrMethod_FindContentInfo:
				soapMessage = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ws=\"http://ws.reporterapp.module.newspaper.yxbxt.icss.com\">" +
						"<soapenv:Header/>" +
						"<soapenv:Body>" +
						"<ws:findContentInfo>" +
						"<ws:in0>" + paramsMap.get("contentId") + "</ws:in0>" +
						"</ws:findContentInfo>" +
						"</soapenv:Body>" +
						"</soapenv:Envelope>";
				break;
			case TaskOrMethod_AddFeedbackInfo:
				soapMessage = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ws=\"http://ws.reporterapp.module.newspaper.yxbxt.icss.com\">" +
						"<soapenv:Header/>" +
						"<soapenv:Body>" +
						"<ws:addFeedbackInfo>" +
						"<ws:in0>" + paramsMap.get("infoList") + "</ws:in0>" +
						"</ws:addFeedbackInfo>" +
						"</soapenv:Body>" +
						"</soapenv:Envelope>";
				break;
			case TaskOrMethod_AddQuestionnaire:
				soapMessage = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ws=\"http://ws.reporterapp.module.newspaper.yxbxt.icss.com\">" +
						"<soapenv:Header/>" +
						"<soapenv:Body>" +
						"<ws:addQuestionnaire>" +
						"<ws:in0>" + paramsMap.get("infoList") + "</ws:in0>" +
						"</ws:addQuestionnaire>" +
						"</soapenv:Body>" +
						"</soapenv:Envelope>";
				break;
			case TaskOrMethod_AddPersonAccount:
				soapMessage = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ws=\"http://ws.reporterapp.module.newspaper.yxbxt.icss.com\">" +
						"<soapenv:Header/>" +
						"<soapenv:Body>" +
						"<ws:addPersonAccount>" +
						"<ws:in0>" + paramsMap.get("account_info") + "</ws:in0>" +
						"<ws:in1>" + paramsMap.get("account_status") + "</ws:in1>" +
						"<ws:in2>" + paramsMap.get("verification") + "</ws:in2>" +
						"</ws:addPersonAccount>" +
						"</soapenv:Body>" +
						"</soapenv:Envelope>";
				break;
			case TaskOrMethod_FindNewsByKeyword:
				soapMessage = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ws=\"http://ws.reporterapp.module.newspaper.yxbxt.icss.com\">" +
						"<soapenv:Header/>" +
						"<soapenv:Body>" +
						"<ws:findNewsByKeyword>" +
						"<ws:in0>" + paramsMap.get("keyword") + "</ws:in0>" +
						"<ws:in1>" + paramsMap.get("pageNo") + "</ws:in1>" +
						"<ws:in2>" + paramsMap.get("dataNum") + "</ws:in2>" +
						"</ws:findNewsByKeyword>" +
						"</soapenv:Body>" +
						"</soapenv:Envelope>";
				break;
			case TaskOrMethod_Login:
				soapMessage = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ws=\"http://ws.reporterapp.module.newspaper.yxbxt.icss.com\">" +
						"<soapenv:Header/>" +
						"<soapenv:Body>" +
						"<ws:login>" +
						"<ws:in0>" + paramsMap.get("phone") + "</ws:in0>" +
						"<ws:in1>" + paramsMap.get("password") + "</ws:in1>" +
						"</ws:login>" +
						"</soapenv:Body>" +
						"</soapenv:Envelope>";
				break;
			case TaskOrMethod_SendVerification:
				soapMessage = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ws=\"http://ws.reporterapp.module.newspaper.yxbxt.icss.com\">" +
						"<soapenv:Header/>" +
						"<soapenv:Body>" +
						"<ws:sendVerification>" +
						"<ws:in0>" + paramsMap.get("phone") + "</ws:in0>" +
						"</ws:sendVerification>" +
						"</soapenv:Body>" +
						"</soapenv:Envelope>";
				break;
		}
		try {
			// If StringEntity construction throws, the exception is printed and the returned
			// entity stays null.
			entity = new StringEntity(soapMessage, "UTF-8");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// 登录请求含有密码，不输出
		if (type != TaskType.TaskOrMethod_Login) {
			System.out.println("==soapMessage==" + soapMessage);
		}
		return entity;
	}

	/**
	 * Any exception from building, sending or reading the request comes back as a returned (not
	 * thrown) Error holding its message. An empty body, a body without both out tags, or JSON that
	 * fails to parse all give null.
	 */
	public static Object getSoapResult(TaskType type, HashMap<String, Object> paramsMap) {
		HttpResponse response = null;
		String content = null;
		Object result = null;
		try {
			// The property is read on every call, so setting reporter.service.url redirects later
			// requests without other changes.
			HttpPost post = ReportContentHelper.httpPost(System.getProperty("reporter.service.url", Configs.NEWSURL), getSoapMessageEntity(type, paramsMap));
			response = ReportContentHelper.getHttpResponse(post);
			content = ReportContentHelper.getContent(response);
		} catch (Exception e) {
			e.printStackTrace();
			return new Error(e.getMessage());
		}
		if (content == null || content.length() <= 0) {
			result = null;
		} else {
			String startStr = "<ns1:out>";
			String endStr = "</ns1:out>";
			int startIndex = content.indexOf(startStr);
			// Both indexes are first occurrences, and the payload is the text between the tags:
			// <ns1:out>[1,2]</ns1:out> gives [1,2].
			int endIndex = content.indexOf(endStr);
			if (startIndex != -1 && endIndex != -1) {
				String infoJson = content.substring(startIndex + startStr.length(), endIndex);
				if (infoJson != null && !infoJson.equalsIgnoreCase("")) {
					// The payload arrives entity-escaped inside the XML. &amp; is decoded last so
					// an escaped &amp;lt; ends as the literal &lt; rather than <. Carriage-return
					// entities and &nbsp; are removed outright.
					infoJson = infoJson.replaceAll("&lt;", "<");
					infoJson = infoJson.replaceAll("&gt;", ">");
					infoJson = infoJson.replaceAll("&#xd;", "").replaceAll("&#xD;", "").replaceAll("&nbsp;", "").replaceAll("&amp;", "&");

					try {
						// The first character decides the type: { parses to a JSONObject, [ to a
						// JSONArray, and anything else is returned as the decoded String with no
						// error checks.
						if (infoJson.startsWith("{")) {
							result = new JSONObject(infoJson);
						} else if (infoJson.startsWith("[")) {
							result = new JSONArray(infoJson);
						} else {
							System.out.println("==result=====" + infoJson);
							return infoJson;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		}

		//解析返回的数据。先判断返回的数据是否存在错误码
		if (result != null) {
			if (result instanceof JSONObject) {
				System.out.println("==result=====" + ((JSONObject) result).toString());
				// An error_code key takes precedence over status; the Error carries error_message,
				// which optString turns into empty text when it is absent.
				if (((JSONObject) result).has("error_code")) {
					return new Error(((JSONObject) result).optString("error_message"));
				} else if (((JSONObject) result).has("status")) {
					if (!(((JSONObject) result).optString("status")).equalsIgnoreCase("01"))//当等于01的时候可以拿到正常的数据
					{
						return new Error(((JSONObject) result).optString("mess"));
					}
				}
			} else if (result instanceof JSONArray) {
				// JSON arrays are only logged and returned; no error keys are checked on them.
				System.out.println("==result=====" + ((JSONArray) result).toString());
			}
		}
		return result;
	}
}
