package com.zw.common.domain.t809;

/**
 * Marker of every decoded JT/T 809 message body.
 */
public interface T809MsgBody {
}
