/*
 * Routes the four video downlink messages to the general vehicle-message handler. Each one gets
 * the same serial check and web push, and the methods differ only in name.
 */
package com.zw.eureka809.utils;

import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 从链路 JT/T 1078 video messages 0x9800-0x9B00: checked and pushed as the other vehicle messages.
 */
@Component
public class T809SlaveLink1078Handle {

    @Autowired
    private T809SlaveLinkMessageHandle slaveLinkMessageHandle;

    /**
     * The body returned by downExgMsg is discarded here, so none of these methods reads the data
     * type.
     */
    public void downRealvideoMsg(T809Message message, T809PlatformParam param) {
        slaveLinkMessageHandle.downExgMsg(message, param);
    }

    public void downSearchMsg(T809Message message, T809PlatformParam param) {
        slaveLinkMessageHandle.downExgMsg(message, param);
    }

    public void downPlaybackMsg(T809Message message, T809PlatformParam param) {
        slaveLinkMessageHandle.downExgMsg(message, param);
    }

    public void downDownloadMsg(T809Message message, T809PlatformParam param) {
        slaveLinkMessageHandle.downExgMsg(message, param);
    }
}
