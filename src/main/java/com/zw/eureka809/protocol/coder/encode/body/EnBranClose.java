/*
 * Encodes a close notice as a single reason byte. The body becomes a BranchClose through a
 * fastjson round trip, so any object with a matching reasonCode property works.
 */
package com.zw.eureka809.protocol.coder.encode.body;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.body.BranchClose;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * 0x1008: reasonCode 1.
 */
public class EnBranClose extends T809EnCodeMsg {

    private BranchClose close;

    public EnBranClose(T809Message msg, T809Manager t809Manager) {
        super(msg.getMsgHead(), t809Manager);
        this.close = JSON.parseObject(JSON.toJSONString(msg.getMsgBody()), BranchClose.class);
    }

    @Override
    public ByteBuf toBody() {
        ByteBuf body = Unpooled.buffer();
        // writeByte keeps only the low 8 bits of the reason code.
        body.writeByte(close.getReasonCode());
        return body;
    }
}
