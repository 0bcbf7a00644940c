/*
 * Decodes a 0x9007 body through DeMainClose, which reads one unsigned reason byte; platformParam
 * goes unused.
 */
package com.zw.eureka809.protocol.coder.decode.body;

import com.zw.common.domain.t809.T809PlatformParam;

import io.netty.buffer.ByteBuf;

/**
 * 0x9007: reasonCode 1, as 0x9008.
 */
public class DeBranchDisconnectInformBreak extends DeMainClose {

    public DeBranchDisconnectInformBreak(ByteBuf in, T809PlatformParam platformParam) {
        super(in);
    }
}
