/*
 * Encodes the body of an upward base-information message. For types 0x1601 and 0x1609, toBody
 * writes a vehicle-number and colour prefix, then the 2-byte data type, a 4-byte module length and
 * the module. toBody must store module before setModule runs, because setModule reads that field.
 * setModule first lets zhongweiExpand handle protocol type 1011; only when that returns false does
 * it use the standard switch, which writes a module for 0x1601 only.
 */
package com.zw.eureka809.protocol.v2019.encode.body;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.module.UpInfo;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.cache.VehicleColorUtil;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnUpBaseMsg19 extends T809EnCodeMsg {
    private static final Logger logger = LoggerFactory.getLogger(EnUpBaseMsg19.class);

    private T809PlatformParam t809PlatformParam;
    private MainVehicleInfo mainVehicleInfo;
    /**
     * Set inside toBody; it is null until toBody has run.
     */
    private Object module;

    public EnUpBaseMsg19(T809Message msg, T809Manager t809Manager, T809PlatformParam t809PlatformParam) {
        super(msg.getMsgHead(), t809Manager);
        this.t809PlatformParam = t809PlatformParam;
        mainVehicleInfo = JSON.parseObject(JSON.toJSONString(msg.getMsgBody()), MainVehicleInfo.class);
        logger.debug("T809消息数据:" +JSON.toJSONString(msg));
    }

    @Override
    public ByteBuf toBody() {
        ByteBuf body = Unpooled.buffer();
        // Only these two types carry the vehicle prefix; every other type starts directly with the
        // data type.
        switch (mainVehicleInfo.getDataType()) {
            case 0x1601:
            case 0x1609:
                body.writeBytes(CoderUtil.GBKVehicleNoToBytes(mainVehicleInfo.getVehicleNo()));
                // The colour code depends on the platform's protocol type as well as the vehicle
                // colour.
                body.writeByte(VehicleColorUtil.platColorToT809Color(t809PlatformParam.getProtocolType(), mainVehicleInfo.getVehicleColor()));
                break;
            default:
                break;
        }
        body.writeShort(mainVehicleInfo.getDataType());
        module = mainVehicleInfo.getData();
        ByteBuf moduleBuf = Unpooled.buffer();
        setModule(moduleBuf);
        // The length is read before writeBytes drains moduleBuf; a null or unhandled module gives
        // a length of 0.
        body.writeInt(moduleBuf.readableBytes());
        body.writeBytes(moduleBuf);
        // moduleBuf is a temporary buffer. It is released once it has been copied into body.
        moduleBuf.release();
        return body;
    }

    private void setModule(ByteBuf body) {
        // With no module, moduleBuf stays empty and toBody writes a module length of 0.
        if (Objects.isNull(module)) {
            return;
        }
        // 中位扩展处理
        if (zhongweiExpand(body)) {
            return;
        }
        switch (mainVehicleInfo.getDataType()) {
            // Source data type (2), source serial (4), then the UpInfo bytes as given. For
            // protocol 1011 this case is reached because zhongweiExpand returns false for 0x1601.
            case 0x1601:
                body.writeShort(mainVehicleInfo.getSourceDataType());
                body.writeInt(mainVehicleInfo.getSourceMsgSn());
                UpInfo upInfo = JSON.parseObject(JSONObject.toJSONString(module), UpInfo.class);
                logger.info("静态信息同步：{}", CoderUtil.getStringByBytes(upInfo.getBytes()));
                body.writeBytes(upInfo.getBytes());
                break;
            default:
                break;
        }
    }

    /**
     * Returns false without writing anything unless the protocol type is 1011. For 1011, 0x1607
     * writes the source type and serial before the UpInfo bytes, 0x1608 writes the UpInfo bytes
     * only, and 0x1609 writes them and returns at once. Any other type returns false.
     */
    private boolean zhongweiExpand(ByteBuf body) {
        if (t809PlatformParam.getProtocolType() != 1011) {
            return false;
        }
        switch (mainVehicleInfo.getDataType()) {
            case 0x1607:
                body.writeShort(mainVehicleInfo.getSourceDataType());
                body.writeInt(mainVehicleInfo.getSourceMsgSn());
                break;
            case 0x1608:
                // Breaks to the shared tail below, so 0x1608 carries only the UpInfo bytes.
                break;
            case 0x1609:
                UpInfo upInfo = JSON.parseObject(JSONObject.toJSONString(module), UpInfo.class);
                logger.info("静态信息同步：{}", CoderUtil.getStringByBytes(upInfo.getBytes()));
                body.writeBytes(upInfo.getBytes());
                return true;
            default:
                return false;
        }
        // Shared tail for 0x1607 and 0x1608, reached only through their break.
        UpInfo upInfo = JSON.parseObject(JSONObject.toJSONString(module), UpInfo.class);
        logger.info("静态信息同步：{}", CoderUtil.getStringByBytes(upInfo.getBytes()));
        body.writeBytes(upInfo.getBytes());
        return true;
    }

}
