/*
 * Encodes a logout body: user id as a 4-byte integer followed by the password as an 8-byte GBK
 * field. The platform parameter is accepted but not used.
 */
package com.zw.eureka809.protocol.coder.encode.body;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.MainLogout;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * 0x1003: userId 4, password 8.
 */
public class EnMainLogout extends T809EnCodeMsg {

    private MainLogout logout;

    public EnMainLogout(T809Message msg, T809Manager t809Manager, T809PlatformParam t809PlatformParam) {
        super(msg.getMsgHead(), t809Manager);
        // The body is turned into a MainLogout by a fastjson round trip; properties must match by
        // name.
        this.logout = JSON.parseObject(JSON.toJSONString(msg.getMsgBody()), MainLogout.class);
    }

    @Override
    public ByteBuf toBody() {
        ByteBuf body = Unpooled.buffer();
        body.writeInt(Integer.valueOf(logout.getUserID()));
        // The password field width is fixed at 8 bytes, as in the login body.
        body.writeBytes(CoderUtil.GBKStringToBytesByLen(logout.getPassword(), 8));
        return body;
    }
}
