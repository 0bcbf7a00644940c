package com.zw.common.domain.t809;

import io.netty.channel.Channel;
import lombok.Data;

/**
 * A platform's settings and its links: the main link (this service is the client) and the slave
 * link (the superior platform connects back).
 */
@Data
public class T809PlatForm {
    private T809PlatformParam platformParam;
    private Channel mainClient;
    private Channel branchChannel;
    private boolean mainConnectReq;
    /** ms of the last successful main link login */
    private long lastLinkMainTime;
    /** s of the last main link stop */
    private long closeMainTime;

    public void setVerifyCode(Integer verifyCode) {
        platformParam.setVerifyCode(verifyCode);
    }
}
