/*
 * Keeps the message serial number for each platform and business data type in static concurrent
 * maps, with Redis database REDIS_STANDBY_DATABASE, keys superior_809_<plateId>_<dataType>, as the
 * fallback source. getDataTypeMaxMsgSn hands out the next number, reading the in-memory map first
 * and then Redis. setDataTypeMsgSn records it in the map and in PublicVariable.T809_MSGSN_QUEUE.
 * getMsgSnsByplateId preloads one platform's numbers from Redis without lowering a value already
 * held. The class also caches sent message bytes by platform, type and number when storage is
 * enabled, and counts offline reports per platform.
 */
package com.zw.eureka809.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.utils.DateTimeUtil;
import com.zw.eureka809.common.PublicVariable;
import com.zw.eureka809.config.SystemConfig;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SystemCache {

	private static final Logger logger = LoggerFactory.getLogger(SystemCache.class);
	@Autowired
	private RedisHelper redisHelper;
	@Autowired
	private SystemConfig systemConfig;

	// 离线上报次数 key: 平台ID
	public static Map<String, JSONObject> LONCATION_COUNT_MAP = new ConcurrentHashMap<>();
	// 当前平台业务类型 ： 消息流水号 子业务类型为key： 平台ID
	public static Map<String, Map<Integer, JSONObject>> T809_DATA_TYPE_MSG_SN_MAP = new ConcurrentHashMap<>();

	// key: 平台ID + 业务类型 + 消息流水号 value: 消息内容
	public static Map<String, byte[]> PLATE_DATA_TYPE_MSG_SN_MAP = new ConcurrentHashMap<>();

	// 最后获取kafka消息时间
	public static Map<String, Long> LAST_GET_KAFKA_MESSAGE_TIME_MAP=new ConcurrentHashMap<>();

	/**
	 * 获取平台业务类型消息流水号对应的消息
	 * 
	 * @param plateId
	 * @param dataType
	 * @param msgSn
	 */
	public byte[] getPlateDataTypeMsgSn(String plateId,Integer dataType,Integer msgSn) {
		// Key example: plateId p1, dataType 5 and msgSn 7 give p1_5_7.
		String key=plateId+"_"+dataType+"_"+msgSn;
		return PLATE_DATA_TYPE_MSG_SN_MAP.get(key);
	}
	/**
	 * 存储平台业务类型消息流水号对应的消息
	 * 
	 * @param plateId
	 * @param dataType
	 * @param msgSn
	 * @param bytes
	 */
	public void setPlateDataTypeMsgSn(String plateId,Integer dataType,Integer msgSn,byte[] bytes) {
		String key=plateId+"_"+dataType+"_"+msgSn;
		// When storage is disabled nothing is kept, so getPlateDataTypeMsgSn returns null for
		// every key.
		if (systemConfig.isStorageEnble()) {
			PLATE_DATA_TYPE_MSG_SN_MAP.put(key,bytes);
		}
	}

	/**
	 * 设置子业务类型消息编号
	 * 
	 * @param msgSn
	 */
	public void setDataTypeMsgSn(String plateId, int dataType, Integer msgSn, Long time) {
		// A null time returns before any map or queue is touched, so the serial number is not
		// recorded.
		if (null==time) {
			logger.debug("{}设置子业务类型:{};消息编号：{}；失败，未设置系统时间",plateId,dataType,msgSn);
			return;
		}
		Map<Integer, JSONObject> msgSnMap = T809_DATA_TYPE_MSG_SN_MAP.get(plateId);
		if (msgSnMap == null) {
			// A new inner map becomes visible only through the put below, after the entry has been
			// added to it.
			msgSnMap = new ConcurrentHashMap<>(80);
		}

		// 发送流水号
		JSONObject json = new JSONObject();
		json.put("dataType", dataType);
		json.put("plateId", plateId);
		json.put("msgSn", msgSn);
		json.put("time", time);
		if (null==time) {
			logger.info("设置子业务类型消息编号:{}", String.format("0x%04X", dataType));
			return;
		}
		msgSnMap.put(dataType, json);
		T809_DATA_TYPE_MSG_SN_MAP.put(plateId, msgSnMap);
		// The queue entry uses the same key format that getDataTypeMaxMsgSn reads from Redis.
		PublicVariable.T809_MSGSN_QUEUE.put("superior_809_" + plateId + "_" + dataType, json.toJSONString());
	}

	/**
	 * 获取最大的消息流水号
	 * 
	 * @param dataType
	 * @return
	 */
	public synchronized Integer getDataTypeMaxMsgSn(String plateId, int dataType, Long time) {
		Map<Integer, JSONObject> msgSnMap = T809_DATA_TYPE_MSG_SN_MAP.get(plateId);
		Integer msgSn = 0;
		if (msgSnMap != null && msgSnMap.containsKey(dataType)) {
			msgSn = msgSnMap.get(dataType).getInteger("msgSn");
			if (msgSn >= Integer.MAX_VALUE) {
				msgSn = 0;
				setDataTypeMsgSn(plateId, dataType, msgSn, time);
				return msgSn;
			} else {
				msgSn = msgSn + 1;
				setDataTypeMsgSn(plateId, dataType, msgSn, time);
				return msgSn;
			}
		} else {
			String redisStr = redisHelper.get("superior_809_" + plateId + "_" + dataType, PublicVariable.REDIS_STANDBY_DATABASE);
			if (StringUtils.isBlank(redisStr)) {
				setDataTypeMsgSn(plateId, dataType, msgSn, time);
				return msgSn;
			} else {
				JSONObject jsonObject = JSON.parseObject(redisStr);
				msgSn = jsonObject.getInteger("msgSn");
				msgSn = msgSn >= Integer.MAX_VALUE ? 0 : msgSn + 1;
				setDataTypeMsgSn(plateId, dataType, msgSn, time);
				return msgSn;
			}
		}

	}

	/**
	 * 只获取,不设置对应消息流水号
	 * 
	 * @param dataType
	 * @return
	 */
	public JSONObject getDataTypeMaxMsgSnNotSet(String plateId, int dataType) {
		Map<Integer, JSONObject> msgSnMap = T809_DATA_TYPE_MSG_SN_MAP.get(plateId);
		if (msgSnMap != null && msgSnMap.containsKey(dataType)) {
			return msgSnMap.get(dataType);
		} else {
			return null;
		}
	}

	/**
	 * 增加离线数据上报次数
	 * 
	 * @param plateId
	 */
	public static void addLoncationCount(String plateId) {
		JSONObject json = LONCATION_COUNT_MAP.get(plateId);
		Long nowTime = System.currentTimeMillis() / 1000;
		if (json == null) {
			json = new JSONObject();
			json.put("beginTime", nowTime);
			json.put("count", 0);
		}
		// 当天：更新开始时间
		if (DateTimeUtil.isToday(json.getLong("beginTime"))) {
			json.put("beginTime", nowTime);
		}
		Integer count = json.getIntValue("count");
		if (count >= Integer.MAX_VALUE) {
			count = 0;
		}
		json.put("count", count + 1);
		json.put("plateId", plateId);
		LONCATION_COUNT_MAP.put(plateId, json);
	}

	/**
	 * 初始化离线上报次数
	 * 
	 * @param plateId
	 */
	public static void initLoncationCount(String plateId) {
		JSONObject json = LONCATION_COUNT_MAP.get(plateId);
		if (json == null) {
			json = new JSONObject();
			json.put("beginTime", System.currentTimeMillis() / 1000);
			json.put("count", 0);
		}
		json.put("lastTime", System.currentTimeMillis() / 1000);
		json.put("plateId", plateId);
		LONCATION_COUNT_MAP.put(plateId, json);
	}

	/**
	 * 从Redis加载平台各业务类型的消息流水号
	 * 
	 * @param plateId
	 */
	public void getMsgSnsByplateId(String plateId) {
		// Asks for about 255 keys per SCAN call, and every page is collected.
		Set<String> keys = redisHelper.scanKeys("superior_809_" + plateId + "_*", 255, PublicVariable.REDIS_STANDBY_DATABASE);
		if (keys == null || keys.size() == 0) {
			return;
		}

		// These three data types are left out of the preload and keep whatever the in-memory map
		// holds.
		keys.remove("superior_809_" + plateId + "_1402");
		keys.remove("superior_809_" + plateId + "_1403");
		keys.remove("superior_809_" + plateId + "_1202");

		List<String> list = redisHelper.getList(keys, PublicVariable.REDIS_STANDBY_DATABASE);
		JSONObject json = null;
		JSONObject oldMsgSn = null;
		for (String str : list) {
			json = JSONObject.parseObject(str);
			oldMsgSn = getDataTypeMaxMsgSnNotSet(plateId, json.getInteger("dataType"));
			// A Redis value lower than the held one is skipped, so preloading never moves a serial
			// number backwards; equal or higher values overwrite it. Example: held 50 and Redis 40
			// keeps 50.
			if (oldMsgSn != null && oldMsgSn.getInteger("msgSn") > json.getInteger("msgSn")) {
				continue;
			}
			// Records go through setDataTypeMsgSn, so a Redis record without a time is not loaded.
			setDataTypeMsgSn(plateId, json.getInteger("dataType"), json.getInteger("msgSn"), json.getLong("time"));
		}
	}
}
