/*
 * Carries one command between a TCP client and the server: its name, its targets (all of a
 * teacher's students or the listed users), and the id, path and state of a download. The TCP tests
 * exchange command, all, userList, downloadId and state as JSON keys of the same names.
 */
package com.belterix.netty.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 客户端与服务器之间的指令
 */
public class Message {

	private String command;

	/**
	 * 接收指令的用户，all为false时使用
	 */
	private List<User> userList = new ArrayList<User>();

	/**
	 * 是否发给教师的所有学生
	 */
	private boolean all;

	private String downloadId;

	private String pdfPath;

	/**
	 * 下载状态，见DownloadState
	 */
	private int state;

	/**
	 * Leaves userList as an empty list rather than null, so targets can be read without a null
	 * check.
	 */
	public Message() {
	}

	/**
	 * Builds a download state reply. The tests see state 1 while loading, 2 once the file is
	 * stored and -1 when the download cannot be made.
	 */
	public Message(String command, String downloadId, int state) {
		this.command = command;
		this.downloadId = downloadId;
		this.state = state;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public List<User> getUserList() {
		return userList;
	}

	public void setUserList(List<User> userList) {
		this.userList = userList;
	}

	public boolean isAll() {
		return all;
	}

	public String getDownloadId() {
		return downloadId;
	}

	public String getPdfPath() {
		return pdfPath;
	}

}
