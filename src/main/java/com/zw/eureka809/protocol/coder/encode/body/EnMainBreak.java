package com.zw.eureka809.protocol.coder.encode.body;

import com.zw.common.domain.t809.T809Message;
import com.zw.eureka809.manager.T809Manager;

/**
 * 0x1007: reasonCode 1, the same layout as 0x1008.
 */
public class EnMainBreak extends EnBranClose {

    public EnMainBreak(T809Message msg, T809Manager t809Manager) {
        super(msg, t809Manager);
    }
}
