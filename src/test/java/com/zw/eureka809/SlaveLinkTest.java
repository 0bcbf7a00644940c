/*
 * Integration tests of the slave link. A peer acting as the superior platform logs the main link
 * in with verify code 4242. Separate peers then connect to the service's slave port to check the
 * login rules, the push of a vehicle message to the web platform, a retransmission request, and a
 * 2019 management query answered on the main link.
 */
package com.zw.eureka809;

import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.support.ServiceTestBase;
import com.zw.eureka809.support.T809Peer;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SlaveLinkTest extends ServiceTestBase {

    private static byte[] verifyCode(int code) {
        // Four big-endian bytes, which is the whole 0x9001 body.
        return ByteBuffer.allocate(4).putInt(code).array();
    }

    private int loggedIn(T809Peer superior, int protocolType) throws Exception {
        // listen() is called here, so callers pass a peer that is not yet listening.
        int centerId = insertPlatform(superior.listen().port(), protocolType, "pass1234");
        login(superior, centerId, 0, 4242);
        awaitColumn(centerId, "main_status", 1);
        return centerId;
    }

    @Test
    void slaveLinkNeedsTheVerifyCodeAndStandsAlone() throws Exception {
        try (T809Peer superior = new T809Peer(false); T809Peer early = new T809Peer(false); T809Peer wrong = new T809Peer(false);
             T809Peer slave = new T809Peer(false); T809Peer second = new T809Peer(false)) {
            int centerId = loggedIn(superior, VERSION_2013);

            // A 0x9005 sent before any login gets the connection closed. After a login, the same
            // message is answered with 0x9006.
            early.connect(SLAVE_PORT_2013).send(0x9005, centerId, new byte[0]);
            assertTrue(early.isClosedByService());
            // The wrong code 1 gets result 1 followed by a close.
            wrong.connect(SLAVE_PORT_2013).send(0x9001, centerId, verifyCode(1));
            assertEquals(1, wrong.read(0x9002).body().get());
            assertTrue(wrong.isClosedByService());

            slave.connect(SLAVE_PORT_2013).send(0x9001, centerId, verifyCode(4242));
            assertEquals(0, slave.read(0x9002).body().get());
            awaitColumn(centerId, "branch_status", 1);

            // A second login while the first link is up gets result 2. The first link keeps
            // working, as the 0x9006 answer below shows.
            second.connect(SLAVE_PORT_2013).send(0x9001, centerId, verifyCode(4242));
            assertEquals(2, second.read(0x9002).body().get());
            slave.send(0x9005, centerId, new byte[0]);
            slave.read(0x9006);

            // Closing the slave socket sets branch_status back to 0.
            slave.close();
            awaitColumn(centerId, "branch_status", 0);
        }
    }

    @Test
    void businessMessageReachesTheWebPlatform() throws Exception {
        try (T809Peer superior = new T809Peer(false); T809Peer slave = new T809Peer(false)) {
            int centerId = loggedIn(superior, VERSION_2013);
            slave.connect(SLAVE_PORT_2013).send(0x9001, centerId, verifyCode(4242));
            slave.read(0x9002);

            // The body is a 21-byte GBK plate, colour 1, data type 0x9202, length 4 and 4 data
            // bytes: 21 + 1 + 2 + 4 + 4 = 32.
            ByteBuffer body = ByteBuffer.allocate(32).put(CoderUtil.GBKVehicleNoToBytes("京A12345")).put((byte) 1)
                    .putShort((short) 0x9202).putInt(4).putInt(0x01020304);
            slave.send(0x9200, centerId, body.array());

            // 37378 is 0x9202 written in decimal, as it appears in the pushed JSON.
            String message = awaitWeb(text -> text.contains("\"t" + centerId + "\"") && text.contains("\"dataType\":37378"));
            assertTrue(message.contains("京A12345"));

            // center id 0 in the head: the platform of the link is taken
            slave.send(0x9200, 0, body.putShort(22, (short) 0x9203).array());
            awaitWeb(text -> text.contains("\"t" + centerId + "\"") && text.contains("\"dataType\":37379"));
        }
    }

    @Test
    void retransmissionRequestResendsTheStoredFrame() throws Exception {
        try (T809Peer superior = new T809Peer(false); T809Peer slave = new T809Peer(false)) {
            int centerId = insertPlatform(superior.listen().port(), VERSION_2013, "pass1234");
            int loginSn = login(superior, centerId, 0, 4242).sn();
            awaitColumn(centerId, "main_status", 1);
            slave.connect(SLAVE_PORT_2013).send(0x9001, centerId, verifyCode(4242));
            slave.read(0x9002);

            // Body: type 0x9303, length 19, then requested type 0x1001, count 1, start and end
            // both set to the login's serial, and time 0. That gives 2 + 1 + 4 + 4 + 8 = 19, and 2
            // + 4 + 19 = 25 in all.
            ByteBuffer body = ByteBuffer.allocate(25).putShort((short) 0x9303).putInt(19)
                    .putShort((short) 0x1001).put((byte) 1).putInt(loginSn).putInt(loginSn).putLong(0);
            slave.send(0x9300, centerId, body.array());

            // The cached login frame is resent, so the same serial arrives again on the main link.
            assertEquals(loginSn, superior.read(0x1001).sn());
        }
    }

    @Test
    void manageRequestOn2019IsAnsweredOnTheMainLink() throws Exception {
        try (T809Peer superior = new T809Peer(true); T809Peer slave = new T809Peer(true)) {
            int centerId = loggedIn(superior, VERSION_2019);
            slave.connect(SLAVE_PORT_2019).send(0x9001, centerId, verifyCode(4242));
            slave.read(0x9002);

            // The query body is start 1000 and end 2000 as two longs.
            slave.send(0x9102, centerId, ByteBuffer.allocate(16).putLong(1000).putLong(2000).array());

            ByteBuffer answer = superior.read(0x1102).body();
            // Skips the 11-byte platform id. Type 0x1102 follows, then the 28-byte length and the
            // times as they were sent.
            answer.position(11);
            assertEquals(0x1102, answer.getShort());
            assertEquals(28, answer.getInt());
            assertEquals(1000, answer.getLong());
            assertEquals(2000, answer.getLong());
        }
    }
}
