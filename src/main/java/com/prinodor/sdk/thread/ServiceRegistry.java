/*
 * Every callback of the voice connection runs on one thread, the looper owned by ThreadManager.
 * Reader threads call dispatch or the notify methods, and each call becomes a Runnable posted
 * through handler, so listeners run one at a time in posting order. handler exists only between
 * start() and stop(). reset() empties the queue but keeps the looper running. The current
 * ThreadTask is kept here so other code can reach it.
 */
package com.prinodor.sdk.thread;

import android.os.Handler;
import android.os.Looper;

import com.prinodor.sdk.MLog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import yaya.tlv.signal.TlvSignal;

/**
 * Hands the voice server's signals, one listener per signal class, and the connection events to
 * their listeners on ThreadManager's looper. Nothing is delivered while the looper is not started.
 */
public class ServiceRegistry {
    private static final String TAG = "ServiceRegistry";
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final ServiceRegistry instance = new ServiceRegistry();

    private final ThreadManager threadManager = new ThreadManager();
    /**
     * Signals are looked up by their exact class, so a listener for a parent class does not get
     * its subclasses. For example, a ThirdAuthResp never reaches a listener registered for
     * AuthResp. The map is concurrent because registration happens on any thread while the looper
     * thread reads it.
     */
    private final Map<Class<? extends TlvSignal>, EventListener> listeners =
            new ConcurrentHashMap<Class<? extends TlvSignal>, EventListener>();
    /**
     * Copy-on-write lets a notify loop run over a snapshot while listeners are added or removed,
     * even by a listener that is inside that loop.
     */
    private final List<ReconnectListener> reconnectListeners = new CopyOnWriteArrayList<ReconnectListener>();
    /**
     * Volatile so that reader threads calling post see the handler set by start() and the null set
     * by stop().
     */
    private volatile Handler handler;
    private volatile ThreadTask threadTask;

    public static ServiceRegistry getInstance() {
        return instance;
    }

    /**
     * Synchronized with stop() so that starting the thread and creating the handler never
     * interleave with a shutdown.
     */
    public synchronized void start() {
        threadManager.start();
        handler = new Handler(threadManager.getLooper());
    }

    public synchronized void stop() {
        // handler is cleared before the thread stops, so later posts are dropped with a warning
        // instead of being handed to a looper that is quitting.
        handler = null;
        threadManager.stop();
    }

    public Looper getLooper() {
        return threadManager.getLooper();
    }

    /**
     * Drops the signals and events still queued for the old session.
     */
    public void reset() {
        // handler is read once into a local so that a concurrent stop() cannot null it between the
        // check and the call.
        Handler h = handler;
        if (h != null) {
            // A null token removes every pending Runnable and message on this handler. This covers
            // queued dispatch and notify tasks alike.
            h.removeCallbacksAndMessages(null);
        }
    }

    public void post(Runnable task) {
        Handler h = handler;
        if (h == null) {
            MLog.w(TAG, "service looper not started, task dropped");
            return;
        }
        h.post(task);
    }

    public void register(Class<? extends TlvSignal> type, EventListener listener) {
        // put replaces any earlier listener for the same class, so only the latest one is called.
        listeners.put(type, listener);
    }

    public void unregister(Class<? extends TlvSignal> type) {
        listeners.remove(type);
    }

    public void dispatch(final TlvSignal signal) {
        post(new Runnable() {
            @Override
            public void run() {
                // The listener is looked up when the task runs, not when it is posted. A listener
                // registered or removed in between therefore decides whether the signal is
                // handled. With no listener, the signal is dropped silently.
                EventListener listener = listeners.get(signal.getClass());
                if (listener != null) {
                    listener.onSignal(signal);
                }
            }
        });
    }

    public ThreadTask getThreadTask() {
        return threadTask;
    }

    public void setThreadTask(ThreadTask threadTask) {
        this.threadTask = threadTask;
    }

    public void addReconnectListener(ReconnectListener listener) {
        // A listener added twice is kept once, so it gets each event only once.
        if (!reconnectListeners.contains(listener)) {
            reconnectListeners.add(listener);
        }
    }

    public void removeReconnectListener(ReconnectListener listener) {
        reconnectListeners.remove(listener);
    }

    /**
     * Like dispatch, each notify call goes through post. Listeners therefore run on the looper,
     * after any signals already queued, and nothing is delivered while the looper is stopped.
     */
    public void notifyHttpError(final int requestId, final int code, final String reason) {
        post(new Runnable() {
            @Override
            public void run() {
                for (ReconnectListener listener : reconnectListeners) {
                    listener.onHttpError(requestId, code, reason);
                }
            }
        });
    }

    public void notifyTcpError(final int channelId, final Exception exception) {
        post(new Runnable() {
            @Override
            public void run() {
                for (ReconnectListener listener : reconnectListeners) {
                    listener.onTcpError(channelId, exception);
                }
            }
        });
    }

    public void notifyConnectResult(final int code, final String msg) {
        post(new Runnable() {
            @Override
            public void run() {
                for (ReconnectListener listener : reconnectListeners) {
                    listener.onConnectResult(code, msg);
                }
            }
        });
    }
}
