/*
 * Converts between epoch times and local date-time text. Every conversion uses the JVM's default
 * time zone through toLocal or ZoneId.systemDefault, so the results change when the host zone
 * changes. The formatters are immutable and can be shared across threads.
 */
package com.zw.common.utils;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class DateTimeUtil {

    /**
     * Used both to parse and to format, so text must match "yyyy-MM-dd HH:mm:ss" exactly.
     */
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private static final DateTimeFormatter COMPACT = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    /**
     * Whether the epoch seconds fall on today's date.
     */
    public static boolean isToday(Long seconds) {
        // The seconds become milliseconds before conversion. A null argument throws on unboxing,
        // and the answer depends on the local zone's midnight.
        return toLocal(seconds * 1000).toLocalDate().equals(LocalDate.now());
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" to epoch milliseconds.
     */
    public static Long convertToTimestamp(String text) {
        // Any other layout throws DateTimeParseException; the text is read as wall time in the
        // default zone.
        return LocalDateTime.parse(text, DATE_TIME).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * Gives 14 digits with no separators, in local time.
     */
    public static String getNowTimeToyymmddhhmmss() {
        return LocalDateTime.now().format(COMPACT);
    }

    /**
     * Epoch milliseconds to "yyyy-MM-dd HH:mm:ss".
     */
    public static String getTimsStampToyymmddhhmmss(long millis) {
        return toLocal(millis).format(DATE_TIME);
    }

    /**
     * Shared base of the conversions above; it does not round or truncate the milliseconds.
     */
    public static LocalDateTime toLocal(long millis) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
    }
}
