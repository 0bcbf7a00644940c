/*
 * Holds process-wide static state: the Redis database index, fixed constants, shared maps and a
 * concurrent map of send threads keyed by thread name. Thread names contain a platform id.
 * setSendStatusBeing marks a name as running and checkGetKafkaMessage tests one exact name.
 * checkStartKafkaMessageThread and closeT809SendStatus act on every name containing the id as a
 * substring, so id 12 also matches a name built from id 123.
 */
package com.zw.eureka809.common;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class PublicVariable {
	/**
	 * Redis 数据库
	 */
	public static final int REDIS_STANDBY_DATABASE = 9;

	public static final String DEFAULT_BRANCH_IP = "0.0.0.0";

	/**
	 * key: 运行线程名称（包含平台ID）
	 * value: 1:运行中
	 */
	private static final Map<String,Integer> SEND_T809_MAIN_STATUS=new ConcurrentHashMap<>();

	public static void closeT809SendStatus(String plateId){
		// Removing entries while streaming the key set is allowed because ConcurrentHashMap key
		// views are weakly consistent.
		SEND_T809_MAIN_STATUS.keySet().stream().forEach(runThreadName -> {
			if (runThreadName.contains(plateId)) {
				SEND_T809_MAIN_STATUS.remove(runThreadName);
			}
		});
	}

	/**
	 * 设置状态
	 * @param runThreadName 运行名称
	 */
	public static void setSendStatusBeing(String runThreadName){
		SEND_T809_MAIN_STATUS.put(runThreadName,1);
	}

	/**
	 * 检查是否开启获取kafkaMessage线程
	 * @param plateId
	 * @return
	 */
	public static boolean checkStartKafkaMessageThread(String plateId) {
		// Starts true and becomes false if any name containing the id has an entry, so a new
		// thread is allowed only when none is registered.
		AtomicBoolean flage = new AtomicBoolean(true);
		SEND_T809_MAIN_STATUS.keySet().stream().forEach(runThreadName -> {
			if (runThreadName.contains(plateId)) {
				int status=SEND_T809_MAIN_STATUS.getOrDefault(runThreadName,-1);
				if (status!=-1) {
					flage.set(false);
					return;
				}
			}
		});
		return flage.get();
	}

	/**
	 * 检查是否执行
	 * @param runTheadName
	 * @return
	 */
	public static boolean checkGetKafkaMessage(String runTheadName) {
		int status=SEND_T809_MAIN_STATUS.getOrDefault(runTheadName,-1);
		return status==1;
	}


	/**
	 * GPS 校验时间区间
	 */
	public static final Integer CHECK_T809_GPS_TIME = 60 * 60 * 2 * 1000;

	public static Map<String,JSONObject> SX_SEND_LOCATION_COUNT=new ConcurrentHashMap<>();

	/**
	 * 消息流水号队列
	 */
	public static Map<String,String> T809_MSGSN_QUEUE=new ConcurrentHashMap<String,String>();
}
