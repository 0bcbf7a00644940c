package com.zw.eureka809.protocol.coder.encode.body.oilRepair;

import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.body.EnMainVehicleInfo;

/**
 * 0x1200 of platform type 1603: the EnMainVehicleInfo layout (the frame is encrypted by the base class).
 */
public class EnUpExgMsgByOilRepair extends EnMainVehicleInfo {

    public EnUpExgMsgByOilRepair(T809Message msg, T809Manager t809Manager, T809PlatformParam t809PlatformParam) {
        super(msg, t809Manager, t809PlatformParam);
    }
}
