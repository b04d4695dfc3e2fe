package com.belterix.netty.listener;

/**
 * 
 * 下载任务监听类
 * 
 */
public interface DownloadListenner {

	/**
	 * 准备下载
	 */
	public void prepare();

	/**
	 * 下载中
	 */
	public void downloading();

	/**
	 * 下载完成
	 */
	public void complete();

	/**
	 * 下载失败
	 */
	public void fail();

}
