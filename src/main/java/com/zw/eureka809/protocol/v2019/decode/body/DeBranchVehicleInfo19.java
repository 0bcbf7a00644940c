/*
 * Decodes 2019 vehicle-bound downlink bodies exactly as the parent decoder does, passing the
 * buffer and platform parameters straight through.
 */
package com.zw.eureka809.protocol.v2019.decode.body;

import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.eureka809.protocol.coder.decode.body.DeBranchVehicleInfo;

import io.netty.buffer.ByteBuf;

/**
 * 2019 0x9200, 0x9500-0x9B00: the 2013 layout.
 */
public class DeBranchVehicleInfo19 extends DeBranchVehicleInfo {

    public DeBranchVehicleInfo19(ByteBuf in, T809PlatformParam platformParam) {
        super(in, platformParam);
    }
}
