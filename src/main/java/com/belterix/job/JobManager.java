/*
 * Drives resource syncing. Each exec call starts a one-off resource-list fetch on the shared pool.
 * The first call also starts a Timer that moves up to 10 jobs every 10 seconds from a static queue
 * onto that pool. addQueue is how jobs enter the queue, including DownloadJob retries, and it
 * skips any job equal to one already queued.
 */
package com.belterix.job;

import com.belterix.school.service.AsyncResourceService;
import com.belterix.utils.FixedThreadPool;
import com.belterix.utils.ServerLog;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class JobManager {
	
	private static Timer timer;
	
	private static BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
	
	AsyncResourceService asyncResourceService = new AsyncResourceService();
	
	/**
	 * 定时任务，处理缓存，创建下载线程
	 */
	public void exec(){
		System.out.println("资源同步开始");
		
		FixedThreadPool.getExecutorTask().submit(new Runnable() {
			
			@Override
			public void run() {
				asyncResourceService.getResourceList();
			}
		});
		
		// Because timer is static, later exec calls reuse the one schedule, but each call still
		// starts a new list fetch.
		if(timer == null){
			timer = new Timer();
			timer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					if(queue.size() > 0){
						// Caps each tick at 10 jobs; for example, 25 queued jobs are sent as 10 at
						// once, 10 after 10 s and the last 5 after 20 s.
						int size = queue.size() > 10 ? 10 : queue.size();
						ServerLog.info("初始化下载资源线程数量：" + size + "/" + queue.size());
						for(int i = 0; i < size; i++){
							FixedThreadPool.getExecutorTask().submit(queue.poll());
						}
					}
				}
				
			}, 0, 10*1000);
		}
	}

	public static void addQueue(Runnable queueJob) {
		if(!queue.contains(queueJob)){
			queue.add(queueJob);
		}
	}
}
