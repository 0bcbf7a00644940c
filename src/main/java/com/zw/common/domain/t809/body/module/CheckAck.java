/*
 * Reply to a check: the object type and id, the responder and their phone, the source message's
 * type and serial, and a text content.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

@Data
public class CheckAck {
    private Integer objectType;
    private String responder;
    private String responderTel;
    private String objectId;
    private Integer sourceDataType;
    private Integer sourceMsgSn;
    private String infoContent;
}
