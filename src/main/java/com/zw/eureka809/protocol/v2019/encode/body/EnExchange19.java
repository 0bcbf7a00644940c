/*
 * Encodes the body of an outgoing exchange message. The constructor turns the message body into an
 * ExchangeInfo through a JSON round trip. toBody writes the 2-byte data type and then asks setData
 * for the sub-payload. When setData knows the type, toBody adds a 4-byte length and the payload;
 * for any other type the body holds only the data type. All multi-byte values go out big-endian,
 * Netty's default for Unpooled buffers.
 */
package com.zw.eureka809.protocol.v2019.encode.body;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.body.PlatformMsgRetran;
import com.zw.common.domain.t809.body.module.CheckAck;
import com.zw.common.domain.t809.body.module.EnterpriseHandleAck;
import com.zw.common.domain.t809.body.module.EnterpriseOnDutyAck;
import com.zw.common.domain.t809.body.module.ExchangeDetail;
import com.zw.common.domain.t809.body.module.ExchangeInfo;
import com.zw.common.domain.t809.body.module.PlatformMsgInspectionUserAck;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Objects;

public class EnExchange19 extends T809EnCodeMsg {

    private ExchangeInfo info;

    public EnExchange19(T809Message msg, T809Manager t809Manager) {
        super(msg.getMsgHead(),t809Manager);
        // Serialising and re-parsing with fastjson copies whatever object the body holds into an
        // ExchangeInfo by matching field names, so the body may be a map or another bean with the
        // same fields.
        this.info = JSON.parseObject(JSON.toJSONString(msg.getMsgBody()),ExchangeInfo.class);
    }

    @Override
    public ByteBuf toBody() {
        ByteBuf body = Unpooled.buffer();
        body.writeShort(info.getDataType());
        ByteBuf data = setData();
        // setData returns null for unlisted data types, and then no length field is written at
        // all, so such a body is exactly 2 bytes long.
        if (data != null) {
            // The length must be read before writeBytes, because writeBytes(ByteBuf) advances
            // data's reader index and readableBytes would then be 0.
            body.writeInt(data.readableBytes());
            body.writeBytes(data);
            // data is a temporary buffer created by setData; it is released once its bytes have
            // been copied into body.
            data.release();
        }
        return body;
    }

