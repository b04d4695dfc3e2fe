/*
 * A serializable holder for one teacher's id, name, current class id and class start time.
 * TeacherManager reads these objects from CacheData.teacherCacheMap to find classes that have run
 * too long.
 */
package com.belterix.beans;

import java.io.Serializable;

public class TeacherDetail implements Serializable {

	private String userId;
	
	private String name;
	
	private String currentClassId;
	
	/**
	 * Epoch milliseconds; TeacherManager skips values of zero or below and never times them out.
	 */
	private long beginTime;

	public TeacherDetail(String userId, String name, String currentClassId, long beginTime) {
		
		this.userId = userId;
		this.name = name;
		this.currentClassId = currentClassId;
		this.beginTime = beginTime;
		
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCurrentClassId() {
		return currentClassId;
	}

	public void setCurrentClassId(String currentClassId) {
		this.currentClassId = currentClassId;
	}

	public long getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(long beginTime) {
		this.beginTime = beginTime;
	}
	
}
