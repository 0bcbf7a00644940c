package com.zw.common.utils;

import com.zw.common.domain.message.Message;
import com.zw.common.domain.message.MsgDesc;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809MsgHead;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;

import org.springframework.stereotype.Component;

/**
 * Builds the T809 messages the service sends and the messages it pushes to the web platform.
 */
@Component
public class MsgUtil {

    /**
     * The remote IP of a channel.
     */
    public static String getDomainNameByChannel(Channel channel) {
        return ((InetSocketAddress) channel.remoteAddress()).getAddress().getHostAddress();
    }

    public T809Message getT809Message(int msgId, Integer centerId) {
        return getT809Message(msgId, centerId, null);
    }

    /**
     * Without a center id the encoder finds the platform by the channel.
     */
    public T809Message getT809Message(int msgId, Object body) {
        return getT809Message(msgId, 0, body);
    }

    public T809Message getT809Message(int msgId, Integer centerId, Object body) {
        T809MsgHead head = new T809MsgHead();
        head.setMsgID(msgId);
        head.setMsgGNSSCenterId(centerId);
        T809Message message = new T809Message();
        message.setMsgHead(head);
        message.setMsgBody(body);
        return message;
    }

    /**
     * A message of the platform for the web platform.
     */
    public Message getToPlateMsg(Object message, String plateId) {
        MsgDesc desc = new MsgDesc();
        desc.setT809PlatId(plateId);
        Message result = new Message();
        result.setDesc(desc);
        result.setData(message);
        return result;
    }

    /**
     * A link status change of the platform; the web platform reads the statuses from the table.
     */
    public Message getT809ToPlateStatusMsg(String plateId) {
        return getToPlateMsg(null, plateId);
    }
}
