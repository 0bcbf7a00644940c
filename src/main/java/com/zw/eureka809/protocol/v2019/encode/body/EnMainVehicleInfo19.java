/*
 * Encodes 2019 vehicle uplink bodies by overriding two hooks of the parent encoder: the choice of
 * data section, and the writer used for a GNSS position. The header fields and framing stay with
 * the parent.
 */
package com.zw.eureka809.protocol.v2019.encode.body;

import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.module.VehicleGps;
import com.zw.common.utils.T809EnMsgUtils;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.body.EnMainVehicleInfo;

import io.netty.buffer.ByteBuf;

/**
 * 0x1200/0x1702/0x1800-0x1B00 (2019): vehicleNo 21, colour 1, dataType 2, dataLength 4, then 2019
 * GNSS data for 0x1202/0x1203, else the UpInfo bytes.
 */
public class EnMainVehicleInfo19 extends EnMainVehicleInfo {

    public EnMainVehicleInfo19(T809Message msg, T809Manager t809Manager, T809PlatformParam t809PlatformParam) {
        super(msg, t809Manager, t809PlatformParam);
    }

    @Override
    protected void writeData(ByteBuf buf) {
        // Only 0x1202 and 0x1203 go through the GPS path. Every other data type copies the UpInfo
        // bytes as they are.
        switch (info.getDataType()) {
            case 0x1202:
            case 0x1203:
                writeGpsData(buf);
                break;
            default:
                writeUpInfo(buf);
                break;
        }
    }

    @Override
    protected void writeGps(VehicleGps gps, ByteBuf buf) {
        // Replaces the parent's position writer with the 2019 field layout, which is given the
        // platform parameters.
        T809EnMsgUtils.setVesion2019Gps(gps, buf, platform);
    }
}
