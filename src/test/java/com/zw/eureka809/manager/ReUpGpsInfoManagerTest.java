/*
 * Feeds late positions into the manager and checks the re-upload batches it builds. Six positions
 * of one vehicle come back as batches of five and one, and every batch carries data type 0x1203.
 * With 100 as addGpsInfo's last argument a position gets a data length of 28, and with 0 it stays
 * null.
 */
package com.zw.eureka809.manager;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.eureka809.domain.ReUpGpsInfo;

import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class ReUpGpsInfoManagerTest {

    /**
     * Parses a one-position record with fastjson. Color 2 and dataType 4610 (0x1202) are fixed, so
     * only the vehicle number varies.
     */
    private static MainVehicleInfo position(String vehicleNo) {
        return JSON.parseObject("{\"vehicleNo\":\"" + vehicleNo + "\",\"vehicleColor\":2,\"dataType\":4610,"
                + "\"data\":{\"gps\":{\"locationTime\":\"2026-01-01 08:00:00\"}}}", MainVehicleInfo.class);
    }

    @Test
    void latePositionsAreBatchedFivePerVehicle() {
        ReUpGpsInfoManager manager = new ReUpGpsInfoManager();
        for (int i = 0; i < 6; i++) {
            manager.addGpsInfo(position("A1"), "p", null, 100);
        }
        manager.addGpsInfo(position("B2"), "p", null, 0);

        Map<String, ReUpGpsInfo> batches = manager.getReInfo("p");
        // Sizes are joined after a text sort, so the map's iteration order does not matter.
        assertEquals("A1:1, A1:5, B2:1", batches.values().stream()
                .map(batch -> batch.getVehicleNo() + ":" + batch.getGpsInfoList().getGpsList().size())
                .sorted().collect(Collectors.joining(", ")));
        batches.values().forEach(batch -> assertEquals(0x1203, batch.getDataType()));
        assertEquals(28, batches.get("A1_2_0").getGpsInfoList().getGpsList().get(0).getDataLength());
        assertNull(batches.get("B2_2_0").getGpsInfoList().getGpsList().get(0).getDataLength());
    }
}
