/*
 * One resource of a sync answer. The timed-job test fetches it at the CDN address plus filepath
 * and finds it stored in the VFS under its id.
 */
package com.belterix.school.dto;

/**
 * 资源服务器返回的资源
 */
public class ResourceDTO {

	private long id;

	/**
	 * 资源在CDN（vfsUrl）下的路径
	 */
	private String filepath;

	public long getId() {
		return id;
	}

	public String getFilepath() {
		return filepath;
	}

}
