/*
 * Records a connected client. Equality and hashing use only host, so two records from the same
 * client IP count as one user whatever their name or role.
 */
package com.belterix.netty.model;

/**
 * 连接到服务器的用户，以host（客户端IP）区分
 */
public class User {

	private String host;

	private String name;

	/**
	 * 学生所属教师的ID；教师本人即其ID
	 */
	private String teacherId;

	private RoleType roleType;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTeacherId() {
		return teacherId;
	}

	public void setTeacherId(String teacherId) {
		this.teacherId = teacherId;
	}

	public RoleType getRoleType() {
		return roleType;
	}

	public void setRoleType(RoleType roleType) {
		this.roleType = roleType;
	}

	@Override
	public int hashCode() {
		// A null host hashes to 0, matching equals, where two null hosts are equal.
		return host == null ? 0 : host.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// getClass() rather than instanceof means a StudentOnline never equals a plain User with
		// the same host.
		if (obj == null || getClass() != obj.getClass())
			return false;
		User other = (User) obj;
		return host == null ? other.host == null : host.equals(other.host);
	}

}
