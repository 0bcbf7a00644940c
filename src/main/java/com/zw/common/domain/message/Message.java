/*
 * A message pushed to the web platform: desc names the platform it concerns and data holds any
 * payload, which MsgUtil leaves null for status changes.
 */
package com.zw.common.domain.message;

import lombok.Data;

@Data
public class Message {
    private MsgDesc desc;
    private Object data;
}
