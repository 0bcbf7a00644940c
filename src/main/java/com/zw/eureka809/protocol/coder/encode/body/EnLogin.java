/*
 * Encodes a login body: user id as a 4-byte integer, password and downlink address as GBK fields
 * of 8 and 32 bytes, then a 2-byte port. The platform parameter is accepted but not used.
 */
package com.zw.eureka809.protocol.coder.encode.body;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.T809Login;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * 0x1001 (2011/2013): userId 4, password 8, downLinkIp 32, downLinkPort 2.
 */
public class EnLogin extends T809EnCodeMsg {

    private T809Login login;

    public EnLogin(T809Message msg, T809Manager t809Manager, T809PlatformParam t809PlatformParam) {
        super(msg.getMsgHead(), t809Manager);
        // The body becomes a T809Login through a fastjson round trip, so field names must match
        // its properties.
        this.login = JSON.parseObject(JSON.toJSONString(msg.getMsgBody()), T809Login.class);
    }

    @Override
    public ByteBuf toBody() {
        ByteBuf body = Unpooled.buffer();
        body.writeInt(Integer.valueOf(login.getUserID()));
        body.writeBytes(CoderUtil.GBKStringToBytesByLen(login.getPassword(), 8));
        body.writeBytes(CoderUtil.GBKStringToBytesByLen(login.getDownLinkIp(), 32));
        // writeShort keeps the low 16 bits, so only ports 0 to 65535 come through unchanged.
        body.writeShort(login.getDownLinkPort());
        return body;
    }
}
