/*
 * Base for message encoders. A subclass builds the body with toBody. toBuf then writes length,
 * serial number, message id, centre id, version bytes, encryption flag and key, the 2019 time, and
 * the body, encrypted when the flag is 1. toBufMeg appends the CRC, escapes marker bytes and wraps
 * everything in 0x5b and 0x5d, so it must run after toBuf on that buffer.
 */
package com.zw.eureka809.protocol.coder.encode;

import com.zw.common.domain.t809.T809MsgHead;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.utils.CoderUtil;
import com.zw.common.utils.T809ConstantUtil;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.factory.T809BufferDecoder;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * Encodes one message: the subclass writes the body, this class the head, CRC, escaping and flags.
 */
public abstract class T809EnCodeMsg {

    protected T809MsgHead head;

    protected T809Manager t809Manager;

    public T809EnCodeMsg(T809MsgHead head, T809Manager t809Manager) {
        this.head = head;
        this.t809Manager = t809Manager;
    }

    /**
     * The body, with its reader index at 0; null for none.
     */
    public abstract ByteBuf toBody();

    /**
     * Head + body (encrypted when the head says so), without CRC and flags.
     */
    public ByteBuf toBuf(byte[] bodyBytes, T809PlatformParam platform) {
        boolean version2019 = T809ConstantUtil.get2019ProtocolType(platform.getProtocolType());
        byte[] body = bodyBytes == null ? new byte[0] : bodyBytes;
        ByteBuf buf = Unpooled.buffer();
        // 0x5b + head + body + CRC 2 + 0x5d
        buf.writeInt(1 + (version2019 ? 30 : 22) + body.length + 3);
        buf.writeInt(head.getMsgSN());
        buf.writeShort(head.getMsgID());
        buf.writeInt(platform.getCenterId());
        // Each dot-separated part becomes one byte, and the length above assumes exactly three; a
        // non-numeric part throws NumberFormatException.
        for (String part : platform.getVersionFlag().split("\\.")) {
            buf.writeByte(Integer.parseInt(part));
        }
        buf.writeByte(head.getEncryptFlag());
        // Only the low 32 bits of the key are written.
        buf.writeInt((int) head.getEncryptKey());
        if (version2019) {
            buf.writeLong(head.getTime());
        }
        if (head.getEncryptFlag() == 1) {
            // encryptm returns exactly body.length bytes, so the length written earlier still
            // matches.
            body = T809BufferDecoder.encryptm(head.getEncryptKey(), body, body.length, platform);
        }
        buf.writeBytes(body);
        return buf;
    }

    /**
     * The frame: 0x5b + escaped(head + body + CRC) + 0x5d.
     */
    public ByteBuf toBufMeg(ByteBuf buf) {
        // The CRC covers head and body and is added before escaping, so its two bytes are escaped
        // as well.
        buf.writeShort(CoderUtil.getCrc16(buf, buf.readerIndex(), buf.readableBytes()));
        // The extra 8 is only starting room; the buffer grows when escaping turns one byte into
        // two.
        ByteBuf frame = Unpooled.buffer(buf.readableBytes() + 8);
        frame.writeByte(0x5b);
        // For example, a 0x5b inside becomes 0x5a 0x01 and a 0x5e becomes 0x5e 0x02, so the flag
        // bytes appear only at the two ends.
        while (buf.isReadable()) {
            byte b = buf.readByte();
            switch (b) {
                case 0x5b:
                    frame.writeByte(0x5a).writeByte(0x01);
                    break;
                case 0x5a:
                    frame.writeByte(0x5a).writeByte(0x02);
                    break;
                case 0x5d:
                    frame.writeByte(0x5e).writeByte(0x01);
                    break;
                case 0x5e:
                    frame.writeByte(0x5e).writeByte(0x02);
                    break;
                default:
                    frame.writeByte(b);
                    break;
            }
        }
        frame.writeByte(0x5d);
        // The input buffer is released here, so the caller must not touch it after this call.
        buf.release();
        return frame;
    }
}
