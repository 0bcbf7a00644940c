/*
 * Integration tests of the main link against a fake superior platform. Each test inserts a
 * platform row pointing at the peer's port and drives the login. It then checks the stored status
 * columns, the frames on the wire, the caches and the pushes to the web platform. The cases are a
 * successful login, a refused one, a dropped link that is reported on the slave link and
 * reconnected, and a stop and start over HTTP on 2019.
 */
package com.zw.eureka809;

import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.common.PublicVariable;
import com.zw.eureka809.component.RedisHelper;
import com.zw.eureka809.component.SystemCache;
import com.zw.eureka809.support.ServiceTestBase;
import com.zw.eureka809.support.T809Peer;
import com.zw.eureka809.task.QuartScheduledService;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MainLinkTest extends ServiceTestBase {

    @Autowired
    private RedisHelper redisHelper;
    @Autowired
    private SystemCache systemCache;
    @Autowired
    private QuartScheduledService scheduledService;
    @Autowired
    private TestRestTemplate rest;

    /**
     * Reads exactly length bytes from the buffer's position, advancing it, and decodes them with
     * CoderUtil.
     */
    private static String string(ByteBuffer body, int length) {
        byte[] bytes = new byte[length];
        body.get(bytes);
        return CoderUtil.getStringByBytes(bytes);
    }

    @Test
    void loginSendsTheRowsCredentialsAndStartsForwarding() throws Exception {
        try (T809Peer superior = new T809Peer(false).listen()) {
            int centerId = insertPlatform(superior.port(), VERSION_2013, "pass1234");
            String plateId = "t" + centerId;
            // Seeds a cached last serial of 41 for data type 4865 (0x1301). The login later loads
            // it.
            redisHelper.setString("superior_809_" + plateId + "_4865",
                    "{\"dataType\":4865,\"plateId\":\"" + plateId + "\",\"msgSn\":41,\"time\":1}", 9);

            // Judging by the asserts, the last two arguments are the result and the verify code
            // the peer answers with. The returned frame is the login the service sent.
            ByteBuffer login = login(superior, centerId, 0, 777).body();

            // The 2013 login body is read in order: 4-byte user id, 8-byte password, 32-byte ip,
            // then the 2-byte slave port.
            assertEquals(1234, login.getInt());
            assertEquals("pass1234", string(login, 8));
            assertEquals("127.0.0.1", string(login, 32));
            assertEquals(SLAVE_PORT_2013, login.getShort());
            awaitColumn(centerId, "main_status", 1);
            // The verify code from the login answer is kept on the platform param, and the
            // slave-link login is later checked against it.
            assertEquals(777, t809Manager.getT809PlatformParamByPlateId(plateId).getVerifyCode());
            awaitWeb(message -> message.contains("\"" + plateId + "\""));
            // Loading happens after the login completes, so the test waits before reading the
            // seeded serial.
            await("serials loaded", () -> systemCache.getDataTypeMaxMsgSnNotSet(plateId, 0x1301) != null);
            assertEquals(41, systemCache.getDataTypeMaxMsgSnNotSet(plateId, 0x1301).getIntValue("msgSn"));
            // The test waits until checkStartKafkaMessageThread returns false for this plate.
            await("Kafka consumer", () -> !PublicVariable.checkStartKafkaMessageThread(plateId));
        }
    }

    @Test
    void refusedLoginIsMarkedAndNotRetried() throws Exception {
        try (T809Peer superior = new T809Peer(false).listen()) {
            int centerId = insertPlatform(superior.port(), VERSION_2013, "pass1234");

            // An answer result of 4 refuses the login.
            login(superior, centerId, 4, 0);

            // A refusal stores main_status 3, closes the socket from the service side, and forbids
            // further main links for this plate.
            awaitColumn(centerId, "main_status", 3);
            assertTrue(superior.isClosedByService());
            assertFalse(t809Manager.isAllowMainLink("t" + centerId));
        }
    }

    @Test
    void droppedMainLinkIsReportedOnTheSlaveLinkAndConnectedAgain() throws Exception {
        try (T809Peer superior = new T809Peer(false).listen(); T809Peer slave = new T809Peer(false)) {
            int centerId = insertPlatform(superior.port(), VERSION_2013, "pass1234");
            login(superior, centerId, 0, 99);
            awaitColumn(centerId, "main_status", 1);
            // The slave link logs in with the verify code 99 that the main link received.
            slave.connect(SLAVE_PORT_2013).send(0x9001, centerId, ByteBuffer.allocate(4).putInt(99).array());
            assertEquals(0, slave.read(0x9002).body().get());

            // Cutting the main link is reported on the slave link as 0x1007 with first byte 1, and
            // main_status becomes 6.
            superior.drop();

            assertEquals(1, slave.read(0x1007).body().get());
            awaitColumn(centerId, "main_status", 6);
            // Reconnection happens when the scheduled job runs, so the test calls it directly and
            // expects a fresh 0x1001 from the same center id.
            scheduledService.reconnectionMainLink();
            assertEquals(centerId, superior.accept().read(0x1001).centerId());
        }
    }

    @Test
    void stopAndStartOverHttpOn2019() throws Exception {
        try (T809Peer superior = new T809Peer(true).listen()) {
            int centerId = insertPlatform(superior.port(), VERSION_2019, "pass1234");
            String plateId = "t" + centerId;
            login(superior, centerId, 0, 5);
            awaitColumn(centerId, "main_status", 1);

            // Stop sends 0x1003 carrying user id 1234. Only after the peer's 0x1004 do main_status
            // and main_client drop to 0.
            rest.postForEntity("/t809/" + plateId + "/main/stop", null, String.class);
            assertEquals(1234, superior.read(0x1003).body().getInt());
            superior.send(0x1004, centerId, new byte[0]);
            awaitColumn(centerId, "main_status", 0);
            awaitColumn(centerId, "main_client", 0);

            rest.postForEntity("/t809/" + plateId + "/main/start", null, String.class);
            ByteBuffer login = superior.accept().read(0x1001).body();
            // In the 2019 login the center id follows the 4-byte user id and 8-byte password, at
            // offset 12. The port follows the 32-byte ip at 4 + 8 + 4 + 32 = 48.
            login.position(12);
            assertEquals(centerId, login.getInt());
            login.position(48);
            assertEquals(SLAVE_PORT_2019, login.getShort());
        }
    }
}
