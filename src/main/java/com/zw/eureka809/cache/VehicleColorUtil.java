package com.zw.eureka809.cache;

import com.zw.common.utils.T809ConstantUtil;

public class VehicleColorUtil {

    /** other colour */
    private static final int OTHER = 9;

    /**
     * Colours 1 blue, 2 yellow, 3 black, 4 white, and 5 green in 2019 only; any other is 9.
     */
    public static int platColorToT809Color(Integer protocolType, Integer color) {
        int last = T809ConstantUtil.get2019ProtocolType(protocolType) ? 5 : 4;
        if (color == null || color < 1 || color > last) {
            return OTHER;
        }
        return color;
    }
}
