/*
 * Turns one framed inbound T809 packet into a T809Message. It logs the frame in hex, skips the
 * start byte, parses the header and finds the peer platform's settings. It then checks the frame,
 * decrypts the body bytes when the header asks for it, and hands them to a body decoder chosen by
 * message id. The platform's protocol type picks the 2019 body table or the default one, and the
 * same parameters object goes to every body decoder that takes it. An unknown platform, an invalid
 * frame or any exception yields null, and the input buffer and the body copy are released before
 * returning.
 */
package com.zw.eureka809.protocol.coder.factory;

import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809MsgBody;
import com.zw.common.domain.t809.T809MsgHead;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.utils.ConverUtil;
import com.zw.common.utils.MsgUtil;
import com.zw.common.utils.T809ConstantUtil;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.decode.T809DeCodeBody;
import com.zw.eureka809.protocol.coder.decode.T809DeCodeHead;
import com.zw.eureka809.protocol.coder.decode.body.DeBranchBreak;
import com.zw.eureka809.protocol.coder.decode.body.DeBranchConnection;
import com.zw.eureka809.protocol.coder.decode.body.DeBranchDisconnectInformBreak;
import com.zw.eureka809.protocol.coder.decode.body.DeBranchLogout;
import com.zw.eureka809.protocol.coder.decode.body.DeBranchVehicleInfo;
import com.zw.eureka809.protocol.coder.decode.body.DeExchange;
import com.zw.eureka809.protocol.coder.decode.body.DeLoginAck;
import com.zw.eureka809.protocol.coder.decode.body.DeMainClose;
import com.zw.eureka809.protocol.v2019.decode.body.DeBranchVehicleInfo19;
import com.zw.eureka809.protocol.v2019.decode.body.DeDownManageMsgReq;
import com.zw.eureka809.protocol.v2019.decode.body.DeDownManageMsgSnInform;
import com.zw.eureka809.protocol.v2019.decode.body.DeDownWarnMsg;
import com.zw.eureka809.protocol.v2019.decode.body.DeExchange19;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.EmptyByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.util.ReferenceCountUtil;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 解码
 */
public class T809DataDecoder extends T809BufferDecoder {

    /**
     * Resolves platform parameters, either from the channel address or from the host name plus the
     * center id.
     */
    private T809Manager t809Manager;

    /**
     * In this class it is only passed to the header parser.
     */
    protected Integer version;

    /**
     * A value of 1 labels log lines as the main link and any other value as the branch link; here
     * it is only used for log text.
     */
    protected Integer linkType;

    public T809DataDecoder(T809Manager t809Manager, Integer linkType, Integer version) {
        this.t809Manager = t809Manager;
        this.linkType = linkType;
        this.version = version;
    }

    private Logger log = LoggerFactory.getLogger(T809DataDecoder.class);


    /**
     * Returns null instead of throwing on every failure. The finally block releases in on every
     * path, including the early returns, so the caller must not release it a second time.
     */
    @Override
    protected Object decode(ByteBuf in, Channel channel) {
        String hex = "";
        ByteBuf buf = null;
        try {
            if (in == null || in instanceof EmptyByteBuf || in.readableBytes() < 0) {
                return null;
            }

            // The hex is taken before any byte is read, so error logs show the whole frame.
            hex = ConverUtil.getHexBuf(in);
            String remoteAddress = channel.remoteAddress().toString();
            String logMsg = (linkType == 1 ? "主链路" : "从链路");
            // 跳过起始标识
            in.readByte();
            // Parses the header from the current reader index, which is now just past the start
            // byte.
            T809DeCodeHead deCodeHead = new T809DeCodeHead(in, version);
            Integer centerId = deCodeHead.getMsgHead().getMsgGNSSCenterId();
            Integer msgId = deCodeHead.getMsgHead().getMsgID();

            log.info("[{}|{}|{}]-{}-Decode:{}", remoteAddress, centerId, String.format("%04X", msgId), logMsg, hex);

            T809PlatformParam param = null;
            // centerId 无效时按通道获取对接平台信息
            if (centerId < 1) {
                // The channel's remote address maps to a plate id, and that plate id's parameters
                // are then loaded.
                String plateId = t809Manager.getPlateIdByChannel(remoteAddress);
                param = t809Manager.getT809PlatformParamByPlateId(plateId);
            } else {
                // Otherwise the lookup key is the channel's host name together with the center id
                // from the header.
                String host = MsgUtil.getDomainNameByChannel(channel);
                param = t809Manager.getPlatformParamByHostAndCenterId(host, centerId);
            }
            // Without platform settings the frame can be neither validated nor decrypted, so the
            // connection is closed.
            if (Objects.isNull(param)) {
                log.error("[{}]{}Decode:[{}]未获取到809转发平台信息!请检查是否正常", remoteAddress, logMsg, centerId, String.format("%04X", msgId));
                channel.close();
                return null;
            }
            // The validity check depends on the protocol type, so it can only run once the
            // platform is known. A failed check drops the frame but keeps the connection open.
            if (!deCodeHead.isValidity(param.getProtocolType())) {
                log.info("[{}]{}校验码Decode:{}|数据长度有误", remoteAddress, logMsg, hex);
                return null;
            }
            // A center id below 1 is replaced by the configured one, so later handlers see a real
            // id.
            deCodeHead.getMsgHead().setMsgGNSSCenterId(centerId < 1 ? param.getCenterId() : centerId);
            // 仅包含msgBody byte数据
            buf = Unpooled.buffer(in.readableBytes() - 3);
            // The last three readable bytes are left unread and kept out of the body. For example,
            // 50 bytes left after the header give a 47-byte body. With fewer than three bytes
            // left, the sizes go negative and the allocation throws into the catch block.
            byte[] bytes = new byte[in.readableBytes() - 3];
            in.readBytes(bytes);
            // With encrypt flag 0x01, the bytes are replaced by what encryptm returns for the
            // header key and the platform parameters. An empty result is not logged.
            if (deCodeHead.getMsgHead().getEncryptFlag() == 0x01) {
                bytes = encryptm(deCodeHead.getMsgHead().getEncryptKey(), bytes, bytes.length, param);
                if (bytes.length > 0) {
                    log.info("[{}|{}|{}]-{}DecodeEncrypt:{}", remoteAddress, centerId, String.format("%04X", msgId), logMsg
                            , ConverUtil.getHexBytes(bytes));
                }
            }
            buf.writeBytes(bytes);

            T809Message msg = new T809Message();
            T809MsgHead head = deCodeHead.getMsgHead();
            head.setServerIp(param.getIp());
            T809MsgBody body = null;
            // The body table is picked by the platform's protocol type, not by the version field.
            if (T809ConstantUtil.get2019ProtocolType(param.getProtocolType())) {
                //2019协议解码
                body = getP2019BodyById(msgId, buf, param);
            } else {
                body = getDefaultBodyById(msgId, buf, param);
            }
            msg.setMsgHead(head);
            msg.setMsgBody(body);
            // A message id with no body decoder still yields a message, with a null body.
            return msg;
        } catch (Exception ex) {
            // Buffer index errors are logged without a stack trace. Any other exception is logged
            // in full and also ends in null.
            if (Objects.nonNull(ex.getMessage()) &&
                    (ex.getMessage().contains("readerIndex") || ex.getMessage().contains("writerIndex"))) {
                log.error("解码异常:{}:{}", hex, ex.getMessage());
                return null;
            }
            log.error("解码异常:{}:{}", hex, ex.getMessage(), ex);
        } finally {
            // buf is a private copy released once decoding ends, so body decoders must not keep
            // a reference to it.
            ReferenceCountUtil.release(buf);
            ReferenceCountUtil.release(in);
        }
        return null;
    }

