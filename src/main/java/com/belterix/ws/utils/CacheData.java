package com.belterix.ws.utils;

import com.belterix.beans.TeacherDetail;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 缓存数据类
 * 
 */
public class CacheData {	
	// 教室和课程的关系  key是教室：value是课程ID
	public static ConcurrentHashMap<String,String> classCacheMap=new ConcurrentHashMap<String,String>(0);
	// 教室和教师的映射 key是教室：value是教师
	public static ConcurrentHashMap<String,TeacherDetail> teacherCacheMap=new ConcurrentHashMap<String,TeacherDetail>(0);
	
}
