/*
 * Handles what arrives on main links, where this service is the client. It finds the platform by
 * the channel's remote IP and the message's center id, then acts on the message id. A 0x1002
 * answer with result 0 records the login and verify code, calls systemCache.getMsgSnsByplateId,
 * pushes a status change to the web platform and calls openT809KafkaThread; any other result
 * stores the failure status and closes the channel. A 0x1004 closes the channel; every other id is
 * ignored.
 */
package com.zw.eureka809.handle.t809;

import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.LoginAck;
import com.zw.common.utils.MsgUtil;
import com.zw.eureka809.cache.MainLinkHandler;
import com.zw.eureka809.component.SystemCache;
import com.zw.eureka809.fegin.FeginClient;
import com.zw.eureka809.manager.T809Manager;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import lombok.Getter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Handles what the superior platform answers on the main link.
 */
@Component
public class T809ClientMessageHandler {

    private static final Logger logger = LoggerFactory.getLogger(T809ClientMessageHandler.class);

    /** 登录失败 */
    private static final int LOGIN_FAILED = 3;

    @Getter
    @Autowired
    private T809Manager t809Manager;
    @Autowired
    private MainLinkHandler mainLinkHandler;
    @Autowired
    private SystemCache systemCache;
    @Autowired
    private FeginClient feginClient;
    @Autowired
    private MsgUtil msgUtil;

    /**
     * Runs on the channel's I/O thread. Any exception is logged and swallowed, so the channel
     * stays open after a bad message.
     */
    public void handle(ChannelHandlerContext ctx, T809Message message) {
        Channel channel = ctx.channel();
        int centerId = message.getMsgHead().getMsgGNSSCenterId();
        try {
            // getDomainNameByChannel casts the remote address to InetSocketAddress; if that fails,
            // the exception is caught below.
            T809PlatformParam param = t809Manager.getPlatformParamByHostAndCenterId(MsgUtil.getDomainNameByChannel(channel), centerId);
            // If no configured platform matches, the message is dropped and the channel is left
            // open.
            if (param == null) {
                logger.error("{}|{}主链路未找到对应的平台绑定信息", channel.remoteAddress(), centerId);
                return;
            }
            String plateId = param.getId();
            switch (message.getMsgHead().getMsgID()) {
                case 0x1002:
                    LoginAck ack = (LoginAck) message.getMsgBody();
                    // result is boxed: a null result, or a body of another class, throws into the
                    // catch below.
                    if (ack.getResult() == 0) {
                        t809Manager.loginSuccess(plateId, channel, ack.getVerifyCode());
                        systemCache.getMsgSnsByplateId(plateId);
                        feginClient.sendMessage(msgUtil.getT809ToPlateStatusMsg(plateId));
                        t809Manager.openT809KafkaThread(plateId, centerId, true);
                    } else {
                        logger.error("{}|{}主链路登录失败:{}", channel.remoteAddress(), centerId, ack.getResult());
                        // The failure status is stored before the close, so the recorded cause is
                        // the login failure.
                        mainLinkHandler.mainFailStatus(plateId, LOGIN_FAILED);
                        channel.close();
                    }
                    break;
                case 0x1004:
                    channel.close();
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            // The exception is passed as the last argument, so its stack trace is logged as well.
            logger.error("{}|{}主链路消息异常:{}", channel.remoteAddress(), message.getMsgHead().getMsgIdHex(), ex.getMessage(), ex);
        }
    }
}
