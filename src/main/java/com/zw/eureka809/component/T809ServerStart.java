/*
 * Binds the slave link servers once the Spring context has started, using the two ports from
 * SlaveConfig. Each port passes its version constant to the decoder, which then reads that head
 * layout. Every accepted connection gets a fresh pipeline: the encoder, the decoder, a reader-idle
 * detector, then T809ServerHandler, which hands decoded messages to T809ServerMessageHandler. Both
 * ports share the same boss and worker groups, which are shut down when the bean is destroyed.
 */
package com.zw.eureka809.component;

import com.zw.eureka809.config.SlaveConfig;
import com.zw.eureka809.handle.t809.T809ServerMessageHandler;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.factory.T809DataDecoder;
import com.zw.eureka809.protocol.coder.factory.T809DataEncoder;
import com.zw.eureka809.protocol.coder.factory.T809ServerHandler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

/**
 * Binds the slave link servers that the superior platforms connect to: one port per protocol
 * version, as the head layouts differ.
 */
@Component
public class T809ServerStart implements ApplicationRunner {

    private static final Logger log = LoggerFactory.getLogger(T809ServerStart.class);

    /** protocol types whose head layout each port decodes: 2011/2013 and 2019 */
    private static final int VERSION_2013 = 0;
    /**
     * 100 is one of the protocol types T809ConstantUtil treats as 2019; 0 is not, so it falls to
     * the 2011/2013 layout.
     */
    private static final int VERSION_2019 = 100;

    /** seconds without a message before a slave link is closed */
    private static final int READER_IDLE = 180;

    /**
     * One boss thread accepts on both ports; the worker group runs all the child channels.
     */
    private final EventLoopGroup bossGroup = new NioEventLoopGroup(1);
    private final EventLoopGroup workerGroup = new NioEventLoopGroup();

    @Autowired
    private T809Manager t809Manager;
    @Autowired
    private SystemCache systemCache;
    @Autowired
    private T809ServerMessageHandler serverMessageHandler;
    @Autowired
    private SlaveConfig slaveConfig;

    /**
     * Ports are bound in order: if the first bind throws, the runner stops and the second port is
     * never bound.
     */
    @Override
    public void run(ApplicationArguments args) throws Exception {
        bind(slaveConfig.getPort2013(), VERSION_2013);
        bind(slaveConfig.getPort2019(), VERSION_2019);
    }

    /**
     * sync waits for the bind and rethrows its failure, so the log line only follows a port that
     * is bound.
     */
    private void bind(int port, int version) throws InterruptedException {
        new ServerBootstrap().group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel channel) {
                        // Handlers are created for each channel, so no handler state is shared
                        // between links. The encoder sits at the head so writes made by later
                        // handlers pass through it. IdleStateHandler only raises the reader-idle
                        // event; the handler after it acts on that event.
                        channel.pipeline().addLast(new T809DataEncoder(t809Manager, 2, systemCache))
                                .addLast(new T809DataDecoder(t809Manager, 2, version))
                                .addLast(new IdleStateHandler(READER_IDLE, 0, 0))
                                .addLast(new T809ServerHandler(t809Manager, serverMessageHandler));
                    }
                }).bind(port).sync();
        log.info("T809从链路服务端口{}已启动", port);
    }

    /**
     * shutdownGracefully returns at once; the groups close their channels in the background.
     */
    @PreDestroy
    public void stop() {
        bossGroup.shutdownGracefully();
        workerGroup.shutdownGracefully();
    }
}
