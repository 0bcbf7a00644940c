/*
 * Encodes a total-sent notice: a 4-byte count, then start and end times as 8-byte longs, 20 bytes
 * in all. It takes a TotalSendBreak made by a fastjson round trip of the body. DeBranchBreak reads
 * this same layout in the same order.
 */
package com.zw.eureka809.protocol.coder.encode.body;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.body.TotalSendBreak;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * 0x9101 and 0x1101: total 4, startTime 8, endTime 8.
 */
public class EnTotalSendBreak extends T809EnCodeMsg {

    private TotalSendBreak totalSendBreak;

    public EnTotalSendBreak(T809Message msg, T809Manager t809Manager) {
        super(msg.getMsgHead(), t809Manager);
        this.totalSendBreak = JSON.parseObject(JSON.toJSONString(msg.getMsgBody()), TotalSendBreak.class);
    }

    @Override
    public ByteBuf toBody() {
        ByteBuf body = Unpooled.buffer();
        body.writeInt(totalSendBreak.getTotal());
        body.writeLong(totalSendBreak.getStartTime());
        body.writeLong(totalSendBreak.getEndTime());
        return body;
    }
}
