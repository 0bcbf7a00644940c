/*
 * Opens outbound TCP connections for Netty clients and gives the caller the pending connect
 * future. Each client shares one static event loop group, whatever the number of instances, and
 * the caller's initializer builds its pipeline.
 */
package com.zw.common.executor;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connects Netty clients on one shared event loop group.
 */
public class TCPClientExecutor {

    private static final Logger log = LoggerFactory.getLogger(TCPClientExecutor.class);

    /**
     * Static, so every TCPClientExecutor instance runs its channels on the same threads.
     */
    private static final EventLoopGroup GROUP = new NioEventLoopGroup();

    /**
     * Returns the future at once, before the connect completes; callers attach their own listeners
     * to use the channel. A failure is only logged here and is not retried.
     */
    public ChannelFuture start(String host, int port, ChannelInitializer<?> initializer, String name) {
        // A connect attempt fails after 10 s. TCP_NODELAY turns off Nagle, so short protocol
        // messages are sent without delay.
        Bootstrap bootstrap = new Bootstrap().group(GROUP).channel(NioSocketChannel.class)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10000)
                .option(ChannelOption.TCP_NODELAY, true)
                .handler(initializer);
        return bootstrap.connect(host, port).addListener((ChannelFuture future) -> {
            if (!future.isSuccess()) {
                // The name labels the log line, so a failed client can be told apart from the
                // others.
                log.error("{}连接[{}:{}]失败:{}", name, host, port, future.cause().getMessage());
            }
        });
    }
}
