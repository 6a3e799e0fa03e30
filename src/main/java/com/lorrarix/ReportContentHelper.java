/*
 * Builds SOAP POST requests and runs them with Apache HttpClient. httpPost marks the body as UTF-8
 * XML with an empty SOAPAction header. getHttpResponse sends it with timeouts taken from
 * Configs.TimeOut, and getContent reads the reply body back as a string.
 */
package com.lorrarix;

import com.model.Configs;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

/**
 * SOAP请求的发送与读取
 */
public class ReportContentHelper {

	public static HttpPost httpPost(String url, StringEntity entity) {
		HttpPost post = new HttpPost(url);
		// The content type is set on the entity itself, so this call changes the caller's entity.
		entity.setContentType("text/xml; charset=UTF-8");
		post.setHeader("SOAPAction", "");
		post.setEntity(entity);
		return post;
	}

	/**
	 * 超时为Configs.TimeOut秒
	 */
	public static HttpResponse getHttpResponse(HttpPost post) throws Exception {
		// Seconds to milliseconds: a TimeOut of 30 gives 30000 ms for connecting, for each socket
		// read and for getting a pooled connection.
		int timeout = Configs.TimeOut * 1000;
		post.setConfig(RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout)
				.setConnectionRequestTimeout(timeout).build());
		// A new client is built for every request.
		HttpClientBuilder builder = HttpClientBuilder.create();
		if ("http".equalsIgnoreCase(post.getURI().getScheme())) {
			// 明文地址只用普通连接：Android自带的旧版org.apache.http类与SSL工厂冲突
			builder.setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder
					.<ConnectionSocketFactory> create().register("http", PlainConnectionSocketFactory.getSocketFactory())
					.build()));
		}
		// For https and any other scheme, the builder's default connection setup is used.
		return builder.build().execute(post);
	}

	public static String getContent(HttpResponse response) throws Exception {
		// A null response or body gives null rather than an empty string.
		if (response == null || response.getEntity() == null) {
			return null;
		}
		return EntityUtils.toString(response.getEntity(), "UTF-8");
	}
}
