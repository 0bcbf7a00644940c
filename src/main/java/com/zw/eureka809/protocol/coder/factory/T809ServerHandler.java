/*
 * The last inbound stage of a branch-link channel. Decoded T809 messages go to
 * T809ServerMessageHandler, while exceptions and read-idle timeouts close the channel. When the
 * channel becomes inactive, its remote address is mapped to a platform id, and that platform's
 * branch link is closed in T809Manager.
 */
package com.zw.eureka809.protocol.coder.factory;

import com.zw.common.domain.t809.T809Message;
import com.zw.eureka809.handle.t809.T809ServerMessageHandler;
import com.zw.eureka809.manager.T809Manager;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 从链路
 */

public class T809ServerHandler extends ChannelInboundHandlerAdapter {
    private static final Logger logger = LoggerFactory.getLogger(T809ServerHandler.class);



    private T809Manager t809Manager;
    /**
     * 从链路消息处理
     */
    private T809ServerMessageHandler messageHadler;

    public T809ServerHandler(T809Manager t809Manager, T809ServerMessageHandler messageHadler) {
        this.t809Manager = t809Manager;

        this.messageHadler = messageHadler;
    }


    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {

        // Any object that is not a T809Message makes this cast throw ClassCastException, which
        // Netty routes to exceptionCaught.
        T809Message message = (T809Message) msg;

        // A null message is dropped without calling the handler.
        if(message==null) return;
        messageHadler.handle(ctx,message);
    }


    @Override
    public void exceptionCaught(ChannelHandlerContext context, Throwable cause) throws Exception {
        // A cause whose message carries the remote-host-forcibly-closed text is logged without a
        // stack trace, while every other cause is logged in full. Both paths close the connection.
        if (cause.getMessage() != null && cause.getMessage().contains("远程主机强迫关闭了一个现有的连")) {
            logger.error("T809-从链路-Unexpected exception from downstream, cause={}", cause.getMessage());
            context.close();
            return;
        }
        logger.error("T809-从链路-Unexpected exception from downstream, cause={}", cause.getMessage(), cause);
        context.close();
    }

    /**
     * 连接断开时关闭对应平台的从链路
     */
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {

        String remoteAddress = ctx.channel().remoteAddress().toString();
        // Maps the remote address to the platform id that closeBranch acts on.
        String plateId = t809Manager.getPlateIdByChannel(remoteAddress);
        t809Manager.closeBranch(plateId);
        logger.error("T809从链路[{}|{}]连接断开",remoteAddress,plateId);

    }

    /**
     * 网络空闲状态监听，读空闲时关闭连接
     */
    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent e = (IdleStateEvent) evt;
            // Only reader-idle events close the channel. Writer-idle and all-idle events, and any
            // other user event, are dropped without being passed on.
            if (e.state() == IdleState.READER_IDLE) {
                ctx.channel().close();
                logger.debug("{}---No data was received for a while ,read time out... ...", ctx.channel().remoteAddress());
            }
        }
    }
}
