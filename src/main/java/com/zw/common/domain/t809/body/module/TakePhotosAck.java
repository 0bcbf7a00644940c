/*
 * Photo reply: a flag, the position at capture, lens id, photo length, size, type and the image
 * bytes.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

@Data
public class TakePhotosAck {
    private Integer photoRspFlag;
    private VehicleGps gnssData;
    private Integer lensId;
    private Integer photoLen;
    private Integer sizeType;
    private Integer type;
    private byte[] photo;
}
