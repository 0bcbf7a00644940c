package com.zw.eureka809.queue;

import com.zw.common.domain.message.Message;

import java.util.concurrent.LinkedBlockingQueue;

import org.springframework.stereotype.Component;

/**
 * Messages waiting to be pushed to the web platform.
 */
@Component
public class FeginQueue extends LinkedBlockingQueue<Message> {
}
