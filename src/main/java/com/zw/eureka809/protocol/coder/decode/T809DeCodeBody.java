package com.zw.eureka809.protocol.coder.decode;

import com.zw.common.domain.t809.T809MsgBody;

/**
 * A body decoder reads its body in its constructor.
 */
public abstract class T809DeCodeBody {

    protected T809MsgBody msgBody;

    public T809MsgBody getMsgBody() {
        return msgBody;
    }
}
