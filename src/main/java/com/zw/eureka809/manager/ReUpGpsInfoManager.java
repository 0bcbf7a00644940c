/*
 * Buffers late-uploaded vehicle positions per platform id so they can be sent as 0x1203 batches.
 * addGpsInfo turns a message's data into a VehicleGps, files it under a key built from vehicle
 * number, colour and batch index, and records when that platform last got one. getReInfo hands
 * back the live batch map, getLastTimeByPlateId the time of the last add, and clear drops a
 * platform's batches. Adding and clearing are synchronized on this instance; the two reads are
 * not.
 */
package com.zw.eureka809.manager;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.module.ReGpsInfo;
import com.zw.common.domain.t809.body.module.T809GpsInfo;
import com.zw.common.domain.t809.body.module.VehicleGps;
import com.zw.common.utils.MsgUtil;
import com.zw.common.utils.T809ConstantUtil;
import com.zw.eureka809.domain.ReUpGpsInfo;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Collects late 0x1202 positions per platform into 0x1203 batches of at most 5 per vehicle.
 */
@Component
public class ReUpGpsInfoManager {

    /**
     * A batch that already holds this many positions is full, so the next position opens the
     * following batch index.
     */
    private static final int BATCH_SIZE = 5;

    /** JT/T 808 basic location data: alarm 4, status 4, lat 4, lon 4, altitude 2, speed 2, direction 2, time 6 */
    private static final int LOCATION_DATA_LENGTH_2019 = 28;

    // key: 平台ID value: key 车辆批次
    private final Map<String, Map<String, ReUpGpsInfo>> reInfoMap = new ConcurrentHashMap<>();

    // key: 平台ID value: 最后加入时间(ms)
    private final Map<String, Long> lastTimeMap = new ConcurrentHashMap<>();

    /**
     * Synchronized so the batch search and the add happen as one step; two threads could otherwise
     * both see batch 0 with 4 entries and push it to 6.
     */
    public synchronized void addGpsInfo(MainVehicleInfo info, String plateId, MsgUtil msgUtil, Integer protocolType) {
        // A fastjson round trip turns the loosely typed data into T809GpsInfo before its position
        // is taken.
        VehicleGps gps = JSON.parseObject(JSON.toJSONString(info.getData()), T809GpsInfo.class).getGps();
        if (T809ConstantUtil.get2019ProtocolType(protocolType)) {
            gps.setDataLength(LOCATION_DATA_LENGTH_2019);
        }
        Map<String, ReUpGpsInfo> infoMap = reInfoMap.computeIfAbsent(plateId, key -> new ConcurrentHashMap<>());
        // Key prefix such as "A123_2_"; the batch index is appended, giving "A123_2_0", "A123_2_1"
        // and so on.
        String vehicleKey = info.getVehicleNo() + "_" + info.getVehicleColor() + "_";
        int batch = 0;
        // Walks past full batches: with "A123_2_0" at 5 entries and "A123_2_1" at 2, batch stops
        // at 1 and the position joins that list.
        while (infoMap.containsKey(vehicleKey + batch)
                && infoMap.get(vehicleKey + batch).getGpsInfoList().getGpsList().size() >= BATCH_SIZE) {
            batch++;
        }
        ReUpGpsInfo reUpGpsInfo = infoMap.computeIfAbsent(vehicleKey + batch, key -> {
            ReUpGpsInfo newInfo = new ReUpGpsInfo();
            newInfo.setVehicleNo(info.getVehicleNo());
            newInfo.setVehicleColor(info.getVehicleColor());
            newInfo.setDataType(0x1203);
            newInfo.setGpsInfoList(new ReGpsInfo());
            newInfo.getGpsInfoList().setGpsList(new ArrayList<>());
            return newInfo;
        });
        reUpGpsInfo.getGpsInfoList().getGpsList().add(gps);
        // Updated on every add; clear leaves this entry, so the time survives a clear.
        lastTimeMap.put(plateId, System.currentTimeMillis());
    }

    /**
     * Returns the live map, or null when the platform has nothing buffered.
     */
    public Map<String, ReUpGpsInfo> getReInfo(String plateId) {
        return reInfoMap.get(plateId);
    }

    public synchronized void clear(String plateId) {
        reInfoMap.remove(plateId);
    }

    /**
     * A platform that never added a position reports 0.
     */
    public long getLastTimeByPlateId(String plateId) {
        return lastTimeMap.getOrDefault(plateId, 0L);
    }
}
