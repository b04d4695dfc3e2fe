/*
 * Calls a remote HTTP endpoint with GET, multipart POST or form POST, each sending an Accept:
 * application/json header and Basic authentication built from the two constants. Every call
 * creates its own HttpClient, runs one request and releases the connection in finally. A 200
 * response returns the body as a string, 401 or 403 return a fixed failure message, and any other
 * status or any exception returns null, so callers must check for null.
 */
package com.belterix.utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response.Status;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.io.IOUtils;
import org.apache.cxf.common.util.Base64Utility;

/**
 * webservice http utils
 *
 */
public class FleafWsHttpUtils {

	public static final String API_USERNAME = "YOUR_API_USERNAME";
	public static final String API_PASSWORD = "YOUR_API_PASSWORD";
	
	/**
	 * 获取接口数据
	 * 
	 * @param url
	 * @return
	 */
	public static String get(String url) {
		
		GetMethod httpMethod = new GetMethod(url);
		
		httpMethod.setRequestHeader("Accept", "application/json");
		
		//http basic auth
		String userNamePwd = new StringBuilder(API_USERNAME).append(":").append(API_PASSWORD).toString();
		
		// Base64 of username:password after the Basic prefix; getBytes() here uses the platform
		// default charset, whereas the multipart post encodes as UTF-8.
		String authInfo = new StringBuilder("Basic ").append(Base64Utility.encode(userNamePwd.getBytes())).toString();
		
		httpMethod.setRequestHeader("Authorization",authInfo);
		
		HttpClient client = new HttpClient();
        try {
        	
            int statusCode = client.executeMethod(httpMethod);
            
            // fromStatusCode yields null for codes it does not define, which then match neither
            // branch and fall through to null.
            Status status = Status.fromStatusCode(statusCode);
            
            // The body is read and logged before the status check, so error responses are logged
            // too, unlike the two post methods, which log the body only on 200.
            String resultStr = IOUtils.toString(httpMethod.getResponseBodyAsStream(), "utf-8");
            
            ServerLog.info(resultStr);
            
            if (status == Status.OK) {//200
                return resultStr;
            } else if (status == Status.FORBIDDEN || status == Status.UNAUTHORIZED) {//401,403
                return "接口验证失败";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            httpMethod.releaseConnection();
        }
        return null;
	}
	
	/**
	 * 提交接口数据
	 * 
	 * @param url
	 * @param parameters
	 * @return
	 */
	public static String post(String url, Map<String, String> parameters, List<File> files) {

    	PostMethod httpMethod = new PostMethod(url);//仍然使用PostMethod
    	
		httpMethod.setRequestHeader("Accept", "application/json");
    	
    	// Set before the multipart entity below is built from these same params.
    	httpMethod.getParams().setParameter(HttpMethodParams.HTTP_CONTENT_CHARSET,"utf-8");
    	
		//http basic auth
    	try {
    		String userNamePwd = new StringBuilder(API_USERNAME).append(":").append(API_PASSWORD).toString();
			String authInfo = new StringBuilder("Basic ").append(Base64Utility.encode(userNamePwd.getBytes("utf-8"))).toString();
	    	httpMethod.setRequestHeader("Authorization", authInfo);//add user&pwd;
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
    	
    	List<Part> parts=new ArrayList<Part>();
    	// parameters must not be null; each entry becomes a UTF-8 text part.
    	for(Map.Entry<String, String> p: parameters.entrySet()){
    		parts.add(new StringPart(p.getKey(), p.getValue(), "utf-8"));
    	}
    	
    	if(files!=null && !files.isEmpty()){//can be empty
    		for(File file:files){
        		// Missing files are skipped silently, and a part that fails to build is only
        		// printed, so the request still goes out without it.
        		if(file.exists()){
        			try {
        				// The part name is the raw file name while the sent filename is
        				// URL-encoded, e.g. a b.txt becomes a+b.txt.
        				parts.add(new FilePart(file.getName(),  URLEncoder.encode(file.getName(), "utf-8"), file));
					} catch (Exception e) {
						e.printStackTrace();
					}
        		}
        	}    		
    	}

    	// Parts keep insertion order: text fields first, then files.
    	httpMethod.setRequestEntity(new MultipartRequestEntity(parts.toArray(new Part[0]), httpMethod.getParams()));//封装@parts
    	
    	HttpClient client = new HttpClient();
    	
        try {
        	
            int statusCode = client.executeMethod(httpMethod);
            
            Status status = Status.fromStatusCode(statusCode);

            if (status == Status.OK) {//200
            	// getResponseBody buffers the whole response in memory before decoding it as
            	// UTF-8.
            	String resultStr = new String(httpMethod.getResponseBody(), "UTF-8");
            	ServerLog.info(resultStr);
                return resultStr;
            } else if (status == Status.FORBIDDEN || status == Status.UNAUTHORIZED) {//401,403
                return "接口验证失败";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            httpMethod.releaseConnection();
        }
        return null;
	}
	
	/**
	 * 提交接口数据2
	 * 
	 * @param url
	 * @param parameters
	 * @return
	 */
	public static String post(String url, Map<String, String> parameters) {

    	PostMethod httpMethod = new PostMethod(url);//仍然使用PostMethod
    	
		httpMethod.setRequestHeader("Accept", "application/json");
    	
    	// With this charset the form values added below are encoded as UTF-8.
    	httpMethod.getParams().setParameter(HttpMethodParams.HTTP_CONTENT_CHARSET,"utf-8");
    	
		//http basic auth
    	String userNamePwd = new StringBuilder(API_USERNAME).append(":").append(API_PASSWORD).toString();
    	
        String authInfo = new StringBuilder("Basic ").append(Base64Utility.encode(userNamePwd.getBytes())).toString();
        
        httpMethod.setRequestHeader("Authorization", authInfo);//add user&pwd;
    
        for(Map.Entry<String, String> p: parameters.entrySet()){
        	// addParameter sends an application/x-www-form-urlencoded body instead of multipart;
        	// parameters must not be null.
        	httpMethod.addParameter(p.getKey(), p.getValue());//封装@parts
    	}
        
    	HttpClient client = new HttpClient();
    	
        try {
        	
            int statusCode = client.executeMethod(httpMethod);
            
            Status status = Status.fromStatusCode(statusCode);

            if (status == Status.OK) {//200
            	String resultStr = new String(httpMethod.getResponseBody(), "UTF-8");
            	ServerLog.info(resultStr);
                return resultStr;
            } else if (status == Status.FORBIDDEN || status == Status.UNAUTHORIZED) {//401,403
                return "接口验证失败";
            }else{
            	// Other statuses log only the numeric code, not the body, and the method returns
            	// null.
            	ServerLog.info(statusCode);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            httpMethod.releaseConnection();
        }
        return null;
	}
}
