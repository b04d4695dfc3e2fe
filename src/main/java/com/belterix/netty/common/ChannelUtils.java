/*
 * Static helpers that frame messages with ":endTag", extract the host from a channel, and share
 * one Gson instance. doAction parses one framed command and routes it by the sender's role. A
 * student's messages are forwarded to their teacher. A teacher's messages fan out to that
 * teacher's students and are saved in MessageBuilder as the latest command, which is replayed to a
 * student who reconnects. Login and logout commands update UserManager, ChannelManager and those
 * saved commands.
 */
package com.belterix.netty.common;

import com.google.gson.Gson;
import com.belterix.netty.model.Command;
import com.belterix.netty.model.Message;
import com.belterix.netty.model.RoleType;
import com.belterix.netty.model.StudentOnline;
import com.belterix.netty.model.User;
import com.belterix.netty.model.UserOffBean;
import com.belterix.utils.ServerLog;

import io.netty.channel.Channel;

import java.net.SocketAddress;
import java.util.List;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 基础工具类
 * 
 */
public class ChannelUtils
{
	private static Gson gson;

	/**
	 * Takes the address's text form, drops its first character and everything from the last ':'
	 * on. For example, "/host:port" becomes "host".
	 */
	public static String getRemoteAddressHost(Channel channel)
	{
		SocketAddress remoteAddress = channel.remoteAddress();
		String remote = remoteAddress.toString();
		String host = remote.substring(1, remote.lastIndexOf(":"));
		return host;
	}

	/**
	 * Lazily creates one Gson without locking, and every JSON read and write in these files goes
	 * through it.
	 */
	public static Gson getGSON()
	{
		if (gson == null)
		{
			gson = new Gson();
		}
		return gson;
	}

