/*
 * A sync answer holding a CDN address and a list of resources. In the timed-job test an answer
 * without vfsUrl still downloads, from the configured CDN host.
 */
package com.belterix.school.dto;

import java.util.List;

/**
 * 资源服务器querySynResources的返回
 */
public class ResourceInfos {

	/**
	 * CDN地址
	 */
	private String vfsUrl;

	private List<ResourceDTO> resourceList;

	public String getVfsUrl() {
		return vfsUrl;
	}

	public List<ResourceDTO> getResourceList() {
		return resourceList;
	}

}
