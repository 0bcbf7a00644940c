/*
 * Decodes a 0x9001 body through DeBranchLogout's single 4-byte verify-code read.
 */
package com.zw.eureka809.protocol.coder.decode.body;

import io.netty.buffer.ByteBuf;

/**
 * 0x9001: verifyCode 4, as 0x9003.
 */
public class DeBranchConnection extends DeBranchLogout {

    public DeBranchConnection(ByteBuf in) {
        super(in);
    }
}
