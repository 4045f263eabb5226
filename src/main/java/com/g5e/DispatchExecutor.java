/*
 * Builds the thread pool behind a dispatch queue. Its threads are named after threadNumber and use
 * that number as both their TrafficStats tag and their Java priority. A rejected task runs on the
 * submitting thread unless the pool is shut down.
 */
package com.g5e;

import android.net.TrafficStats;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DispatchExecutor extends ScheduledThreadPoolExecutor
{
  /**
   * Four processors give 8 core threads.
   */
  private static final int CORE_POOL_SIZE = Runtime.getRuntime().availableProcessors() * 2;
  private static final RejectedExecutionHandler REJECTION_HANDLER = new ThreadPoolExecutor.CallerRunsPolicy();

  public DispatchExecutor(int threadNumber, boolean asyncHint)
  {
    super(
        CORE_POOL_SIZE
      , new ThreadFactory()
        {
        public Thread newThread(final Runnable r)
        {
          Thread th = new Thread(new Runnable()
            {
              public void run()
              {
                TrafficStats.setThreadStatsTag(threadNumber);
                r.run();
              }
            }
            , "KDDispatchQueue[" + threadNumber + "]"
          );

          // Thread.setPriority throws IllegalArgumentException outside 1 to 10, so threadNumber
          // must lie in that range.
          th.setPriority(threadNumber);

          return th;
        }
      }
      , REJECTION_HANDLER
    );

    // With asyncHint the pool may grow to 128 threads, and idle ones, core threads included, exit
    // after one minute.
    if (asyncHint)
    {
      setCorePoolSize(128);
      setKeepAliveTime(1, TimeUnit.MINUTES);
      allowCoreThreadTimeOut(true);
    }
  }
}
