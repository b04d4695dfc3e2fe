/*
 * Publishes client messages to MQTT topics at QoS 1 and keeps a shared record of which teacher is
 * teaching which class, in two static CacheData maps: classCacheMap maps a class id to a teacher
 * uid, and teacherCacheMap maps a teacher uid to a TeacherDetail. sendMessage fills or clears
 * these maps on begin and stop flags, getOnClassTeacher reads them, and removeConnection clears
 * them through stopClass when a teacher disconnects. Before publishing, messageFileter saves
 * embedded images to files and strips them from the JSON.
 */
package com.belterix.ws.service;

import com.google.gson.Gson;
import com.belterix.beans.TeacherDetail;
import com.belterix.netty.model.Command;
import com.belterix.netty.model.RoleType;
import com.belterix.utils.ImageUtils;
import com.belterix.utils.MapTools;
import com.belterix.utils.MqttManager;
import com.belterix.ws.utils.ActionFlags;
import com.belterix.ws.utils.CacheData;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;

/**
 * 发送消息队列中发布消息
 * 
 */

public class WsMqServiceImpl extends BaseService implements WsMqService {

	private Gson gson = new Gson();

	/**
	 * 
	 * @Title: sendMessage
	 * @Description: 将消息字符串及其相关参数发过来 发送消息队列中发布消息
	 * @param @param role 老师、学生
	 * @param @param message 消息字符串
	 * @param @param topic 发布主题
	 * @param @param uid 发消息用户的Id
	 * @param @param flag 标志
	 * @param @param teacherName 教师Name
	 * @param @return 设定文件
	 * @return Map<String,Object> 是否发送成功
	 * @throws
	 */
	@Override
	public Map<String, Object> sendMessage(String role, String jsonMessage,
			String topic, String uid, String flag, String classId,
			String teacherName, HttpServletRequest request) {
		final Map<String, Object> map = new HashMap<String, Object>();
		try {
			final int QOS = 1;
			// On BEGIN_CLASS, if another teacher is recorded for this class, that teacher gets a
			// begin_class_conflict notice on their own event topic naming the new teacher; if the
			// same uid starts again, only its record is refreshed.
			if (ActionFlags.BEGIN_CLASS.toString().equals(flag)) {
				if (StringUtils.isNotBlank(classId)) {
					if (CacheData.classCacheMap.containsKey(classId)
							&& !uid.equals(CacheData.classCacheMap.get(classId))) {
						final Map conflictMap = MapTools.toMapWithUUID(
								"command", "native://begin_class_conflict", "role",
								"teacher", "teacherId", uid,
								"name", teacherName);
						String conflictStr = gson.toJson(conflictMap) + ":endTag";
						MqttManager.getInstance().sendMessage("/topic/event/teacher/"
								+ CacheData.classCacheMap.get(classId), QOS,conflictStr);
					}
					// The new teacher takes the class either way, with the start time stored; a
					// displaced teacher's TeacherDetail stays in teacherCacheMap.
					CacheData.classCacheMap.put(classId, uid);
					CacheData.teacherCacheMap.put(uid, new TeacherDetail(uid,
							teacherName, classId, System.currentTimeMillis()));
				}
			} else if (ActionFlags.STOP_CLASS.toString().equals(flag)) {
				// STOP_CLASS drops the class entry and uid's detail without checking that uid is
				// the teacher recorded for the class.
				if(StringUtils.isNotBlank(classId)){
					CacheData.classCacheMap.remove(classId);
					CacheData.teacherCacheMap.remove(uid);
				}
			}

			// 消息过滤
			jsonMessage = this.messageFileter(role, jsonMessage, uid);

			// By this point the filter has run and class state has changed, so a blank topic still
			// applies those effects and only reports success false.
			if (StringUtils.isNotBlank(topic)) {
				MqttManager.getInstance().sendMessage(topic, QOS, jsonMessage);
				map.put("success", true);
			} else {
				map.put("success", false);
			}

		} catch (MqttException e) {
			// Only MQTT failures become success false; a JSON parse error from the filter leaves
			// the method as an exception.
			e.printStackTrace();
			map.put("success", false);
		}
		return map;
	}

