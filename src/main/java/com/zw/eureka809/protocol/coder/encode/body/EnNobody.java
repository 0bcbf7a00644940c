/*
 * Encoder for messages that carry only a head: toBody returns null, the abstract method's stated
 * value for no body.
 */
package com.zw.eureka809.protocol.coder.encode.body;

import com.zw.common.domain.t809.T809Message;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;

/**
 * Any message without a body.
 */
public class EnNobody extends T809EnCodeMsg {

    public EnNobody(T809Message msg, T809Manager t809Manager) {
        super(msg.getMsgHead(), t809Manager);
    }

    @Override
    public ByteBuf toBody() {
        return null;
    }
}