    /**
     * Each case re-parses info.getData() into the class for its data type and writes that class's
     * fields in a fixed order. It returns a new buffer that the caller must release, or null when
     * the type is not handled.
     */
    private ByteBuf setData() {
        ByteBuf buf = null;
        switch (info.getDataType()) {
            // Layout is the source data type (2 bytes) and the source message serial (4 bytes), 6
            // bytes in all.
            case 0x1302:
                ExchangeDetail detail = JSON.parseObject(info.getData().toJSONString(), ExchangeDetail.class);
                buf = Unpooled.buffer();
                buf.writeShort(detail.getSourceDataType());
                buf.writeInt(detail.getSourceMsgSn());
                break;
            // Layout is data type 2, serial total 1, start serial 4, end serial 4, time 8, which
            // is 19 bytes.
            case 0x1303:
                PlatformMsgRetran retran = JSON.parseObject(info.getData().toJSONString(), PlatformMsgRetran.class);
                buf = Unpooled.buffer();
                buf.writeShort(retran.getRetranDataType());
                buf.writeByte(retran.getSerialTotal());
                buf.writeInt(retran.getStartSerial());
                buf.writeInt(retran.getEndSerial());
                buf.writeLong(retran.getTime());
                break;
            case 0x1305:
                EnterpriseOnDutyAck dutyAck = JSON.parseObject(info.getData().toJSONString(), EnterpriseOnDutyAck.class);
                buf = Unpooled.buffer();
                // The duty name goes through GBKStringToBytesByLen with a length argument of 55.
                buf.writeBytes(CoderUtil.GBKStringToBytesByLen(dutyAck.getDutyman(), 55));
                buf.writeInt(dutyAck.getInfoId());
                byte[] bytes = CoderUtil.GBKStringToBytes(dutyAck.getInfoContent());
                // Content is length-prefixed: a 3-byte GBK string gives the int 3 followed by
                // those 3 bytes.
                buf.writeInt(bytes.length);
                buf.writeBytes(bytes);
                break;
            case 0x1306:
                EnterpriseHandleAck handleAck = JSON.parseObject(info.getData().toJSONString(), EnterpriseHandleAck.class);
                    buf = Unpooled.buffer();
                // Starts like 0x1305, duty name with length argument 55 and info id, but ends with
                // a 1-byte result instead of content.
                buf.writeBytes(CoderUtil.GBKStringToBytesByLen(handleAck.getDutyman(), 55));
                    buf.writeInt(handleAck.getInfoId());
                buf.writeByte(handleAck.getResult());
                break;
            case 0x1310:
                PlatformMsgInspectionUserAck ack = JSON.parseObject(info.getData().toJSONString(), PlatformMsgInspectionUserAck.class);
                buf = Unpooled.buffer();
                // Layout: object type, object id (20), source data type, source serial, responder
                // IP (16), responder (16), tel (20), social security number (20), ID card number
                // (50), then the photo.
                buf.writeByte(ack.getObjectType());
                buf.writeBytes(CoderUtil.GBKStringToBytesByLen(ack.getObjectId(), 20));
                buf.writeShort(ack.getSourceDataType());
                buf.writeInt(ack.getSourceMsgSn());
                buf.writeBytes(CoderUtil.GBKStringToBytesByLen(ack.getResponderIpAddress(), 16));
                buf.writeBytes(CoderUtil.GBKStringToBytesByLen(ack.getResponder(), 16));
                buf.writeBytes(CoderUtil.GBKStringToBytesByLen(ack.getResponderTel(), 20));
                buf.writeBytes(CoderUtil.GBKStringToBytesByLen(ack.getSocialSecurityNumber(), 20));
                buf.writeBytes(CoderUtil.GBKStringToBytesByLen(ack.getIdCardNumber(), 50));
                // A null or empty photo writes nothing. The photo has no length prefix of its own,
                // so its size shows only through the outer 4-byte length.
                if (Objects.nonNull(ack.getResponderPhoto()) && ack.getResponderPhoto().length > 0) {
                    buf.writeBytes(ack.getResponderPhoto());
                }
                break;
            case 0x1311:
                PlatformMsgInspectionUserAck userAck = JSON.parseObject(info.getData().toJSONString(), PlatformMsgInspectionUserAck.class);
                buf = Unpooled.buffer();
                // Same layout as 0x1310 up to the responder IP, then the photo directly, without
                // the responder, tel and ID fields.
                buf.writeByte(userAck.getObjectType());
                buf.writeBytes(CoderUtil.GBKStringToBytesByLen(userAck.getObjectId(), 20));
                buf.writeShort(userAck.getSourceDataType());
                buf.writeInt(userAck.getSourceMsgSn());
                buf.writeBytes(CoderUtil.GBKStringToBytesByLen(userAck.getResponderIpAddress(), 16));
                if (Objects.nonNull(userAck.getResponderPhoto()) && userAck.getResponderPhoto().length > 0) {
                    buf.writeBytes(userAck.getResponderPhoto());
                }
                break;
            case 0x1301:
                byte[] infoContentBytes;
                CheckAck checkAck = JSON.parseObject(info.getData().toJSONString(), CheckAck.class);
                buf = Unpooled.buffer();
                // The field order differs from 0x1310: responder and tel come before the object id
                // here.
                buf.writeByte(checkAck.getObjectType());
                buf.writeBytes(CoderUtil.GBKStringToBytesByLen(checkAck.getResponder(), 16));
                buf.writeBytes(CoderUtil.GBKStringToBytesByLen(checkAck.getResponderTel(), 20));
                buf.writeBytes(CoderUtil.GBKStringToBytesByLen(checkAck.getObjectId(), 20));
                buf.writeShort(checkAck.getSourceDataType());
                buf.writeInt(checkAck.getSourceMsgSn());
                infoContentBytes = CoderUtil.GBKStringToBytes(checkAck.getInfoContent());
                // Content is length-prefixed in the same way as in 0x1305.
                buf.writeInt(infoContentBytes.length);
                buf.writeBytes(infoContentBytes);
                break;
            default:
                // buf stays null, which tells toBody to omit the length field.
                break;
        }
        return buf;
    }

    private void setHead(ByteBuf buf, ExchangeDetail detail) {

    }
}
