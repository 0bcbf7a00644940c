/*
 * Vehicle message body: plate number and colour, a data type that selects the payload, and the
 * payload's raw bytes with their length.
 */
package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;
import lombok.Data;

@Data
public class BranchVehicleInfo implements T809MsgBody {
    private String vehicleNo;
    private Integer vehicleColor;
    private Integer dataType;
    private Integer dataLength;
    private byte[] data;
}
