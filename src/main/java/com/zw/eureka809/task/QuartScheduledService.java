/*
 * Runs periodic Spring-scheduled jobs over the platform IDs held in T809Manager's platform map and
 * in shared caches. The 3-second job and the 15-second Kafka monitor both call
 * createSendMessageThread. That method starts a SendMessageWorker for a platform when messages are
 * queued and its main link is usable, and skips it while the shared SEND_TO_MESSAGE_STATUS flag is
 * 1. The Kafka monitor reopens fetching once a platform's last fetch is at least 30 seconds old,
 * unless more than 500 messages are queued. Other jobs reconnect main links, send an email alert
 * when fetching stalls for more than 300 seconds, copy counters and sequence numbers to the Redis
 * standby database, and send location-send statistics over main links.
 */
package com.zw.eureka809.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatForm;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.TotalSendBreak;
import com.zw.common.utils.DateTimeUtil;
import com.zw.common.utils.MsgUtil;
import com.zw.common.utils.T809ConstantUtil;
import com.zw.eureka809.common.PublicVariable;
import com.zw.eureka809.component.F3ExecutorPoolCom;
import com.zw.eureka809.component.RedisHelper;
import com.zw.eureka809.component.SystemCache;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.queue.T809MessageQueue;
import com.zw.eureka809.utils.EmailUtil;
import com.zw.eureka809.work.SendMessageWorker;

import io.netty.channel.Channel;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 定时任务类 quart
 */
@Component
public class QuartScheduledService {

    private Logger log = LoggerFactory.getLogger(QuartScheduledService.class);

    @Autowired
    public T809Manager t809Manager;

    @Autowired
    private F3ExecutorPoolCom f3ExecutorPoolCom;
    @Autowired
    public MsgUtil msgUtil;
    @Autowired
    private RedisHelper redisHelper;
    @Autowired
    private EmailUtil emailUtil;

    /**
     * 将各平台的历史位置放入T809队列
     */
    @Scheduled(fixedDelay = 10*1000)
    public void redisMonitorStatusByTimeWorker(){
        // Each platform ID is handed to the manager to queue that platform's historical locations;
        // the 10-second fixedDelay counts from the end of the previous run.
        Map<String, T809PlatForm> platFormMap = t809Manager.getPlatFormMap();
        Set<String> stringSet = platFormMap.keySet();
        for(String plateId:stringSet){
            t809Manager.toQueueT809UpEexMsgHistoryLocation(plateId);
        }
    }

    /**
     * 监控消息队列,触发发送到下级平台
     */
    @Scheduled(fixedDelay = 3000)
    public void overtimeToMessageWorker(){
        Map<String, T809PlatForm> platFormMap = t809Manager.getPlatFormMap();
        Set<String> stringSet = platFormMap.keySet();
        for(String plateId:stringSet){
            // Each platform is handled in its own try block, so an exception for one is logged and
            // the loop moves on to the rest.
            try {
                createSendMessageThread(plateId);
            }catch (Exception ex){
                log.error("监控获取kafka消息线程状态异常:{}",ex.getMessage(),ex);
            }
        }
    }
    /**
     * 打印各平台转发状态,长时间未刷新kafka数据时发送邮件告警
     */
    @Scheduled(cron = "0 0 0/2 * * *")
    public void printPlatformInfo(){
        Map<String, T809PlatForm> platFormMap = t809Manager.getPlatFormMap();
        Set<String> stringSet = platFormMap.keySet();
        // Times here are epoch seconds; lastFetchTime is multiplied by 1000 below only to format
        // it for the message.
        Long nowTime = System.currentTimeMillis()/1000;
        T809PlatForm t809PlatForm;
        for(String plateId:stringSet){
            t809PlatForm = t809Manager.getT809PlatFormByPlatId(plateId);
            if(t809PlatForm == null){
                continue;
            }
            String message = "正常";
            // A platform with no recorded fetch defaults to nowTime, giving a difference of 0 and
            // no alert. Example: last fetch at 1000, now 1400, difference 400 > 300, so an email
            // is sent and the log says 疑是异常.
            Long lastFetchTime = SystemCache.LAST_GET_KAFKA_MESSAGE_TIME_MAP.getOrDefault(plateId,nowTime);
            long timeDifference = nowTime-lastFetchTime;
            // The alert and log label fall back to the platform ID when the platform has no
            // parameters.
            String centerId = plateId;
            if(t809PlatForm.getPlatformParam() != null){
                centerId = String.valueOf(t809PlatForm.getPlatformParam().getCenterId());
            }

            String lastTime = DateTimeUtil.getTimsStampToyymmddhhmmss(lastFetchTime * 1000);
            if(timeDifference> 300){
                message = "疑是异常";
                String errorMsg = "最后一次刷新kafka数据时间:" + lastTime+",距当前时间相差:"+timeDifference;
                emailUtil.sendEmail("平台["+centerId+"]转发数据疑是异常",errorMsg);
            }
            log.info("平台:{}（{}）;最后一次刷新kafka数据时间:{},距当前时间相差:{};{}",plateId,centerId,lastTime,timeDifference,message);
        }
    }

