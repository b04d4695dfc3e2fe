/*
 * Holds process-wide settings in static fields that start with built-in defaults; initProperties
 * overwrites them from a server.properties resource on the classpath and passes some values on to
 * ServerLog, VFSUtil and MqttManager. Other code reads the URLs and log path through the static
 * getters, so initProperties must run before those reads if configured values are wanted. A key
 * that is absent or blank leaves its current value in place.
 */
package com.belterix;

import com.belterix.utils.MqttManager;
import com.belterix.utils.ServerLog;
import com.belterix.utils.VFSUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public abstract class Constants {
	
	private static String FlEAF_SERVER_URL = "http://www.resource-server.example/";
	
	private static String CDN_HOST="http://cdn.resource-server.example/";

	private static String SERVER_LOG_PATH = "";
	
	/**
	 * Stays -1 unless a numeric schoolId is configured.
	 */
	public static long SCHOOL_ID = -1;
	
	public static int NETTY_PORT = 7412;
	
	/**
	 * 初始化配置文件
	 */
	public static void initProperties(){
		// A missing server.properties or failed load falls to the catch, so every setting
		// keeps its default; the stream is closed on every path.
		try (InputStream is = new FileInputStream(Constants.class.getClassLoader().getResource("server.properties").getPath())) {
			// 拿到InputStream流对象后我们就可以创建一个Properties对象加载流.
			Properties prop = new Properties();
			prop.load(is);
			// 拿到配置文件属性
			String url = prop.getProperty("FlEAF_SERVER_URL");
			String cdn = prop.getProperty("download.cdn");
			String serverLogPath = prop.getProperty("server.log");
			String serverDebug = prop.getProperty("server.debug");
			String broker = prop.getProperty("broker");
			String schoolId = prop.getProperty("schoolId");
			String vfsroot = prop.getProperty("VFS_ROOT_PATH");
			// The debug flag is set before the URL and broker log calls below.
			if(StringUtils.isNotBlank(serverDebug)){
				ServerLog.DEBUG = Boolean.parseBoolean(serverDebug);
			}
			if(StringUtils.isNotBlank(url)){
				FlEAF_SERVER_URL = url;
				ServerLog.info("配置文件加载成功，使用下载地址：" + FlEAF_SERVER_URL, true);
			}
			// setCdnHost can later replace whatever value is set here.
			if(StringUtils.isNotBlank(cdn)){
				CDN_HOST = cdn;
			}
			if(StringUtils.isNotBlank(serverLogPath)){
				SERVER_LOG_PATH = serverLogPath;
			}
			if(StringUtils.isNotBlank(schoolId)){
				// A non-numeric schoolId throws here, so VFS_ROOT_PATH and broker are not applied.
				SCHOOL_ID = Long.parseLong(schoolId);
			}
			if(StringUtils.isNotBlank(vfsroot)){
				VFSUtil.setVFSRootPath(vfsroot);
			}
			if(StringUtils.isNotBlank(broker)){
				MqttManager.BROKER = broker;
				ServerLog.info("配置文件加载成功，使用BROKER地址：" + MqttManager.BROKER, true);
			}
		} catch (Exception e) {
			// Reports FlEAF_SERVER_URL as it stands when the failure happens, which is already the
			// configured value if the exception came after it was assigned.
			ServerLog.error("加载配置文件失败，使用默认下载地址：" + FlEAF_SERVER_URL, true);
			e.printStackTrace();
		}
	}
	
	public static String getFleafServerURl() {
		return FlEAF_SERVER_URL;
	}
	
	public static String getCdnHost() {
		return CDN_HOST;
	}
	
	public static String getServerLogPath() {
		return SERVER_LOG_PATH;
	}
	
	public static void setCdnHost(String cdnHost) {
		CDN_HOST = cdnHost;
	}
}
