/*
 * Decodes 2019 0x9300 bodies with the parent's layout and passes null where the other decoders
 * pass platform parameters.
 */
package com.zw.eureka809.protocol.v2019.decode.body;

import com.zw.eureka809.protocol.coder.decode.body.DeExchange;

import io.netty.buffer.ByteBuf;

/**
 * 2019 0x9300: the 2013 layout.
 */
public class DeExchange19 extends DeExchange {

    public DeExchange19(ByteBuf in) {
        super(in, null);
    }
}
