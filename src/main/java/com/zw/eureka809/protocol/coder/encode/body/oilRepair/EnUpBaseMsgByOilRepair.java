package com.zw.eureka809.protocol.coder.encode.body.oilRepair;

import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.body.EnExchange;

/**
 * 0x1300 of platform type 1603: the EnExchange layout (the frame is encrypted by the base class).
 */
public class EnUpBaseMsgByOilRepair extends EnExchange {

    public EnUpBaseMsgByOilRepair(T809Message msg, T809Manager t809Manager, T809PlatformParam t809PlatformParam) {
        super(msg, t809Manager, t809PlatformParam);
    }
}
