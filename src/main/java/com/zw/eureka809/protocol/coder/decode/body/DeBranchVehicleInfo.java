/*
 * Decodes vehicle-scoped bodies: the plate through CoderUtil.readVehicleNo, one unsigned colour
 * byte, then DeExchange.readData for type, length and raw data.
 */
package com.zw.eureka809.protocol.coder.decode.body;

import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.BranchVehicleInfo;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.protocol.coder.decode.T809DeCodeBody;

import io.netty.buffer.ByteBuf;

/**
 * 0x9200, 0x9400-0x9C00: vehicleNo 21, colour 1, then the sub-data of DeExchange.
 */
public class DeBranchVehicleInfo extends T809DeCodeBody {

    public DeBranchVehicleInfo(ByteBuf in, T809PlatformParam platformParam) {
        BranchVehicleInfo info = new BranchVehicleInfo();
        info.setVehicleNo(CoderUtil.readVehicleNo(in));
        info.setVehicleColor((int) in.readUnsignedByte());
        // readData fills and returns the same object, so msgBody still carries plate and colour.
        msgBody = DeExchange.readData(in, info);
    }
}