    /**
     * 发送下级线程
     */
    public void createSendMessageThread(String plateId){
        // Absent entries count as 0, so a platform never launched before can start; status 1 is
        // set below when a worker is launched, and this class never sets it back.
        Integer status = T809Manager.SEND_TO_MESSAGE_STATUS.getOrDefault(plateId,0);
        //判断线程是否在处理中
        if(status == 1){
           return;
        }

        // No worker is started when this platform's queue is empty.
        int dataCount = T809MessageQueue.getQueueNewCount(plateId);
        if(dataCount <1){
            return;
        }
        T809PlatForm platForm = t809Manager.getT809PlatFormByPlatId(plateId);
        //如果下级平台主链路无效,不允许启动转发
        if(checkMainClient(platForm)){
            return;
        }
        // The flag is set before the worker is submitted, so any later scheduled check sees the
        // platform as busy and returns at the status test.
        T809Manager.SEND_TO_MESSAGE_STATUS.put(plateId,1);
        // The name joins the platform ID and the current time; it is used both to submit to the
        // pool and in the log line.
        String runnableName = "SEND_MESSAGE_T809_"+plateId+"-"+DateTimeUtil.getNowTimeToyymmddhhmmss();
        SendMessageWorker sendMessageWorker = new SendMessageWorker(t809Manager,plateId,runnableName);
        f3ExecutorPoolCom.getF3ExecutorPool().executeRunnable(runnableName,sendMessageWorker);
        log.info("开启线程{},预计补传消费数据:{}",runnableName,dataCount);
    }


    /**
     * 检查下级平台主链路是否无效,无效时返回true
     */
    private boolean checkMainClient(T809PlatForm platForm) {
        // The link counts as invalid when the platform is missing, its server status is 0, or its
        // main status is anything other than 1. A null platform short-circuits before
        // getPlatformParam is called.
        if(platForm == null ||platForm.getPlatformParam().getServerStatus()==0 || platForm.getPlatformParam().getMainStatus() !=1){
            return true;
        }
        Channel client = platForm.getMainClient();
        // Otherwise the main Netty channel must exist, be active and be writable; failing any of
        // these returns true.
        if(client != null && client.isActive() && client.isWritable()){
            return false;
        }
        return true;
    }

    //主链路定时重连,30秒请求一次
    @Scheduled(fixedDelay = 30 *1000)
    public void reconnectionMainLink(){
        Map<String, T809PlatForm> platFormMap = t809Manager.getPlatFormMap();
        // The return only ends this lambda call, so platform IDs that no longer resolve are
        // skipped.
        platFormMap.keySet().stream().forEach((String plateId)->{
            T809PlatForm platForm = t809Manager.getT809PlatFormByPlatId(plateId);
            if(platForm == null){
                return;
            }
            T809PlatformParam platformParam = platForm.getPlatformParam();
            // The manager decides whether this link may be started again; when it allows it, a
            // client is started from the platform's parameters.
            if(t809Manager.isAllowMainLink(platformParam.getId())){
                log.info("[{}]({})客户端进行断线重连:{}",platformParam.getIp(),platformParam.getCenterId(),platformParam.getId());
                t809Manager.startT809Client(platformParam);
            }
        });
    }


