/*
 * Reply naming the person on duty, an info id and its text content.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

@Data
public class EnterpriseOnDutyAck {
    private String dutyman;
    private Integer infoId;
    private String infoContent;
}
