/*
 * Delivers messages to the web platform in two steps: sendMessage only hands the message to
 * FeginQueue, and post sends it as JSON over HTTP to the configured web.url. Callers on network
 * threads therefore never wait on HTTP; post runs wherever the queue is drained.
 */
package com.zw.eureka809.fegin;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.message.Message;
import com.zw.eureka809.queue.FeginQueue;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Pushes messages to the web platform: sendMessage queues, FeginWorker posts.
 */
@Component
public class FeginClient {

    @Autowired
    private FeginQueue feginQueue;

    @Value("${web.url}")
    private String url;

    /**
     * One RestTemplate with default settings serves every post; RestTemplate can be shared across
     * threads once built.
     */
    private final RestTemplate restTemplate = new RestTemplate();

    /**
     * Returns once the message is queued; nothing is sent from this call.
     */
    public void sendMessage(Message message) {
        feginQueue.offer(message);
    }

    public void post(Message message) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The body is fastjson's text of the whole Message. The response string is discarded, and
        // an error status throws a RestClientException to the caller of post.
        restTemplate.postForObject(url, new HttpEntity<>(JSON.toJSONString(message), headers), String.class);
    }
}
