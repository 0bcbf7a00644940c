package com.zw.eureka809.protocol.coder.decode;

import com.zw.common.domain.t809.T809MsgHead;
import com.zw.common.utils.CoderUtil;
import com.zw.common.utils.T809ConstantUtil;

import io.netty.buffer.ByteBuf;

/**
 * Reads the head of an unescaped frame whose 0x5b has been read; the 2019 layout carries the time.
 */
public class T809DeCodeHead {

    private final T809MsgHead msgHead = new T809MsgHead();

    private final ByteBuf in;

    private final int start;

    public T809DeCodeHead(ByteBuf in, Integer version) {
        this.in = in;
        this.start = in.readerIndex();
        msgHead.setMsgLength(in.readInt());
        msgHead.setMsgSN(in.readInt());
        msgHead.setMsgID(in.readUnsignedShort());
        msgHead.setMsgGNSSCenterId(in.readInt());
        msgHead.setVersionFlag(in.readUnsignedByte() + "." + in.readUnsignedByte() + "." + in.readUnsignedByte());
        msgHead.setEncryptFlag(in.readUnsignedByte());
        msgHead.setEncryptKey(in.readUnsignedInt());
        if (T809ConstantUtil.get2019ProtocolType(version)) {
            msgHead.setTime(in.readLong());
        }
    }

    public T809MsgHead getMsgHead() {
        return msgHead;
    }

    /**
     * The length in the head is the frame's, flags included, and the CRC matches head + body.
     */
    public boolean isValidity(Integer protocolType) {
        int crcIndex = in.writerIndex() - 3;
        return msgHead.getMsgLength() == in.writerIndex() - start + 1
                && CoderUtil.getCrc16(in, start, crcIndex - start) == in.getUnsignedShort(crcIndex);
    }
}
