/*
 * Pairs a command string with a user, both set only by the constructor.
 */
package com.belterix.netty.model;

/**
 * 用户掉线时发给教师的信息
 */
public class UserOffBean {

	private String command;

	private User user;

	public UserOffBean(String command, User user) {
		this.command = command;
		this.user = user;
	}

}
