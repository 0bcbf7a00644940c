package com.zw.common.utils;

/**
 * Protocol type constants of the platforms.
 */
public class T809ConstantUtil {

    /**
     * Protocol types that speak JT/T 809-2019 (30-byte head, 2019 bodies).
     */
    public static boolean get2019ProtocolType(Integer protocolType) {
        if (protocolType == null) {
            return false;
        }
        switch (protocolType) {
            case 100:
            case 1011:
            case 1013:
            case 1091:
            case 10112:
                return true;
            default:
                return false;
        }
    }
}
