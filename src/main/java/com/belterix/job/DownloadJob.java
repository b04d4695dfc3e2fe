/*
 * A Runnable that fetches one URL over HTTP and stores the body in VFS under its downloadId. When
 * saving fails or an HttpException is thrown, it queues itself again through JobManager. Equality
 * rests on downloadId alone, so JobManager's queue holds at most one job per id, even if the URLs
 * differ.
 */
package com.belterix.job;

import com.belterix.exception.FileException;
import com.belterix.utils.HttpClientUtil;
import com.belterix.utils.ServerLog;
import com.belterix.utils.VFSUtil;

import java.io.InputStream;

import org.apache.http.HttpException;

public class DownloadJob implements Runnable {

	private String downloadUrl;
	private String downloadId;

	public DownloadJob(String downloadId, String downloadUrl){
		this.downloadUrl = downloadUrl;
		this.downloadId = downloadId;
	}
	
	@Override
	public void run() {
		try {
			InputStream is = HttpClientUtil.getInputStream(downloadUrl, null);
			// A null stream is only logged; this job is not queued again.
			if (is == null) {
				ServerLog.info("[" + downloadId + "]" + downloadUrl + "：下载失败");
			} else {
				// 下载
				try {
					VFSUtil.saveFile(is, downloadId);
					ServerLog.info("[" + downloadId + "]：资源同步成功");
				}catch(Exception e) {
					// Removes the partly written file before the retry is queued, so the next
					// attempt does not find leftover data.
					VFSUtil.removeFile(downloadId);
					JobManager.addQueue(this);
					e.printStackTrace();
				}
				
			}
		} catch (FileException e2) {
			// A FileException that reaches here is only logged; unlike an HTTP failure, it queues
			// no retry.
			e2.printStackTrace();
		} catch (HttpException e) {
			JobManager.addQueue(this);
			e.printStackTrace();
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((downloadId == null) ? 0 : downloadId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DownloadJob other = (DownloadJob) obj;
		if (downloadId == null) {
			if (other.downloadId != null)
				return false;
		} else if (!downloadId.equals(other.downloadId))
			return false;
		return true;
	}
	
}
