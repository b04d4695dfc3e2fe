/*
 * Runnable that fetches one resource over HTTP, saves it through VFSUtil under its download id,
 * and reports progress to a DownloadListenner. It also records a DownloadState, which
 * DownloadTaskManager reads to decide how to answer later requests for the same id. The URL is
 * either the resource endpoint with a day-based token or a CDN path when pdfPath is set.
 */
package com.belterix.netty.common;

import com.belterix.Constants;
import com.belterix.exception.FileException;
import com.belterix.netty.listener.DownloadListenner;
import com.belterix.netty.model.DownloadState;
import com.belterix.utils.DateUtils;
import com.belterix.utils.HttpClientUtil;
import com.belterix.utils.MD5;
import com.belterix.utils.ServerLog;
import com.belterix.utils.VFSUtil;

import java.io.InputStream;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpException;

public class DownloadTask implements Runnable {
	private String host = Constants.getFleafServerURl();
	private String downloadId;
	private String pdfPath;
	private DownloadListenner downloadListenner;
	/**
	 * Stays null until run starts, so a queued but not yet started task matches none of the
	 * manager's state checks.
	 */
	private DownloadState downloadState;

	public DownloadTask(String downloadId, String pdfPath, DownloadListenner listenner) {
		this.downloadId = downloadId;
		this.downloadListenner = listenner;
		this.pdfPath = pdfPath;
	}

	@Override
	public void run() {
		this.downloadState = DownloadState.LOADING;
		this.downloadListenner.downloading();
		String downloadUrl = this.host + "resource/" + this.downloadId + "/download?device=mobile&token=" + resourceToken(this.downloadId);
		// A non-blank pdfPath replaces the resource URL with the CDN host plus that path.
		if (StringUtils.isNotBlank(this.pdfPath)) {
			downloadUrl = Constants.getCdnHost() + this.pdfPath;
		}
		InputStream is = null;
		try {
			is = HttpClientUtil.getInputStream(downloadUrl, null);
		}
		catch (FileException e) {
			e.printStackTrace();
		}
		catch (HttpException e) {
			e.printStackTrace();
		}

		// A null stream covers both caught exceptions and a null return, and each of these ends in
		// FAIL.
		if (is == null) {
			ServerLog.error(this.downloadId + "：下载失败");
			this.downloadState = DownloadState.FAIL;
			this.downloadListenner.fail();
		} else {
			try {
				VFSUtil.saveFile(is, this.downloadId);
			} catch (Exception e) {
				// A partly written file is removed, so a later existence check does not treat it
				// as a finished download.
				VFSUtil.removeFile(this.downloadId);
				e.printStackTrace();
				this.downloadState = DownloadState.FAIL;
				this.downloadListenner.fail();
				return;
			}
			this.downloadState = DownloadState.COMPLETE;
			this.downloadListenner.complete();
		}
	}

	public DownloadState getDownloadState() {
		return this.downloadState;
	}

	/**
	 * Builds an upper-case MD5 of the id, today's date as yyyy-MM-dd, and a fixed suffix, so the
	 * token changes each day.
	 */
	private final String resourceToken(String resModuleId) {
		String dateStr = DateUtils.dateToStr(new Date(), "yyyy-MM-dd");
		String content = resModuleId + dateStr + "<RESOURCE_TOKEN_SALT>";
		return MD5.getMD5Str(content).toUpperCase();
	}
}
