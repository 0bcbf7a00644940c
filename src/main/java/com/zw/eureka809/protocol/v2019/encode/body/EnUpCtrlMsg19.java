/*
 * Encodes the body of an upward control-response message. Each body starts with the vehicle
 * number, the protocol-mapped colour and the 2-byte data type, followed by a 4-byte module length
 * and the module. setModule chooses the module layout by data type, and toBody must set module
 * before calling it. A null module or an unlisted type gives an empty module and a length of 0.
 */
package com.zw.eureka809.protocol.v2019.encode.body;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.module.TakePhotosAck;
import com.zw.common.domain.t809.body.module.UpTravelAck;
import com.zw.common.domain.t809.body.module.UpVehicleAck;
import com.zw.common.utils.CoderUtil;
import com.zw.common.utils.T809EnMsgUtils;
import com.zw.eureka809.cache.VehicleColorUtil;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnUpCtrlMsg19 extends T809EnCodeMsg {
    private static final Logger logger = LoggerFactory.getLogger(EnUpCtrlMsg19.class);

    private MainVehicleInfo mainVehicleInfo;
    private T809PlatformParam t809PlatformParam;
    /**
     * Assigned in toBody and read by setModule.
     */
    private Object module;

    public EnUpCtrlMsg19(T809Message msg, T809Manager t809Manager, T809PlatformParam t809PlatformParam) {
        super(msg.getMsgHead(),t809Manager);
        this.t809PlatformParam = t809PlatformParam;
        mainVehicleInfo = JSON.parseObject(JSON.toJSONString(msg.getMsgBody()), MainVehicleInfo.class);
        logger.debug("T809消息数据:" +JSON.toJSONString(msg));
    }

    @Override
    public ByteBuf toBody() {
        ByteBuf body = Unpooled.buffer();
        body.writeBytes(CoderUtil.GBKVehicleNoToBytes(mainVehicleInfo.getVehicleNo()));
        body.writeByte(VehicleColorUtil.platColorToT809Color(t809PlatformParam.getProtocolType(), mainVehicleInfo.getVehicleColor()));
        body.writeShort(mainVehicleInfo.getDataType());
        module = mainVehicleInfo.getData();
        ByteBuf moduleBuf = Unpooled.buffer();
        setModule(moduleBuf);
        // Read before writeBytes, which empties moduleBuf's readable bytes; for example, a 0x1501
        // module gives 2 + 4 + 1 = 7.
        body.writeInt(moduleBuf.readableBytes());
        body.writeBytes(moduleBuf);
        // Releases the temporary buffer after its bytes are copied into body.
        moduleBuf.release();
        return body;
    }

    private void setModule(ByteBuf body) {
        if (Objects.isNull(module)) {
            return;
        }
        switch (mainVehicleInfo.getDataType()) {
            // 0x1501 and 0x1505 share one layout: source data type, source serial, 1-byte result.
            case 0x1501:
            case 0x1505:
                UpVehicleAck upVehicleAck = JSON.parseObject(JSONObject.toJSONString(module), UpVehicleAck.class);
                body.writeShort(mainVehicleInfo.getSourceDataType());
                body.writeInt(mainVehicleInfo.getSourceMsgSn());
                body.writeByte(upVehicleAck.getResult());
                break;
            case 0x1502:
                TakePhotosAck photosAck = JSON.parseObject(JSONObject.toJSONString(module), TakePhotosAck.class);
                body.writeShort(mainVehicleInfo.getSourceDataType());
                body.writeInt(mainVehicleInfo.getSourceMsgSn());
                // After the response flag comes the GPS block written by setVesion2019Gps, whose
                // format depends on the platform parameters; lens id, photo length, size, type and
                // the photo bytes follow it.
                body.writeByte(photosAck.getPhotoRspFlag());
                T809EnMsgUtils.setVesion2019Gps(photosAck.getGnssData(), body, t809PlatformParam);
                body.writeByte(photosAck.getLensId());
                // The length field comes from getPhotoLen and is written separately from the photo
                // bytes that follow it.
                body.writeInt(photosAck.getPhotoLen());
                body.writeByte(photosAck.getSizeType());
                body.writeByte(photosAck.getType());
                body.writeBytes(photosAck.getPhoto());
                break;
            case 0x1503:
                // Uses the same UpVehicleAck class and the same 7-byte layout as 0x1501.
                UpVehicleAck monitorOtherVehicleAck = JSON.parseObject(JSONObject.toJSONString(module), UpVehicleAck.class);
                body.writeShort(mainVehicleInfo.getSourceDataType());
                body.writeInt(mainVehicleInfo.getSourceMsgSn());
                body.writeByte(monitorOtherVehicleAck.getResult());
                break;
            case 0x1504:
                UpTravelAck upTravelAck = JSON.parseObject(JSONObject.toJSONString(module), UpTravelAck.class);
                body.writeShort(mainVehicleInfo.getSourceDataType());
                body.writeInt(mainVehicleInfo.getSourceMsgSn());
                body.writeByte(upTravelAck.getCommandType());
                // Null travel data writes a length of 0 and no bytes. Ten bytes of data give the
                // int 10 and those bytes, a 21-byte module in all.
                if (Objects.nonNull(upTravelAck.getTraveldataInfo())) {
                    body.writeInt(upTravelAck.getTraveldataInfo().length);
                    body.writeBytes(upTravelAck.getTraveldataInfo());
                } else {
                    body.writeInt(0);
                }
                break;
            default:
                break;
        }
    }
}
