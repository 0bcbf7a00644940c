/*
 * Keeps in-memory link state for each T809 platform, loads it lazily from the settings DAO, and
 * drives the platform's main link (an outbound Netty client) and branch link (an inbound channel).
 * Three maps are shared: platFormMap holds the T809PlatForm per platform id, CLIENT_IDS_MAP routes
 * a bare center id or "host:centerId" to a platform id, and channelToPlatFormMap routes a
 * channel's remote address to a platform id. Most status changes are written to the in-memory
 * param first, then persisted through t809SettingDao, then announced with feginClient.sendMessage.
 * Routing by host and center id only works once putT809PlatformParam has registered the platform,
 * which a call to getT809PlatFormByPlatId triggers on a cache miss. Outbound main-link messages
 * pass status gates: mainStatus must be 1, and a closing link (mainClient flag 2) lets only
 * link-management messages through for 60 seconds.
 */
package com.zw.eureka809.manager;

import com.alibaba.fastjson.JSON;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatForm;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.BranchClose;
import com.zw.common.domain.t809.body.MainLogout;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.module.ReGpsInfo;
import com.zw.common.domain.t809.body.module.VehicleGps;
import com.zw.common.executor.TCPClientExecutor;
import com.zw.common.utils.DateTimeUtil;
import com.zw.common.utils.MsgUtil;
import com.zw.common.utils.T809ConstantUtil;
import com.zw.eureka809.cache.MainLinkHandler;
import com.zw.eureka809.common.ApplicationEntity;
import com.zw.eureka809.common.PublicVariable;
import com.zw.eureka809.component.F3ExecutorPoolCom;
import com.zw.eureka809.component.SystemCache;
import com.zw.eureka809.config.MyKafkaConfig;
import com.zw.eureka809.config.SlaveConfig;
import com.zw.eureka809.dao.T809SettingDao;
import com.zw.eureka809.domain.ReUpGpsInfo;
import com.zw.eureka809.fegin.FeginClient;
import com.zw.eureka809.handle.t809.T809ClientMessageHandler;
import com.zw.eureka809.kafka.ConsumerThread;
import com.zw.eureka809.protocol.coder.factory.T809ClientHandler;
import com.zw.eureka809.protocol.coder.factory.T809DataDecoder;
import com.zw.eureka809.protocol.coder.factory.T809DataEncoder;
import com.zw.eureka809.queue.T809MessageQueue;
import com.zw.eureka809.utils.EmailUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class T809Manager extends Manager{

    private static final Logger log = LoggerFactory.getLogger(T809Manager.class);
    //platform参数
    private Map<String, T809PlatForm> platFormMap = new ConcurrentHashMap<>();
    //通道点位平台 缓存 防止堆溢出
    private LoadingCache<String, String> channelToPlatFormMap;
    //平台接入码对应的平台Id
    private static Map<String, String> CLIENT_IDS_MAP = new ConcurrentHashMap<>();
    //状态发送是否成功缓存
    public static Map<String, Integer> SEND_TO_MESSAGE_STATUS = new ConcurrentHashMap<>();

    @Autowired
    private EmailUtil emailUtil;
    @Autowired
    private MsgUtil msgUtil;
    @Autowired
    private MainLinkHandler mainLinkHandler;
    @Autowired
    private SystemCache systemCache;
    @Autowired
    private FeginClient feginClient;
    @Autowired
    private T809ClientMessageHandler clientMessageHandler;
    @Autowired
    private T809SettingDao t809SettingDao;
    @Autowired
    private SlaveConfig slaveConfig;
    @Autowired
    private MyKafkaConfig myKafkaConfig;
    @Autowired
    private F3ExecutorPoolCom f3ExecutorPoolCom;
    @Autowired
    private ReUpGpsInfoManager reUpGpsInfoManager;

    /**
     * Returns the shared map itself rather than a copy, so changes made by callers affect every
     * other method here.
     */
    public Map<String, T809PlatForm> getPlatFormMap() {
        return platFormMap;
    }

    /**
     * 从链路防止重复链接，如果平台存在从链路或者正在尝试建立链接就断开
     * @param host ip
     * @param centerId 接入码
     * @return 是否可以建立链接
     */
    public boolean checkSlaveStatus(String host, Integer centerId) {
        // Locks on the interned string of the center id, so checks for the same center id run one
        // at a time across threads; a null centerId locks on the string "null". Returns true (link
        // may be built) when no platform resolves, when it has no branch channel, or when its
        // branchStatus is 0; otherwise false.
        synchronized (String.valueOf(centerId).intern()) {
            // An empty id is returned when the platform is not registered in CLIENT_IDS_MAP yet;
            // the blank id then yields a null platform and the method allows the link.
            String plateId = getPlatIdByHostAndCenterId(host, centerId);
            //查询对应的platForm信息
            T809PlatForm t809PlatForm = getT809PlatFormByPlatId(plateId);
            if (Objects.isNull(t809PlatForm) || Objects.isNull(t809PlatForm.getBranchChannel())) {
                return true;
            }
            if (t809PlatForm.getPlatformParam().getBranchStatus() == 0) {
                return true;
            }
        }
        // Reached only when a branch channel is already held and branchStatus is non-zero.
        return false;
    }

    /***
     * 删除断开 从链接
     * @param channel 通道
     */
    public void removeSlaveLink(Channel channel){
        // A channel that has no remote address cannot have been registered, because
        // setPlateChannel keys entries by that address.
        if (channel == null || channel.remoteAddress() == null) {
            return;
        }
        // Uses the same remoteAddress().toString() key format as setPlateChannel, so the lookup
        // matches the stored entry.
        String channelRemoteAddress = channel.remoteAddress().toString();
        this.removeChannel(channelRemoteAddress);
    }

    /**
     * 判断数据是否滞后 组装809补传数据
     * @param plateId 平台编号
     */
    public void toQueueT809UpEexMsgHistoryLocation(String plateId){
        try {
            // Uses integer-second throttling: if the last send was 2999 ms ago, 2999/1000 = 2 < 3
            // and nothing is sent; at 3000 ms the batch proceeds.
            if ((System.currentTimeMillis() - reUpGpsInfoManager.getLastTimeByPlateId(plateId)) / 1000 < 3) {
                return;
            }
            T809PlatForm platForm = this.getT809PlatFormByPlatId(plateId);
            if (platForm == null) {
                return;
            }
            // The buffered entries are read and then cleared before any message is built, so each
            // batch is queued at most once. An entry that fails while it is being built is logged
            // and not retried.
            Map<String, ReUpGpsInfo> infoMap = reUpGpsInfoManager.getReInfo(plateId);
            reUpGpsInfoManager.clear(plateId);
            if (infoMap == null) {
                return;
            }
            Set<String> infoIds = infoMap.keySet();
            for (String infoId : infoIds) {
                try {
                    ReUpGpsInfo reUpGpsInfo = infoMap.get(infoId);
                    ReGpsInfo reGpsInfo = reUpGpsInfo.getGpsInfoList();
                    if (reGpsInfo == null) {
                        continue;
                    }
                    MainVehicleInfo vehicleInfo = new MainVehicleInfo();
                    vehicleInfo.setVehicleNo(reUpGpsInfo.getVehicleNo());
                    vehicleInfo.setVehicleColor(reUpGpsInfo.getVehicleColor());
                    vehicleInfo.setDataType(reUpGpsInfo.getDataType());
                    // Starts at 1 and adds a size for each point. With the 2019 protocol and two
                    // points whose getDataLength is 10 each, the total is 1 + 60 + 60 = 121; with
                    // the older protocol it is 1 + 36 + 36 = 73.
                    Integer dataLength = 1;
                    for (VehicleGps gps : reGpsInfo.getGpsList()) {
                        if (T809ConstantUtil.get2019ProtocolType(platForm.getPlatformParam().getProtocolType())){
                            dataLength += (50 + gps.getDataLength());
                        }else {
                            dataLength += 36;
                        }
                    }
                    vehicleInfo.setDataLength(dataLength);
                    // Round-trips through JSON so the payload is stored as a fastjson JSONObject
                    // rather than as the ReGpsInfo object.
                    vehicleInfo.setData(JSON.parseObject(JSON.toJSONString(reGpsInfo)));
                    T809Message t809Message = msgUtil.getT809Message(0x1200, vehicleInfo);
                    // Sets the platform id in the header so the shared T809MessageQueue can tell
                    // which platform the 0x1200 message belongs to.
                    t809Message.getMsgHead().setPlatId(plateId);
                    T809MessageQueue.sendMsg(t809Message);
                }catch (Exception ex){
                    log.error("组装补传809消息异常:{}",ex.getMessage(),ex);
                }
            }
        }catch (Exception ex){
            log.error("组装补传809消息异常:{}",ex.getMessage(),ex);
        }
    }

    /***
     * 根据id获取809接入参数
     * @param plateId id
     * @return 结果
     */
    public T809PlatformParam getT809PlatformParamByPlateId(String plateId){
        // Returns null both for a blank or unknown id and when the DAO lookup fails inside
        // getT809PlatFormByPlatId.
        T809PlatForm t809PlatForm = this.getT809PlatFormByPlatId(plateId);
        if (t809PlatForm == null) {
            return null;
        }
        return t809PlatForm.getPlatformParam();
    }

    /***
     * 开启809
     * @param platId 平台编号
     */
    public void startT809Server(String platId) {
        try {
            T809PlatForm platForm = this.getT809PlatFormByPlatId(platId);
            if (platForm == null) {
                return;
            }
            // Turns the service on and resets every main and branch flag to 0. Clearing
            // mainConnectReq lets a later startT809Main go ahead; the new state is then persisted
            // and announced.
            T809PlatformParam param = platForm.getPlatformParam();
            param.setServerStatus(1);
            param.setMainStatus(0);
            param.setMainClient(0);
            param.setBranchServer(0);
            param.setBranchStatus(0);
            platForm.setMainConnectReq(false);
            platFormMap.put(platId, platForm);
            t809SettingDao.updateOpenService(platId);
            feginClient.sendMessage(msgUtil.getT809ToPlateStatusMsg(platId));
        } catch (Exception ex) {
            log.error("开启809异常:{}", ex.getMessage(), ex);
        }
    }

    public T809PlatForm getT809PlatFormByPlatId(String platId) {
        // Blank ids return null before any map or DAO access, which is what callers that resolve
        // to "" depend on.
        if (StringUtils.isBlank(platId)) {
            return null;
        }
        T809PlatForm t809PlatForm = platFormMap.get(platId);
        if (t809PlatForm != null) {
            return t809PlatForm;
        }
        List<T809PlatformParam> platformParamList;
        try {
            // On a cache miss the platform is loaded from the DAO; a DAO exception is swallowed
            // and shows up only as a null result.
            platformParamList = t809SettingDao.getPlatFrom(platId,null);
        } catch (Exception e) {
            return null;
        }
        for (T809PlatformParam param : platformParamList) {
            // Each returned row is registered through putT809PlatformParam. That replaces any
            // cached T809PlatForm for the same id with a fresh one that holds no channels, and
            // rebuilds that id's routing keys.
            putT809PlatformParam(param);
        }
        return platFormMap.get(platId);
    }


    /***
     * 关闭T809服务
     * @param platId 平台id
     */
    public void closeT809Server(String platId) {
        try {
            try {
                // Persistence errors are ignored so that the close still goes on to shut down the
                // channels.
                t809SettingDao.updateAllStatus(platId);
            } catch (Exception e) {
            }
            // May reload the platform from the DAO if it is not cached; the finally block then
            // removes it again.
            T809PlatForm platForm = this.getT809PlatFormByPlatId(platId);
            if (Objects.isNull(platForm)) {
                return;
            }
            if (platForm.getMainClient() != null) {
                platForm.getMainClient().close();
            }
            if (platForm.getBranchChannel() != null) {
                platForm.getBranchChannel().close();
            }
            if (Objects.nonNull(platForm.getPlatformParam())) {
                // Removes only the bare center-id routing key; "host:centerId" keys for this
                // platform stay in CLIENT_IDS_MAP until putT809PlatformParam next runs for the
                // same id.
                CLIENT_IDS_MAP.remove(String.valueOf(platForm.getPlatformParam().getCenterId()));
            }
        } catch (Exception ex) {
            log.error("关闭服务[{}]异常:{}", platId, ex.getMessage(), ex);
        } finally {
            // Runs even when the platform was not found or an error occurred: sending stops, the
            // cached entry is dropped and a status message is still sent.
            PublicVariable.closeT809SendStatus(platId);
            platFormMap.remove(platId);
            feginClient.sendMessage(msgUtil.getT809ToPlateStatusMsg(platId));
        }
    }

    /***
     * 开启809实时信息发送kafka线程
     * @param plateId 平台编号
     * @param centerId 平台接入码
     */
    public void openT809KafkaThread(String plateId, int centerId, Boolean isInitLocationCount) {
        try {
            // Does not start a new consumer while more than 500 messages are queued for this
            // platform.
            if (T809MessageQueue.getQueueNewCount(plateId) > 500){
                return;
            }
            // Stops the current sending first, then blocks the calling thread for 3 seconds before
            // a new consumer starts. A null isInitLocationCount fails to unbox and is only logged
            // by the catch below.
            PublicVariable.closeT809SendStatus(plateId);
            TimeUnit.SECONDS.sleep(3L);
            if (isInitLocationCount){
                SystemCache.initLoncationCount(plateId);
            }

            // Adds a timestamp to the thread name, so each start submits a task with a different
            // name even for the same platform and center id.
            String runnableName = "GET_KAFKA_T809_" + plateId + "_" + centerId+"_"+DateTimeUtil.getNowTimeToyymmddhhmmss();
            ConsumerThread consumerThread = new ConsumerThread(myKafkaConfig, plateId, msgUtil,runnableName);
            f3ExecutorPoolCom.getF3ExecutorPool().executeRunnable(runnableName,consumerThread);
            log.info("开启线程{},开始获取kafka消费数据",runnableName);
        } catch (Exception ex) {
            log.error("开启809({})发送消息信息异常:{}", plateId, ex.getMessage(), ex);
        }
    }

    /***
     * 根据ip或接入码查询809配置信息
     * @param host ip
     * @param centerId 接入码
     * @return 结果
     */
    public T809PlatformParam getPlatformParamByHostAndCenterId(String host, Integer centerId) {
        String plateId = this.getPlatIdByHostAndCenterId(host, centerId);
        return this.getT809PlatformParamByPlateId(plateId);
    }

    public String getPlatIdByHostAndCenterId(String host, Integer centerId) {
        String key = String.valueOf(centerId);
        if (!CLIENT_IDS_MAP.containsKey(key)) {
            key = host + ":" + centerId;
        }
        return CLIENT_IDS_MAP.getOrDefault(key, "");
    }

    /**
     * 登录主链路
     * @param plateId 平台id
     * @param channel 主链路通道
     */
    public void mainLogin(String plateId, Channel channel) {
        T809PlatForm t809PlatForm = this.getT809PlatFormByPlatId(plateId);
        if (Objects.isNull(t809PlatForm)) {
            return;
        }
        // Records the pending login as mainStatus 11. isAllowMainLink treats 11 by closing this
        // channel and allowing a fresh connection.
        t809PlatForm.setMainClient(channel);
        t809PlatForm.getPlatformParam().setMainStatus(11);
        platFormMap.put(plateId, t809PlatForm);
        try {
            // A failed database update is ignored, and the status message is still sent.
            t809SettingDao.updateMainStatus(plateId, 11);
        } catch (Exception e) {
        }
        feginClient.sendMessage(msgUtil.getT809ToPlateStatusMsg(plateId));
    }

    /**
     * 主链路登录成功
     * @param plateId 平台id
     * @param channel 主链路通道
     * @param verifyCode 验证码
     */
    public void loginSuccess(String plateId, Channel channel, Integer verifyCode) {
        T809PlatForm t809PlatForm = this.getT809PlatFormByPlatId(plateId);
        if (Objects.isNull(t809PlatForm)) {
            return;
        }
        // mainStatus 1 is the only status under which isMainAllowSendMsgStatus lets messages go
        // out on the main link. Only the status, not the client flag, is persisted here.
        t809PlatForm.setVerifyCode(verifyCode);
        t809PlatForm.getPlatformParam().setMainStatus(1);
        t809PlatForm.getPlatformParam().setMainClient(1);
        t809PlatForm.setMainClient(channel);
        t809PlatForm.setLastLinkMainTime(System.currentTimeMillis());
        platFormMap.put(plateId, t809PlatForm);
        this.updateMainStatus(plateId,1,false);
    }

    /***
     * 开启主链路
     * @param plateId id
     */
    public synchronized void startT809Main(String plateId) {
        // The method is synchronized on the manager, and mainConnectReq blocks repeat starts until
        // stopT809Main or startT809Server clears it.
        try {
            T809PlatForm param = this.getT809PlatFormByPlatId(plateId);
            if (param == null) {
                return;
            }
            if (param.isMainConnectReq()) {
                return;
            }
            T809PlatformParam platformParam = param.getPlatformParam();
            // Clears closeMainTime so no 60-second close window from an earlier stop remains.
            // Status 10 is one of the values isAllowMainLink accepts, so the client is normally
            // started right after.
            param.setCloseMainTime(0L);
            platformParam.setMainStatus(10);
            platformParam.setMainClient(1);
            param.setMainConnectReq(true);
            platformParam.setBranchServer(1);
            platFormMap.put(plateId, param);
            // An exception from either DAO update skips the client start but leaves mainConnectReq
            // set.
            t809SettingDao.updateMainStatus(plateId, platformParam.getMainStatus());
            t809SettingDao.updateMainClientStatus(plateId, 1);
            if (this.isAllowMainLink(plateId)) {
                this.startT809Client(platformParam);
            }
        } catch (Exception ex) {
            log.error("开启809异常:{}", ex.getMessage(), ex);
        }

    }

    /***
     * 关闭主链路
     * @param plateId id
     */
    public void stopT809Main(String plateId) {
        T809PlatForm param = null;
        T809PlatformParam plate = null;
        try {
            // Stops sending before the logout, and records closeMainTime in seconds;
            // checkSendMainMsg measures its 60-second closing window from that value.
            PublicVariable.closeT809SendStatus(plateId);
            param = this.getT809PlatFormByPlatId(plateId);
            if (Objects.isNull(param)) {
                return;
            }
            param.setCloseMainTime(System.currentTimeMillis() / 1000);
            plate = param.getPlatformParam();
            // The logout goes through the main-link gates, so nothing is sent unless mainStatus is
            // 1 and the channel is active and writable.
            this.t809UpDisconnectReq(plate);
        } catch (Exception ex) {
            log.error("停止809异常:{}", ex.getMessage(), ex);
        } finally {
            if (Objects.nonNull(param)) {
                // Flag 2 marks the link as closing. While the flag is 2, checkSendMainMsg passes
                // only link-management messages, and once 60 seconds have passed it closes the
                // channel.
                plate.setMainClient(2);
                // With no channel held, there is nothing left to close, so both flags are reset to
                // 0 at once, in memory and in the database.
                if (param.getMainClient() == null) {
                    plate.setMainStatus(0);
                    plate.setMainClient(0);
                    try {
                        t809SettingDao.updateMainClientStatus(plateId, 0);
                        t809SettingDao.updateMainStatus(plateId, 0);
                    } catch (Exception e) {
                    }
                }
                // Clearing mainConnectReq lets startT809Main run again.
                param.setMainConnectReq(false);
                param.setPlatformParam(plate);
                if (Objects.nonNull(param)) {
                    platFormMap.put(plateId, param);
                }
            }
        }
    }

    /***
     * 修改主链路状态
     * @param setId id
     * @param status 状态
     */
    public void updateMainStatus(String setId, Integer status,boolean isUpdateMainClient) {
        try {
            // The client flag is reset in the database only when the status is 0 and the caller
            // asks for it. Failures are logged and not rethrown.
            if (status == 0 && isUpdateMainClient) {
                t809SettingDao.updateMainClientStatus(setId, 0);
            }
            t809SettingDao.updateMainStatus(setId, status);
        } catch (Exception e) {
            log.error("{}-{}:修改主链路信息异常:{}", setId,status, e.getMessage(), e);
        }
    }

    /***
     * 修改从链路状态
     * @param setId id
     * @param status 状态
     */
    public void updateBranchStatus(String setId, Integer status) {
        try {
            // Failures are logged and not rethrown, so callers carry on with in-memory changes.
            t809SettingDao.updateBranchStatus(setId, status);
        } catch (Exception e) {
            log.error("{}-{}:修改从链路信息异常:{}", setId,status, e.getMessage(), e);
        }
    }

    /**
     * 判断是否允许主链路登录
     * @param plateId 平台id
     * @return 结果
     */
    public boolean isAllowMainLink(String plateId) {
        // Returns false for an unknown platform. As a side effect, a platform with serverStatus 0
        // is fully closed through closeT809Server.
        T809PlatForm param = this.getT809PlatFormByPlatId(plateId);
        if (param == null) {
            return false;
        }
        T809PlatformParam plate = param.getPlatformParam();
        if (plate.getServerStatus() == 0) {
            this.closeT809Server(plateId);
            return false;
        }
        // Client flag 0 means the main link was not requested, so no connection is allowed.
        if (plate.getMainClient() == 0) {
            return false;
        }
        // Status 0 or 6 to 10 allows a connection and resets the verify code. Status 1 (already
        // logged in) and 2 to 5 refuse it. Status 11 closes any held channel and allows it again.
        // Any other value refuses.
        switch (plate.getMainStatus()) {
            case 0:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                plate.setVerifyCode(0);
                return true;
            case 1:
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                return false;
            case 11:
                if (Objects.nonNull(param.getMainClient())) {
                    param.getMainClient().close();
                    param.setMainClient(null);
                }
                return true;
            default:
                return false;
        }
        return false;
    }

    /**
     * 发送主链路关闭消息
     * @param platformParam 平台setting信息
     */
    private void t809UpDisconnectReq(T809PlatformParam platformParam) {
        // Builds the logout from the stored user name and password. 0x1003 is one of the ids still
        // allowed while the link is closing.
        MainLogout logout = new MainLogout();
        logout.setUserID(platformParam.getUserName());
        logout.setPassword(platformParam.getPassword());
        this.sendToMainByPlateId(msgUtil.getT809Message(0x1003, platformParam.getCenterId(), logout), platformParam.getId());
    }

    public void t809UpDisconnectInform(T809PlatformParam plate,Integer resasonCode) {
        // Sends a 0x1007 notice with the caller's reason code on the branch link, which has no
        // status gate.
        BranchClose branchClose = new BranchClose();
        branchClose.setReasonCode(resasonCode);
        this.sendToBranchByPlateId(msgUtil.getT809Message(0x1007, plate.getCenterId(), branchClose), plate.getId());
    }

    public void updateT809PlatformInfo(T809PlatForm info) {
        // Keys by the param's id and replaces any entry already there.
        platFormMap.put(info.getPlatformParam().getId(), info);
    }

    public void putT809PlatformParam(T809PlatformParam platformParam) {
        // Removes every routing key that points to this platform id. Without this, a
        // re-registration with changed addresses would keep old "host:centerId" routes;
        // ConcurrentHashMap allows removal while iterating its key set.
        CLIENT_IDS_MAP.keySet().stream().forEach(key->{
            String platId = CLIENT_IDS_MAP.getOrDefault(key,"");
            if (Objects.equals(platId,platformParam.getId())){
                CLIENT_IDS_MAP.remove(key);
            }

        });
        if(platformParam.isPranchIpParam()){
            if (platformParam.getIpBranch().contains(PublicVariable.DEFAULT_BRANCH_IP)){
                CLIENT_IDS_MAP.put(String.valueOf(platformParam.getCenterId()), platformParam.getId());
            }else {
                Arrays.stream(platformParam.getIpBranch().split("#")).forEach(branchIp->{
                    CLIENT_IDS_MAP.put(branchIp + ":" + platformParam.getCenterId(), platformParam.getId());
                });
            }
        }else {
            CLIENT_IDS_MAP.put(String.valueOf(platformParam.getCenterId()), platformParam.getId());
        }
        // The main IP is always registered as "ip:centerId" as well, whichever branch option
        // applies.
        CLIENT_IDS_MAP.put(platformParam.getIp() + ":" + platformParam.getCenterId(), platformParam.getId());
        // The cached entry is replaced by a fresh one with no channels. Channels held by the
        // previous object are not closed here.
        T809PlatForm platForm = new T809PlatForm();
        platForm.setPlatformParam(platformParam);
        platForm.setMainConnectReq(false);
        platFormMap.put(platformParam.getId(), platForm);
    }


    /***
     * 配置通道信息
     * @param branchChannel 通道
     * @param centerId 平台接入码
     */
    public void setBranchChannel(Channel branchChannel,Integer centerId) {
        // Resolves the platform from the channel's host and the center id. If none is found, the
        // channel is neither recorded nor closed here.
        String host = MsgUtil.getDomainNameByChannel(branchChannel);
        String plateId = getPlatIdByHostAndCenterId(host,centerId);
        T809PlatForm platform = this.getT809PlatFormByPlatId(plateId);
        if (Objects.isNull(platform)) {
            return;
        }
        // Records the remote address before swapping channels; any earlier branch channel is
        // closed, so each platform holds at most one branch channel.
        setPlateChannel(branchChannel,plateId);
        if (platform.getBranchChannel() != null) {
            platform.getBranchChannel().close();
        }
        platform.setBranchChannel(branchChannel);
    }

    /**
     * Loader for channelToPlatFormMap; it maps every key to "". The lookups in this class go
     * through asMap() and do not call it.
     */
    private String createExpensiveGraph(String key) {
        return "";
    }

    @Autowired
    private void init() throws Exception {
        channelToPlatFormMap = Caffeine.newBuilder()
                .maximumSize(200).expireAfterAccess(30, TimeUnit.MINUTES)
                .recordStats()
                .build(key -> createExpensiveGraph(key));
    }


    //开启主链路
    public synchronized void startT809Client(T809PlatformParam param) {
        // Keeps a reference to the manager because, inside the anonymous initializer below, this
        // refers to the initializer.
        T809Manager manager = this;
        //主链路
        ApplicationEntity entity = new ApplicationEntity();
        // The entity carries the local slave host and port (the 2019 port when the protocol type
        // is 2019, else the 2013 port) for the client handler. The connection itself goes to the
        // platform's ip and port.
        entity.setHost(slaveConfig.getHost());
        entity.setPort(slaveConfig.getPort2013());
        if (T809ConstantUtil.get2019ProtocolType(param.getProtocolType())){
            entity.setPort(slaveConfig.getPort2019());
        }
        entity.setCenterId(param.getCenterId());
        entity.setPlateId(param.getId());
        entity.setProtocolType(param.getProtocolType());
        ChannelInitializer channelInitializer = new ChannelInitializer<SocketChannel>() {
            @Override
            public void initChannel(SocketChannel channel) throws Exception {
                // Order matters: outbound messages pass the encoder, inbound bytes are decoded
                // before the handler sees them, and the idle handler raises an all-idle event
                // after 50 seconds without reads or writes.
                channel.pipeline().addLast(new T809DataEncoder(manager,1,systemCache))// 编码
                        .addLast(new T809DataDecoder(manager,1,param.getProtocolType()))// 解码
                        .addLast("idleStateHandler", new IdleStateHandler(0, 0, 50))// 心跳检测
                        .addLast(new T809ClientHandler().setT809ServerEntity(entity).setClientMessageHandler(clientMessageHandler, mainLinkHandler));

            }
        };
        try {
            TCPClientExecutor executor = new TCPClientExecutor();
            // A failed start is only logged, so mainConnectReq set by startT809Main stays true.
            executor.start(param.getIp(), param.getPort(), channelInitializer, "");
        } catch (Exception e) {
            log.error("客户端启动失败", e);
        }
    }

    public void setPlateChannel(Channel channel,String plateId){
        // Keys by remoteAddress().toString(), the format removeSlaveLink and getPlateIdByChannel
        // look up.
        String key = channel.remoteAddress().toString();
        channelToPlatFormMap.put(key, plateId);
    }

    public String getPlateIdByChannel(String channelRemoteAddress) {
        // Reads through asMap(), so an unknown or evicted address gives "" without calling the
        // loader.
        return channelToPlatFormMap.asMap().getOrDefault(channelRemoteAddress, "");
    }

    public boolean sendToMainByPlateId(T809Message message, String platId) {
        // Returns true only when the write was handed to the channel. checkSendMainMsg already
        // applies isMainAllowSendMsgStatus, and the check is repeated on the platform fetched
        // here.
        if (!this.checkSendMainMsg(platId, message.getMsgHead().getMsgID())) {
            return false;
        }
        T809PlatForm platForm = this.getT809PlatFormByPlatId(platId);
        if (isMainAllowSendMsgStatus(platForm)) return false;
        platForm.getMainClient().writeAndFlush(message);
        return true;
    }

    /**
     * Returns true when sending must be blocked. That happens if the platform is missing,
     * serverStatus is 0, mainStatus is not 1, the channel is null, inactive or not writable, or an
     * exception occurs.
     */
    public boolean isMainAllowSendMsgStatus(T809PlatForm platForm) {
        try {
            if (Objects.isNull(platForm) || platForm.getPlatformParam().getServerStatus() == 0 || platForm.getPlatformParam().getMainStatus() != 1) {
                return true;
            }
            Channel client = platForm.getMainClient();
            return Objects.isNull(client) || !client.isActive() || !client.isWritable();
        }catch (Exception ex){
            return true;
        }finally {
            // Runs on every call, even as a check: a held main channel is closed whenever the
            // service is off or mainStatus is not 1.
            if (Objects.nonNull(platForm) && Objects.nonNull(platForm.getMainClient())  && (platForm.getPlatformParam().getServerStatus() == 0 || platForm.getPlatformParam().getMainStatus() != 1)){
                platForm.getMainClient().close();
            }
        }
    }

    public boolean checkSendMainMsg(String platId, Integer msgId) {
        T809PlatForm platForm = this.getT809PlatFormByPlatId(platId);
        if (isMainAllowSendMsgStatus(platForm)) return false;
        // Non-null here, because isMainAllowSendMsgStatus returned false.
        Channel mainClient = platForm.getMainClient();
        T809PlatformParam platformParam = platForm.getPlatformParam();
        if (platformParam.getMainClient() == 2) {
            Long nowTime = System.currentTimeMillis() / 1000;
            // Closing window example: with closeMainTime 1000, at 1030 a 0x1003 passes and a
            // 0x1200 is refused. From 1060 on, the channel is closed and everything is refused.
            if (nowTime - platForm.getCloseMainTime() >= 60) {
                mainClient.close();
                return false;
            }
            // 主链路关闭中仅允许发送链路管理消息
            switch (msgId) {
                case 0x1001:
                case 0x1003:
                case 0x1005:
                case 0x1007:
                case 0x9007:
                case 0x9008:
                    return true;
                default:
                    return false;
            }
        }
        return true;
    }

    /***
     * 发送消息给主链路通道
     * @param message 消息
     * @param platId 平台id
     */
    public void sendToMainByPlateId(byte[] message, String platId) {
        // This byte-array overload skips checkSendMainMsg. It drops the message without notice
        // when no active channel is held, and closes the channel if mainStatus is not 1.
        T809PlatForm platForm = this.getT809PlatFormByPlatId(platId);
        if (platForm == null) {
            return;
        }
        Channel mainClient = platForm.getMainClient();
        if (mainClient != null && mainClient.isActive()) {
            if (platForm.getPlatformParam().getMainStatus() != 1) {
                mainClient.close();
                return;
            }
            mainClient.writeAndFlush(message);
        }
    }

    /***
     * 发送消息给从链路通道
     * @param message 消息
     * @param platId 平台id
     */
    public void sendToBranchByPlateId(T809Message message,String platId) {
        // Has no status check: a message is written whenever a branch channel is held, and is
        // otherwise dropped without notice.
        T809PlatForm platForm = this.getT809PlatFormByPlatId(platId);
        if (platForm == null) {
            return;
        }
        Channel channel = platForm.getBranchChannel();
        if (channel != null) {
            channel.writeAndFlush(message);
        }

    }

    /***
     * 关闭从链路
     * @param plateId 平台id
     */
    public void closeBranch(String plateId) {
        T809PlatForm platForm = this.getT809PlatFormByPlatId(plateId);
        if (platForm == null) {
            return;
        }
        Integer centerId = platForm.getPlatformParam().getCenterId();
        // Persists branch status 0 first. The 0x1008 notice is sent only while the branch channel
        // is still active.
        this.updateBranchStatus(platForm.getPlatformParam().getId(), 0);
        if (platForm.getBranchChannel() != null && platForm.getBranchChannel().isActive()) {
            BranchClose branchClose = new BranchClose();
            branchClose.setReasonCode(0);
            T809Message t809Message = msgUtil.getT809Message(0x1008, centerId, branchClose);
            this.sendToBranchByPlateId(t809Message,plateId);
        }
        // Clears the channel and status before the status message is sent, so the message carries
        // the closed state.
        this.cleanBranchChannel(plateId);
        feginClient.sendMessage(msgUtil.getT809ToPlateStatusMsg(plateId));
        // An alert email goes out only when the branch drops while the service is on and the main
        // status is non-zero.
        if (platForm.getPlatformParam().getServerStatus() == 0 || platForm.getPlatformParam().getMainStatus() == 0) {
           return;
        }
        emailUtil.sendEmail("T809从链路异常断开",
                "T809从链路IP:" + platForm.getPlatformParam().getIp() + "<br/>平台接入码:" + centerId);
    }

    private void cleanBranchChannel(String plateId) {
        T809PlatForm param = this.getT809PlatFormByPlatId(plateId);
        if (param == null) {
            return;
        }
        if (param.getBranchChannel() != null){
            // Removes the address mapping before closing the channel, then persists status 0. The
            // in-memory channel and branch status are reset even when no channel was held.
            removeSlaveLink(param.getBranchChannel());
            param.getBranchChannel().close();
            updateBranchStatus(plateId,0);
        }
        param.setBranchChannel(null);
        param.getPlatformParam().setBranchStatus(0);
        platFormMap.put(plateId, param);
    }

    public void removeChannel(String remoteAddress) {
        // Has no effect when the address is not cached.
        channelToPlatFormMap.invalidate(remoteAddress);
    }

    /**
     * Nothing is cleared here; channelToPlatFormMap limits itself through its size bound and
     * access expiry.
     */
    @Override
    public void cacheUselessClear() {
    }

}
