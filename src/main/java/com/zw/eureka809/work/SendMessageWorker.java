/*
 * Drains one platform's queue in order. A head is removed only after the manager reports it sent,
 * so a failed send leaves it queued for a later run. When the loop ends, normally or by exception,
 * the platform's entry in the manager's status map is reset to 0 and the number sent is logged.
 */
package com.zw.eureka809.work;

import com.zw.common.domain.t809.T809Message;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.queue.T809MessageQueue;

import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends a platform's queued messages to its main link in order while the link can send, then
 * frees the platform for the next worker.
 */
public class SendMessageWorker implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(SendMessageWorker.class);

    private final T809Manager t809Manager;

    private final String plateId;

    private final String runnableName;

    public SendMessageWorker(T809Manager t809Manager, String plateId, String runnableName) {
        this.t809Manager = t809Manager;
        this.plateId = plateId;
        this.runnableName = runnableName;
    }

    @Override
    public void run() {
        int count = 0;
        try {
            Queue<T809Message> queue = T809MessageQueue.getQueue(plateId);
            T809Message message;
            // peek before poll keeps an unsent message at the head. The loop stops at an empty
            // queue or at the first false from the send.
            while ((message = queue.peek()) != null && t809Manager.sendToMainByPlateId(message, plateId)) {
                queue.poll();
                count++;
            }
        } catch (Exception ex) {
            log.error("[{}]发送缓存消息异常:{}", runnableName, ex.getMessage(), ex);
        } finally {
            // Placed in finally, so an exception still resets the platform's status to 0.
            T809Manager.SEND_TO_MESSAGE_STATUS.put(plateId, 0);
            log.info("[{}]发送缓存消息{}条", runnableName, count);
        }
    }
}
