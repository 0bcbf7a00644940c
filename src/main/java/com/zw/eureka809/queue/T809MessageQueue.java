/*
 * Keeps one lock-free queue per platform id in a static map, created on first use. Producers and
 * the sending worker share the same queue through it.
 */
package com.zw.eureka809.queue;

import com.zw.common.domain.t809.T809Message;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Messages waiting for a platform's main link, one queue per platform (msgHead.platId).
 */
public class T809MessageQueue {

    private static final Map<String, Queue<T809Message>> QUEUES = new ConcurrentHashMap<>();

    public static void sendMsg(T809Message message) {
        getQueue(message.getMsgHead().getPlatId()).offer(message);
    }

    public static int getQueueNewCount(String plateId) {
        return getQueue(plateId).size();
    }

    public static Queue<T809Message> getQueue(String plateId) {
        // computeIfAbsent creates at most one queue per id even when calls run at the same time.
        // Counting an unknown id therefore leaves an empty queue in the map.
        return QUEUES.computeIfAbsent(plateId, key -> new ConcurrentLinkedQueue<>());
    }
}
