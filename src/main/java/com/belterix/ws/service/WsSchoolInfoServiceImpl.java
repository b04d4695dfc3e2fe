/*
 * Reads and rewrites the schoolId key of the server.properties file found through the class loader
 * of Constants, using its file path so the file can be written back in place. asyncResourceReset
 * loads the whole file, changes one key, overwrites the file, then calls Constants.initProperties
 * so the new value takes effect. getSchoolId reads the file fresh on each call.
 */
package com.belterix.ws.service;

import com.belterix.Constants;
import com.belterix.utils.MapTools;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class WsSchoolInfoServiceImpl implements WsSchoolInfoService {

	@Override
	public Map<String, Object> asyncResourceReset(String schoolId, HttpServletRequest request) {
		try (InputStream is = new FileInputStream(Constants.class.getClassLoader().getResource("server.properties").getPath())) {
			Properties prop = new Properties();
			prop.load(is);
			prop.setProperty("schoolId", schoolId);
			// 出错时流也会关闭
			try (FileOutputStream fos = new FileOutputStream(Constants.class.getClassLoader().getResource("server.properties").getPath(), false)) {
				// store rewrites every key and drops earlier comments in the file, writing "new
				// schoolId" and a timestamp as the header.
				prop.store(fos, "new schoolId");
			}
			// 重新加载该配置文件获取新的schoolId
			Constants.initProperties();
		} catch (IOException e) {
			e.printStackTrace();
			return MapTools.toMap("success", false, "msg", "同步失败");
		}
		return MapTools.toMap("success", true, "msg", "同步成功", "schoolId", schoolId);
	}

	@Override
	public Map<String, Object> getSchoolId(HttpServletRequest request) {
		Map map = MapTools.toMap();
		try (InputStream is = new FileInputStream(Constants.class.getClassLoader().getResource("server.properties").getPath())) {
			Properties prop = new Properties();
			prop.load(is);
			// A missing key yields null here; if the file cannot be read, the map comes back
			// without schoolId.
			map.put("schoolId", prop.get("schoolId"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return map;
	}

}
