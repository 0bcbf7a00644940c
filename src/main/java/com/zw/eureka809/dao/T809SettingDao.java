/*
 * Reads platform setting rows as T809PlatformParam and writes the status columns of the main link,
 * main client, branch link and whole service. Every method declares Exception, so each caller must
 * handle a database failure itself.
 */
package com.zw.eureka809.dao;

import com.zw.common.domain.t809.T809PlatformParam;

import java.util.List;

public interface T809SettingDao {

    List<T809PlatformParam> getPlatFrom(String settingId, Integer serverStatus) throws Exception;

    void updateMainStatus(String setId, Integer status) throws Exception;

    void updateMainClientStatus(String setId, Integer status) throws Exception;

    void updateBranchStatus(String setId, Integer status) throws Exception;

    /**
     * Acts on a whole platform by its id, unlike the setters above, which take a setting id and a
     * status.
     */
    void updateAllStatus(String plateId) throws Exception;

    void updateOpenService(String plateId) throws Exception;
}
