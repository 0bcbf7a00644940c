/*
 * Decodes an exchange body with no vehicle prefix into a fresh BranchVehicleInfo; readData is
 * shared with DeBranchVehicleInfo.
 */
package com.zw.eureka809.protocol.coder.decode.body;

import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.BranchVehicleInfo;
import com.zw.eureka809.protocol.coder.decode.T809DeCodeBody;

import io.netty.buffer.ByteBuf;

/**
 * 0x9300: dataType 2, dataLength 4, the sub-data kept whole for the web platform.
 */
public class DeExchange extends T809DeCodeBody {

    public DeExchange(ByteBuf in, T809PlatformParam platformParam) {
        msgBody = readData(in, new BranchVehicleInfo());
    }

    public static BranchVehicleInfo readData(ByteBuf in, BranchVehicleInfo info) {
        info.setDataType(in.readUnsignedShort());
        info.setDataLength(in.readInt());
        // The declared length sizes the array. A negative value fails the allocation, and
        // readBytes throws if fewer bytes remain than declared.
        byte[] data = new byte[info.getDataLength()];
        in.readBytes(data);
        info.setData(data);
        return info;
    }
}
