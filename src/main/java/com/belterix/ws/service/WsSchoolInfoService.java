package com.belterix.ws.service;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;

@Path("/school")
@Produces({"application/json"})
public interface WsSchoolInfoService {

	/**
	 * 根据schoolId更新server.properties文件  
	 * @param schoolId 学校ID
	 * @param request HttpServletRequest
	 * @return Map<String, Object>
	 */
	@POST
	@Path("/asyncResource/{schoolId}/reset")
	public Map<String, Object> asyncResourceReset(@PathParam(value = "schoolId") String schoolId, @Context HttpServletRequest request);
	
	/**
	 * 获取存储在server.properties文件中的schoolId
	 * @param request HttpServletRequest
	 * @return Map<String, Object>
	 */
	@GET
	@Path("/getSchoolId")
	public Map<String, Object> getSchoolId(@Context HttpServletRequest request);
	
}
