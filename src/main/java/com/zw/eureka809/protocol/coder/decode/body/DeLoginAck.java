/*
 * Decodes a login answer into a LoginAck: one unsigned result byte, then a 4-byte verify code, in
 * that order.
 */
package com.zw.eureka809.protocol.coder.decode.body;

import com.zw.common.domain.t809.body.LoginAck;
import com.zw.eureka809.protocol.coder.decode.T809DeCodeBody;

import io.netty.buffer.ByteBuf;

/**
 * 0x1002: result 1, verifyCode 4.
 */
public class DeLoginAck extends T809DeCodeBody {

    public DeLoginAck(ByteBuf in) {
        LoginAck ack = new LoginAck();
        ack.setResult((int) in.readUnsignedByte());
        ack.setVerifyCode(in.readInt());
        msgBody = ack;
    }
}
