/*
 * Reads and updates rows of the zw_m_809_setting table through a JdbcTemplate. getPlatFrom maps
 * rows with flag=1 into T809PlatformParam objects, optionally filtered by server status and row
 * id. The update methods each set status columns for a single row chosen by its id. Every method
 * declares Exception, so database errors reach the caller as thrown.
 */
package com.zw.eureka809.dao;

import com.zw.common.domain.t809.T809PlatformParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class T809SettingDaoImpl implements T809SettingDao{
    @Autowired
    private JdbcTemplate mysqlJdbcTemplate;

    /**
     * Returns an empty list when no row matches; a null serverStatus or an empty settingId drops
     * that filter, so with both absent every flag=1 row is returned.
     */
    @Override
    public List<T809PlatformParam> getPlatFrom(String settingId,Integer serverStatus) throws Exception {
        List<T809PlatformParam> t809PlatformParamList = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT * FROM zw_m_809_setting where flag=1 ");
        List<Object> params = new ArrayList<>();
        if (serverStatus!=null){
            sql.append(" and server_status=").append(serverStatus);
        }
        if (StringUtils.isNotEmpty(settingId)){
            // The id is a bound parameter; when settingId is empty, params stays empty and the
            // query runs with no arguments.
            sql.append(" and id=?");
            params.add(settingId);
        }
        List<Map<String, Object>> list = mysqlJdbcTemplate.queryForList(sql.toString(), params.toArray());
        for (Map<String, Object> map : list) {
            String id = String.valueOf(map.get("id"));
            T809PlatformParam platformParam = new T809PlatformParam();
            // Columns read through get and toString must be non-null, and Integer.valueOf throws
            // NumberFormatException on non-numeric text.
            platformParam.setCenterId(Integer.valueOf(map.get("center_id").toString()));
            platformParam.setPlatformId(map.get("platform_id").toString());
            platformParam.setPermitId(map.get("permit_id").toString());
            platformParam.setZoneDescription(map.get("zone_description").toString());
            platformParam.setProtocolType(Integer.valueOf(map.get("protocol_type").toString()));
            // getOrDefault supplies 0 only when the column key is absent from the row map.
            platformParam.setBranchServer(Integer.valueOf(map.getOrDefault("branch_server",0).toString()));
            platformParam.setBranchStatus(Integer.valueOf(map.getOrDefault("branch_status",0).toString()));
            platformParam.setMainClient(Integer.valueOf(map.get("main_client").toString()));
            platformParam.setMainStatus(Integer.valueOf(map.get("main_status").toString()));
            platformParam.setServerStatus(Integer.valueOf(map.get("server_status").toString()));
            // String.valueOf turns a null value into the text null instead of throwing, so these
            // String columns do not fail on NULL.
            platformParam.setIpBranch(String.valueOf(map.getOrDefault("ip_branch", "")));
            platformParam.setIp(String.valueOf(map.get("ip")));
            platformParam.setPort(Integer.valueOf(map.get("port").toString()));
            platformParam.setPassword(String.valueOf(map.get("password")));
            platformParam.setUserName(String.valueOf(map.get("user_name")));
            platformParam.setM(Integer.valueOf(map.get("m").toString()));
            platformParam.setIa(Integer.valueOf(map.get("ia").toString()));
            platformParam.setIc(Integer.valueOf(map.get("ic").toString()));
            platformParam.setAuthorizeCode1(String.valueOf(map.get("authorize_code1")));
            platformParam.setAuthorizeCode2(String.valueOf(map.get("authorize_code2")));
            platformParam.setVersionFlag(String.valueOf(map.get("version_flag")));
            platformParam.setId(id);
            t809PlatformParamList.add(platformParam);
        }

        return t809PlatformParamList;
    }

    /**
     * The affected-row count is discarded, so an unmatched id changes nothing and raises no error.
     */
    @Override
    public void updateMainStatus(String setId, Integer status) throws Exception {
        String sql = "UPDATE zw_m_809_setting SET main_status=?  WHERE id = ?";
        Object[] objects = {status, setId};
        mysqlJdbcTemplate.update(sql, objects);
    }

    @Override
    public void updateMainClientStatus(String setId, Integer status) throws Exception {
        String sql = "UPDATE zw_m_809_setting SET main_client=?  WHERE id = ?";
        Object[] objects = {status, setId};
        mysqlJdbcTemplate.update(sql, objects);
    }
    /**
     * Same pattern as updateMainStatus, writing branch_status instead.
     */
    @Override
    public void updateBranchStatus(String setId, Integer status) throws Exception {
        String sql = "UPDATE zw_m_809_setting SET branch_status = ? WHERE id = ?";
        Object[] objects = {status, setId};
        mysqlJdbcTemplate.update(sql, objects);
    }

    /**
     * Resets the row's five status columns to 0; flag is untouched, so the row still appears in
     * getPlatFrom results.
     */
    @Override
    public void updateAllStatus(String plateId) throws Exception {
        String sql = "UPDATE zw_m_809_setting SET branch_status = 0,main_status="
                +"0,server_status="
                +"0,"
                +"main_client="
                +"0,"
                +"branch_server="
                +"0 WHERE id = ?";
        Object[] objects = {plateId};
        mysqlJdbcTemplate.update(sql, objects);
    }

    /**
     * server_status and branch_server become 1 while branch_status, main_status and main_client
     * return to 0, so getPlatFrom with serverStatus 1 now includes this row.
     */
    @Override
    public void updateOpenService(String plateId) throws Exception {
        String sql = "UPDATE zw_m_809_setting SET branch_status = 0,main_status="
                +"0,server_status="
                +"1,"
                +"main_client="
                +"0,"
                +"branch_server="
                +"1 WHERE id = ?";
        Object[] objects = {plateId};
        mysqlJdbcTemplate.update(sql, objects);
    }


}
