/*
 * Decodes the serial-number notice into a ManageMsgSnInform. A fixed header is read first. Then as
 * many (data type, serial, time) entries as its one-byte count gives are read in order into a
 * list, and that list is set on the notice before it becomes the body.
 */
package com.zw.eureka809.protocol.v2019.decode.body;

import com.zw.common.domain.t809.body.ManageMsgSnInform;
import com.zw.common.domain.t809.body.SnInforms;
import com.zw.eureka809.protocol.coder.decode.T809DeCodeBody;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

/**
 * 0x9103, as EnUpManageMsgSnInform writes 0x1103: dataType 2, dataLength 4, seriesTotal 1, then
 * seriesTotal × (dataType 2, msgSn 4, time 8).
 */
public class DeDownManageMsgSnInform extends T809DeCodeBody {

    public DeDownManageMsgSnInform(ByteBuf in) {
        ManageMsgSnInform inform = new ManageMsgSnInform();
        inform.setDateType(in.readUnsignedShort());
        inform.setDataLength(in.readInt());
        // The count is one unsigned byte, so it ranges from 0 to 255. With 0 the loop reads
        // nothing, and an empty list is still set.
        inform.setSeriesTotal((int) in.readUnsignedByte());
        List<SnInforms> informsList = new ArrayList<>();
        for (int i = 0; i < inform.getSeriesTotal(); i++) {
            SnInforms snInforms = new SnInforms();
            snInforms.setDataType(in.readUnsignedShort());
            snInforms.setMsgSn(in.readInt());
            snInforms.setTime(in.readLong());
            informsList.add(snInforms);
        }
        inform.setInformsList(informsList);
        msgBody = inform;
    }
}
