/*
 * Encodes the 2019 warning uplink by reusing the vehicle encoder without its vehicle number and
 * colour. toBody writes only the typed section, and writeData fills that section with the UpInfo
 * bytes whatever the data type.
 */
package com.zw.eureka809.protocol.v2019.encode.body;

import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.body.EnMainVehicleInfo;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * 0x1400 (2019): dataType 2, dataLength 4, UpInfo bytes (no vehicle number or colour).
 */
public class EnUpWarnMsg19 extends EnMainVehicleInfo {

    public EnUpWarnMsg19(T809Message msg, T809Manager t809Manager, T809PlatformParam t809PlatformParam) {
        super(msg, t809Manager, t809PlatformParam);
    }

    @Override
    public ByteBuf toBody() {
        ByteBuf body = Unpooled.buffer();
        writeTypedData(body);
        return body;
    }

    @Override
    protected void writeData(ByteBuf buf) {
        writeUpInfo(buf);
    }
}
