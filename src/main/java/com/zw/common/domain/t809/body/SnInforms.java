/*
 * One entry of ManageMsgSnInform: a data type, a message serial number and its time.
 */
package com.zw.common.domain.t809.body;

import lombok.Data;

@Data
public class SnInforms {
    private Integer dataType;
    private Integer msgSn;
    private Long time;
}
