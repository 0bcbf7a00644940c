/*
 * Adds nothing to its parent, so warnings for this platform type are encoded byte for byte as the
 * 2019 warning encoder writes them.
 */
package com.zw.eureka809.protocol.v2019.encode.body.zhongwei;

import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.v2019.encode.body.EnUpWarnMsg19;

/**
 * 0x1400 of platform type 1011: the EnUpWarnMsg19 layout.
 */
public class EnUpWarnMsg19ZhongWei extends EnUpWarnMsg19 {

    public EnUpWarnMsg19ZhongWei(T809Message msg, T809Manager t809Manager, T809PlatformParam t809PlatformParam) {
        super(msg, t809Manager, t809PlatformParam);
    }
}
