/*
 * Carries the id of the platform a pushed message concerns; MsgUtil fills it from the plate id it
 * is given.
 */
package com.zw.common.domain.message;

import lombok.Data;

@Data
public class MsgDesc {
    private String t809PlatId;
}
