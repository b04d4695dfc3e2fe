/*
 * Reports whether a resource file is ready, and if it is not, starts its download in the
 * background. The id is looked up first in the VFS cache, then under tmp. A hit returns state
 * COMPLETE with a path; a miss queues a DownloadTmpFileTask on the shared thread pool, telling it
 * whom to notify, and returns LOADING at once.
 */
package com.belterix.ws.service;

import com.belterix.job.DownloadTmpFileTask;
import com.belterix.netty.model.DownloadState;
import com.belterix.netty.model.RoleType;
import com.belterix.utils.FixedThreadPool;
import com.belterix.utils.VFSUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class WsSchoolServiceImpl implements WsSchoolService {

	/**
	 * 查看是否在缓存中，不在开启一个异步线程作下载至本地
	 * @Title: getResourceInfo
	 * @Description: 将资源信息发送过来 检测资源是否在缓存中或已下载到本地tmp目录
	 * @param @param resourceId 资源ID 
	 * @param @return 设定文件
	 * @return Map<String,Object> 是否发送成功
	 * @throws
	 */
	@Override
	public Map<String, Object> getResourceInfo(String resourceId, String uid, 
			String classId, String role, String pdfPath, HttpServletRequest request) {
		final Map<String, Object> map = new HashMap<String, Object>();
		if(StringUtils.isNotBlank(pdfPath)){
			// A non-blank pdfPath selects a separate variant, so id "42" becomes "42_pdf" for both
			// lookups and for the download.
			resourceId = resourceId + "_pdf";
		}
		
		final boolean isCacheExist = VFSUtil.isFileExist(resourceId);
		final boolean isTmpExist = VFSUtil.isFileExist("tmp"
				+ File.separator + resourceId);
		String noticeId;
		DownloadTmpFileTask.PushState pushState;
		// 如果资源在缓存里面，状态置‘是’
		if (isCacheExist) {
			map.put("state", DownloadState.COMPLETE.getStateCode());
			map.put("filePath", resourceId);
		} else if (!isCacheExist && isTmpExist) {
			// 如果资源不在缓存里面，但是在本地，状态置‘是’
			map.put("state", DownloadState.COMPLETE.getStateCode());
			// Tmp hits are returned under the fleaf_download/tmp/ prefix with a forward slash,
			// while the lookup used File.separator.
			map.put("filePath", "fleaf_download/tmp/" + resourceId);
		} else if (!isCacheExist && !isTmpExist) {
			// 如果资源不在缓存里面，也不在本地，状态置‘正在下载’
			pushState = DownloadTmpFileTask.PushState.STUDENT;
			// With a classId, the whole class is notified by class id; otherwise the role picks
			// TEACHER or STUDENT and uid is notified, with STUDENT also the default for unknown
			// roles.
			if (StringUtils.isNotBlank(classId)) {
				pushState = DownloadTmpFileTask.PushState.CLASSALL;
				noticeId = classId;
			} else {
				if (RoleType.TEACHER == RoleType.getByName(role)) {
					pushState = DownloadTmpFileTask.PushState.TEACHER;
				} else if (RoleType.STUDENT == RoleType.getByName(role)) {
					pushState = DownloadTmpFileTask.PushState.STUDENT;
				}
				noticeId = uid;
			}
			// Nothing records pending downloads, so repeated requests for the same missing file
			// each queue a new task.
			FixedThreadPool.getExecutorTask().execute(
					new DownloadTmpFileTask(resourceId, pdfPath, noticeId, pushState));
			map.put("state", DownloadState.LOADING.getStateCode());
		}
		return map;
	}

}
