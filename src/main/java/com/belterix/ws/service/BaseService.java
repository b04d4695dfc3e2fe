/*
 * Helpers for the ":endTag" marker that ends message strings: getMessageJson cuts at its first
 * occurrence, and initCommand appends it unless it is already present.
 */
package com.belterix.ws.service;

public class BaseService {

	public BaseService() {
		super();
	}

	/**
	 * 去除掉":endTag"及其后面的字符串
	 * @param messageStr
	 * @return
	 */
	public String getMessageJson(String messageStr) {
		if (messageStr.contains(":endTag")) {
			// For example, "{a}:endTag" gives "{a}".
			return messageStr.substring(0, messageStr.indexOf(":endTag"));
		}
		return messageStr;
	}
		
	// 主动出去的命令添加一个状态
	public String initCommand(String message) {
		final String command;
		if (message.contains(":endTag")) {
			command = message;
		} else {
			command = message + ":endTag";
		}
		return command;
	}

}
