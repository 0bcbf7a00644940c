/*
 * Exposes the system.storge_enble property as a boolean flag that switches storage on or off.
 */
package com.zw.eureka809.config;

import lombok.Data;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Data
@Component
public class SystemConfig {
    /**
     * 是否开启存储
     */
    @Value("${system.storge_enble}")
    private boolean storageEnble;
}
