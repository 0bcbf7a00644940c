/*
 * Inspection reply: the object inspected, the source message's type and serial, and the
 * responder's IP address, name, phone, social security and ID card numbers, and photo bytes.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

@Data
public class PlatformMsgInspectionUserAck {
    private Integer objectType;
    private String objectId;
    private Integer sourceDataType;
    private Integer sourceMsgSn;
    private String responderIpAddress;
    private String responder;
    private String responderTel;
    private String socialSecurityNumber;
    private String idCardNumber;
    private byte[] responderPhoto;
}
