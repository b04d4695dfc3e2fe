/*
 * Pulls the school's list of resources from the server and queues one download job per resource
 * file. resourceId is a cursor holding the highest resource id known: seeded once from local file
 * names, sent with each request and raised as jobs are queued. A VFS url in the reply replaces the
 * stored CDN host before download urls are built.
 */
package com.belterix.school.service;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.belterix.Constants;
import com.belterix.job.DownloadJob;
import com.belterix.job.JobManager;
import com.belterix.school.dto.ResourceDTO;
import com.belterix.school.dto.ResourceInfos;
import com.belterix.utils.FleafWsHttpUtils;
import com.belterix.utils.ServerLog;
import com.belterix.utils.VFSUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 管理CDN 远程信息
 */
public class AsyncResourceService {
	private Gson gson = new Gson();
	private long resourceId = -1;
	
	/**
	 * 获取服务器 数据
	 */
	public void getResourceList() {
		ServerLog.info("学校标识=" + Constants.SCHOOL_ID);
		// A school id of zero or less means no school is set, so nothing is fetched.
		if (Constants.SCHOOL_ID <= 0) {
			return;
		}
		
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("limit", "100");
		// The highest resource id known so far is sent as the cursor.
		parameters.put("minResourceIdNoIncludeSelf", getMinResourceIdNoIncludeSelf() + "");
		String result = FleafWsHttpUtils.post(Constants.getFleafServerURl() + "services/lexin/school/" + Constants.SCHOOL_ID + "/querySynResources", parameters);
		if (StringUtils.isBlank(result)) {
			return;
		}
		
		ResourceInfos infos;
		try {
			infos = gson.fromJson(result, ResourceInfos.class);
		} catch (JsonSyntaxException e) {
			// 非JSON的回答（如接口验证失败）
			ServerLog.error("资源列表解析失败：" + result);
			// A reply that is not valid JSON is logged and the whole batch is dropped.
			return;
		}
		String vfsUrl = infos.getVfsUrl();
		if (StringUtils.isNotBlank(vfsUrl)) {
			if (!vfsUrl.equals(Constants.getCdnHost())) {
				Constants.setCdnHost(vfsUrl);
			}
		}
		
		List<ResourceDTO> resourceList = infos.getResourceList();
		if (resourceList == null || resourceList.size() == 0) {
			return;
		}
		
		for (ResourceDTO resourceDTO : resourceList) {
			String filePath = resourceDTO.getFilepath();
			if (StringUtils.isBlank(filePath)) {
				continue;
			}
			// The stored CDN host, which the VFS url above replaced when the server gave one.
			String downloadUrl = Constants.getCdnHost() + filePath;
			DownloadJob job = new DownloadJob(resourceDTO.getId() + "", downloadUrl);
			// Raising the cursor here lets the next call skip resources just queued, even before
			// their downloads finish.
			resourceId = Math.max(resourceId, resourceDTO.getId());
			JobManager.addQueue(job);
		}
	}
	
	/**
	 * 获取本地存储的 最大资源文件ID
	 * @return
	 */
	public long getMinResourceIdNoIncludeSelf() {
		// The disk is read only while no id is known; each file name without ".tmp" is parsed as a
		// long id, and -1 stays when the folder is missing or unreadable.
		if (resourceId == -1) {
			File parentFile = new File(VFSUtil.getVFSPath(Constants.SCHOOL_ID + File.separator));
			if (parentFile.exists() && parentFile.canRead()) {
				File[] files = parentFile.listFiles();
				for (File file : files) {
					if (file.isFile() && (!file.getName().contains(".tmp"))) {
						resourceId = Math.max(resourceId, Long.parseLong(file.getName()));
					}
				}
			}
		}
		return resourceId;
	}
	
}