	/**
	 *	消息过滤
	 * @param role
	 * @param jsonMessage
	 * @param uid
	 * @return 过滤后的消息
	 */
	@SuppressWarnings("unchecked")
	private String messageFileter(String role, String jsonMessage, String uid) {
		// 处理黑板和作业的 图片
		final HashMap<String, String> cmdMap = gson.fromJson(
				this.getMessageJson(jsonMessage), HashMap.class);

		// The text before ":endTag" is parsed as a flat string map; a message with no command key,
		// or with an unknown command, is returned exactly as received.
		if (cmdMap.containsKey("command")) {
			String commandStr = cmdMap.get("command");
			Command commandType = Command.getByName(commandStr);
			if (null != commandType) {
				RoleType roleType;
				switch (commandType) {
				case HOMEWORK_START:
				case BOARD_START:
					String imageStr = cmdMap.get("image");
					String uuid = cmdMap.get("uuid");

					// The image is written to /blackboard/<uuid> only when uuid is a single path
					// segment; either way the image field is dropped and the rest is re-serialized
					// with ":endTag".
					if (isSingleSegment(uuid)) {
						ImageUtils.generateImageFlie(imageStr, "/blackboard/"
								+ uuid);
					}
					cmdMap.remove("image");
					jsonMessage = this.initCommand(gson.toJson(cmdMap));
					break;
				case IMAGEPLAYSTAT:
					roleType = RoleType.getByName(role);
					// Only students' screenshots are stored, under /screenshot/<sender uid>; from
					// any other role, IMAGEPLAYSTAT passes through unchanged with its image.
					if (roleType == RoleType.STUDENT) {
						String imageStrPlay = cmdMap.get("image");
						if (isSingleSegment(uid)) {
							ImageUtils.generateImageFlie(imageStrPlay, "/screenshot/"
									+ uid);
						}
						cmdMap.remove("image");
						jsonMessage = this.initCommand(gson.toJson(cmdMap));
					}
					break;
				default:
					break;
				}
			}
		}
		return jsonMessage;
	}

	/**
	 * 判断名称是否为单一路径段（不含目录分隔符且不是"."或".."）
	 * @param name
	 * @return
	 */
	private static boolean isSingleSegment(String name) {
		if (name == null) {
			return true;
		}
		// Null passes; otherwise names containing a slash, backslash or NUL character fail, as do
		// "." and "..". For example, "abc" passes while "../x" fails.
		return !name.contains("/") && !name.contains("\\")
				&& !name.contains("\0") && !".".equals(name)
				&& !"..".equals(name);
	}

	@Override
	public Map<String, Object> sendGroupMessage(String role,
			String jsonMessage, String topics, String uid, String flag,
			HttpServletRequest request) {
		final Map<String, Object> map = new HashMap<String, Object>();
		try {
			final int QOS = 1;

			// 消息过滤
			jsonMessage = this.messageFileter(role, jsonMessage, uid);
			// 论播课的话，每隔topic都要发送一次，但是messageFileter方法就不需要执行多次
			if (StringUtils.isNotBlank(topics)) {
				// Topics are split on commas without trimming, so "a, b" publishes to "a" and "
				// b"; the filter ran once for all of them.
				String[] topicArray = topics.split(",");
				// 某个主题发送失败时其余主题照发，最后再报告失败
				MqttException failure = null;
				// A failing topic does not stop the loop; the last MqttException is rethrown
				// afterwards, so the result is success false even when other topics received the
				// message.
				for (String topic : topicArray) {
					try {
						MqttManager.getInstance().sendMessage(topic, QOS,jsonMessage);
					} catch (MqttException e) {
						failure = e;
					}
				}
				if (failure != null) {
					throw failure;
				}
				map.put("success", true);
			} else {
				map.put("success", false);
			}

		} catch (MqttException e) {
			e.printStackTrace();
			map.put("success", false);
		}
		return map;
	}

	
	@Override
	public Map<String, Object> getOnClassTeacher(String classId, String uid,
			HttpServletRequest request) {
		// Both keys are always present; when no teacher is found, userId and name are empty
		// strings.
		final Map<String, Object> map = new HashMap<String, Object>();
		// 班级所记的老师已下课（如其后开始的另一班已下课）时，按无人上课处理
		if (CacheData.classCacheMap.containsKey(classId)
				&& CacheData.teacherCacheMap.containsKey(CacheData.classCacheMap.get(classId))) {
			// 获取当前在上课老师的信息
			String teacherId = CacheData.classCacheMap.get(classId);
			map.put("userId", teacherId);
			map.put("name", CacheData.teacherCacheMap.get(teacherId).getName());
		} else {
			map.put("userId", "");
			map.put("name", "");
		}
		return map;
	}


