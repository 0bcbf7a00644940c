package com.zw.eureka809.config;

import lombok.Data;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The slave link (down-link) address: sent to the superior platform in 0x1001 and bound at start,
 * one port per protocol version.
 */
@Data
@Component
public class SlaveConfig {
    @Value("${slave.host}")
    private String host;
    @Value("${slave.port2013}")
    private Integer port2013;
    @Value("${slave.port2019}")
    private Integer port2019;
}
