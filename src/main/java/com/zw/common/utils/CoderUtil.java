package com.zw.common.utils;

import io.netty.buffer.ByteBuf;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Byte helpers of the JT/T 809 coders: hex text, GBK strings of fixed width padded with 0x00.
 */
public class CoderUtil {

    private static final Charset GBK = Charset.forName("GBK");

    /** JT/T 809 vehicle number width */
    private static final int VEHICLE_NO_LENGTH = 21;

    public static String getHexBytes(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    public static byte[] GBKStringToBytes(String text) {
        return text == null ? new byte[0] : text.getBytes(GBK);
    }

    public static byte[] GBKStringToBytesByLen(String text, int length) {
        return Arrays.copyOf(GBKStringToBytes(text), length);
    }

    public static byte[] GBKVehicleNoToBytes(String vehicleNo) {
        return GBKStringToBytesByLen(vehicleNo, VEHICLE_NO_LENGTH);
    }

    /**
     * GBK text of the bytes, up to the first 0x00.
     */
    public static String getStringByBytes(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        int end = 0;
        while (end < bytes.length && bytes[end] != 0) {
            end++;
        }
        return new String(bytes, 0, end, GBK);
    }

    public static String readGBKString(ByteBuf in, int length) {
        byte[] bytes = new byte[length];
        in.readBytes(bytes);
        return getStringByBytes(bytes);
    }

    public static String readVehicleNo(ByteBuf in) {
        return readGBKString(in, VEHICLE_NO_LENGTH);
    }

    /**
     * CRC-16/CCITT (init 0xFFFF, poly 0x1021) of length bytes from index.
     */
    public static int getCrc16(ByteBuf buf, int index, int length) {
        int crc = 0xFFFF;
        for (int i = index; i < index + length; i++) {
            crc ^= (buf.getByte(i) & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
