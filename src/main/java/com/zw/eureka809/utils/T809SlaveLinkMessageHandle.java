/*
 * Handles what the superior platform sends on the slave link. A slave-link login is checked
 * against the platform found by the channel's host and center id, and it is answered. On success
 * the channel is registered and its status is stored and pushed to the web platform. Vehicle
 * messages are serial-checked per platform and data type through a shared static map and then
 * forwarded. A retransmission request also resends the cached frames on the main link.
 */
package com.zw.eureka809.utils;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809MsgHead;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.BranchLogout;
import com.zw.common.domain.t809.body.BranchVehicleInfo;
import com.zw.common.domain.t809.body.LoginAck;
import com.zw.common.utils.MsgUtil;
import com.zw.eureka809.component.SystemCache;
import com.zw.eureka809.fegin.FeginClient;
import com.zw.eureka809.manager.T809Manager;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 从链路: the slave link login and the messages of the superior platform.
 */
@Component
public class T809SlaveLinkMessageHandle {

    private static final Logger logger = LoggerFactory.getLogger(T809SlaveLinkMessageHandle.class);

    /** 0x9002 results: 成功, VERIFY_CODE 错误, 资源紧张 */
    private static final int SUCCESS = 0;
    private static final int VERIFY_CODE_ERROR = 1;
    private static final int RESOURCE_BUSY = 2;

    /** 上级平台补发请求 */
    private static final int RETRAN_REQUEST = 0x9303;

    // key: 平台ID_业务类型 value: 最后收到的流水号
    private static final Map<String, Integer> LAST_MSG_SN_MAP = new ConcurrentHashMap<>();

    @Autowired
    private T809Manager t809Manager;
    @Autowired
    private SystemCache systemCache;
    @Autowired
    private FeginClient feginClient;
    @Autowired
    private MsgUtil msgUtil;

    /**
     * 0x9001: a second slave link or a wrong verify code is answered and closed.
     */
    public synchronized void downConnectReq(T809Message message, Channel channel, Integer centerId) {
        // The method is synchronized, so two logins racing for one platform are checked and
        // registered one after the other.
        String host = MsgUtil.getDomainNameByChannel(channel);
        T809PlatformParam param = t809Manager.getPlatformParamByHostAndCenterId(host, centerId);
        BranchLogout request = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), BranchLogout.class);
        LoginAck ack = new LoginAck();
        ack.setResult(SUCCESS);
        // The status check comes first, so a second link is refused as busy even when its code is
        // also wrong.
        if (!t809Manager.checkSlaveStatus(host, centerId)) {
            ack.setResult(RESOURCE_BUSY);
        } else if (!Objects.equals(param.getVerifyCode(), request.getVerifyCode())) {
            ack.setResult(VERIFY_CODE_ERROR);
        }
        // One 0x9002 frame is built for both outcomes. Only its result field differs.
        T809Message response = msgUtil.getT809Message(0x9002, centerId, ack);
        if (ack.getResult() != SUCCESS) {
            logger.error("{}|{}从链路连接被拒绝:{}", channel.remoteAddress(), centerId, ack.getResult());
            // The CLOSE listener runs after the write completes, so the peer can still read the
            // refusal before the channel goes.
            channel.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
            return;
        }
        // The channel is registered first. The answer then travels through the manager by platform
        // id, not directly on the channel.
        t809Manager.setBranchChannel(channel, centerId);
        // Status 1 is set on the cached param and through updateBranchStatus, keeping both in
        // step.
        param.setBranchStatus(1);
        t809Manager.updateBranchStatus(param.getId(), 1);
        t809Manager.sendToBranchByPlateId(response, param.getId());
        feginClient.sendMessage(msgUtil.getT809ToPlateStatusMsg(param.getId()));
    }

    /**
     * Remembers the last serial per platform and data type and logs a gap.
     */
    public void checkLoseMsgSn(T809PlatformParam param, Integer dataType, T809MsgHead head) {
        // put returns the previous serial, so reading and recording happen in one call. The key is
        // id_dataType, for example "t5_37378" for platform t5 and 0x9202.
        Integer last = LAST_MSG_SN_MAP.put(param.getId() + "_" + dataType, head.getMsgSN());
        // For example, last 41 and now 42 passes, while 41 then 44 logs a gap. A lower or repeated
        // serial also logs, and the new value is still stored. The first message of a key only
        // records.
        if (last != null && head.getMsgSN() != last + 1) {
            logger.warn("[{}|{}]{}流水号不连续:上次{},本次{}", param.getId(), param.getCenterId(),
                    String.format("0x%04X", dataType), last, head.getMsgSN());
        }
    }

    /**
     * 0x9300; a 0x9303 request resends the stored frames of its range on the main link.
     */
    public void downPltformMsg(T809Message message, T809PlatformParam param) {
        // Every 0x9300 is first checked and pushed like any vehicle message. Only the
        // retransmission type continues past this point.
        BranchVehicleInfo info = downExgMsg(message, param);
        if (info.getDataType() != RETRAN_REQUEST) {
            return;
        }
        // 补发数据类型 2, 数量 1, 起始流水号 4, 结束流水号 4, 时间 8
        ByteBuf data = Unpooled.wrappedBuffer(info.getData());
        // This is the data type of the frames being asked for, not 0x9303. It forms part of the
        // cache key.
        int dataType = data.readUnsignedShort();
        // The one-byte count is skipped, because only the range bounds decide what is resent.
        data.skipBytes(1);
        int startSerial = data.readInt();
        int endSerial = data.readInt();
        // The range is inclusive: start 19 and end 21 look up 19, 20 and 21. An end below the
        // start sends nothing.
        for (int msgSn = startSerial; msgSn <= endSerial; msgSn++) {
            byte[] bytes = systemCache.getPlateDataTypeMsgSn(param.getId(), dataType, msgSn);
            // Serials that are not in the cache are passed over without a log.
            if (bytes != null) {
                t809Manager.sendToMainByPlateId(bytes, param.getId());
            }
        }
    }

    /**
     * 0x9500
     */
    public void downCtrlMsg(T809Message message, T809PlatformParam param) {
        // Takes the same path as the other vehicle messages. The returned body is not used.
        downExgMsg(message, param);
    }

    /**
     * 0x9200 and the other vehicle messages: the serial is checked by the body's data type and the
     * message goes to the web platform.
     */
    public BranchVehicleInfo downExgMsg(T809Message message, T809PlatformParam param) {
        // The cast requires the decoder to have produced a BranchVehicleInfo for this message id.
        BranchVehicleInfo info = (BranchVehicleInfo) message.getMsgBody();
        checkLoseMsgSn(param, info.getDataType(), message.getMsgHead());
        // The serial check only logs, so a gap never holds back the push.
        feginClient.sendMessage(msgUtil.getToPlateMsg(message, param.getId()));
        return info;
    }
}
