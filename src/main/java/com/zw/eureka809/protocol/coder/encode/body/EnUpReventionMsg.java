/*
 * Encodes a vehicle body whose data is always UpInfo's raw bytes, whatever dataType says, by
 * replacing writeData; plate, colour, type and length still come from EnMainVehicleInfo.
 */
package com.zw.eureka809.protocol.coder.encode.body;

import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.eureka809.manager.T809Manager;

import io.netty.buffer.ByteBuf;

/**
 * 0x1C00: vehicleNo 21, colour 1, dataType 2, dataLength 4, UpInfo bytes.
 */
public class EnUpReventionMsg extends EnMainVehicleInfo {

    public EnUpReventionMsg(T809Message msg, T809Manager t809Manager, T809PlatformParam t809PlatformParam) {
        super(msg, t809Manager, t809PlatformParam);
    }

    @Override
    protected void writeData(ByteBuf buf) {
        writeUpInfo(buf);
    }
}
