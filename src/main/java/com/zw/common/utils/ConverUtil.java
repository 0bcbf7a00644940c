package com.zw.common.utils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

/**
 * Hex text of buffers for the logs.
 */
public class ConverUtil {

    /**
     * Hex of the readable bytes; the reader index does not move.
     */
    public static String getHexBuf(ByteBuf buf) {
        return CoderUtil.getHexBytes(ByteBufUtil.getBytes(buf));
    }

    public static String getHexBytes(byte[] bytes) {
        return CoderUtil.getHexBytes(bytes);
    }
}
