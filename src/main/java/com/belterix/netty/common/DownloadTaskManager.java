/*
 * Singleton that groups download requests by id. It records which channels wait for each id and
 * starts at most one DownloadTask per id on a fixed thread pool while that task stays in the map.
 * When the file already exists or the task has completed, it replies to the waiting channels at
 * once. Both maps are exposed through getters.
 */
package com.belterix.netty.common;

import com.belterix.netty.listener.DownloadListennerImp;
import com.belterix.netty.model.Command;
import com.belterix.netty.model.DownloadState;
import com.belterix.netty.model.Message;
import com.belterix.utils.FixedThreadPool;
import com.belterix.utils.VFSUtil;

import io.netty.channel.Channel;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;

public class DownloadTaskManager {
	private static DownloadTaskManager downloadTaskManager;
	private Map<String, DownloadTask> downloadTaskMap = new ConcurrentHashMap<String, DownloadTask>(0);
	private Map<String, List<Channel>> downloadChannelMap = new ConcurrentHashMap<String, List<Channel>>(0);

	private DownloadTaskManager() {
	}

	public static synchronized DownloadTaskManager getInstance() {
		if (downloadTaskManager == null) {
			downloadTaskManager = new DownloadTaskManager();
		}
		return downloadTaskManager;
	}

	/**
	 * Synchronized, so checking the maps and creating a task for an id cannot interleave between
	 * two requests.
	 */
	public synchronized void addTask(Message message, Channel channel) {
		String downloadId = message.getDownloadId();
		String pdfPath = message.getPdfPath();
		if (StringUtils.isNotBlank(pdfPath)) {
			// A PDF request uses a separate id, so "123" with a pdfPath becomes "123_pdf" and is
			// stored apart from the plain resource.
			downloadId = downloadId + "_pdf";
		}
		// Rejects null ids, ids containing '/' or '\\', and "." or "..", replying FAIL to the
		// requester alone.
		if (!isPlainFileName(downloadId)) {
			Message downloadFail = new Message(Command.DOWNLOAD.getCommandValue(), downloadId, DownloadState.FAIL.getStateCode());
			ChannelUtils.sendMessage(channel, ChannelUtils.getGSON().toJson(downloadFail));
			return;
		}
		// Each requester joins the id's waiting list before its state is checked, so the replies
		// below reach all earlier waiters too.
		if (this.downloadChannelMap.containsKey(downloadId)) {
			this.downloadChannelMap.get(downloadId).add(channel);
		} else {
			List<Channel> list = new CopyOnWriteArrayList<Channel>();
			list.add(channel);
			this.downloadChannelMap.put(downloadId, list);
		}

		// An existing file completes the request immediately for every waiter, and the waiting
		// list is cleared.
		if (fileExist(downloadId)) {
			List<Channel> list = this.downloadChannelMap.get(downloadId);
			Message downloadComplete = new Message(Command.DOWNLOAD.getCommandValue(), downloadId, DownloadState.COMPLETE.getStateCode());
			String downloadCompleteStr = ChannelUtils.getGSON().toJson(downloadComplete);
			ChannelUtils.sendMessage(list, downloadCompleteStr);
			this.downloadChannelMap.remove(downloadId);
		} else if (this.downloadTaskMap.containsKey(downloadId)) {
			DownloadTask task = this.downloadTaskMap.get(downloadId);
			// A finished task is answered like an existing file, and both its entries are removed.
			if (task.getDownloadState() == DownloadState.COMPLETE) {
				List<Channel> list = this.downloadChannelMap.get(downloadId);
				Message downloadComplete = new Message(Command.DOWNLOAD.getCommandValue(), downloadId, DownloadState.COMPLETE.getStateCode());
				String downloadCompleteStr = ChannelUtils.getGSON().toJson(downloadComplete);
				ChannelUtils.sendMessage(list, downloadCompleteStr);
				this.downloadChannelMap.remove(downloadId);
				this.downloadTaskMap.remove(downloadId);
			} else if (task.getDownloadState() == DownloadState.LOADING) {
				Message downloading = new Message(Command.DOWNLOAD.getCommandValue(), downloadId, DownloadState.LOADING.getStateCode());
				String downloadingStr = ChannelUtils.getGSON().toJson(downloading);
				ChannelUtils.sendMessage(channel, downloadingStr);
			}

		} else {
			// The first request for an id creates the task, records it and submits it to the pool.
			DownloadTask task = new DownloadTask(downloadId, pdfPath, new DownloadListennerImp(downloadId));
			this.downloadTaskMap.put(downloadId, task);
			FixedThreadPool.getExecutorTask().execute(task);
		}
	}

	/**
	 * Existence is checked under the same id that DownloadTask saves the file as.
	 */
	private boolean fileExist(String downloadId) {
		return VFSUtil.isFileExist(downloadId);
	}

	/**
	 * Accepts a name only if it has no path separators and is not "." or "..".
	 */
	private static boolean isPlainFileName(String name) {
		return name != null && name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& !".".equals(name) && !"..".equals(name);
	}

	public Map<String, List<Channel>> getDownloadChannelMap() {
		return this.downloadChannelMap;
	}

	public Map<String, DownloadTask> getDownloadTaskMap() {
		return this.downloadTaskMap;
	}
}
