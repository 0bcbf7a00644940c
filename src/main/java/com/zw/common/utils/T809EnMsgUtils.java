/*
 * Encodes one VehicleGps into the GNSS record layout of the platform's protocol version and
 * appends it to the caller's buffer. Both methods parse locationTime with the same formatter and
 * unbox every numeric field, so a null field or a time in another layout throws before the write
 * completes. The 2019 writer builds the inner location block in a temporary buffer first, because
 * its length must precede it.
 */
package com.zw.common.utils;

import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.module.VehicleGps;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Writes JT/T 809 GNSS records: 36 bytes in 2011/2013; in 2019 the JT/T 808 location data with
 * its length, followed by three platform codes and their alarms.
 */
public class T809EnMsgUtils {

    /**
     * Must match the layout VehicleGps.locationTime is stored in.
     */
    private static final DateTimeFormatter LOCATION_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * The record is 36 bytes: encrypt flag, day, month, 2-byte year, hour, minute, second (8),
     * then longitude and latitude (8), two speeds (4), mileage (4), direction and altitude (4),
     * status and alarm (8).
     */
    public static void setVesion2013Gps(VehicleGps gps, ByteBuf buf) {
        LocalDateTime time = LocalDateTime.parse(gps.getLocationTime(), LOCATION_TIME);
        buf.writeByte(gps.getEncrypt());
        buf.writeByte(time.getDayOfMonth());
        buf.writeByte(time.getMonthValue());
        buf.writeShort(time.getYear());
        buf.writeByte(time.getHour());
        buf.writeByte(time.getMinute());
        buf.writeByte(time.getSecond());
        // Degrees are scaled to millionths and rounded; for example 116.397128 is written as
        // 116397128.
        buf.writeInt((int) Math.round(gps.getLongitude() * 1000000));
        buf.writeInt((int) Math.round(gps.getLatitude() * 1000000));
        buf.writeShort(gps.getSpeed());
        buf.writeShort(gps.getRecordSpeed());
        buf.writeInt(gps.getTotalMileage());
        buf.writeShort(gps.getDirection());
        buf.writeShort(gps.getAltitude());
        // Only the low 32 bits of the long status and alarm are written.
        buf.writeInt(gps.getStatus().intValue());
        buf.writeInt(gps.getAlarm().intValue());
    }

    public static void setVesion2019Gps(VehicleGps gps, ByteBuf buf, T809PlatformParam param) {
        // Re-formats the time as 12 digits, yyMMddHHmmss, ready to be packed into 6 BCD bytes
        // below.
        String time = LocalDateTime.parse(gps.getLocationTime(), LOCATION_TIME).format(DateTimeFormatter.ofPattern("yyMMddHHmmss"));
        // A separate heap buffer, so the block's length is known before it is written to buf.
        ByteBuf data = Unpooled.buffer();
        data.writeInt(gps.getAlarm().intValue());
        data.writeInt(gps.getStatus().intValue());
        // In this block latitude comes before longitude, the reverse of the 2013 record.
        data.writeInt((int) Math.round(gps.getLatitude() * 1000000));
        data.writeInt((int) Math.round(gps.getLongitude() * 1000000));
        data.writeShort(gps.getAltitude());
        // JT/T 808 speed is in 1/10 km/h
        data.writeShort(gps.getSpeed() * 10);
        data.writeShort(gps.getDirection());
        // Each digit pair is parsed as hex, which packs it into one BCD byte: "23" becomes 0x23.
        for (int i = 0; i < time.length(); i += 2) {
            data.writeByte(Integer.parseInt(time.substring(i, i + 2), 16));
        }
        buf.writeByte(gps.getEncrypt());
        // The block is always 28 bytes: four ints (16), three shorts (6) and the 6-byte time.
        buf.writeInt(data.readableBytes());
        buf.writeBytes(data);
        // Released after it is copied, since nothing else holds it.
        data.release();
        // The platform code is cut or zero-padded to 11 bytes; a null id becomes 11 zero bytes.
        buf.writeBytes(CoderUtil.GBKStringToBytesByLen(param.getPlatformId(), 11));
        // The first platform's alarm repeats the vehicle's alarm.
        buf.writeInt(gps.getAlarm().intValue());
        // The second and third platform codes and their alarms are written as zeros, 15 bytes
        // each, so the record is 78 bytes in all.
        for (int i = 0; i < 2; i++) {
            buf.writeBytes(new byte[11]);
            buf.writeInt(0);
        }
    }
}