    /**
     * 监控KAFK消息
     */
    @Scheduled(fixedDelay = 15000)
    public void overtimeKafkaWorker(){
        Map<String, T809PlatForm> platFormMap = t809Manager.getPlatFormMap();
        Set<String> stringSet = platFormMap.keySet();
        Long nowTime = System.currentTimeMillis()/1000;
        T809PlatForm t809PlatForm;
        T809PlatformParam param;
        StringBuilder msg;
        int index = 0;
        Integer queueCount = 0;
        for(String plateId:stringSet){
            // A failure for one platform, including a missing platform or parameters, is logged
            // and the loop continues with the next ID.
            try {
                t809PlatForm = t809Manager.getT809PlatFormByPlatId(plateId);
                param = t809PlatForm.getPlatformParam();
                int centerId = param.getCenterId();
                // Same defaulting as printPlatformInfo: with no recorded fetch the difference is
                // 0. Example: a fetch 20 seconds ago is skipped, while one 45 seconds ago goes on
                // to the link and service checks.
                Long lastFetchTime = SystemCache.LAST_GET_KAFKA_MESSAGE_TIME_MAP.getOrDefault(plateId,nowTime);
                long timeDifference = nowTime-lastFetchTime;
                if(timeDifference < 30){
                    continue;
                }
                //检查是否允许启动转发线程 ,如果下级平台主链路无效,不允许启动转发
                if(checkMainClient(t809PlatForm)){
                    continue;
                }

                //检查是否允许启动转发线程，平台服务是否正常
                if(!PublicVariable.checkStartKafkaMessageThread(plateId)){
                    continue;
                }
                // index counts only platforms that passed every check, so the log numbers them in
                // the order they reached this point.
                index++;
                queueCount = T809MessageQueue.getQueueNewCount(plateId);
                // With more than 500 queued messages, no new Kafka data is fetched. A send worker
                // is started instead to drain the queue, unless one is already marked busy.
                if(queueCount > 500){
                    msg = new StringBuilder();
                    msg.append("第").append(index).append(";");
                    msg.append("平台:").append(plateId).append(";");
                    msg.append("接入码:").append(centerId).append(";");
                    msg.append("缓存数据:").append(queueCount).append("条数据，暂不进行获取新的数据");
                    log.info(msg.toString());
                    createSendMessageThread(plateId);
                    continue;
                }
                //启动获取kafka消息的线程
                t809Manager.openT809KafkaThread(plateId,centerId,false);
            }catch (Exception ex){
                log.error("监控获取kafka消息线程状态异常:{}",ex.getMessage(),ex);
            }
        }
    }

    /**
     * 每隔5分钟将位置发送统计保存到redis
     */
    @Scheduled(cron = "0 0/5 * * * *")
    public void redisT809SendLocationCountByTimeWorker(){
        // Every 5 minutes on the clock, each platform's counter JSON is written as a string under
        // the platform ID in the standby Redis database.
        Set<String> stringSet = PublicVariable.SX_SEND_LOCATION_COUNT.keySet();
        for(String plateId:stringSet){
            redisHelper.setString(plateId,PublicVariable.SX_SEND_LOCATION_COUNT.get(plateId).toJSONString(),PublicVariable.REDIS_STANDBY_DATABASE);
        }
    }

    /**
     * 定时将T809消息序列号保存到redis
     */
    @Scheduled(fixedDelay = 5000)
    public void redisT809msgsnQueueWorker(){
        // Every 5 seconds after the previous run ends, each platform's sequence value is written
        // under the platform ID in the standby database.
        Set<String> stringSet = PublicVariable.T809_MSGSN_QUEUE.keySet();
        for(String plateId:stringSet){
            redisHelper.setString(plateId,PublicVariable.T809_MSGSN_QUEUE.get(plateId),PublicVariable.REDIS_STANDBY_DATABASE);
        }
    }


    /**
     * 向各平台主链路上报位置信息发送统计
     */
    @Scheduled(cron = "${scheduled.sxUpTotalSendBackMsg}")
    public void sendLocountCount(){
        // Only platforms with an entry in the location count map are reported, and only while the
        // manager still returns parameters for them.
        Set<String> plateIds = SystemCache.LONCATION_COUNT_MAP.keySet();
        JSONObject json = null;
        T809PlatformParam param = null;
        T809Message message = null;
        for(String plateId:plateIds){
            param = t809Manager.getT809PlatformParamByPlateId(plateId);
            if (param == null){
                continue;
            }
            json = SystemCache.LONCATION_COUNT_MAP.get(plateId);
            TotalSendBreak totalSendBreak = new TotalSendBreak();
            // The reported window runs from the stored beginTime to now in epoch seconds, and the
            // stored count is the total.
            totalSendBreak.setEndTime(System.currentTimeMillis()/1000);
            totalSendBreak.setStartTime(json.getLong("beginTime"));
            totalSendBreak.setTotal(json.getInteger("count"));
            log.info("T809发送[{}][{}]位置信息统计:{}",param.getIp(),param.getCenterId(), JSON.toJSONString(totalSendBreak));
            // Reset for each platform, so a message built for the previous platform is never sent
            // again.
            message = null;
            // Protocol types recognised as 2019 use message type 0x9101. If that yields no message,
            // the switch below is tried.
            if (T809ConstantUtil.get2019ProtocolType(param.getProtocolType())){
                message = msgUtil.getT809Message(0x9101, param.getCenterId(), totalSendBreak);
            }
            if(message != null){
                t809Manager.sendToMainByPlateId(message,plateId);
                continue;
            }

            // Only protocol type 4 has a fallback message type (0x1101). Any other type sends no
            // statistic.
            switch (param.getProtocolType()){
                case 4:
                    message = msgUtil.getT809Message(0x1101, param.getCenterId(), totalSendBreak);
                    break;
                default:
                    break;
            }

            // When neither the 2019 branch nor the switch built a message, nothing is sent for
            // this platform.
            if(message == null){
                continue;
            }
            t809Manager.sendToMainByPlateId(message,plateId);
        }
    }
}
