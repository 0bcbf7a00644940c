/*
 * Encodes vehicle-scoped uplink bodies: GBK plate, a colour mapped to the protocol's code, then a
 * typed block from writeTypedData. writeData picks the layout by data type: GNSS positions, one
 * result byte, a photo answer, a travel-record answer, or raw UpInfo bytes for any other type.
 * Each sub-object comes from the loosely typed data through a fastjson round trip in module, so
 * one message class carries many payloads. EnUpReventionMsg replaces writeData to fix a single
 * layout.
 */
package com.zw.eureka809.protocol.coder.encode.body;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.module.ReGpsInfo;
import com.zw.common.domain.t809.body.module.T809GpsInfo;
import com.zw.common.domain.t809.body.module.TakePhotosAck;
import com.zw.common.domain.t809.body.module.UpInfo;
import com.zw.common.domain.t809.body.module.UpTravelAck;
import com.zw.common.domain.t809.body.module.UpVehicleAck;
import com.zw.common.domain.t809.body.module.VehicleGps;
import com.zw.common.utils.CoderUtil;
import com.zw.common.utils.T809EnMsgUtils;
import com.zw.eureka809.cache.VehicleColorUtil;
import com.zw.eureka809.component.SystemCache;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Collections;
import java.util.List;

/**
 * 0x1200/0x1400/0x1500/0x1600/0x1702/0x1800-0x1B00 (2011/2013): vehicleNo 21, colour 1, dataType 2,
 * dataLength 4, data by data type.
 */
public class EnMainVehicleInfo extends T809EnCodeMsg {

    protected MainVehicleInfo info;

    /**
     * Supplies the protocol type for the colour code and the id for the location count.
     */
    protected T809PlatformParam platform;

    /**
     * The platform comes from the argument, not from a lookup on the head.
     */
    public EnMainVehicleInfo(T809Message msg, T809Manager t809Manager, T809PlatformParam t809PlatformParam) {
        super(msg.getMsgHead(), t809Manager);
        this.platform = t809PlatformParam;
        this.info = JSON.parseObject(JSON.toJSONString(msg.getMsgBody()), MainVehicleInfo.class);
    }

    @Override
    public ByteBuf toBody() {
        ByteBuf body = Unpooled.buffer();
        body.writeBytes(CoderUtil.GBKVehicleNoToBytes(info.getVehicleNo()));
        // The stored colour is translated by protocol type and then written as one byte.
        body.writeByte(VehicleColorUtil.platColorToT809Color(platform.getProtocolType(), info.getVehicleColor()));
        writeTypedData(body);
        return body;
    }

    /**
     * dataType 2, dataLength 4 (the real length), data; a null data object gives length 0.
     */
    protected void writeTypedData(ByteBuf body) {
        // Data goes into a scratch buffer first so its real size is known before the length field
        // is written.
        ByteBuf data = Unpooled.buffer();
        if (info.getData() != null) {
            writeData(data);
        }
        body.writeShort(info.getDataType());
        // For 0x1501, for example, the data is one byte, so dataLength is 1.
        body.writeInt(data.readableBytes());
        body.writeBytes(data);
        // The scratch buffer is released once its bytes are copied into body.
        data.release();
    }

    protected void writeData(ByteBuf buf) {
        switch (info.getDataType()) {
            case 0x1202:
            case 0x1203:
                writeGpsData(buf);
                break;
            case 0x1501:
            case 0x1503:
            case 0x1505:
                // 0x1501, 0x1503 and 0x1505 all carry a single result byte.
                buf.writeByte(module(UpVehicleAck.class).getResult());
                break;
            case 0x1502:
                TakePhotosAck photosAck = module(TakePhotosAck.class);
                // Layout: flag 1, one GNSS record, lens 1, photo length 4, size 1, type 1, then
                // the photo. photoLen is written as given, and a null photo adds no bytes.
                buf.writeByte(photosAck.getPhotoRspFlag());
                writeGps(photosAck.getGnssData(), buf);
                buf.writeByte(photosAck.getLensId());
                buf.writeInt(photosAck.getPhotoLen());
                buf.writeByte(photosAck.getSizeType());
                buf.writeByte(photosAck.getType());
                if (photosAck.getPhoto() != null) {
                    buf.writeBytes(photosAck.getPhoto());
                }
                break;
            case 0x1504:
                UpTravelAck travelAck = module(UpTravelAck.class);
                // A null travel record is sent as empty: the command byte, then length 0 and no
                // data.
                byte[] travelData = travelAck.getTraveldataInfo() == null ? new byte[0] : travelAck.getTraveldataInfo();
                buf.writeByte(travelAck.getCommandType());
                buf.writeInt(travelData.length);
                buf.writeBytes(travelData);
                break;
            default:
                // Any other data type sends UpInfo's raw bytes; null bytes leave the data empty,
                // so dataLength is 0.
                writeUpInfo(buf);
                break;
        }
    }

    /**
     * 0x1202: one GNSS record; 0x1203: count 1, then the records.
     */
    protected void writeGpsData(ByteBuf buf) {
        if (info.getDataType() == 0x1202) {
            // Only single 0x1202 positions add to the platform's location count; 0x1203 batches do
            // not.
            SystemCache.addLoncationCount(platform.getId());
            writeGps(module(T809GpsInfo.class).getGps(), buf);
            return;
        }
        List<VehicleGps> gpsList = module(ReGpsInfo.class).getGpsList();
        if (gpsList == null) {
            // A null list is sent as count 0 with no records.
            gpsList = Collections.emptyList();
        }
        // The count is one byte, so a list must hold at most 255 records for it to be read back
        // correctly.
        buf.writeByte(gpsList.size());
        for (VehicleGps gps : gpsList) {
            writeGps(gps, buf);
        }
    }

    /**
     * One GNSS record: the 36-byte 2011/2013 layout.
     */
    protected void writeGps(VehicleGps gps, ByteBuf buf) {
        // Overriding this changes the record layout for 0x1202, 0x1203 and 0x1502 together.
        T809EnMsgUtils.setVesion2013Gps(gps, buf);
    }

    protected void writeUpInfo(ByteBuf buf) {
        byte[] bytes = module(UpInfo.class).getBytes();
        if (bytes != null) {
            buf.writeBytes(bytes);
        }
    }

    /**
     * Serializes data to JSON and parses it as the given type, so maps or other beans with the
     * same property names convert; missing properties are left unset.
     */
    protected <T> T module(Class<T> type) {
        return JSON.parseObject(JSONObject.toJSONString(info.getData()), type);
    }
}
