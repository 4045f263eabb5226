/*
 * A lock-free queue of Runnables that empties itself on the Handler of the thread that created it.
 * enqueue adds an item and posts the queue to that Handler, and run then executes every queued
 * item in order. NativeWorkItem carries two native values into a native call, then returns itself
 * to a shared free list.
 */
package com.g5e;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ConcurrentLinkedQueue;

public class KDDispatchQueue extends ConcurrentLinkedQueue<Runnable> implements Runnable
{
	static class NativeWorkItem implements Runnable
	{
		long firstArg;
		long secondArg;
		private NativeWorkItem nextInPool;
		private static NativeWorkItem pool;

		public static NativeWorkItem create(long userData, long userFunctor)
		{
			NativeWorkItem poolItem = obtain();
			
			poolItem.firstArg = userData;
			poolItem.secondArg = userFunctor;
			
			return poolItem;
		}
		
		public static NativeWorkItem obtain()
		{
			synchronized (NativeWorkItem.class)
			{
				if (pool != null)
				{
					NativeWorkItem newItem = pool;
					pool = newItem.nextInPool;
					newItem.nextInPool = null;
					return newItem;
				}
			}
			
			return new NativeWorkItem();
		}
		
		public void recycle()
		{
			synchronized (NativeWorkItem.class)
			{
				this.firstArg = 0;
				this.secondArg = 0;
				this.nextInPool = pool;
				pool = this;
			}
		}

		native static void invoke(long a, long b);
		public void run()
		{
			invoke(firstArg, secondArg);
			// Once recycled, the item may be handed out again by obtain, so callers must not keep
			// a reference after run.
			recycle();
		}
		
	};
	
	/**
	 * Bound to the constructing thread's Looper, so that thread must have one, and every enqueued
	 * item runs there.
	 */
	private final Handler handler = new Handler(Looper.myLooper());
	
	public KDDispatchQueue()
	{
	}
	
	public void enqueue(final Runnable item)
	{
		add(item);
		this.handler.post(this);
	}
	
	@Override
	public void run()
	{
		this.handler.removeMessages(0);
		
		Runnable item = null;
		while ((item = poll()) != null)
			 item.run();
	}
}
