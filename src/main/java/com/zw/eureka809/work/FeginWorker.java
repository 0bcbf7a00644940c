/*
 * Runs a loop that blocks on the shared queue and posts each message to the web platform through
 * the client, one at a time in queue order.
 */
package com.zw.eureka809.work;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.message.Message;
import com.zw.eureka809.fegin.FeginClient;
import com.zw.eureka809.queue.FeginQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes the queued messages and posts them to the web platform, one at a time.
 */
public class FeginWorker implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(FeginWorker.class);

    private final FeginQueue feginQueue;

    private final FeginClient feginClient;

    public FeginWorker(FeginQueue feginQueue, FeginClient feginClient) {
        this.feginQueue = feginQueue;
        this.feginClient = feginClient;
    }

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            // message is declared outside the try so the error log can print the message that
            // failed.
            Message message = null;
            try {
                message = feginQueue.take();
                feginClient.post(message);
            } catch (InterruptedException e) {
                // An interrupt ends the worker. take clears the interrupt flag when it throws, so
                // returning is the way the loop stops.
                return;
            } catch (Exception e) {
                // Any other failure drops that message after logging it, and the loop goes on to
                // the next one.
                log.error("推送消息到平台异常:{}|{}", JSON.toJSONString(message), e.getMessage());
            }
        }
    }
}
