/*
 * Keeps the logged-in users in one shared map keyed by the remote host of each user's channel.
 * addUser parses the user from JSON and files it under that host, removeUser takes it out by the
 * same host, and getTeacherList filters the map by role. Every public instance method is
 * synchronized, so these calls run one at a time.
 */
package com.belterix.netty.common;

import com.belterix.netty.model.RoleType;
import com.belterix.netty.model.User;

import io.netty.channel.Channel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 
 * 用户管理类
 * 
 */
public class UserManager {

	/**
	 * 存储用户的信息
	 */
	private Map<String, User> userMap = new ConcurrentHashMap<String, User>(0);

	/**
	 * 单例 对象
	 */
	private static UserManager userManager;

	/**
	 * 私有构造类
	 */
	private UserManager(){}

	/**
	 * 获取UserManage的 单例对象
	 * 
	 * @return userManager
	 */
	public static synchronized UserManager getInstance() {
		// Created on the first call; the lock on the class keeps two threads from making two
		// instances.
		if (userManager == null) {
			userManager = new UserManager();
		}
		return userManager;
	}

	/**
	 * 获取用户 的Map信息
	 * 
	 * @return userMap
	 */
	public synchronized Map<String, User> getUserMap() {
		if (userMap == null) {
			userMap = new ConcurrentHashMap<String, User>(0);
		}
		return userMap;
	}

	/**
	 * 添加用户
	 * 
	 * @param channel
	 * @param userJsonStr
	 */
	public synchronized void addUser(Channel channel, String userJsonStr) {
		String host = ChannelUtils.getRemoteAddressHost(channel);
		User user = ChannelUtils.getGSON().fromJson(userJsonStr, User.class);
		user.setHost(host);
		// A second login from the same host replaces the earlier user.
		getUserMap().put(host, user);
	}

	/**
	 * 移除用户
	 * 
	 * @param channel
	 */
	public synchronized User removeUser(Channel channel) {
		User user = null;
		String host = ChannelUtils.getRemoteAddressHost(channel);
		// Returns null when no user is stored for the channel's host.
		if (getUserMap().containsKey(host)) {
			user = getUserMap().remove(host);
		}
		return user;
	}

	/**
	 * 获取教师 账号列表
	 * 
	 * @return 教师列表
	 */
	public synchronized List<User> getTeacherList() {
		Map<String, User> userMap = getUserMap();
		List<User> teacherList = new ArrayList<User>(0);
		for (User user : userMap.values()) {
			if (user.getRoleType() == RoleType.TEACHER) {
				// Skips any user that User.equals counts as already listed.
				if (!teacherList.contains(user)) {
					teacherList.add(user);
				}
			}
		}
		return teacherList;
	}

}
