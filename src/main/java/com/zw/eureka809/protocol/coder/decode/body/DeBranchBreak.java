/*
 * Decodes a total-sent notice into a TotalSendBreak by reading a 4-byte count, then start and end
 * times as 8-byte longs; platformParam is accepted but not read.
 */
package com.zw.eureka809.protocol.coder.decode.body;

import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.TotalSendBreak;
import com.zw.eureka809.protocol.coder.decode.T809DeCodeBody;

import io.netty.buffer.ByteBuf;

/**
 * 0x9101: total 4, startTime 8, endTime 8.
 */
public class DeBranchBreak extends T809DeCodeBody {

    public DeBranchBreak(ByteBuf in, T809PlatformParam platformParam) {
        TotalSendBreak totalSendBreak = new TotalSendBreak();
        // The reads must stay in wire order, because each one advances the reader index.
        totalSendBreak.setTotal(in.readInt());
        totalSendBreak.setStartTime(in.readLong());
        totalSendBreak.setEndTime(in.readLong());
        msgBody = totalSendBreak;
    }
}
