/*
 * Decodes a close notice into a BranchClose holding one unsigned reason byte;
 * DeBranchDisconnectInformBreak reuses it for 0x9007.
 */
package com.zw.eureka809.protocol.coder.decode.body;

import com.zw.common.domain.t809.body.BranchClose;
import com.zw.eureka809.protocol.coder.decode.T809DeCodeBody;

import io.netty.buffer.ByteBuf;

/**
 * 0x9008: reasonCode 1.
 */
public class DeMainClose extends T809DeCodeBody {

    public DeMainClose(ByteBuf in) {
        BranchClose close = new BranchClose();
        close.setReasonCode((int) in.readUnsignedByte());
        msgBody = close;
    }
}
