/*
 * Writes the outbound T809 frames for one link. Raw byte arrays, used to resend offline data, are
 * copied straight through. A T809Message instead has its platform resolved the same way the
 * decoder does it, and it gets a serial number and a timestamp, with SystemCache supplying the
 * serial number in most cases. The encoder object comes first from the shared table and then from
 * a table chosen by the platform's protocol type. The finished frame is written to the output
 * buffer and also stored in SystemCache under the platform id, data type and serial number.
 */
package com.zw.eureka809.protocol.coder.factory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.utils.CoderUtil;
import com.zw.common.utils.ConverUtil;
import com.zw.common.utils.MsgUtil;
import com.zw.eureka809.component.SystemCache;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;
import com.zw.eureka809.protocol.coder.encode.body.EnAgingPwdUpData;
import com.zw.eureka809.protocol.coder.encode.body.EnBranClose;
import com.zw.eureka809.protocol.coder.encode.body.EnBranConAck;
import com.zw.eureka809.protocol.coder.encode.body.EnExchange;
import com.zw.eureka809.protocol.coder.encode.body.EnLogin;
import com.zw.eureka809.protocol.coder.encode.body.EnMainBreak;
import com.zw.eureka809.protocol.coder.encode.body.EnMainLogout;
import com.zw.eureka809.protocol.coder.encode.body.EnMainVehicleInfo;
import com.zw.eureka809.protocol.coder.encode.body.EnNobody;
import com.zw.eureka809.protocol.coder.encode.body.EnTotalSendBreak;
import com.zw.eureka809.protocol.coder.encode.body.EnUpReventionMsg;
import com.zw.eureka809.protocol.coder.encode.body.oilRepair.EnUpBaseMsgByOilRepair;
import com.zw.eureka809.protocol.coder.encode.body.oilRepair.EnUpExgMsgByOilRepair;
import com.zw.eureka809.protocol.v2019.encode.body.EnExchange19;
import com.zw.eureka809.protocol.v2019.encode.body.EnLogin19;
import com.zw.eureka809.protocol.v2019.encode.body.EnMainVehicleInfo19;
import com.zw.eureka809.protocol.v2019.encode.body.EnUpBaseMsg19;
import com.zw.eureka809.protocol.v2019.encode.body.EnUpCtrlMsg19;
import com.zw.eureka809.protocol.v2019.encode.body.EnUpManageMsgRsp;
import com.zw.eureka809.protocol.v2019.encode.body.EnUpManageMsgSnInform;
import com.zw.eureka809.protocol.v2019.encode.body.EnUpWarnMsg19;
import com.zw.eureka809.protocol.v2019.encode.body.zhongwei.EnUpWarnMsg19ZhongWei;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;
import io.netty.util.ReferenceCountUtil;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 编码
 */
public class T809DataEncoder extends MessageToByteEncoder<Object> {

    /**
     * Looks up platform parameters and is also passed to every message encoder.
     */
    private T809Manager t809Manager;

    /**
     * Holds serial numbers per platform and data type, plus the bytes of each frame sent.
     */
    private SystemCache systemCache;

    /**
     * A value of 1 labels log lines as the main link and any other value as the branch link.
     */
    private Integer linkType;

    public T809DataEncoder(T809Manager t809Manager, Integer linkType, SystemCache systemCache) {
        this.t809Manager = t809Manager;
        this.linkType = linkType;
        this.systemCache = systemCache;
    }

    private Logger log = LoggerFactory.getLogger(T809DataEncoder.class);

