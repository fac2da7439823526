/*
 * Wraps one Apache HttpClient per instance, configured once in the constructor and reused by every
 * request method. doGet appends a URL-encoded query string. The doPost overloads send a multipart
 * form of string parts and file parts, with optional headers. doBasicPost sends a URL-encoded
 * form, doPostString sends a JSON body, and doPostImage sends a file as the raw body. Each method
 * returns the body text only on status 200 and throws an Exception carrying the status line
 * otherwise, and each aborts its request in a finally block.
 */
package com.pridevel.communication;

import com.pridevel.util.Log;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class WebClient {

	/**
	 * Default timeout in milliseconds: 600 * 1000 = 600000 ms, or ten minutes, applied to both
	 * connecting and socket reads.
	 */
	private static int timeout = 600 * 1000;
	/**
	 * Charset name used for query values, the client's content charset and the JSON body.
	 */
	private static String encode = "utf-8";
	private static int bufferSize = 8192;

	private HttpParams httpParams;
	private HttpClient httpClient;

	public WebClient() {
		this(timeout);
	}

	public WebClient(int timeout) {
		httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
		HttpConnectionParams.setSoTimeout(httpParams, timeout);
		HttpConnectionParams.setSocketBufferSize(httpParams, bufferSize);
		HttpClientParams.setRedirecting(httpParams, true);
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, encode);
		// Turns off "Expect: 100-continue", so a POST body goes out at once instead of waiting for
		// an interim reply.
		httpParams.setBooleanParameter("http.protocol.expect-continue", false);
		httpClient = new DefaultHttpClient(httpParams);
		// Registers https on port 443 with the default SSL socket factory, so the same client can
		// reach https URLs.
		httpClient
				.getConnectionManager()
				.getSchemeRegistry()
				.register(
						new Scheme("https", SSLSocketFactory
								.getSocketFactory(), 443));
	}

	public String doGet(String url) throws Exception {
		return doGet(url, null);
	}

	@SuppressWarnings("unchecked")
	public String doGet(String url, Map<String, String> map) throws Exception {
		// A null map leaves the URL unchanged, and an empty map builds an empty string, which also
		// leaves it unchanged.
		if (map != null) {
			String tmp = "";
			for (Object obj : map.entrySet()) {
				tmp += "&"
						+ ((Map.Entry<String, String>) obj).getKey()
						+ "="
						+ URLEncoder.encode(
								((Map.Entry<String, String>) obj).getValue(),
								encode);
			}
			// Every pair is prefixed with '&', and the first '&' becomes '?'; {a=1, b="x y"} gives
			// "?a=1&b=x+y". Only values are encoded, and pairs follow the map's iteration order.
			url += (tmp.length() > 0) ? tmp.replaceFirst("&", "?") : tmp;
		}
		Log.d("WebClient doGet", url);
		HttpGet httpGet = new HttpGet(url);
		try {
			HttpResponse httpResponse = httpClient.execute(httpGet);
			// Only 200 counts as success; any other code, including other 2xx codes, throws with
			// the status line.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String response = EntityUtils.toString(httpResponse.getEntity());
				Log.d("WebClient", response);
				return response;
			}
			throw new Exception(httpResponse.getStatusLine().toString());
		} finally {
			// Runs after the entity has been read into a string, so the returned text stays intact
			// while the connection is released on both success and failure.
			httpGet.abort();
		}
	}

	public String doPost(String url, Map<String, String> map) throws Exception {
		// Passing null for the file and header maps skips those parts of the request.
		return doPost(url, map, null, null);
	}

	public String doPost(String url, Map<String, String> map,
			Map<String, String> fileMap) throws Exception {
		return doPost(url, map, fileMap, null);
	}

	public String doPost(String url, Map<String, String> map,
			Map<String, String> fileMap, Map<String, String> headerMap)
			throws Exception {
		Log.d("WebClient doPost", url);
		Log.d("WebClient doPost", map == null ? "null" : map.toString());
		MultipartEntity mpEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		// Each string value becomes a form part with MIME subtype "json" in UTF-8.
		if (map != null) {
			for (Map.Entry<String, String> entry : map.entrySet())
				// 普通字符串数据
				mpEntity.addPart(
						entry.getKey(),
						new StringBody(entry.getValue(), "json",
								Charset.forName("UTF-8")));
		}
		if (fileMap != null) {
			// File entries are skipped without error unless the value is a non-empty path
			// containing a '.'.
			for (Map.Entry<String, String> entry : fileMap.entrySet()) {
				// 文件类型的数据
				if (entry.getValue() != null && !"".equals(entry.getValue())
						&& entry.getValue().contains(".")) {
					// unknown extensions are passed on unchanged as the type
					String type = entry.getValue().substring(entry.getValue().lastIndexOf("."));
					// The extension runs from the last '.' and is compared case-insensitively, so
					// "a/b.JPEG" gives "image/jpg".
					if(".png".equalsIgnoreCase(type))
						type = "image/png";
					else if(".jpg".equalsIgnoreCase(type) || ".jpeg".equalsIgnoreCase(type))
						type = "image/jpg";
					else if(".pdf".equalsIgnoreCase(type))
						type = "application/pdf";
					else if(".db".equalsIgnoreCase(type))
						type = "image/gif";
					Log.d("WebClient doPost", entry.getValue());
					// 把文件转换成流对象FileBody
					FileBody bin = new FileBody(new File(entry.getValue()), type);
					mpEntity.addPart(entry.getKey(), bin);
				}
			}
		}
		HttpPost httpPost = new HttpPost(url);
		try {
			if (headerMap != null) {
				for (Map.Entry<String, String> entry : headerMap.entrySet()) {
					// setHeader replaces any header already set under the same name.
					httpPost.setHeader(entry.getKey(), entry.getValue());
				}
			}
			httpPost.setEntity(mpEntity);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			// 判断是否成功
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String response = EntityUtils.toString(httpResponse.getEntity());
				Log.d("WebClient", response);
				return response;
			}
			throw new Exception(httpResponse.getStatusLine().toString());
		} finally {
			httpPost.abort();
			// Requests a garbage collection after every multipart request, whether it succeeded or
			// failed.
			System.gc();
		}
	}

	public String doBasicPost(String url, Map<String, String> map)
			throws Exception {
		Log.d("WebClient", url);
		// 创建名/值组列表
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Post运作传送变数必须用NameValuePair[]阵列储存
		if (map != null) {
			for (Map.Entry<String, String> entry : map.entrySet())
			// 普通字符串数据
			{
				params.add(new BasicNameValuePair(entry.getKey(), entry
						.getValue()));
			}
		}
		HttpPost httpPost = new HttpPost(url);
		try {
			// With a null map, the POST is sent with no body at all.
			if (map != null)
				httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = httpClient.execute(httpPost);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String resp = EntityUtils.toString(response.getEntity());
				Log.d("WebClient", resp);
				return resp;
			} else
				throw new Exception("Error Response:"
						+ response.getStatusLine().toString());
		} finally {
			httpPost.abort();
			System.gc();
		}
	}

	public String doPostString(String url, String json) throws Exception {
		Log.d("WebClient doPostString", url);
		Log.d("WebClient doPostString", json == null ? "null" : json);
		// The body is the given text as is, encoded in utf-8, with a JSON Content-Type set below.
		StringEntity mpEntity = new StringEntity(json, encode);
		HttpPost httpPost = new HttpPost(url);
		try {
			httpPost.setHeader("Content-Type",
					"application/json;charset=" + encode);
			httpPost.setEntity(mpEntity);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			// 判断是否成功
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String resp = EntityUtils.toString(httpResponse.getEntity());
				Log.d("WebClient", resp);
				return resp;
			}
			throw new Exception(httpResponse.getStatusLine().toString());
		} catch (Exception e) {
			// Logs and rewraps every failure, including the non-200 exception above, keeping only
			// its message.
			Log.i("doPostString", e.getMessage());
			throw new Exception(e.getMessage());
		} finally {
			httpPost.abort();
			System.gc();
		}
	}

	public String doPostImage(String url, String path) throws Exception {
		Log.d("WebClient doPostImage", url);
		Log.d("WebClient doPostImage", path == null ? "null" : path);
		File file = new File(path); // 将图片地址放到这里
		// Both checks run before any network work, so a missing path or a directory fails
		// immediately.
		if (!file.exists() || !file.isFile())
			throw new Exception("file not exists or not a file!");
		// The whole file becomes the raw request body rather than a multipart form field.
		FileEntity mpEntity = new FileEntity(file, "multipart/form-data"); // 生成实体对象
		HttpPost httpPost = new HttpPost(url);
		try {
			httpPost.setHeader("Content-Type", "application/json;charset="
					+ encode);
			httpPost.setEntity(mpEntity);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			// 判断是否成功
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String response = EntityUtils.toString(httpResponse.getEntity());
				Log.d("WebClient", response);
				return response;
			}
			throw new Exception(httpResponse.getStatusLine().toString());
		} catch (Exception e) {
			Log.i("doPostImage", e.getMessage());
			throw new Exception(e.getMessage());
		} finally {
			httpPost.abort();
			System.gc();
		}
	}
}
