/*
 * Sends GET requests through one shared pooled Apache HttpClient and hands back the open body
 * stream on 200. A 404 becomes FileException, any other status a logged null, and an I/O failure
 * such as a refused connection an HttpException.
 */
package com.belterix.utils;

import com.belterix.exception.FileException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpException;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * 下载用的http工具类
 */
public class HttpClientUtil {

	/**
	 * 共用的客户端，连接数与下载线程池相同
	 */
	private static CloseableHttpClient httpClient = HttpClients.custom().setMaxConnTotal(FixedThreadPool.DEFAUTL_FIXED_POOL_SIZE)
			.setMaxConnPerRoute(FixedThreadPool.DEFAUTL_FIXED_POOL_SIZE).build();

	/**
	 * GET请求，返回响应体的流，调用者读完后须关闭它
	 * @param url 地址
	 * @param headers 请求头，可为null
	 * @return 200时的响应流；其它状态返回null
	 * @throws FileException 服务器上没有该文件（404）
	 * @throws HttpException 连接或读取失败
	 */
	public static InputStream getInputStream(String url, Map<String, String> headers) throws FileException, HttpException {
		HttpGet httpGet = new HttpGet(url);
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				// setHeader replaces any header of the same name, so a later entry wins.
				httpGet.setHeader(header.getKey(), header.getValue());
			}
		}
		try {
			CloseableHttpResponse response = httpClient.execute(httpGet);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				// The response is left open here: its pooled connection stays in use until the
				// caller closes the stream.
				return response.getEntity().getContent();
			}
			// Closed before both the 404 throw and the null return, so the connection goes back to
			// the pool.
			response.close();
			if (statusCode == HttpStatus.SC_NOT_FOUND) {
				throw new FileException("文件不存在：" + url);
			}
			ServerLog.info(url + "：" + statusCode);
			return null;
		} catch (IOException e) {
			// Connection and read failures, including a refused port, surface as HttpException
			// with the URL in the message.
			throw new HttpException(url + "：" + e.getMessage(), e);
		}
	}

}
