package com.zw.common.domain.t809;

import org.apache.commons.lang3.StringUtils;

import lombok.Data;

/**
 * One row of zw_m_809_setting, plus the verify code of the current main link login.
 */
@Data
public class T809PlatformParam {
    private String id;
    private Integer centerId;
    private String platformId;
    private String permitId;
    private String zoneDescription;
    private Integer protocolType;
    private Integer branchServer;
    private Integer branchStatus;
    private Integer mainClient;
    private Integer mainStatus;
    private Integer serverStatus;
    private String ipBranch;
    private String ip;
    private Integer port;
    private String password;
    private String userName;
    private Integer m;
    private Integer ia;
    private Integer ic;
    private String authorizeCode1;
    private String authorizeCode2;
    private String versionFlag;
    private Integer verifyCode;

    /**
     * ipBranch holds a '#'-separated list of the addresses the slave link may come from.
     */
    public boolean isPranchIpParam() {
        return StringUtils.isNotBlank(ipBranch) && !"null".equals(ipBranch);
    }
}
