/*
 * One position as T809EnMsgUtils writes it: locationTime is "yyyy-MM-dd HH:mm:ss", coordinates are
 * in degrees, speed in km/h, and every field must be set before encoding.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

@Data
public class VehicleGps {
    private Integer encrypt;
    private String locationTime;
    private Double longitude;
    private Double latitude;
    private Integer speed;
    private Integer recordSpeed;
    private Integer totalMileage;
    private Integer direction;
    private Integer altitude;
    private Long status;
    private Long alarm;
    private Integer dataLength;
}
