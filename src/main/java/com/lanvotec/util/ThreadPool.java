package com.lanvotec.util;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's shared background executor for file and account work.
 */
public class ThreadPool {

	private static ThreadPoolExecutor executor;

	public static synchronized Executor getExecutor() {
		if (executor == null) {
			executor = new ThreadPoolExecutor(2, 2, 15, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
			executor.allowCoreThreadTimeOut(true);
		}
		return executor;
	}
}
