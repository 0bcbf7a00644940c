/*
 * Shared setup for end-to-end tests. A static HTTP server on port 18099 queues every request body
 * it gets, and awaitWeb takes from that queue until a message matches. A test inserts a platform
 * row with a fresh center id and calls login, which starts the service's main link and answers its
 * login. It then waits on table columns with awaitColumn or on pushed messages with awaitWeb. The
 * queue and the id counter are static, so every test class in the JVM shares them.
 */
package com.zw.eureka809.support;

import com.sun.net.httpserver.HttpServer;
import com.zw.eureka809.manager.T809Manager;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.TaskScheduler;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The whole service against the real MariaDB, Redis and Kafka; the test plays the web platform
 * (an HTTP server) and the superior platform (T809Peer). The scheduled tasks run only when a test
 * calls them, so that none races a login.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "web.url=http://127.0.0.1:18099/t809/message", "slave.port2013=28013", "slave.port2019=28019"})
public abstract class ServiceTestBase {

    // These must equal the slave.port2013 and slave.port2019 properties above, where the same
    // numbers are written again by hand.
    public static final int SLAVE_PORT_2013 = 28013;
    public static final int SLAVE_PORT_2019 = 28019;
    public static final int VERSION_2013 = 0;
    public static final int VERSION_2019 = 100;

    private static final BlockingQueue<String> WEB_MESSAGES = new LinkedBlockingQueue<>();
    // Seeded from the epoch second modulo 1,000,000, times 100, so runs against the same database
    // start from different ids. At a second ending in 123456 the first id handed out is
    // 12,345,601.
    private static final AtomicInteger CENTER_IDS = new AtomicInteger((int) (System.currentTimeMillis() / 1000 % 1000000) * 100);

    static {
        try {
            // The port is fixed to match web.url. If binding fails, the error is rethrown and
            // initialization of this class fails.
            HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 18099), 0);
            web.createContext("/", exchange -> {
                WEB_MESSAGES.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
            web.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @MockBean
    private TaskScheduler taskScheduler;
    @Autowired
    protected JdbcTemplate jdbc;
    @Autowired
    protected T809Manager t809Manager;

    /**
     * A running platform whose main link points at the peer; its id is "t" + its center id.
     */
    protected int insertPlatform(int superiorPort, int protocolType, String password) {
        int centerId = CENTER_IDS.incrementAndGet();
        // Fixed values apart from the port, password and protocol type. The m, ia and ic columns
        // hold the numbers T809Peer.Frame.decrypt needs for this platform's encrypted bodies.
        jdbc.update("INSERT INTO zw_m_809_setting (id, center_id, platform_id, ip, port, ip_branch, user_name, password,"
                        + " m, ia, ic, protocol_type, server_status, main_client) VALUES (?, ?, '11000000001', '127.0.0.1', ?,"
                        + " '0.0.0.0', '1234', ?, 20000000, 3000, 4000, ?, 1, 0)",
                "t" + centerId, centerId, superiorPort, password, protocolType);
        return centerId;
    }

    /**
     * Starts the platform's main link and answers its 0x1001 with a 0x1002 carrying this result.
     */
    protected T809Peer.Frame login(T809Peer superior, int centerId, int result, int verifyCode) throws Exception {
        // The peer must already listen on the port given to insertPlatform. The service's
        // connection then waits in the peer's backlog until accept takes it.
        t809Manager.startT809Main("t" + centerId);
        superior.accept();
        T809Peer.Frame login = superior.read(0x1001);
        // The body is one result byte followed by the four-byte verify code, big-endian.
        superior.send(0x1002, centerId, ByteBuffer.allocate(5).put((byte) result).putInt(verifyCode).array());
        return login;
    }

    protected Integer column(int centerId, String column) {
        // The column name is pasted into the SQL text, so pass only a real column of
        // zw_m_809_setting. A NULL value comes back as null, which makes awaitColumn's comparison
        // throw instead of waiting.
        return jdbc.queryForObject("SELECT " + column + " FROM zw_m_809_setting WHERE id = ?", Integer.class, "t" + centerId);
    }

    protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms and fails once 20 seconds pass with the condition still false.
        long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                fail("timed out waiting for " + what);
            }
            TimeUnit.MILLISECONDS.sleep(100);
        }
    }

    protected void awaitColumn(int centerId, String column, int value) throws InterruptedException {
        await(column + "=" + value, () -> column(centerId, column) == value);
    }

    /**
     * The next message the service pushed to the web platform that matches.
     */
    protected static String awaitWeb(Predicate<String> matches) throws InterruptedException {
        // One 20-second deadline covers the whole search. Messages that do not match are taken off
        // the queue and are lost to later calls.
        long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        String message;
        do {
            message = WEB_MESSAGES.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS);
            assertNotNull(message, "no matching message reached the web platform");
        } while (!matches.test(message));
        return message;
    }
}
