/*
 * Checks startup against a platform row left marked as running: the row is reset and pushed to the
 * web platform, and both slave ports accept connections. The scheduled reconnection then reaches
 * the peer with a 0x1001 login.
 */
package com.zw.eureka809;

import com.zw.eureka809.component.ConfigStart;
import com.zw.eureka809.support.ServiceTestBase;
import com.zw.eureka809.support.T809Peer;
import com.zw.eureka809.task.QuartScheduledService;

import java.net.InetAddress;
import java.net.Socket;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ServiceStartTest extends ServiceTestBase {

    @Autowired
    private ConfigStart configStart;
    @Autowired
    private QuartScheduledService scheduledService;

    @Test
    void startResetsRunningPlatformsListensAndTriesTheirMainLinks() throws Exception {
        try (T809Peer superior = new T809Peer(false).listen()) {
            int centerId = insertPlatform(superior.port(), VERSION_2013, "pass1234");
            // Simulates an earlier run that left the main client on, main status 5 and the slave
            // link up.
            jdbc.update("UPDATE zw_m_809_setting SET main_client = 1, main_status = 5, branch_status = 1 WHERE id = ?", "t" + centerId);

            // run(null) calls the startup runner directly, with no arguments.
            configStart.run(null);

            assertEquals(0, column(centerId, "main_status"));
            assertEquals(0, column(centerId, "branch_status"));
            awaitWeb(message -> message.contains("\"t" + centerId + "\""));
            // Opening and closing a socket proves each slave port listens, since a refused
            // connection would throw here.
            new Socket(InetAddress.getLoopbackAddress(), SLAVE_PORT_2013).close();
            new Socket(InetAddress.getLoopbackAddress(), SLAVE_PORT_2019).close();

            // Here the login is triggered by the reconnection job, called directly.
            scheduledService.reconnectionMainLink();
            assertEquals(centerId, superior.accept().read(0x1001).centerId());
        }
    }
}
