/*
 * Singleton thread pool that can cancel tasks by tag. submit hands each Runnable to the executor
 * and records its Future under the tag. cancelByTag and cancelAll cancel the recorded futures and
 * drop their entries. All map access is guarded by the class lock, and the futures are held
 * through weak references.
 */
package com.fenberix.extension.utils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

public class TaskManager
{
    private static final int cpuCount = Runtime.getRuntime().availableProcessors();

    private static final int poolSize;

    static
    {
        // One thread more than the processor count, e.g. 4 cores give 5 threads.
        poolSize = cpuCount + 1;
    }

    private ThreadPoolExecutor executor;

    private Map<String, List<WeakReference<Future<?>>>> futuresByTag;

    public TaskManager()
    {
        // newScheduledThreadPool returns a ScheduledThreadPoolExecutor, a subclass of
        // ThreadPoolExecutor, so the cast holds.
        executor = (ThreadPoolExecutor) Executors.newScheduledThreadPool(poolSize);
        futuresByTag = new HashMap<>();
    }

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile TaskManager instance = null;

    public static TaskManager getInstance()
    {
        if (instance == null)
        {
            synchronized (TaskManager.class)
            {
                if (instance == null)
                {
                    instance = new TaskManager();
                }
            }
        }

        return instance;
    }

    private void trackFuture(Future<?> future, String tag)
    {
        synchronized (TaskManager.class)
        {
            // A null tag still runs the task, but it can then never be cancelled through this
            // class.
            if (tag != null)
            {
                List<WeakReference<Future<?>>> subFutures = futuresByTag.get(tag);
                if (subFutures == null)
                {
                    subFutures = new LinkedList<>();
                    futuresByTag.put(tag, subFutures);
                }

                // While queued or running, the task is held by the executor, so the reference
                // stays valid. Entries are removed only by cancelByTag or cancelAll, so lists for
                // tags never cancelled keep growing.
                subFutures.add(new WeakReference<>(future));
            }
        }
    }

    public void submit(Runnable runnable, String tag)
    {
        Future<?> future = executor.submit(runnable);
        trackFuture(future, tag);
    }

    public void cancelByTag(String tag, boolean mayInterruptIfRunning)
    {
        synchronized (TaskManager.class)
        {
            List<WeakReference<Future<?>>> subFutures = futuresByTag.get(tag);
            if (subFutures != null)
            {
                for (WeakReference<Future<?>> weakFuture : subFutures)
                {
                    Future<?> future = weakFuture.get();
                    if (future != null)
                    {
                        // Cancelling a future that has already finished has no effect, so stale
                        // entries are harmless.
                        future.cancel(mayInterruptIfRunning);
                    }
                }
            }

            // Removes the tag even when no list existed, and a later submit under the same tag
            // starts a fresh list.
            futuresByTag.remove(tag);
        }
    }

    public void cancelAll()
    {
        synchronized (TaskManager.class)
        {
            Iterator<String> iterator = futuresByTag.keySet().iterator();

            while (iterator.hasNext())
            {
                String tag = iterator.next();
                List<WeakReference<Future<?>>> subFutures = futuresByTag.get(tag);
                if (subFutures != null)
                {
                    for (WeakReference<Future<?>> weakFuture : subFutures)
                    {
                        Future<?> future = weakFuture.get();
                        if (future != null)
                        {
                            // Always interrupts running tasks, unlike cancelByTag, which leaves
                            // that choice to the caller.
                            future.cancel(true);
                        }
                    }
                }
            }

            futuresByTag.clear();
        }
    }

}
