/*
 * Wraps a commons-logging logger so info and error output can be switched off with the public
 * DEBUG flag; the overloads taking isForce ignore DEBUG and log only when isForce is true.
 */
package com.belterix.utils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 服务器日志打印工具类
 */
public class ServerLog {

	public static boolean DEBUG = true;
	
	private final static Log log = LogFactory.getLog(ServerLog.class);
	/**
	 * 打印info信息
	 * @param obj
	 */
	public static void info(Object obj){
		if(ServerLog.DEBUG){
			log.info(obj);
		}
		
	}
	
	/**
	 * 打印error信息
	 * @param obj
	 */
	public static void error(Object obj){
		if(ServerLog.DEBUG){
			log.error(obj);
		}
		
	}
	
	/**
	 * 打印error信息
	 * @param obj 信息
	 * @param isForce 是否强行调用
	 */
	public static void error(Object obj,boolean isForce){
		if(isForce){
			log.error(obj);
		}
		
	}
	
	public static void info(Object obj,boolean isForce){
		if(isForce){
			log.info(obj);
		}
	}
}
