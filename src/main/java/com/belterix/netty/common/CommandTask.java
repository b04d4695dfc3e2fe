/*
 * Runnable that, when run, writes its stored message to its stored channel and skips blank
 * messages.
 */
package com.belterix.netty.common;

import io.netty.channel.Channel;

import org.apache.commons.lang3.StringUtils;

public class CommandTask implements Runnable
{
	private Channel taskChannel;
	private String messageStr;
	
	public CommandTask(Channel channel, String message)
	{
		this.taskChannel = channel;
		this.messageStr = message;
	}

	@Override
	public void run()
	{
		if (StringUtils.isNotBlank(messageStr))
		{
			taskChannel.writeAndFlush(messageStr);
		}
	}

}
