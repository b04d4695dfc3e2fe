/*
 * Receives text from client connections, collects it in a per-host buffer until the ":endTag"
 * delimiter appears, and passes each complete command to ChannelUtils.doAction. When a connection
 * becomes active, its channel is registered with ChannelManager. When it goes inactive or raises
 * an exception, the channel is removed from ChannelManager and UserManager, and a teacher's cached
 * channel is cleared. Buffers are keyed by the remote host string, so two connections from the
 * same host append to one shared buffer.
 */
package com.belterix.netty;

import com.belterix.netty.common.ChannelManager;
import com.belterix.netty.common.ChannelUtils;
import com.belterix.netty.common.UserManager;
import com.belterix.netty.model.RoleType;
import com.belterix.netty.model.User;
import com.belterix.utils.ServerLog;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.util.ReferenceCountUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * 服务端处理器
 */
public class CloudServerHandler extends SimpleChannelInboundHandler<String>
{
	// 解决分包粘包的缓存
	private Map<String, StringBuffer> chanelBufferMap = new ConcurrentHashMap<String, StringBuffer>(0);

	/**
	 * Left empty because channelRead is overridden without calling super, so
	 * SimpleChannelInboundHandler never dispatches to this method.
	 */
	@Override
	protected void channelRead0(ChannelHandlerContext ctx, String msg) throws Exception
	{

	}

	/**
	 * Accumulates fragments until at least one ":endTag" is present, then processes every complete
	 * command and keeps only the trailing partial text. For example, a buffer of
	 * "A:endTagB:endTagC" dispatches "A:endTag" and "B:endTag", and "C" becomes the new buffer.
	 */
	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception
	{
		ServerLog.info("接收指令：" + msg.toString());

		String host = ChannelUtils.getRemoteAddressHost(ctx.channel());

		// The first fragment from a host creates its buffer, and later fragments are appended
		// until a delimiter arrives.
		if (chanelBufferMap.containsKey(host))
		{
			chanelBufferMap.get(host).append(msg.toString());
		}
		else
		{
			StringBuffer sb = new StringBuffer(msg.toString());
			chanelBufferMap.put(host, sb);
		}

		// The whole accumulated buffer is checked, because the delimiter may be split across two
		// reads.
		if (chanelBufferMap.get(host).toString().contains(":endTag"))
		{
			String messageStr = chanelBufferMap.get(host).toString();
			String lastMsg = doAction(ctx, messageStr);

			// The entry is dropped before any remainder is stored, so a blank remainder leaves no
			// buffer behind for the host.
			chanelBufferMap.remove(host);
			if (StringUtils.isNotBlank(lastMsg))
			{
				StringBuffer sbuff = new StringBuffer(lastMsg);
				chanelBufferMap.put(host, sbuff);
			}
		}

		// 释放内存空间
		ReferenceCountUtil.release(msg);

	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception
	{
		super.channelActive(ctx);

		// Registration is keyed by remote host (see ChannelManager.addHostChannel), which later
		// routing uses to find this channel.
		ChannelManager.getInstance().addHostChannel(ctx.channel());

	}

	@Override
	public void handlerAdded(ChannelHandlerContext ctx) throws Exception
	{
		super.handlerAdded(ctx);

	}

	@Override
	public void handlerRemoved(ChannelHandlerContext ctx) throws Exception
	{
		super.handlerRemoved(ctx);

	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception
	{
		super.channelInactive(ctx);
		// Runs before removeUser, because removeHostChannel reads the host's User from UserManager
		// to clear a teacher's cached channel.
		ChannelManager.getInstance().removeHostChannel(ctx.channel());
		User removeUser = UserManager.getInstance().removeUser(ctx.channel());
		if (removeUser != null && StringUtils.isNotBlank(removeUser.getHost()))
		{
			ServerLog.error("channelInactive:" + removeUser.getHost());
			// sendUserOffInfos only acts for students, telling the student's teacher that the
			// student went offline.
			ChannelUtils.sendUserOffInfos(removeUser);
		}
		if (removeUser != null && removeUser.getRoleType() == RoleType.TEACHER)
		{
			ChannelManager.getInstance().removeTeacherChannelMap(removeUser.getTeacherId());
		}
	}

	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) throws Exception
	{
		super.channelReadComplete(ctx);

	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception
	{
		super.exceptionCaught(ctx, cause);
		ServerLog.error("exceptionCaught!");
		// Performs the same cleanup as channelInactive, but sends no offline notice to a teacher.
		ChannelManager.getInstance().removeHostChannel(ctx.channel());
		
		User removeUser = UserManager.getInstance().removeUser(ctx.channel());
		if (removeUser != null && StringUtils.isNotBlank(removeUser.getHost()))
		{
			ServerLog.error("exceptionCaught:" + removeUser.getHost());
		}
		if (removeUser != null && removeUser.getRoleType() == RoleType.TEACHER)
		{
			ChannelManager.getInstance().removeTeacherChannelMap(removeUser.getTeacherId());
		}
	}

	@Override
	public void channelRegistered(ChannelHandlerContext ctx) throws Exception
	{
		super.channelRegistered(ctx);

	}

	/**
	 * Splits off the first command, including its delimiter, dispatches it, and recurses while the
	 * remainder still holds a delimiter. For example, "X:endTagY:endTag" dispatches "X:endTag",
	 * recurses on "Y:endTag", and finally returns "".
	 */
	public String doAction(ChannelHandlerContext ctx, String messageStr)
	{
		// 7 = ":endTag".length()
		String commond = messageStr.substring(0, messageStr.indexOf(":endTag") + 7);
		ChannelUtils.doAction(ctx.channel(), commond);

		String remaining = messageStr.substring(messageStr.indexOf(":endTag") + 7);
		// A remainder without a delimiter is an incomplete command and is returned so the caller
		// can keep buffering it.
		if (StringUtils.isNotBlank(remaining) && remaining.contains(":endTag"))
		{
			return doAction(ctx, remaining);
		}
		else
		{
			return remaining;
		}

	}

}
