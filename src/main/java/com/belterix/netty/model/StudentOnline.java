/*
 * A User plus a command, serialised whole as one message for a teacher.
 */
package com.belterix.netty.model;

import com.belterix.netty.common.ChannelUtils;

/**
 * 发给教师的学生上线信息
 */
public class StudentOnline extends User {

	private String command;

	public void setCommand(String command) {
		this.command = command;
	}

	public String getJsonMessage() {
		// Appends ":endTag", the terminator the TCP clients split the stream on. The JSON also
		// holds the inherited User fields.
		return ChannelUtils.getGSON().toJson(this) + ":endTag";
	}

}
