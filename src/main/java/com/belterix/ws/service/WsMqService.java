package com.belterix.ws.service;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;

@Path("/mq")
@Produces({"application/json"})
public interface WsMqService {

	/**
	 * 将消息字符串及其相关参数发过来 发送消息队列中发布消息
	 * 
	 * @param role
	 *            老师、学生
	 * @param message
	 *            消息字符串
	 * @param topic
	 *            发布主题
	 * @param uid
	 *            发消息用户的Id
	 * @param flag
	 *            标志
	 * @param teacherName
	 *            教师Name
	 * @return 是否发送成功
	 */
	@POST
	@Path("/{role}/sendmessage")
	public Map<String, Object> sendMessage(@PathParam(value = "role") String role,
			@FormParam(value = "message") String message,
			@FormParam(value = "topic") String topic,
			@FormParam(value = "uid") String uid,
			@FormParam(value = "flag") String flag,
			@FormParam(value = "classId") String classId,
			@FormParam(value = "teacherName") String teacherName,
			@Context HttpServletRequest request);
	

	/**
	 * 发送消息至多个topic
	 * @param role 老师、学生
	 * @param message 消息
	 * @param topics topic集合，逗号分隔
	 * @param uid 发消息用户的Id
	 * @param request HttpServletRequest
	 * @return 发送情况
	 */
	@POST
	@Path("/{role}/sendGroupMessage")
	public Map<String, Object> sendGroupMessage(@PathParam(value = "role") String role,
			@FormParam(value = "message") String message,
			@FormParam(value = "topics") String topics,
			@FormParam(value = "uid") String uid,
			@FormParam(value = "flag") String flag,
			@Context HttpServletRequest request);

	/**
	 * 获取当前在线老师
	 * @param classId 班级ID
	 * @param uid 用户ID
	 * @param request HttpServletRequest
	 * @return 老师信息
	 */
	@POST
	@Path("/{classId}/getOnClassTeacher")
	public Map<String, Object> getOnClassTeacher(@PathParam(value = "classId") String classId,
			@FormParam(value = "uid") String uid,
			@Context HttpServletRequest request); 

	/**
	 * 删除订阅者连接时通知老师哪些学生下线了
	 * @param classId 班级ID
	 * @param uid 用户ID
	 * @param role 角色
	 * @param request HttpServletRequest
	 * @return 删除情况
	 */
	@POST
	@Path("/removeConnection")
	public String removeConnection(@FormParam(value = "classId") String classId,
			@FormParam(value = "uid") String uid,
			@FormParam(value = "role") String role,
			@Context HttpServletRequest request);
	
}
