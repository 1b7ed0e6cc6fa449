/*
 * Buffers one user's incoming audio packets and releases them one at a time as the current packet.
 * offerPacket queues a packet and passes this user to the dispatcher, and the first packet after
 * the queue ran dry sets a 200 ms hold; advance releases the next packet once two are queued or
 * the hold has passed.
 */
package com.prinodor.sdk.audio.user;

import com.prinodor.sdk.MLog;
import com.prinodor.sdk.playback.track.AudioDispatcher;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 音频提供者
 */
public class AudioUser {

    private final BlockingQueue<short[]> pcmQueue;
    private final BlockingQueue<AudioPacket> packetQueue;
    private final long userId;
    private final int frameSize = 160;
    private int priority;

    private int frameIndex = 0;
    private AudioPacket currentPacket;
    private boolean active = false;
    private long nextPollTime;
    private int pendingCount;

    public AudioUser(long userId) {
        this(userId, 0);
    }

    public AudioUser(long userId, int priority) {
        this.userId = userId;
        this.pcmQueue = new LinkedBlockingQueue<>(100);
        this.packetQueue = new LinkedBlockingQueue<>(20);
        // Priority is clamped to 0..4, so 7 becomes 4 and -1 becomes 0.
        if (priority > 4) this.priority = 4;
        else this.priority = (priority < 0) ? 0 : priority;
    }

    public void setPriority(int prio) {
        if (prio > 4) prio = 4;
        else if (prio < 0) prio = 0;
        this.priority = prio;
    }

    /**
     * 调度分发实时数据
     *
     * @return 是否调度成功
     */
    public boolean advance() {
        // 驱动条件
        if ((packetQueue.size() >= 2) || (System.currentTimeMillis() >= nextPollTime)) {
            // Moving the deadline to now lets later calls release single packets at once until the
            // queue empties.
            nextPollTime = System.currentTimeMillis();
        } else return false;
        AudioPacket ap = packetQueue.poll();
        if (ap == null) {
            // An empty queue resets the count, so the next offer starts a fresh 200 ms hold.
            pendingCount = 0;
            return false;
        }
        currentPacket = ap;
        frameIndex = 0;
        return true;
    }

    /**
     * 压入待解码的数据包
     *
     * @param ap       数据包
     * @param dispatcher 分发器
     * @return 是否成功入队
     */
    public boolean offerPacket(AudioPacket ap, AudioDispatcher dispatcher) {
        // The queue holds 20 packets; when it is full this one is dropped, yet the dispatcher is
        // still notified.
        boolean offered = packetQueue.offer(ap);
        if (!offered) {
            MLog.d("AudioUser", "data from " + ap.source + " may blocked");
        }
        dispatcher.enqueue(this);
        ++pendingCount;
        // 重置空闲断点
        if (pendingCount < 2) nextPollTime = System.currentTimeMillis() + 200;
        return offered;
    }

    public AudioPacket getCurrentPacket() {
        return currentPacket;
    }

    public long getUserId() {
        return userId;
    }
}
