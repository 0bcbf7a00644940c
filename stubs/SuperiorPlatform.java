// Stand-in for the superior (upper-level) JT/T 809 platform, used to try the forwarding service by hand.
// It is NOT part of the service. Run: java stubs/SuperiorPlatform.java --port N [--v2019] [--password P]
// It accepts the service's main link, answers login/heartbeat/logout, connects back to the slave
// (down-link) address from the login, prints every frame, and sends frames typed on stdin as
// `slave|main <msgId hex> [<body hex>]`.

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.HexFormat;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

public class SuperiorPlatform {
    static final Charset GBK = Charset.forName("GBK");
    static final HexFormat HEX = HexFormat.of();
    static boolean v2019;
    static String password;
    static final AtomicInteger serial = new AtomicInteger();
    static volatile int lastCenterId;
    static volatile Socket mainSock, slaveSock;

    public static void main(String[] args) throws Exception {
        int port = -1;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--v2019" -> v2019 = true;
                case "--password" -> password = args[++i];
                default -> { System.err.println("unknown argument: " + args[i]); System.exit(2); }
            }
        }
        if (port < 0) {
            System.err.println("usage: java stubs/SuperiorPlatform.java --port N [--v2019] [--password P]");
            System.exit(2);
        }
        Thread stdin = new Thread(SuperiorPlatform::readStdin, "stdin");
        stdin.setDaemon(true);
        stdin.start();
        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println("superior platform listening on port " + port + (v2019 ? " (2019)" : " (2011)"));
            while (true) {
                Socket s = server.accept();
                mainSock = s;
                System.out.println("main link connected from " + s.getRemoteSocketAddress());
                new Thread(() -> readLoop(s, "main"), "main-" + s.getPort()).start();
            }
        }
    }

    static void readStdin() {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in))) {
            String line;
            while ((line = r.readLine()) != null) {
                String[] p = line.trim().split("\\s+");
                if (p.length == 0 || p[0].isEmpty()) continue;
                try {
                    if (p.length < 2 || p.length > 3 || !(p[0].equals("main") || p[0].equals("slave")))
                        throw new IllegalArgumentException("expected: slave|main <msgId hex> [<body hex>]");
                    int msgId = Integer.parseInt(p[1], 16);
                    byte[] body = p.length == 3 ? HEX.parseHex(p[2]) : new byte[0];
                    Socket s = p[0].equals("main") ? mainSock : slaveSock;
                    if (s == null || s.isClosed()) {
                        System.out.println("error: " + p[0] + " link is not up");
                        continue;
                    }
                    send(s, p[0], msgId, lastCenterId, body);
                } catch (Exception e) {
                    System.out.println("error: " + e.getMessage());
                }
            }
        } catch (IOException e) {
            System.out.println("stdin error: " + e);
        }
        // stdin EOF: keep serving
    }

    /** Reads frames 0x5b ... 0x5d from the socket until it closes. */
    static void readLoop(Socket s, String link) {
        try (InputStream in = new BufferedInputStream(s.getInputStream())) {
            ByteArrayOutputStream buf = null;
            int b;
            while ((b = in.read()) != -1) {
                if (b == 0x5b) {
                    buf = new ByteArrayOutputStream();
                } else if (b == 0x5d && buf != null) {
                    handle(s, link, unescape(buf.toByteArray()));
                    buf = null;
                } else if (buf != null) {
                    buf.write(b);
                }
            }
        } catch (IOException e) {
            System.out.println(link + " link error: " + e.getMessage());
        }
        System.out.println(link + " link closed");
        try { s.close(); } catch (IOException ignored) { }
    }

    static void handle(Socket s, String link, byte[] f) throws IOException {
        int headLen = v2019 ? 30 : 22;
        if (f.length < headLen + 2) {
            System.out.println(link + " <- short frame: " + HEX.formatHex(f));
            return;
        }
        ByteBuffer bb = ByteBuffer.wrap(f);
        int sn = bb.getInt(4), msgId = bb.getShort(8) & 0xFFFF, center = bb.getInt(10);
        int crc = bb.getShort(f.length - 2) & 0xFFFF;
        boolean crcOk = crc == crc16(f, 0, f.length - 2);
        byte[] body = new byte[f.length - 2 - headLen];
        System.arraycopy(f, headLen, body, 0, body.length);
        // A JT/T 809 platform decrypts a body sent with the encryption flag set, using its M, IA
        // and IC. This stub never reads the flag or the key and prints the body exactly as
        // received.
        System.out.printf("%s <- 0x%04X sn=%d center=%d body=%s %s%n", link, msgId, sn, center,
                HEX.formatHex(body), crcOk ? "crc ok" : "crc BAD");
        if (!link.equals("main")) return;
        switch (msgId) {
            case 0x1001 -> login(s, center, body);
            case 0x1005 -> send(s, link, 0x1006, center, new byte[0]);
            case 0x1003 -> send(s, link, 0x1004, center, new byte[0]);
            default -> { }
        }
    }

    static void login(Socket s, int center, byte[] body) throws IOException {
        int need = v2019 ? 50 : 46;
        if (body.length < need) {
            System.out.println("main: login body too short (" + body.length + " bytes)");
            return;
        }
        ByteBuffer bb = ByteBuffer.wrap(body);
        int userId = bb.getInt(0);
        String pwd = gbk(body, 4, 8);
        int ipOff = v2019 ? 16 : 12;
        String ip = gbk(body, ipOff, 32);
        int port = bb.getShort(ipOff + 32) & 0xFFFF;
        lastCenterId = center;
        // Only the password is checked, and only when --password was given; the user id and
        // down-link address are accepted whatever they are. The standard's login reply, by
        // contrast, has result codes for a wrong address or an unknown user.
        boolean ok = password == null || password.equals(pwd);
        int verifyCode = ok ? ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE) : 0;
        System.out.printf("main: login userId=%d password=%s downLink=%s:%d -> %s%n",
                userId, pwd, ip, port, ok ? "ok, verifyCode=" + verifyCode : "wrong password");
        send(s, "main", 0x1002, center, ByteBuffer.allocate(5).put((byte) (ok ? 0 : 4)).putInt(verifyCode).array());
        if (ok) new Thread(() -> connectSlave(ip, port, center, verifyCode), "slave").start();
    }

    static void connectSlave(String ip, int port, int center, int verifyCode) {
        try {
            Socket s = new Socket(ip, port);
            Socket old = slaveSock;
            slaveSock = s;
            if (old != null) old.close();
            System.out.println("slave link connected to " + ip + ":" + port);
            send(s, "slave", 0x9001, center, ByteBuffer.allocate(4).putInt(verifyCode).array());
            readLoop(s, "slave");
        } catch (IOException e) {
            System.out.println("slave link connect to " + ip + ":" + port + " failed: " + e.getMessage());
        }
    }

    static void send(Socket s, String link, int msgId, int center, byte[] body) throws IOException {
        int headLen = v2019 ? 30 : 22;
        int sn = serial.incrementAndGet();
        ByteBuffer bb = ByteBuffer.allocate(headLen + body.length + 2);
        bb.putInt(headLen + body.length + 4).putInt(sn).putShort((short) msgId).putInt(center)
                .put(new byte[] {1, 0, 0}).put((byte) 0).putInt(0);
        if (v2019) bb.putLong(System.currentTimeMillis() / 1000);
        bb.put(body);
        byte[] raw = bb.array();
        int crc = crc16(raw, 0, raw.length - 2);
        raw[raw.length - 2] = (byte) (crc >> 8);
        raw[raw.length - 1] = (byte) crc;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x5b);
        for (byte x : raw) {
            switch (x) {
                case 0x5b -> { out.write(0x5a); out.write(0x01); }
                case 0x5a -> { out.write(0x5a); out.write(0x02); }
                case 0x5d -> { out.write(0x5e); out.write(0x01); }
                case 0x5e -> { out.write(0x5e); out.write(0x02); }
                default -> out.write(x);
            }
        }
        out.write(0x5d);
        synchronized (s) {
            OutputStream os = s.getOutputStream();
            os.write(out.toByteArray());
            os.flush();
        }
        System.out.printf("%s -> 0x%04X sn=%d center=%d body=%s%n", link, msgId, sn, center, HEX.formatHex(body));
    }

    static byte[] unescape(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(in.length);
        for (int i = 0; i < in.length; i++) {
            int b = in[i] & 0xFF;
            if ((b == 0x5a || b == 0x5e) && i + 1 < in.length) {
                int n = in[i + 1] & 0xFF;
                if (b == 0x5a && n == 0x01) { out.write(0x5b); i++; continue; }
                if (b == 0x5a && n == 0x02) { out.write(0x5a); i++; continue; }
                if (b == 0x5e && n == 0x01) { out.write(0x5d); i++; continue; }
                if (b == 0x5e && n == 0x02) { out.write(0x5e); i++; continue; }
            }
            out.write(b);
        }
        return out.toByteArray();
    }

    /** CRC-16/CCITT-FALSE: init 0xFFFF, poly 0x1021, no reflection, no xor-out. */
    static int crc16(byte[] d, int off, int len) {
        int crc = 0xFFFF;
        for (int i = off; i < off + len; i++) {
            crc ^= (d[i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            crc &= 0xFFFF;
        }
        return crc;
    }

    static String gbk(byte[] b, int off, int len) {
        int end = off + len;
        while (end > off && b[end - 1] == 0) end--;
        return new String(b, off, end - off, GBK);
    }
}