	@Override
	public String removeConnection(String classId, String uid, String role, HttpServletRequest request) {
		// Every path returns an empty string, and MQTT errors are only printed.
		if(StringUtils.isBlank(uid)){
			return "";
		}
		final int QOS = 1;
		try {
			// A disconnecting teacher ends their class through stopClass; any other role sends a
			// student_off notice naming uid to the class's recorded teacher, or sends nothing when
			// the class has no recorded teacher.
			if (RoleType.TEACHER == RoleType.getByName(role)) {
				this.stopClass(uid);
			} else if (CacheData.classCacheMap.containsKey(classId)) {
				String teacherId = CacheData.classCacheMap
						.get(classId);
				Map offlineMap = MapTools.toMapWithUUID("command", "native://student_off",
						"id", uid,
						"userId", uid, "role", "student");
				String offlineStr = gson.toJson(offlineMap)
						+ ":endTag";
				MqttManager.getInstance()
						.sendMessage(
								"/topic/event/teacher/"
										+ teacherId, QOS,
								offlineStr);
			}
		} catch (MqttPersistenceException e) {
			e.printStackTrace();
		} catch (MqttException e) {
			e.printStackTrace();
		}
		return "";
	}


	/**
	 * Ends the class a teacher is recorded as teaching: broadcasts stop_class on the class event
	 * topic, then removes both cache entries. The lock is this service instance, and sendMessage
	 * changes the same maps outside it.
	 */
	public synchronized void stopClass(String teacherId) {
		if (!CacheData.teacherCacheMap.containsKey(teacherId) || null == CacheData.teacherCacheMap.get(teacherId)) {
			return;
		}
		String classId = CacheData.teacherCacheMap.get(teacherId).getCurrentClassId();
		// Returns early when the class has passed to someone else. For example, teacher A begins
		// class 7, then B begins class 7, then A disconnects: classCacheMap maps 7 to B, so B's
		// class keeps running and A's entry stays.
		if (StringUtils.isBlank(classId) || !teacherId.equals(CacheData.classCacheMap.get(classId))) {
			return;
		}
		System.out.println("stopClass");
		String name = CacheData.teacherCacheMap.get(teacherId).getName();

		// 向班级里的所有人发送老师下线消息
		Map commandMap = MapTools.toMapWithUUID("command", "native://stop_class", "role", "teacher", "teacherId",
				teacherId, "name", name);
		String commandMapStr = gson.toJson(commandMap) + ":endTag";
		// The entries are removed only after the publish succeeds; if it throws, the teacher still
		// appears to be teaching.
		try {
			MqttManager.getInstance().sendMessage("/topic/event/class/" + classId, 1, commandMapStr);

			if(StringUtils.isNotBlank(classId)){
				CacheData.classCacheMap.remove(classId);
				CacheData.teacherCacheMap.remove(teacherId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
}
