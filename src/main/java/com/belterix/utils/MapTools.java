/*
 * Builds insertion-ordered maps from alternating keys and values, optionally stamped with a random
 * uuid.
 */
package com.belterix.utils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Map工具类
 */
public class MapTools {

	/**
	 * 按键值对顺序生成Map，如 toMap("success", true, "msg", "同步成功")
	 */
	public static Map<String, Object> toMap(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		// Pairs are read two at a time and an unpaired trailing key is dropped: toMap("a", 1, "b")
		// stops when i is 2 and gives {a=1}. Keys pass through String.valueOf, so null becomes
		// "null". A repeated key keeps its first position but takes the last value.
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			map.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
		}
		return map;
	}

	/**
	 * 同toMap，并加上随机的"uuid"，每条推送的指令都带一个
	 */
	public static Map<String, Object> toMapWithUUID(Object... keysAndValues) {
		Map<String, Object> map = toMap(keysAndValues);
		// Put last, so any "uuid" passed in is overwritten.
		map.put("uuid", UUID.randomUUID().toString());
		return map;
	}

}
