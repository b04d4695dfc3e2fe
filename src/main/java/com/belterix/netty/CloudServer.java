/*
 * Runs a Netty TCP server on Constants.NETTY_PORT, where each accepted connection exchanges UTF-8
 * strings with its own CloudServerHandler. start() builds the event loops and blocks until the
 * port is bound. stop() shuts both loops down and needs start() to have run first.
 */
package com.belterix.netty;

import com.belterix.Constants;
import com.belterix.utils.ServerLog;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.util.CharsetUtil;

/**
 * TCP课堂服务器，由Spring上下文启动和停止
 */
public class CloudServer
{
	private EventLoopGroup bossGroup;
	private EventLoopGroup workerGroup;

	public void start() throws InterruptedException
	{
		// One boss thread accepts connections, and the worker group, at Netty's default size, runs
		// the I/O of all accepted channels.
		bossGroup = new NioEventLoopGroup(1);
		workerGroup = new NioEventLoopGroup();
		new ServerBootstrap().group(bossGroup, workerGroup).channel(NioServerSocketChannel.class).childHandler(new ChannelInitializer<SocketChannel>()
		{
			@Override
			protected void initChannel(SocketChannel ch)
			{
				// StringDecoder does no framing, so one read may hold part of a message or
				// several; the tests show messages ended by ":endTag" being split and joined
				// across reads. A new handler per channel keeps any handler state per connection.
				ch.pipeline().addLast(new StringDecoder(CharsetUtil.UTF_8), new StringEncoder(CharsetUtil.UTF_8), new CloudServerHandler());
			}
		}).bind(Constants.NETTY_PORT).sync();
		// Reached only after sync() has confirmed the bind, since sync() rethrows a failed bind.
		ServerLog.info("TCP服务器已启动，端口：" + Constants.NETTY_PORT, true);
	}

	public void stop()
	{
		// shutdownGracefully returns at once without waiting for the loops to finish.
		bossGroup.shutdownGracefully();
		workerGroup.shutdownGracefully();
	}
}
