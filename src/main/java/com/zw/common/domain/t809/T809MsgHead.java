package com.zw.common.domain.t809;

import lombok.Data;

/**
 * JT/T 809 message head: 22 bytes in 2011/2013, 30 bytes (with time) in 2019. serverIp and platId
 * route the message inside the service and are not written to the wire.
 */
@Data
public class T809MsgHead {
    private int msgLength;
    private int msgSN;
    private int msgID;
    private int msgGNSSCenterId;
    private String versionFlag;
    private int encryptFlag;
    private long encryptKey;
    private long time;
    private String serverIp;
    private String platId;

    public String getMsgIdHex() {
        return String.format("0x%04X", msgID);
    }
}
