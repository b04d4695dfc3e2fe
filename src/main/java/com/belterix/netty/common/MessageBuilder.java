package com.belterix.netty.common;

import com.belterix.netty.model.User;

import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 
 * 消息分发 类
 * 
 */
public class MessageBuilder {
	
	/**
	 * No instance is created outside this class; the command maps are static and shared by every
	 * caller.
	 */
	private MessageBuilder(){}

	/**
	 * 教师消息 列表
	 */
	private LinkedList<String> techerMessageList = new LinkedList<String>();

	/**
	 * 非定制的指令 本次 发送的指令
	 */
	private static Map<String, String> finalCommandMap = new ConcurrentHashMap<String, String>(0);

	/**
	 * 定制的指令 本次 发送的指令
	 */
	private static Map<String, String> finalStdCommandMap = new ConcurrentHashMap<String, String>(0);

	/**
	 * 获取教师 消息列表
	 * 
	 * @return 返回 教师的消息列表
	 */
	public LinkedList<String> getTecherMessageList() {
		if (techerMessageList == null) {
			techerMessageList = new LinkedList<String>();
		}
		return techerMessageList;
	}

	/**
	 * 获取 通用 指令 map
	 * 
	 * @return 返回 通用的指令
	 */
	public static Map<String, String> getFinalCommandMap() {
		if (finalCommandMap == null) {
			finalCommandMap = new ConcurrentHashMap<String, String>(0);
		}
		return finalCommandMap;
	}

	/**
	 * 去除 通用 指令
	 * 
	 * @param teacherId
	 * @return
	 */
	public static String removeFinalCommand(String teacherId) {
		String msg = null;
		// Returns null when no command is stored for teacherId; ConcurrentHashMap rejects a null
		// key.
		if (getFinalCommandMap().containsKey(teacherId)) {
			msg = getFinalCommandMap().remove(teacherId);
		}
		return msg;
	}

	/**
	 * 获取 定制 的命令Map
	 * 
	 * @return
	 */
	public static Map<String, String> getFinalStdCommandMap() {
		if (finalStdCommandMap == null) {
			finalStdCommandMap = new ConcurrentHashMap<String, String>(0);
		}
		return finalStdCommandMap;
	}

	/**
	 * 去除 定制 的命令
	 * 
	 * @param host
	 * @return
	 */
	public static String removeFinalStdCommand(String host) {
		String msg = null;
		if (getFinalStdCommandMap().containsKey(host)) {
			msg = getFinalStdCommandMap().remove(host);
		}
		return msg;
	}

	/**
	 * 是否有未发送的订制指令
	 * 
	 * @param user
	 * @return
	 */
	public static boolean isRetrySendCommand(User user) {
		// True only when a general command is pending for the user's teacher and the host either
		// has no customized command or holds a different one.
		if (getFinalCommandMap().containsKey(user.getTeacherId())) {
			if (!getFinalStdCommandMap().containsKey(user.getHost()) || !getFinalStdCommandMap().get(user.getHost()).equals(getFinalCommandMap().get(user.getTeacherId()))) {
				return true;
			}
		}
		return false;
	}

}
