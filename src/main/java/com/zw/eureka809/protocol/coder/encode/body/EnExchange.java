package com.zw.eureka809.protocol.coder.encode.body;

import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.v2019.encode.body.EnExchange19;

/**
 * 0x1300/0x1302 (2011/2013): the layout of EnExchange19, dataType 2 and the data of the acks.
 */
public class EnExchange extends EnExchange19 {

    public EnExchange(T809Message msg, T809Manager t809Manager, T809PlatformParam t809PlatformParam) {
        super(msg, t809Manager);
    }
}
