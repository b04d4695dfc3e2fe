/*
 * Ends classes that have run too long and sends stop commands over MQTT. exec submits
 * checkTeacherDetailsTask once to a single-thread executor. That task copies CacheData's class and
 * teacher maps and calls stopClass for each teacher whose beginTime is more than two hours old.
 * For a non-blank id, stopClass first notifies the teacher's own topic. If the cache still maps
 * that teacher's current class back to the same teacher, it then notifies the class topic, adding
 * the teacher's name, and removes both cache entries.
 */
package com.belterix.job;

import com.google.gson.Gson;
import com.belterix.beans.TeacherDetail;
import com.belterix.utils.MapTools;
import com.belterix.utils.MqttManager;
import com.belterix.ws.utils.CacheData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;

public class TeacherManager {
	
	/**
	 * Two hours in milliseconds: 2 × 60 × 60 × 1000 = 7,200,000.
	 */
	public final long ONCLASS_TIME = 2 * 60 * 60 * 1000;
	
	private Gson gson = new Gson();
	
	private ExecutorService executor = Executors.newSingleThreadExecutor();

	
	public void exec() {
		// Each call runs exactly one check.
		executor.submit(checkTeacherDetailsTask);
	}
	
	
	Runnable checkTeacherDetailsTask = new Runnable() {
		
		@Override
		public void run() {
			
			// Snapshots let the loop run while the live maps change, including the removals
			// stopClass makes.
			ConcurrentHashMap<String, TeacherDetail> teacherDetailsCacheMap = new ConcurrentHashMap(CacheData.teacherCacheMap);
			ConcurrentHashMap<String, String> classCacheMap = new ConcurrentHashMap<String, String>(CacheData.classCacheMap);
			
			if(classCacheMap.size() <= 0 || teacherDetailsCacheMap.size() <= 0) {
				return;
			}
			
			// classCacheMap maps a class id to a teacher id, so each value is a teacher who
			// currently holds a class.
			for(String uid : classCacheMap.values()) {
				if(teacherDetailsCacheMap.containsKey(uid)) {
					long time = teacherDetailsCacheMap.get(uid).getBeginTime();
					if(time <= 0){
						continue;
					}
					long currentTime = System.currentTimeMillis();
					// For example, a class begun at 1,000,000 ms and checked at 8,300,000 ms has
					// run 7,300,000 ms, which exceeds 7,200,000, so it is stopped.
					if(currentTime - time > ONCLASS_TIME) {
						stopClass(uid);
					}
				}
			}
			
		}
	};

	public synchronized void stopClass(String teacherId){
		
		if(StringUtils.isBlank(teacherId)) {
			return;
		}
		
		try {
			Map commandMap = MapTools.toMapWithUUID("command", "native://stop_class", "role", "teacher", "teacherId", teacherId);
			String commandMapStr = gson.toJson(commandMap) + ":endTag";
			MqttManager.getInstance().sendMessage("/topic/event/teacher/" + teacherId, 1, commandMapStr);
			
			if(!CacheData.teacherCacheMap.containsKey(teacherId)) {
				return;
			}
			
			String classId = CacheData.teacherCacheMap.get(teacherId).getCurrentClassId();
			
			// Skips the class broadcast when the class now belongs to another teacher, so a stale
			// teacher entry cannot end someone else's class.
			if(StringUtils.isBlank(classId) || !teacherId.equals(CacheData.classCacheMap.get(classId))) {
				return;
			}
			System.out.println("stopClass");
			
		    String name = CacheData.teacherCacheMap.get(teacherId).getName();
			
			// Reuses commandMap, so the class message carries the teacher message's fields plus
			// the name.
			commandMap.put("name", name);
			
			commandMapStr = gson.toJson(commandMap) + ":endTag";
			MqttManager.getInstance().sendMessage("/topic/event/class/" + classId, 1, commandMapStr);
			
			if(StringUtils.isNotBlank(classId)) {
				CacheData.classCacheMap.remove(classId);
				CacheData.teacherCacheMap.remove(teacherId);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
