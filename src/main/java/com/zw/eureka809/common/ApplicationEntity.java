package com.zw.eureka809.common;

import lombok.Data;

/**
 * A main link client: its platform and the down-link address sent in the login.
 */
@Data
public class ApplicationEntity {
    private String host;
    private Integer port;
    private Integer centerId;
    private String plateId;
    private Integer protocolType;
}
