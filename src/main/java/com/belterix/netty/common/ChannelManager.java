/*
 * Process-wide singleton that tracks live connections in three structures: a map from remote host
 * to channel, a global ChannelGroup of all channels, and a lazily filled cache from teacher id to
 * channel. The add and remove methods are synchronized, while getTeacherChannel is not. On a cache
 * miss, the teacher cache is rebuilt from UserManager's users and the host map. Entries are
 * cleared when a connection is removed.
 */
package com.belterix.netty.common;

import com.belterix.netty.model.RoleType;
import com.belterix.netty.model.User;
import com.belterix.utils.ServerLog;

import io.netty.channel.Channel;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public class ChannelManager
{
	/**
	 * 所有连接到服务器的客户端，GlobalEventExecutor.INSTANCE代表全局的事件执行器。
	 */
	public static ChannelGroup allChannels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);

	/**
	 * Keyed by host only, so a second connection from the same host replaces the first one's
	 * entry.
	 */
	private Map<String, Channel> hostChannelMap = new ConcurrentHashMap<String, Channel>(0);
	private static ChannelManager channelManager;
	/**
	 * A cache filled by getTeacherChannel and emptied by removeTeacherChannelMap, so it lags
	 * behind the host map until the next lookup.
	 */
	private Map<String, Channel> teacherChannelMap = new ConcurrentHashMap<String, Channel>(0);

	private ChannelManager()
	{

	}

	/**
	 * Lazily creates the single instance, and synchronization keeps concurrent first calls from
	 * creating two.
	 */
	public static synchronized ChannelManager getInstance()
	{
		if (channelManager == null)
		{
			channelManager = new ChannelManager();
		}
		return channelManager;
	}

	public synchronized Map<String, Channel> getHostChannelMap()
	{
		if (hostChannelMap == null)
		{
			hostChannelMap = new ConcurrentHashMap<String, Channel>(0);
		}
		return hostChannelMap;
	}

	/**
	 * Adds the channel both to the host map, which is used for routing by host, and to the global
	 * group, which holds every connected client.
	 */
	public synchronized void addHostChannel(Channel channel)
	{
		String host = ChannelUtils.getRemoteAddressHost(channel);
		ServerLog.info("加入服务端：host=" + host);
		getHostChannelMap().put(host, channel);

		if (!allChannels.contains(channel))
		{
			allChannels.add(channel);
		}

	}

	public synchronized void removeHostChannel(Channel channel)
	{
		String host = ChannelUtils.getRemoteAddressHost(channel);
		if (getHostChannelMap().containsKey(host))
		{
			getHostChannelMap().remove(host);
		}
		
		if (allChannels.contains(channel))
		{
			allChannels.remove(channel);
		}
		
		// Reads the user for this host before UserManager removes it, so a departing teacher's
		// cached channel can still be cleared.
		User user = UserManager.getInstance().getUserMap().get(host);
		if(user!=null&&user.getRoleType()==RoleType.TEACHER){
			removeTeacherChannelMap(user.getTeacherId());
		}
	}

	public synchronized void removeTeacherChannelMap(String teacherId)
	{
		if (teacherChannelMap.containsKey(teacherId))
		{
			teacherChannelMap.remove(teacherId);
		}
	}

	/**
	 * 获取教师用户的通道
	 * @param tid
	 * @return
	 */
	public Channel getTeacherChannel(String tid)
	{
		if (StringUtils.isBlank(tid))
		{
			return null;
		}
		if (teacherChannelMap == null)
		{
			teacherChannelMap = new ConcurrentHashMap<String, Channel>(0);
		}

		// On a miss, scans the registered users for a teacher with this id, then caches and
		// returns the channel stored for that teacher's host.
		if (!teacherChannelMap.containsKey(tid))
		{
			for (User user : UserManager.getInstance().getUserMap().values())
			{
				if (user.getRoleType() == RoleType.TEACHER && tid.equals(user.getTeacherId()))
				{
					Channel tChannel = getHostChannelMap().get(user.getHost());
					teacherChannelMap.put(tid, tChannel);
					return tChannel;
				}
			}
		}
		else
		{
			return teacherChannelMap.get(tid);
		}
		// Reached when no registered teacher has this id.
		return null;
	}
}
