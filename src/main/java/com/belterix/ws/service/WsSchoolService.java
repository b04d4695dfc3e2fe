/*
 * Declares the POST endpoint /school/getResourceInfo/{resourceId}, which shares the /school root
 * with the school-info service. The resource id comes from the path, uid, classId, role and
 * pdfPath arrive as form fields, and the result is returned as JSON.
 */
package com.belterix.ws.service;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;

@Path("/school")
@Produces({"application/json"})
public interface WsSchoolService {

	/**
	 * 将资源信息发送过来 检测资源是否在缓存中或已下载到本地tmp目录
	 * 
	 * @param resourceId 资源ID
	 * @param request HttpServletRequest
	 * @return Map<String, Object> 是否发送成功
	 */
	@POST
	@Path("/getResourceInfo/{resourceId}")
	public Map<String, Object> getResourceInfo(@PathParam(value = "resourceId") String resourceId,
			@FormParam(value = "uid") String uid,
			@FormParam(value = "classId") String classId,
			@FormParam(value = "role") String role,
			@FormParam(value = "pdfPath") String pdfPath,
			@Context HttpServletRequest request);
	
}
