/*
 * Encodes a body from the platform settings alone: platform id and two authorize codes as
 * fixed-width GBK fields. The message body is never read.
 */
package com.zw.eureka809.protocol.coder.encode.body;

import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * 0x1700: the platform's platformId 11, authorizeCode1 64, authorizeCode2 64.
 */
public class EnAgingPwdUpData extends T809EnCodeMsg {

    private T809PlatformParam platform;

    public EnAgingPwdUpData(T809Message msg, T809Manager t809Manager) {
        super(msg.getMsgHead(), t809Manager);
        // The platform is found from the head's server address and centre id; if that lookup gives
        // null, toBody fails with a NullPointerException.
        this.platform = t809Manager.getPlatformParamByHostAndCenterId(head.getServerIp(), head.getMsgGNSSCenterId());
    }

    @Override
    public ByteBuf toBody() {
        ByteBuf body = Unpooled.buffer();
        // Each field is given its width: 11, then 64 and 64.
        body.writeBytes(CoderUtil.GBKStringToBytesByLen(platform.getPlatformId(), 11));
        body.writeBytes(CoderUtil.GBKStringToBytesByLen(platform.getAuthorizeCode1(), 64));
        body.writeBytes(CoderUtil.GBKStringToBytesByLen(platform.getAuthorizeCode2(), 64));
        return body;
    }
}
