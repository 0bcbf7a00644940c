/*
 * Encodes the answer to a management query. The body is converted from the message in the
 * constructor. toBody writes the fixed fields into a scratch buffer first, so that their byte
 * count can be written ahead of them.
 */
package com.zw.eureka809.protocol.v2019.encode.body;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.body.UpManageMsgRsp;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * 0x1102: platformId 11, dataType 2, dataLength 4, startTime 8, endTime 8, loseDymamicSum 4,
 * disconnectNum 4, disconnectTime 4.
 */
public class EnUpManageMsgRsp extends T809EnCodeMsg {

    private UpManageMsgRsp rsp;

    public EnUpManageMsgRsp(T809Message msg, T809Manager t809Manager) {
        super(msg.getMsgHead(), t809Manager);
        // The JSON round trip turns whatever object the body holds into UpManageMsgRsp by matching
        // field names.
        this.rsp = JSON.parseObject(JSON.toJSONString(msg.getMsgBody()), UpManageMsgRsp.class);
    }

    @Override
    public ByteBuf toBody() {
        // The data part is 8 + 8 + 4 + 4 + 4 = 28 bytes, and this is the value written as
        // dataLength.
        ByteBuf data = Unpooled.buffer();
        data.writeLong(rsp.getStartTime());
        data.writeLong(rsp.getEndTime());
        data.writeInt(rsp.getLoseDymamicSum());
        data.writeInt(rsp.getDisconnectNum());
        data.writeInt(rsp.getDisconnectTime());
        ByteBuf body = Unpooled.buffer();
        // The platform id takes a fixed width of 11 GBK bytes, so dataType always starts at offset
        // 11.
        body.writeBytes(CoderUtil.GBKStringToBytesByLen(rsp.getPlatformId(), 11));
        body.writeShort(rsp.getDataType());
        body.writeInt(data.readableBytes());
        body.writeBytes(data);
        // writeBytes has already consumed data, so the scratch buffer is released here. The body
        // is handed to the caller.
        data.release();
        return body;
    }
}
