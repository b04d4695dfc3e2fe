/*
 * toString gives the lowercase name and getByName matches on it, so "teacher" yields TEACHER but
 * "TEACHER" yields null.
 */
package com.belterix.netty.model;

import org.apache.commons.lang3.StringUtils;

public enum RoleType {

	TEACHER, STUDENT;

	@Override
	public String toString() {
		return this.name().toLowerCase();
	}

	public static RoleType getByName(String name) {
		if (StringUtils.isEmpty(name)) {
			return null;
		}
		for (RoleType t : values()) {
			if (t.toString().equals(name)) {
				return t;
			}
		}
		return null;
	}

}
