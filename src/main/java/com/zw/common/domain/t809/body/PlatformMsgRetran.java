/*
 * Retransmission body: a data type, a count of serials, the first and last serial, and a time.
 */
package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;
import lombok.Data;

@Data
public class PlatformMsgRetran implements T809MsgBody {
    private Integer retranDataType;
    private Integer serialTotal;
    private Integer startSerial;
    private Integer endSerial;
    private Long time;
}
