/*
 * Encodes a login body: numeric user ID, password with length argument 8, GNSS center ID, downlink
 * IP with length argument 32, and a 2-byte downlink port, in that order.
 */
package com.zw.eureka809.protocol.v2019.encode.body;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.body.T809Login;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

public class EnLogin19 extends T809EnCodeMsg {

    private T809Login login;

    public EnLogin19(T809Message msg, T809Manager t809Manager) {
        super(msg.getMsgHead(),t809Manager);
        this.login = JSON.parseObject(JSON.toJSONString(msg.getMsgBody()),T809Login.class);
    }

    @Override
    public ByteBuf toBody() {
        ByteBuf body = Unpooled.buffer();
        // The user ID is held as a string and parsed here; a non-numeric value or one outside the
        // int range throws NumberFormatException.
        body.writeInt(Integer.valueOf(login.getUserID()));
        body.writeBytes(CoderUtil.GBKStringToBytesByLen(login.getPassword(),8));
        body.writeInt(login.getMsgGnsscenterid());
        body.writeBytes(CoderUtil.GBKStringToBytesByLen(login.getDownLinkIp(),32));
        body.writeShort(login.getDownLinkPort());
        return body;
    }
}
