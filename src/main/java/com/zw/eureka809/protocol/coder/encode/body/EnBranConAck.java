/*
 * Encodes a connect answer as one result byte. The body becomes a LoginAck through fastjson, and
 * any verify code it carries is not written.
 */
package com.zw.eureka809.protocol.coder.encode.body;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.body.LoginAck;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * 0x9002: result 1.
 */
public class EnBranConAck extends T809EnCodeMsg {

    private LoginAck ack;

    public EnBranConAck(T809Message msg, T809Manager t809Manager) {
        super(msg.getMsgHead(), t809Manager);
        this.ack = JSON.parseObject(JSON.toJSONString(msg.getMsgBody()), LoginAck.class);
    }

    @Override
    public ByteBuf toBody() {
        ByteBuf body = Unpooled.buffer();
        // Only the low 8 bits of result reach the wire.
        body.writeByte(ack.getResult());
        return body;
    }
}
