/*
 * Management answer body: data type and length, platform id, a time period, and counts of lost
 * dynamic data and of disconnections with their time.
 */
package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;
import lombok.Data;

@Data
public class UpManageMsgRsp implements T809MsgBody {
    private Integer dataType;
    private Integer dataLength;
    private String platformId;
    private Long startTime;
    private Long endTime;
    private Integer loseDymamicSum;
    private Integer disconnectNum;
    private Integer disconnectTime;
}
