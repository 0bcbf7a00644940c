/*
 * Logout body holding the user id and password of the main link account.
 */
package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;
import lombok.Data;

@Data
public class MainLogout implements T809MsgBody {
    private String userID;
    private String password;
}
