/*
 * Decodes a logout body into a BranchLogout holding one signed 4-byte verify code;
 * DeBranchConnection reuses this constructor for 0x9001.
 */
package com.zw.eureka809.protocol.coder.decode.body;

import com.zw.common.domain.t809.body.BranchLogout;
import com.zw.eureka809.protocol.coder.decode.T809DeCodeBody;

import io.netty.buffer.ByteBuf;

/**
 * 0x9003: verifyCode 4.
 */
public class DeBranchLogout extends T809DeCodeBody {

    public DeBranchLogout(ByteBuf in) {
        BranchLogout logout = new BranchLogout();
        logout.setVerifyCode(in.readInt());
        msgBody = logout;
    }
}
