package com.qm.browser.utils;

import android.content.Context;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * 把请求对象的字段以 JSON 形式 POST 到服务器, 返回回复内容
 */
public class JsonPoster {
	private final String url;

	private JsonPoster(String url) {
		this.url = url;
	}

	public static JsonPoster create(String url) {
		return new JsonPoster(url);
	}

	public <T> T postJson(Object request, Class<T> type, Context context) throws RemoteServiceException {
		HttpURLConnection connection = null;
		try {
			Gson gson = new Gson();
			byte[] body = gson.toJson(request).getBytes("UTF-8");
			// 网络类型 1 (wap) 走系统默认代理
			if (context != null && NetworkTypeUtils.getNetworkType(context) == 1) {
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
						android.net.Proxy.getDefaultHost(), android.net.Proxy.getDefaultPort()));
				connection = (HttpURLConnection) new URL(url).openConnection(proxy);
			} else {
				connection = (HttpURLConnection) new URL(url).openConnection();
			}
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new RemoteServiceException("HTTP " + code + " from " + url, null);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int n;
			while ((n = in.read(chunk)) != -1) {
				buffer.write(chunk, 0, n);
			}
			in.close();
			String text = buffer.toString("UTF-8");
			return type == String.class ? type.cast(text) : gson.fromJson(text, type);
		} catch (RemoteServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new RemoteServiceException("post to " + url + " failed", e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
