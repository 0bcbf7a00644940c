/*
 * Message body that carries only a verify code, the value a LoginAck returns.
 */
package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;
import lombok.Data;

@Data
public class BranchLogout implements T809MsgBody {
    private Integer verifyCode;
}