    /**
     * Maps message ids to the pre-2019 body decoders. Each decoder reads from in and exposes its
     * result through getMsgBody, and unlisted ids return null. For example, 0x9C00 decodes as
     * vehicle info here but has no entry in the 2019 table.
     */
    private T809MsgBody getDefaultBodyById(int msgId, ByteBuf in, T809PlatformParam platformParam) {
        T809DeCodeBody body = null;
        switch (msgId) {
            case 0x1002:
                body = new DeLoginAck(in);
                break;
            case 0x9001:
                body = new DeBranchConnection(in);
                break;
            case 0x9003:
                body = new DeBranchLogout(in);
                break;
            case 0x9007:
                // 下级平台主动断开，上级主动连接时则作为本级的退出请求信息
                body = new DeBranchDisconnectInformBreak(in, platformParam);
                break;
            case 0x9008:
                body = new DeMainClose(in);
                break;
            case 0x9101:
                body = new DeBranchBreak(in, platformParam);
                break;
            // These nine ids share one vehicle-info decoder, which also receives the platform
            // parameters.
            case 0x9200:
            case 0x9400:
            case 0x9500:
            case 0x9600:
            case 0x9800:
            case 0x9900:
            case 0x9A00:
            case 0x9B00:
            case 0x9C00:
                body = new DeBranchVehicleInfo(in, platformParam);
                break;
            case 0x9300:
                body = new DeExchange(in, platformParam);
                break;
            default:
                break;
        }
        if (body == null) {
            return null;
        }
        return body.getMsgBody();
    }


    /**
     * Follows the same contract as getDefaultBodyById, for 2019 protocol types. It adds 0x9102 and
     * 0x9103 and sends 0x9400 to the warning decoder instead of vehicle info. 0x9C00 returns null
     * here, and 0x9300 decodes without platform parameters.
     */
    private T809MsgBody getP2019BodyById(int msgId, ByteBuf in, T809PlatformParam platformParam) {
        T809DeCodeBody body = null;
        switch (msgId) {
            case 0x1002:
                body = new DeLoginAck(in);
                break;
            case 0x9001:
                body = new DeBranchConnection(in);
                break;
            case 0x9003:
                body = new DeBranchLogout(in);
                break;
            case 0x9007:
                // 下级平台主动断开，上级主动连接时则作为本级的退出请求信息
                body = new DeBranchDisconnectInformBreak(in, platformParam);
                break;
            case 0x9008:
                body = new DeMainClose(in);
                break;
            case 0x9101:
                body = new DeBranchBreak(in, platformParam);
                break;
            case 0x9102:
                body = new DeDownManageMsgReq(in);
                break;
            case 0x9103:
                body = new DeDownManageMsgSnInform(in);
                break;
            case 0x9200:
            case 0x9500:
            case 0x9600:
            case 0x9800:
            case 0x9900:
            case 0x9A00:
            case 0x9B00:
                body = new DeBranchVehicleInfo19(in, platformParam);
                break;
            case 0x9300:
                body = new DeExchange19(in);
                break;
            case 0x9400:
                body = new DeDownWarnMsg(in, platformParam);
                break;
            default:
                break;
        }
        if (body == null) {
            return null;
        }
        return body.getMsgBody();
    }

}
