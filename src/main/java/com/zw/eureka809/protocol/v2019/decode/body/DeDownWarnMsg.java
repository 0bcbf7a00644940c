package com.zw.eureka809.protocol.v2019.decode.body;

import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.eureka809.protocol.coder.decode.body.DeExchange;

import io.netty.buffer.ByteBuf;

/**
 * 2019 0x9400, without vehicle number and colour: dataType 2, dataLength 4, sub-data.
 */
public class DeDownWarnMsg extends DeExchange {

    public DeDownWarnMsg(ByteBuf in, T809PlatformParam platformParam) {
        super(in, platformParam);
    }
}
