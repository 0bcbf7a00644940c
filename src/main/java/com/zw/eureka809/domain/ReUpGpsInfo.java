package com.zw.eureka809.domain;

import com.zw.common.domain.t809.body.module.ReGpsInfo;

import lombok.Data;

/**
 * A pending 0x1203 batch of late positions of one vehicle.
 */
@Data
public class ReUpGpsInfo {
    private String vehicleNo;
    private Integer vehicleColor;
    private Integer dataType;
    private ReGpsInfo gpsInfoList;
}
