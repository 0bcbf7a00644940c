/*
 * Encodes a message-serial notification: data type, a declared data length, a 1-byte series total,
 * then 14 bytes per entry (2-byte type, 4-byte serial, 8-byte time).
 */
package com.zw.eureka809.protocol.v2019.encode.body;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.body.ManageMsgSnInform;
import com.zw.common.domain.t809.body.SnInforms;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

public class EnUpManageMsgSnInform extends T809EnCodeMsg {
    public EnUpManageMsgSnInform(T809Message msg, T809Manager t809Manager) {
        super(msg.getMsgHead(), t809Manager);
        msgSnInform = JSON.parseObject(JSON.toJSONString(msg.getMsgBody()), ManageMsgSnInform.class);
    }

    @Override
    public ByteBuf toBody() {
        ByteBuf body = Unpooled.buffer();
        body.writeShort(msgSnInform.getDateType());
        // The data length and the series total are written as supplied, not computed from the
        // entry list.
        body.writeInt(msgSnInform.getDataLength());
        body.writeByte(msgSnInform.getSeriesTotal());
        // An empty list writes no entries; a null list throws NullPointerException.
        for (SnInforms inform : msgSnInform.getInformsList()) {
            body.writeShort(inform.getDataType());
            body.writeInt(inform.getMsgSn());
            body.writeLong(inform.getTime());
        }
        return body;
    }

    /**
     * Package-private and filled by the constructor before toBody reads it.
     */
    ManageMsgSnInform msgSnInform;
}
