/*
 * Body listing message serial numbers: a data type, the payload length, a total, and one SnInforms
 * entry per serial.
 */
package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;
import java.util.List;
import lombok.Data;

@Data
public class ManageMsgSnInform implements T809MsgBody {
    private Integer dateType;
    private Integer dataLength;
    private Integer seriesTotal;
    private List<SnInforms> informsList;
}
