/*
 * Pairs a JT/T 809 head with a body object; MsgUtil leaves the body null when it builds a message
 * without one.
 */
package com.zw.common.domain.t809;

import lombok.Data;

@Data
public class T809Message {
    private T809MsgHead msgHead;
    private Object msgBody;
}
