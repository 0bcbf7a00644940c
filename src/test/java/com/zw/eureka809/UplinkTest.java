/*
 * Integration tests of the uplink. A position record is written to the platform's Kafka topic the
 * way the web platform writes it, and the test checks what reaches the fake superior platform. The
 * cases are encryption on the wire, queuing while the main link is down and sending after it
 * returns, the position count report, and a late 2019 position leaving as a 0x1203 batch.
 * Scheduled jobs are called directly instead of waiting for their timers.
 */
package com.zw.eureka809;

import com.alibaba.fastjson.JSON;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.component.RedisHelper;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.queue.T809MessageQueue;
import com.zw.eureka809.support.ServiceTestBase;
import com.zw.eureka809.support.T809Peer;
import com.zw.eureka809.task.QuartScheduledService;

import java.nio.ByteBuffer;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UplinkTest extends ServiceTestBase {

    private static final int VERSION_1603 = 1603;
    /** the 2013 protocol type whose position count goes out as 0x1101 */
    private static final int VERSION_WITH_COUNT = 4;

    @Autowired
    private RedisHelper redisHelper;
    @Autowired
    private QuartScheduledService scheduledService;

    /**
     * A 0x1202 position of "京A12345" located minutesAgo before now, as the web platform writes it.
     */
    private static void produce(int centerId, int msgSn, int minutesAgo) throws Exception {
        // The location time is local now minus minutesAgo, in the record's text format.
        String time = LocalDateTime.now().minusMinutes(minutesAgo).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        // The record wraps a message head and body under data, with the target plate id under
        // desc. 4608 and 4610 are 0x1200 and 0x1202 in decimal.
        String record = "{\"desc\":{\"t809PlatId\":\"t" + centerId + "\"},\"data\":{\"msgHead\":{\"msgID\":4608,\"msgSN\":" + msgSn
                + "},\"msgBody\":{\"vehicleNo\":\"京A12345\",\"vehicleColor\":1,\"dataType\":4610,\"data\":{\"gps\":{\"encrypt\":0,"
                + "\"locationTime\":\"" + time + "\",\"longitude\":116.397128,\"latitude\":39.916527,\"speed\":60,\"recordSpeed\":58,"
                + "\"totalMileage\":12345,\"direction\":90,\"altitude\":50,\"status\":3,\"alarm\":0}}}}}";
        Properties properties = new Properties();
        // A new producer is made for each record. get() blocks until the broker acknowledges, so
        // the record exists before the test reads.
        properties.put("bootstrap.servers", "127.0.0.1:9092");
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(properties, new StringSerializer(), new StringSerializer())) {
            producer.send(new ProducerRecord<>("t809-output-t" + centerId, record)).get();
        }
    }

    /**
     * Logged in, a second after the login: positions located before it are late.
     */
    private int loggedIn(T809Peer superior, int protocolType) throws Exception {
        int centerId = insertPlatform(superior.port(), protocolType, "pass1234");
        login(superior, centerId, 0, 1);
        awaitColumn(centerId, "main_status", 1);
        TimeUnit.SECONDS.sleep(1);
        return centerId;
    }

    /**
     * Reads the 21-byte plate, the colour byte and the two-byte data type, advancing the buffer
     * past them.
     */
    private static void assertVehicle(ByteBuffer body, int dataType) {
        byte[] vehicleNo = new byte[21];
        body.get(vehicleNo);
        assertEquals("京A12345", CoderUtil.getStringByBytes(vehicleNo));
        assertEquals(1, body.get());
        assertEquals(dataType, body.getShort());
    }

    @Test
    void recordOnKafkaReachesTheMainLinkEncrypted() throws Exception {
        try (T809Peer superior = new T809Peer(false).listen()) {
            int centerId = loggedIn(superior, VERSION_1603);

            produce(centerId, 7, 0);

            T809Peer.Frame frame = superior.read(0x1200);
            assertEquals(7, frame.sn());
            // The encrypt flag is 1, so the body is only readable after frame.decrypt.
            assertEquals(1, frame.encryptFlag());
            ByteBuffer body = frame.decrypt(20000000, 3000, 4000);
            assertVehicle(body, 0x1202);
            // 36 bytes of position data follow. Eight of them are skipped to reach longitude and
            // latitude.
            assertEquals(36, body.getInt());
            body.position(body.position() + 8);
            // Degrees go out multiplied by 10^6, so 116.397128 becomes 116397128.
            assertEquals(116397128, body.getInt());
            assertEquals(39916527, body.getInt());
            // The job is run directly, then the stored serial under type 4097 (0x1001) is read
            // back.
            scheduledService.redisT809msgsnQueueWorker();
            assertEquals(0, JSON.parseObject(redisHelper.get("superior_809_t" + centerId + "_4097", 9)).getIntValue("msgSn"));
        }
    }

    @Test
    void recordWhileTheLinkIsDownIsQueuedAndSentAfter() throws Exception {
        try (T809Peer superior = new T809Peer(false).listen()) {
            int centerId = loggedIn(superior, VERSION_2013);
            String plateId = "t" + centerId;
            // The main link is dropped before producing, so the record is queued instead of sent.
            superior.drop();
            awaitColumn(centerId, "main_status", 6);

            produce(centerId, 8, 0);
            // The Kafka consumer is started by hand for the link that was dropped.
            t809Manager.openT809KafkaThread(plateId, centerId, false);
            await("queued", () -> T809MessageQueue.getQueueNewCount(plateId) == 1);
            scheduledService.reconnectionMainLink();
            superior.accept().read(0x1001);
            // The login answer is five bytes: result 0, then verify code 2 as an int.
            superior.send(0x1002, centerId, new byte[]{0, 0, 0, 0, 2});
            awaitColumn(centerId, "main_status", 1);
            // The worker job drains the queue, so it is run only once status 1 is stored.
            scheduledService.overtimeToMessageWorker();

            assertEquals(8, superior.read(0x1200).sn());
            // A drained queue also means the status entry is back to 0, which SendMessageWorker
            // sets in its finally block.
            await("queue drained", () -> T809MessageQueue.getQueueNewCount(plateId) == 0
                    && T809Manager.SEND_TO_MESSAGE_STATUS.get(plateId) == 0);
        }
    }

    @Test
    void positionCountIsReportedOnTheMainLink() throws Exception {
        try (T809Peer superior = new T809Peer(false).listen()) {
            int centerId = loggedIn(superior, VERSION_WITH_COUNT);
            produce(centerId, 10, 0);
            // Reading the 0x1200 makes sure one position has gone out before counting.
            superior.read(0x1200);

            scheduledService.sendLocountCount();

            ByteBuffer count = superior.read(0x1101).body();
            // One position was counted. The two longs after it are read left to right and
            // compared, the first no later than the second.
            assertEquals(1, count.getInt());
            assertTrue(count.getLong() <= count.getLong());
        }
    }

    @Test
    void latePositionLeavesAsA1203Batch() throws Exception {
        try (T809Peer superior = new T809Peer(true).listen()) {
            int centerId = loggedIn(superior, VERSION_2019);

            // Sixty minutes ago lies well before the login, so the position is late.
            produce(centerId, 9, 60);
            // The status job is rerun until it has moved the late position into the platform's
            // queue.
            await("late position batched", () -> {
                scheduledService.redisMonitorStatusByTimeWorker();
                return T809MessageQueue.getQueueNewCount("t" + centerId) == 1;
            });
            scheduledService.overtimeToMessageWorker();

            // The batch still travels in a 0x1200 frame, and the data type inside it is 0x1203.
            ByteBuffer body = superior.read(0x1200).body();
            assertVehicle(body, 0x1203);
            assertEquals(1 + 78, body.getInt());
            assertEquals(1, body.get());
            assertEquals(0, body.get());
            assertEquals(28, body.getInt());
        }
    }
}