    /**
     * 编码入口
     * 根据msgId 获取对应数据对象进行编码
     */
    @Override
    protected void encode(ChannelHandlerContext context, Object object, ByteBuf buf) throws Exception {
        // These are declared outside the try block so the catch block can log whatever was read
        // before the failure.
        T809Message message = null;
        String channelAddress = context.channel().remoteAddress().toString();
        int msgId = 0;
        int centerId = 0;
        try {
            // 补传离线数据
            if (object instanceof byte[]) {
                // Resent bytes are written unchanged, with no platform lookup, serial number or
                // caching.
                buf.writeBytes((byte[]) object);
                log.warn("{}T809-补发-Encode:{}", channelAddress, CoderUtil.getHexBytes((byte[]) object));
                return;
            }
            // 其他需要编码的实体 eg:T809Message ...
            message = (T809Message) object;
            // The cast above throws ClassCastException for any other object type; that exception
            // is logged and rethrown below.
            msgId = message.getMsgHead().getMsgID();
            String linkTypeMsg = linkType == 1 ? "主链路" : "从链路";
            centerId = message.getMsgHead().getMsgGNSSCenterId();
            T809PlatformParam platform = null;
            // A center id below 1 resolves the platform through the channel's remote address; any
            // other id resolves it through the host name plus the center id.
            if (centerId < 1) {
                String plateId = t809Manager.getPlateIdByChannel(channelAddress);
                platform = t809Manager.getT809PlatformParamByPlateId(plateId);
            } else {
                String host = MsgUtil.getDomainNameByChannel(context.channel());
                platform = t809Manager.getPlatformParamByHostAndCenterId(host, centerId);
            }
            // An unknown platform writes nothing and does not throw.
            if (Objects.isNull(platform)) {
                log.warn("[{}|{}]T809-Encode:未获取到平台信息({})", channelAddress, centerId, linkTypeMsg);
                return;
            }
            // The body is serialized to JSON only to read an optional dataType property. When
            // there is no such property, or no JSON object results, the message id becomes the
            // cache key.
            JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(message.getMsgBody()));
            Integer dataType = msgId;
            // For example, a 0x1200 message whose body carries dataType 0x1202 is keyed and
            // numbered as 0x1202.
            if (null != jsonObject && jsonObject.containsKey("dataType")) {
                dataType = jsonObject.getInteger("dataType");
            }
            // Seconds since the epoch. It is used as the header time and the cache timestamp, and
            // for protocol type 1603 as the encryption key.
            Long sysTime = System.currentTimeMillis() / 1000L;
            Integer lastMsgSn = 0;
            // For example, dataType 0x1402 records and keeps the header's own serial number, while
            // 0x1200 takes what getDataTypeMaxMsgSn returns for this platform and data type.
            switch (dataType) {
                case 0x1202:
                case 0x1402:
                case 0x1403:
                    // 这些数据类型记录并沿用消息自身的流水号，其余数据类型取平台已累计的最大流水号
                    systemCache.setDataTypeMsgSn(platform.getId(), dataType,
                            message.getMsgHead().getMsgSN(), sysTime);
                    lastMsgSn = message.getMsgHead().getMsgSN();
                    break;
                default:
                    lastMsgSn = systemCache.getDataTypeMaxMsgSn(platform.getId(), dataType, sysTime);
                    break;
            }
            // Protocol type 1603 forces encryption, with the send time as the key. Every other
            // type leaves the header's encryption fields as they are.
            switch (platform.getProtocolType()) {
                case 1603:
                    message.getMsgHead().setEncryptFlag(1);
                    message.getMsgHead().setEncryptKey(sysTime);
                    break;
                default:
                    break;
            }
            // The serial number and time are set before any encoder object is built from the
            // message.
            message.getMsgHead().setMsgSN(lastMsgSn);
            message.getMsgHead().setTime(sysTime);
            // Ids listed in the shared table take priority over the protocol-specific tables.
            T809EnCodeMsg codeMsg = getCommonCodeMsg(msgId, message, platform);
            if (codeMsg == null) {
                // Protocol types 100, 1013, 1091 and 10112 use the 2019 table. Type 1011 uses the
                // 2019 table with its own 0x1400 encoder, 1603 uses the oil-repair table, and any
                // other type uses the default table.
                switch (platform.getProtocolType()) {
                    case 100:
                    case 1013:
                    case 1091:
                    case 10112:
                        codeMsg = getP2019CodeMsg(msgId, message, platform);
                        break;
                    case 1011:
                        codeMsg = getP2019ZhongWeiCodeMsg(msgId, message, platform);
                        break;
                    case 1603:
                        codeMsg = getCodeMsgByOilRepair(msgId, message, platform);
                        break;
                    default:
                        codeMsg = getDefaultCodeMsg(msgId, message, platform);
                        break;
                }
            }
            // Of these tables only the oil-repair one can return null, so its unlisted ids end up
            // encoded by the default table.
            if (Objects.isNull(codeMsg)) {
                codeMsg = getDefaultCodeMsg(msgId, message, platform);
            }
            if (Objects.isNull(codeMsg)) {
                return;
            }
            ByteBuf body = codeMsg.toBody();
            byte bodyBytes[] = null;
            // bodyBytes stays null when the encoder produces no body, and toBuf receives it as is.
            if (body != null) {
                bodyBytes = new byte[body.writerIndex()];
                body.readBytes(bodyBytes);
            }
            // toBuf builds the frame from the body bytes and the platform, and toBufMeg returns
            // the buffer that is logged and sent.
            ByteBuf in = codeMsg.toBufMeg(codeMsg.toBuf(bodyBytes, platform));
            log.info("[{}|{}|{}]T809-{}-Encode:{}", channelAddress, platform.getCenterId(),
                    message.getMsgHead().getMsgIdHex(), linkTypeMsg, ConverUtil.getHexBuf(in));

            // The frame is copied into a byte array so the same bytes can be both written out and
            // cached.
            bodyBytes = new byte[in.readableBytes()];
            in.readBytes(bodyBytes);
            buf.writeBytes(bodyBytes);
            // Stores the sent frame under the platform id, data type and serial number.
            systemCache.setPlateDataTypeMsgSn(platform.getId(), dataType, lastMsgSn, bodyBytes);

            // 释放引用，避免内存泄漏
            ReferenceCountUtil.release(in);
            ReferenceCountUtil.release(body);
        } catch (Exception ex) {
            // Logs the message as JSON when the cast succeeded, then rethrows so the pipeline sees
            // the failed write.
            log.error("[{}|{}|{}]T809信息异常:{}|{}", channelAddress, centerId, String.format("%04X", msgId),
                    Objects.isNull(message) ? "" : JSON.toJSONString(message), ex.getMessage(), ex);
            throw ex;
        }
    }

    /**
     * 油修平台定制编码
     */
    private T809EnCodeMsg getCodeMsgByOilRepair(int msgId, T809Message message, T809PlatformParam platform) {
        // Covers only 0x1200 and 0x1300. Every other id returns null, and encode then falls back
        // to the default table.
        T809EnCodeMsg codeMsg = null;
        switch (msgId) {
            case 0x1200:
                codeMsg = new EnUpExgMsgByOilRepair(message, t809Manager, platform);
                break;
            case 0x1300:
                codeMsg = new EnUpBaseMsgByOilRepair(message, t809Manager, platform);
                break;
        }
        return codeMsg;
    }

    // 上下级平台共用的消息
    private T809EnCodeMsg getCommonCodeMsg(int msgId, T809Message message, T809PlatformParam t809PlatformParam) {
        // Consulted first for every platform; it returns null for the ids it does not list. 0x1101
        // and 0x9101 share one encoder.
        T809EnCodeMsg codeMsg = null;
        switch (msgId) {
            case 0x1003:
                codeMsg = new EnMainLogout(message, t809Manager, t809PlatformParam);
                break;
            case 0x1007:
                codeMsg = new EnMainBreak(message, t809Manager);
                break;
            case 0x1008:
                codeMsg = new EnBranClose(message, t809Manager);
                break;
            case 0x1700:
                codeMsg = new EnAgingPwdUpData(message, t809Manager);
                break;
            case 0x9002:
                codeMsg = new EnBranConAck(message, t809Manager);
                break;
            case 0x1101:
            case 0x9101:
                codeMsg = new EnTotalSendBreak(message, t809Manager);
                break;
        }
        return codeMsg;
    }


    /**
     * 2019协议定制编码
     * "上传报警信息消息"(0x1400) 使用单独的编码，其余按2019协议编码
     */
    private T809EnCodeMsg getP2019ZhongWeiCodeMsg(int msgId, T809Message message, T809PlatformParam platform) {
        // Never returns null, because unlisted ids go through getP2019CodeMsg.
        T809EnCodeMsg codeMsg = null;
        switch (msgId) {
            case 0x1400:
                codeMsg = new EnUpWarnMsg19ZhongWei(message, t809Manager, platform);
                break;
            default:
                codeMsg = getP2019CodeMsg(msgId, message, platform);
                break;
        }
        return codeMsg;
    }


    /**
     * 2019协议编码
     */
    private T809EnCodeMsg getP2019CodeMsg(int msgId, T809Message message, T809PlatformParam platform) {
        // Unlisted ids get EnNobody, so this never returns null. Unlike the default table, it
        // gives 0x1400, 0x1500 and 0x1600 their own encoders, while 0x1C00 gets EnNobody.
        T809EnCodeMsg codeMsg = null;
        switch (msgId) {
            case 0x1001:
                codeMsg = new EnLogin19(message, t809Manager);
                break;
            case 0x1102:
                codeMsg = new EnUpManageMsgRsp(message, t809Manager);
                break;
            case 0x1103:
                codeMsg = new EnUpManageMsgSnInform(message, t809Manager);
                break;
            case 0x1200:
            case 0x1702:
            case 0x1800:
            case 0x1900:
            case 0x1A00:
            case 0x1B00:
                codeMsg = new EnMainVehicleInfo19(message, t809Manager, platform);
                break;
            case 0x1300:
            case 0x1302:
                codeMsg = new EnExchange19(message, t809Manager);
                break;
            case 0x1400:
                codeMsg = new EnUpWarnMsg19(message, t809Manager, platform);
                break;
            case 0x1500:
                codeMsg = new EnUpCtrlMsg19(message, t809Manager, platform);
                break;
            case 0x1600:
                codeMsg = new EnUpBaseMsg19(message, t809Manager, platform);
                break;
            default:
                codeMsg = new EnNobody(message, t809Manager);
                break;
        }
        return codeMsg;
    }

    private T809EnCodeMsg getDefaultCodeMsg(int msgId, T809Message message, T809PlatformParam t809PlatformParam) {
        // Also never returns null. Here 0x1400, 0x1500 and 0x1600 share the vehicle-info encoder,
        // and 0x1C00 has an encoder only in this table.
        T809EnCodeMsg codeMsg = null;
        switch (msgId) {
            case 0x1001:
                codeMsg = new EnLogin(message, t809Manager, t809PlatformParam);
                break;
            case 0x1200:
            case 0x1400:
            case 0x1500:
            case 0x1600:
            case 0x1702:
            case 0x1800:
            case 0x1900:
            case 0x1A00:
            case 0x1B00:
                codeMsg = new EnMainVehicleInfo(message, t809Manager, t809PlatformParam);
                break;
            case 0x1300:
            case 0x1302:
                codeMsg = new EnExchange(message, t809Manager, t809PlatformParam);
                break;
            case 0x1C00:
                codeMsg = new EnUpReventionMsg(message, t809Manager, t809PlatformParam);
                break;
            default:
                codeMsg = new EnNobody(message, t809Manager);
                break;
        }
        return codeMsg;
    }

}
