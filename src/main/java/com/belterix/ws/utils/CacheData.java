package com.belterix.ws.utils;

import com.belterix.beans.TeacherDetail;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 缓存数据类
 * 
 */
public class CacheData {	
	// 教室和上课教师的关系  key是教室ID：value是教师ID
	public static ConcurrentHashMap<String,String> classCacheMap=new ConcurrentHashMap<String,String>(0);
	// 教师和其上课信息的映射 key是教师ID：value是教师信息
	public static ConcurrentHashMap<String,TeacherDetail> teacherCacheMap=new ConcurrentHashMap<String,TeacherDetail>(0);
	
}
