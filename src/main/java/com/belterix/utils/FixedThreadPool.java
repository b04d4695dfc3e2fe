/*
 * Lazily creates one 16-thread pool on first request and hands that same executor to every caller;
 * synchronization keeps concurrent first calls from creating two.
 */
package com.belterix.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FixedThreadPool {
	
	final static int DEFAUTL_FIXED_POOL_SIZE=16;
	private static ExecutorService executorTask;
	
	public static synchronized ExecutorService getExecutorTask(){
		if(executorTask==null){
			executorTask=Executors.newFixedThreadPool(DEFAUTL_FIXED_POOL_SIZE);
		}
		return executorTask;
	}
	
}