	public static void doAction(Channel channel, String messageStr)
	{
		String host = ChannelUtils.getRemoteAddressHost(channel);
		Message message = null;
		try
		{
			// The delimiter is stripped before parsing, and a parse failure logs the raw text and
			// drops the command.
			message = getGSON().fromJson(getMessageJson(messageStr), Message.class);
		}
		catch (Exception e)
		{
			ServerLog.error("解析json数据报错：" + e.getMessage());
			ServerLog.error("报错数据：" + messageStr);
			e.printStackTrace();
			return;
		}
		// 空内容解析结果为null
		if (message == null)
		{
			return;
		}
		if (message != null && Command.STUDENT_ON.getCommandValue().equals(message.getCommand()))
		{
			// A login registers the sender first, so the lookup on the next line finds the new
			// user.
			UserManager.getInstance().addUser(channel, getMessageJson(messageStr));
		}

		User user = UserManager.getInstance().getUserMap().get(host);

		// Answered for any connection, even an unregistered one: the reply is the current teacher
		// list, and processing ends there.
		if (Command.SEARCH_TEACHER.getCommandValue().equals(message.getCommand()))
		{
			message.setUserList(UserManager.getInstance().getTeacherList());
			if (channel != null)
			{
				channel.writeAndFlush(initCommand(getGSON().toJson(message)));
			}
			return;
		}

		// 先完成处理下载请求的命令
		if (Command.DOWNLOAD.getCommandValue().equals(message.getCommand()))
		{
			// Download requests are queued before the registration check, so unregistered clients
			// can download too. Processing then continues.
			DownloadTaskManager.getInstance().addTask(message, channel);
		}

		// Every later step needs a registered sender.
		if (user == null)
		{
			return;
		}

		if (user.getRoleType() == RoleType.STUDENT)
		{
			// A student's raw framed text is forwarded unchanged to the teacher with the same
			// teacher id, if that teacher's channel is found.
			Channel teacherChannel = ChannelManager.getInstance().getTeacherChannel(user.getTeacherId());
			if (teacherChannel != null)
			{
				teacherChannel.writeAndFlush(messageStr);
			}

			// 获取最终的命令（处理掉线重连）
			if (Command.STUDENT_ON.getCommandValue().equals(message.getCommand()) && MessageBuilder.isRetrySendCommand(user))
			{
				// A reconnecting student is sent the teacher's last saved command, but only if
				// that command targeted everyone or listed this student. The list check relies on
				// User equality.
				ServerLog.info("学生断线重连获取教师端指令：" + user.getName());
				String receiverMessageStr = MessageBuilder.getFinalCommandMap().get(user.getTeacherId());
				Message receiverMessage = getGSON().fromJson(getMessageJson(receiverMessageStr), Message.class);
				if (receiverMessage.isAll() || (!CollectionUtils.isEmpty(receiverMessage.getUserList()) && receiverMessage.getUserList().contains(user)))
				{
					channel.writeAndFlush(receiverMessageStr);
				}
			}
			else if (Command.STUDENT_ON.getCommandValue().equals(message.getCommand()))
			{
				ServerLog.info("学生登录：" + user.getName());
			}
		}
		else if (user.getRoleType() == RoleType.TEACHER)
		{// 对学生列表进行控制
			// Sends the refreshed teacher list to this teacher's students on login or logout.
			sendTeacherInfos(messageStr, message, user);

			// 保存教师端最终命令
			if (!Command.ALL_LOGOUT.getCommandValue().equals(message.getCommand()))
			{
				// Every teacher command except ALL_LOGOUT is saved as that teacher's latest
				// command, which is what reconnecting students get replayed.
				MessageBuilder.getFinalCommandMap().put(user.getTeacherId(), messageStr);
			}

			// 针对接收指令的学生进行发送
			if (message.isAll())
			{
				// For a broadcast, the message goes to every connected student with the same
				// teacher id, and each student's own latest command is recorded.
				for (User receiver : UserManager.getInstance().getUserMap().values())
				{
					if (StringUtils.isNotBlank(user.getTeacherId()) && user.getTeacherId().equals(receiver.getTeacherId()) && receiver.getRoleType() == RoleType.STUDENT
							&& ChannelManager.getInstance().getHostChannelMap().containsKey(receiver.getHost()))
					{
						ChannelManager.getInstance().getHostChannelMap().get(receiver.getHost()).writeAndFlush(messageStr);
						MessageBuilder.getFinalStdCommandMap().put(receiver.getHost(), messageStr);
					}
				}
			}
			else
			{
				// A targeted command is sent only to the listed receivers whose hosts currently
				// have a channel.
				for (User receiver : message.getUserList())
				{
					if (ChannelManager.getInstance().getHostChannelMap().containsKey(receiver.getHost()))
					{
						ChannelManager.getInstance().getHostChannelMap().get(receiver.getHost()).writeAndFlush(messageStr);
						MessageBuilder.getFinalStdCommandMap().put(receiver.getHost(), messageStr);
					}
				}
			}

			// 把这个教室之前登入的学生发送出去
			if (Command.STUDENT_ON.getCommandValue().equals(message.getCommand()))
			{
				// On teacher login, each student of this teacher who is already registered is sent
				// to the teacher as a STUDENT_ON message. A copy error stops the loop and is only
				// printed.
				try
				{
					for (User receiver : UserManager.getInstance().getUserMap().values())
					{
						if (StringUtils.isNotBlank(user.getTeacherId()) && user.getTeacherId().equals(receiver.getTeacherId()) && receiver.getRoleType() == RoleType.STUDENT)
						{
							StudentOnline student = new StudentOnline();
							BeanUtils.copyProperties(student, receiver);
							student.setCommand(Command.STUDENT_ON.getCommandValue());
							channel.writeAndFlush(student.getJsonMessage());
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		// 处理掉线用户信息
		if (message != null && Command.STUDENT_OFF.getCommandValue().equals(message.getCommand()))
		{
			// user is non-null here, since a null user returned earlier.
			ServerLog.info("用户注销：" + user.getName());
			User removeUser = UserManager.getInstance().removeUser(channel);

			if (removeUser != null && removeUser.getRoleType() == RoleType.TEACHER)
			{
				// By this point the teacher has left the user map, so sendTeacherInfos's logout
				// condition holds and the students receive a teacher list without this teacher.
				MessageBuilder.removeFinalCommand(removeUser.getTeacherId());
				sendTeacherInfos(messageStr, message, user);
				ChannelManager.getInstance().removeTeacherChannelMap(removeUser.getTeacherId());
				ChannelManager.getInstance().removeHostChannel(channel);

			}

			if (removeUser != null && removeUser.getRoleType() == RoleType.STUDENT)
			{
				// A logging-out student's saved per-student command is discarded.
				MessageBuilder.removeFinalStdCommand(removeUser.getHost());
			}

		}

	}

	/**
	 * Sends to this user's connected students only on login, or on logout once the user's host is
	 * gone from the user map.
	 */
	private static void sendTeacherInfos(String messageStr, Message message, User user)
	{
		// 教师登录时，以及教师注销并已移出用户列表后，把新的教师列表发给其学生
		if (Command.STUDENT_ON.getCommandValue().equals(message.getCommand())
				|| (Command.STUDENT_OFF.getCommandValue().equals(message.getCommand()) && !UserManager.getInstance().getUserMap().containsKey(user.getHost())))
		{

			Message teacherListMsg = new Message();
			teacherListMsg.setUserList(UserManager.getInstance().getTeacherList());
			teacherListMsg.setCommand(Command.SEARCH_TEACHER.getCommandValue());
			for (User receiver : UserManager.getInstance().getUserMap().values())
			{
				if (StringUtils.isNotBlank(user.getTeacherId()) && user.getTeacherId().equals(receiver.getTeacherId()) && receiver.getRoleType() == RoleType.STUDENT
						&& ChannelManager.getInstance().getHostChannelMap().containsKey(receiver.getHost()))
				{
					ChannelManager.getInstance().getHostChannelMap().get(receiver.getHost()).writeAndFlush(initCommand(getGSON().toJson(teacherListMsg)));
				}
			}
		}

	}

	/**
	 * Only students with a teacher id produce a notice, which goes to the teacher channel found
	 * through ChannelManager.
	 */
	public static void sendUserOffInfos(User removeUser)
	{
		UserOffBean userOffBean = new UserOffBean(Command.STUDENT_OFF.getCommandValue(), removeUser);
		String messageStr = initCommand(getGSON().toJson(userOffBean));

		if (removeUser.getRoleType() == RoleType.STUDENT)
		{
			if (StringUtils.isNotBlank(removeUser.getTeacherId()))
			{
				Channel teacherChannel = ChannelManager.getInstance().getTeacherChannel(removeUser.getTeacherId());
				if (teacherChannel != null)
				{
					teacherChannel.writeAndFlush(messageStr);
				}
			}

		}

	}

	/**
	 * Returns the text before the first ":endTag", so the input must contain the delimiter. With
	 * indexOf returning -1, substring(0, -1) would throw.
	 */
	public static String getMessageJson(String messaegStr)
	{
		return messaegStr.substring(0, messaegStr.indexOf(":endTag"));
	}

	/**
	 * Frames the message once and writes it to every channel in the list.
	 */
	public static synchronized void sendMessage(List<Channel> list, String message)
	{
		message = initCommand(message);
		if (list == null || StringUtils.isEmpty(message))
		{
			return;
		}
		for (Channel channel : list)
		{
			channel.writeAndFlush(message);
		}
	}

	public static void sendMessage(Channel channel, String message)
	{
		message = initCommand(message);
		channel.writeAndFlush(message);
	}

	/**
	 * Appends the delimiter only when it is missing, so framing twice is harmless. For example,
	 * "{}" becomes "{}:endTag".
	 */
	private static String initCommand(String message)
	{
		if (message.contains(":endTag"))
		{
			return message;
		}
		message = message + ":endTag";
		return message;
	}

}
