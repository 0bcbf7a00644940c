/*
 * Reads two big-endian 8-byte longs from the buffer, start time first and end time second, into a
 * DownManageMsgReq that becomes the decoded body.
 */
package com.zw.eureka809.protocol.v2019.decode.body;

import com.zw.common.domain.t809.body.DownManageMsgReq;
import com.zw.eureka809.protocol.coder.decode.T809DeCodeBody;

import io.netty.buffer.ByteBuf;

/**
 * 0x9102: startTime 8, endTime 8.
 */
public class DeDownManageMsgReq extends T809DeCodeBody {

    public DeDownManageMsgReq(ByteBuf in) {
        DownManageMsgReq req = new DownManageMsgReq();
        req.setStartTime(in.readLong());
        req.setEndTime(in.readLong());
        msgBody = req;
    }
}
