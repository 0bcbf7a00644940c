/*
 * A data type paired with its payload held as a fastjson JSONObject.
 */
package com.zw.common.domain.t809.body.module;

import com.alibaba.fastjson.JSONObject;
import lombok.Data;

@Data
public class ExchangeInfo {
    private Integer dataType;
    private JSONObject data;
}
