/*
 * Netty inbound handler for one platform's main-link client channel. On connect it records the
 * channel under the platform id and starts the login. Decoded T809Message objects go to
 * T809ClientMessageHandler, and idle events send a heartbeat with the centre id. On close it
 * reports status 6 only while this channel is still the platform's main client, and exceptions
 * close the channel. Both setters must run before the channel becomes active, because the
 * callbacks use the fields they set.
 */
package com.zw.eureka809.protocol.coder.factory;

import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatForm;
import com.zw.eureka809.cache.MainLinkHandler;
import com.zw.eureka809.common.ApplicationEntity;
import com.zw.eureka809.handle.t809.T809ClientMessageHandler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleStateEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 主链路: logs in when connected, sends the heartbeat when idle, marks the link lost when closed.
 */
public class T809ClientHandler extends ChannelInboundHandlerAdapter {

    private static final Logger logger = LoggerFactory.getLogger(T809ClientHandler.class);

    /** 主链路断开 */
    private static final int MAIN_LINK_LOST = 6;

    private ApplicationEntity t809ServerEntity;

    private T809ClientMessageHandler clientMessageHandler;

    private MainLinkHandler mainLinkHandler;

    /**
     * Returns this so the setters can be chained.
     */
    public T809ClientHandler setT809ServerEntity(ApplicationEntity t809ServerEntity) {
        this.t809ServerEntity = t809ServerEntity;
        return this;
    }

    /**
     * Both collaborators are set together because channelActive uses both of them.
     */
    public T809ClientHandler setClientMessageHandler(T809ClientMessageHandler clientMessageHandler, MainLinkHandler mainLinkHandler) {
        this.clientMessageHandler = clientMessageHandler;
        this.mainLinkHandler = mainLinkHandler;
        return this;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        // The channel is recorded for the platform before the login is sent on it.
        clientMessageHandler.getT809Manager().setPlateChannel(ctx.channel(), t809ServerEntity.getPlateId());
        mainLinkHandler.login(ctx.channel(), t809ServerEntity);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // Any message that is not a T809Message throws ClassCastException here, which Netty routes
        // to exceptionCaught.
        clientMessageHandler.handle(ctx, (T809Message) msg);
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
        if (evt instanceof IdleStateEvent) {
            // Any IdleStateEvent, reader or writer idle alike, sends a heartbeat; other events are
            // neither handled nor passed further down the pipeline.
            mainLinkHandler.heart(ctx.channel(), t809ServerEntity.getCenterId());
        }
    }

    /**
     * Only the platform's current main link marks the platform; a channel already dropped by a
     * refused login or a newer link does not.
     */
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        String plateId = t809ServerEntity.getPlateId();
        logger.error("T809主链路[{}|{}]连接断开", ctx.channel().remoteAddress(), plateId);
        T809PlatForm platForm = clientMessageHandler.getT809Manager().getT809PlatFormByPlatId(plateId);
        // Reference comparison: if the platform's main client is another channel, or no platform
        // is found, nothing is marked.
        if (platForm != null && platForm.getMainClient() == ctx.channel()) {
            mainLinkHandler.mainFailStatus(plateId, MAIN_LINK_LOST);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        logger.error("T809-主链路-Unexpected exception, cause={}", cause.getMessage());
        // Closing leads to channelInactive, which then decides whether the link is marked lost.
        ctx.close();
    }
}
