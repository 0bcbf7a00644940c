package com.zw.eureka809.protocol.coder.encode.body;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.module.ExchangeInfo;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * 0x1300/0x1302 (2011/2013): dataType 2, dataLength 4, UpInfo bytes.
 */
public class EnExchange extends T809EnCodeMsg {

    private ExchangeInfo info;

    public EnExchange(T809Message msg, T809Manager t809Manager, T809PlatformParam t809PlatformParam) {
        super(msg.getMsgHead(), t809Manager);
        this.info = JSON.parseObject(JSON.toJSONString(msg.getMsgBody()), ExchangeInfo.class);
    }

    @Override
    public ByteBuf toBody() {
        byte[] data = EnMainVehicleInfo.upInfoBytes(info.getData());
        ByteBuf body = Unpooled.buffer();
        body.writeShort(info.getDataType());
        body.writeInt(data.length);
        body.writeBytes(data);
        return body;
    }
}
