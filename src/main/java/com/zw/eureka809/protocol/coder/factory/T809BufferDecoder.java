/*
 * Netty decoder that finds frames bounded by 0x5b and 0x5d in the stream and reverses the escapes
 * written by T809EnCodeMsg.toBufMeg. Each rebuilt frame goes to the subclass's decode(ByteBuf,
 * Channel), and non-null results are passed on. It also holds encryptm, the body cipher the
 * encoder calls.
 */
package com.zw.eureka809.protocol.coder.factory;

import com.zw.common.domain.t809.T809PlatformParam;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

/**
 * Cuts the stream into frames between 0x5b and 0x5d and unescapes them; each frame, with both
 * flags, goes to decode(in, channel).
 */
public abstract class T809BufferDecoder extends ByteToMessageDecoder {

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        while (true) {
            int begin = in.indexOf(in.readerIndex(), in.writerIndex(), (byte) 0x5b);
            if (begin < 0) {
                // With no start flag in view, every buffered byte is dropped.
                in.skipBytes(in.readableBytes());
                return;
            }
            int end = in.indexOf(begin + 1, in.writerIndex(), (byte) 0x5d);
            if (end < 0) {
                // Bytes before the start flag are discarded, and the partial frame waits in the
                // buffer for more data.
                in.readerIndex(begin);
                return;
            }
            ByteBuf frame = Unpooled.buffer(end - begin + 1);
            frame.writeByte(0x5b);
            for (int i = begin + 1; i < end; i++) {
                byte b = in.getByte(i);
                // An escape byte with nothing after it inside the frame is copied unchanged.
                if ((b == 0x5a || b == 0x5e) && i + 1 < end) {
                    byte next = in.getByte(++i);
                    if (b == 0x5a) {
                        // 0x5a 0x01 gives 0x5b; a 0x5a followed by any other byte gives 0x5a, and
                        // the same holds for 0x5e with 0x5d. The second byte is consumed either
                        // way.
                        frame.writeByte(next == 0x01 ? 0x5b : 0x5a);
                    } else {
                        frame.writeByte(next == 0x01 ? 0x5d : 0x5e);
                    }
                } else {
                    frame.writeByte(b);
                }
            }
            frame.writeByte(0x5d);
            // Everything through the end flag is consumed before decoding, so the next pass of the
            // loop starts after this frame.
            in.readerIndex(end + 1);
            Object msg = decode(frame, ctx.channel());
            if (msg != null) {
                out.add(msg);
            }
        }
    }

    /**
     * Decodes one unescaped frame; null drops it.
     */
    protected abstract Object decode(ByteBuf in, Channel channel);

    /**
     * JT/T 809 body encryption; applying it twice with the same key restores the data.
     */
    public static byte[] encryptm(long key, byte[] data, int length, T809PlatformParam param) {
        // A zero M becomes 1 so k % m never divides by zero; a zero key likewise becomes 1. All
        // values are kept as unsigned 32 bits.
        long m = param.getM() == 0 ? 1 : param.getM() & 0xFFFFFFFFL;
        long ia = param.getIa() & 0xFFFFFFFFL;
        long ic = param.getIc() & 0xFFFFFFFFL;
        long k = key == 0 ? 1 : key & 0xFFFFFFFFL;
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            // Each byte advances the key as ia*(k mod m)+ic, and the mask keeps the correct low 32
            // bits even when the product exceeds a long. The data byte is XORed with bits 20 to 27
            // of the new key, so the same call decrypts.
            k = (ia * (k % m) + ic) & 0xFFFFFFFFL;
            result[i] = (byte) (data[i] ^ ((k >> 20) & 0xFF));
        }
        return result;
    }
}
