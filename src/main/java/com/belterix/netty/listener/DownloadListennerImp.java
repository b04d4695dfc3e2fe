package com.belterix.netty.listener;

import com.belterix.netty.common.ChannelUtils;
import com.belterix.netty.common.DownloadTaskManager;
import com.belterix.netty.model.Command;
import com.belterix.netty.model.DownloadState;
import com.belterix.netty.model.Message;

import io.netty.channel.Channel;

import java.util.List;

/**
 * 
 * 文件下载 监听
 * 
 */
public class DownloadListennerImp implements DownloadListenner {

	/**
	 * 下载的 ID
	 */
	private String downloadId;

	/**
	 * 
	 * default 构造函数
	 * 
	 * @param downloadId
	 */
	public DownloadListennerImp(String downloadId) {
		// This id is the key into both the channel map and the task map of DownloadTaskManager.
		this.downloadId = downloadId;
	}

	@Override
	public void prepare() {
		List<Channel> list = DownloadTaskManager.getInstance().getDownloadChannelMap().get(downloadId);
		// Every callback sends a DOWNLOAD message carrying this id and the DownloadState code, so
		// all channels waiting on the id see each state.
		Message prepare = new Message(Command.DOWNLOAD.getCommandValue(), downloadId, DownloadState.PREPARE.getStateCode());
		String prepareStr = ChannelUtils.getGSON().toJson(prepare);
		ChannelUtils.sendMessage(list, prepareStr);
	}

	@Override
	public void downloading() {
		List<Channel> list = DownloadTaskManager.getInstance().getDownloadChannelMap().get(downloadId);
		Message loading = new Message(Command.DOWNLOAD.getCommandValue(), downloadId, DownloadState.LOADING.getStateCode());
		String loadingStr = ChannelUtils.getGSON().toJson(loading);
		ChannelUtils.sendMessage(list, loadingStr);

	}

	@Override
	public void complete() {
		// Complete is terminal: the message goes out on the list fetched here, then both entries
		// are dropped, so later callbacks for this id find no channels. It holds the manager's lock,
		// as addTask does, so a client that asks meanwhile is told by one or the other.
		synchronized (DownloadTaskManager.getInstance()) {
			List<Channel> list = DownloadTaskManager.getInstance().getDownloadChannelMap().get(downloadId);
			Message complete = new Message(Command.DOWNLOAD.getCommandValue(), downloadId, DownloadState.COMPLETE.getStateCode());
			String completeStr = ChannelUtils.getGSON().toJson(complete);
			ChannelUtils.sendMessage(list, completeStr);
			DownloadTaskManager.getInstance().getDownloadChannelMap().remove(downloadId);
			DownloadTaskManager.getInstance().getDownloadTaskMap().remove(downloadId);
		}
	}

	@Override
	public void fail() {
		// Fail is terminal too and cleans up in the same order, under the same lock, as complete.
		synchronized (DownloadTaskManager.getInstance()) {
			List<Channel> list = DownloadTaskManager.getInstance().getDownloadChannelMap().get(downloadId);
			Message fail = new Message(Command.DOWNLOAD.getCommandValue(), downloadId, DownloadState.FAIL.getStateCode());
			String failStr = ChannelUtils.getGSON().toJson(fail);
			ChannelUtils.sendMessage(list, failStr);
			DownloadTaskManager.getInstance().getDownloadChannelMap().remove(downloadId);
			DownloadTaskManager.getInstance().getDownloadTaskMap().remove(downloadId);
		}
	}

}
