/*
 * Login request body: account, password, center id, and the down-link address the superior
 * platform should connect back to.
 */
package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;
import lombok.Data;

@Data
public class T809Login implements T809MsgBody {
    private String userID;
    private String password;
    private Integer msgGnsscenterid;
    private String downLinkIp;
    private Integer downLinkPort;
}
