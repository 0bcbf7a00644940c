/*
 * A test uses listen and accept to stand in for the superior's end of the main link, or connect to
 * reach the service's slave port, then exchanges frames with read and send. Both directions share
 * one framing: a length-prefixed header, the body, a CRC-16 over both, escaping of 0x5a, 0x5b,
 * 0x5d and 0x5e, and 0x5b/0x5d delimiters. The v2019 flag picks a 30-byte header, which adds an
 * eight-byte timestamp, instead of 22 bytes. The sn field numbers the frames this peer sends,
 * starting at 0.
 */
package com.zw.eureka809.support;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * The superior platform's end of one link, framing and checking JT/T 809 frames on its own.
 */
public class T809Peer implements Closeable {

    /**
     * Header fields come from fixed offsets: sn at 4, msgId at 8, centerId at 10, encryption flag
     * at 17, and key at 18 read as unsigned. The body is the bytes between the header and the CRC.
     */
    public record Frame(int msgId, int sn, int centerId, int encryptFlag, long encryptKey, ByteBuffer body) {

        /**
         * The body decrypted with the platform's M, IA and IC.
         */
        public ByteBuffer decrypt(long m, long ia, long ic) {
            long key = encryptKey;
            ByteBuffer plain = ByteBuffer.allocate(body.remaining());
            for (int i = 0; i < plain.capacity(); i++) {
                // Each byte first steps the key to (IA * (key mod M) + IC) mod 2^32, then is XORed
                // with the low byte of key >> 20. With key 0, M 20000000, IA 3000 and IC 4000, the
                // first key is 4000, whose shift is 0. The second key is 12004000, whose shift
                // gives 0x0B.
                key = (ia * (key % m) + ic) & 0xFFFFFFFFL;
                plain.put((byte) (body.get(i) ^ (key >> 20)));
            }
            return plain.flip();
        }
    }

    private final boolean v2019;
    private ServerSocket server;
    private Socket socket;
    private int sn;

    public T809Peer(boolean v2019) {
        this.v2019 = v2019;
    }

    public T809Peer listen() throws IOException {
        // Port 0 takes a free port, which port() reads back. The 30-second timeout makes accept
        // throw SocketTimeoutException instead of hanging when the service never connects.
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        server.setSoTimeout(30000);
        return this;
    }

    public int port() {
        return server.getLocalPort();
    }

    public T809Peer accept() throws IOException {
        socket = server.accept();
        socket.setSoTimeout(30000);
        return this;
    }

    public T809Peer connect(int port) throws IOException {
        socket = new Socket(InetAddress.getLoopbackAddress(), port);
        socket.setSoTimeout(30000);
        return this;
    }

    /**
     * The next frame with this id; frames before it (heartbeats and the like) are skipped.
     */
    public Frame read(int msgId) throws IOException {
        Frame frame;
        do {
            frame = read();
        } while (frame.msgId() != msgId);
        return frame;
    }

    /**
     * The next frame, unescaped, with its length and CRC checked.
     */
    public Frame read() throws IOException {
        InputStream in = socket.getInputStream();
        int b;
        while ((b = in.read()) != 0x5b) {
            if (b < 0) {
                throw new IOException("link closed");
            }
        }
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        while ((b = in.read()) != 0x5d) {
            if (b < 0) {
                throw new IOException("link closed");
            }
            // The byte after 0x5a or 0x5e is consumed either way. A following 01 turns them into
            // 0x5b or 0x5d, and a following 02 leaves them as they are.
            if ((b == 0x5a || b == 0x5e) && in.read() == 1) {
                b = b == 0x5a ? 0x5b : 0x5d;
            }
            raw.write(b);
        }
        ByteBuffer frame = ByteBuffer.wrap(raw.toByteArray());
        int length = frame.getInt(0);
        int crc = frame.getShort(frame.limit() - 2) & 0xFFFF;
        // The length field counts the two delimiters, which raw lacks. A 2013 frame with a 5-byte
        // body is 29 bytes here and declares 31.
        if (length != frame.limit() + 2 || crc != crc(raw.toByteArray(), frame.limit() - 2)) {
            throw new IOException("bad frame");
        }
        int headLength = v2019 ? 30 : 22;
        ByteBuffer body = ByteBuffer.wrap(raw.toByteArray(), headLength, frame.limit() - 2 - headLength).slice();
        return new Frame(frame.getShort(8) & 0xFFFF, frame.getInt(4), frame.getInt(10), frame.get(17), frame.getInt(18) & 0xFFFFFFFFL, body);
    }

    public void send(int msgId, int centerId, byte[] body) throws IOException {
        ByteBuffer head = ByteBuffer.allocate((v2019 ? 30 : 22) + body.length + 2);
        // After the length come sn, msgId, centerId, version 1.0.0, encryption flag 0 and key 0,
        // so bodies always go out unencrypted.
        head.putInt(head.capacity() + 2).putInt(sn++).putShort((short) msgId).putInt(centerId)
                .put(new byte[]{1, 0, 0}).put((byte) 0).putInt(0);
        if (v2019) {
            head.putLong(System.currentTimeMillis() / 1000);
        }
        head.put(body);
        head.putShort((short) crc(head.array(), head.position()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x5b);
        for (byte value : head.array()) {
            if (value == 0x5b || value == 0x5a || value == 0x5d || value == 0x5e) {
                out.write(value == 0x5b || value == 0x5a ? 0x5a : 0x5e);
                out.write(value == 0x5b || value == 0x5d ? 1 : 2);
            } else {
                out.write(value);
            }
        }
        out.write(0x5d);
        socket.getOutputStream().write(out.toByteArray());
    }

    /**
     * Closes the link; a listening peer can accept the next one.
     */
    public void drop() throws IOException {
        socket.close();
    }

    public boolean isClosedByService() {
        try {
            // Blocks for up to the 30-second read timeout, and a timeout also counts as closed. A
            // byte that does arrive is consumed and lost.
            return socket.getInputStream().read() < 0;
        } catch (IOException e) {
            return true;
        }
    }

    private static int crc(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    @Override
    public void close() throws IOException {
        if (socket != null) {
            socket.close();
        }
        if (server != null) {
            server.close();
        }
    }
}
