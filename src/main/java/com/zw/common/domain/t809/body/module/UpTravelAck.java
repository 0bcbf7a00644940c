/*
 * Reply holding a command type and the recorder data as raw bytes.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

@Data
public class UpTravelAck {
    private Integer commandType;
    private byte[] traveldataInfo;
}
