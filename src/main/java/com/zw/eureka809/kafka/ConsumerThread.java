/*
 * Consumes the Kafka topic named after one platform id and routes each forwarded T809 message
 * toward that platform's main link. Each record is unwrapped from a Message envelope, and its head
 * is stamped with the target platform's center ID and main IP and with this consumer's plateId. It
 * is then queued in T809MessageQueue, written straight to the main client, or, for position
 * reports older than the last main-link connection, handed to ReUpGpsInfoManager for reissue. The
 * loop runs while PublicVariable.checkGetKafkaMessage(runnableName) holds, and
 * PublicVariable.closeT809SendStatus(plateId) is called after idle stretches, on poll errors, on a
 * large queue backlog and on exit.
 */
package com.zw.eureka809.kafka;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.message.Message;
import com.zw.common.domain.message.MsgDesc;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatForm;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.module.T809GpsInfo;
import com.zw.common.utils.DateTimeUtil;
import com.zw.common.utils.MsgUtil;
import com.zw.eureka809.common.PublicVariable;
import com.zw.eureka809.component.SystemCache;
import com.zw.eureka809.config.MyKafkaConfig;
import com.zw.eureka809.manager.ReUpGpsInfoManager;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.queue.T809MessageQueue;

import java.util.Arrays;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsumerThread implements Runnable {

    /**
     * 客户端消费者
     */
    private KafkaConsumer<String, String> kafkaConsumer;

    /**
     * 日志
     */
    private Logger logger = LoggerFactory.getLogger(ConsumerThread.class);

    /**
     * 配置文件
     */
    private MyKafkaConfig myKafkaConfig;

    /**
     * T809管理类
     */
    private T809Manager t809Manager;

    /**
     * 消息工具
     */
    private MsgUtil msgUtil;
    /**
     * 补发消息管理类
     */
    private ReUpGpsInfoManager reUpGpsInfoManager;

    /**
     * 平台标识
     */
    private String plateId;

    /**
     * 卡夫卡属性
     */
    Properties properties;

    private String runnableName;

    /**
     * 消费者构造器
     *
     * @param myKafkaConfig
     * @param plateId
     * @param msgUtil
     * @param runnableName
     */
    public ConsumerThread(MyKafkaConfig myKafkaConfig, String plateId, MsgUtil msgUtil, String runnableName) {
        // runnableName is registered with PublicVariable at construction, before run starts; run's
        // loop condition reads the same key.
        PublicVariable.setSendStatusBeing(runnableName);
        properties = myKafkaConfig.buildKafkaProperty(plateId);
        this.myKafkaConfig = myKafkaConfig;
        this.t809Manager = myKafkaConfig.getT809Manager();
        this.reUpGpsInfoManager = myKafkaConfig.getReUpGpsInfoManager();
        this.plateId = plateId;
        this.msgUtil = msgUtil;
        this.runnableName = runnableName;
    }

    @Override
    public void run() {
        // The consumer is created and closed inside run, so only the running thread uses it, as
        // KafkaConsumer is not thread-safe.
        kafkaConsumer = new KafkaConsumer(properties);
        // For example topic809 "t809" and plateId "p1" give the topic "t809-p1".
        String topicName = myKafkaConfig.getTopic809() + "-" + plateId;
        kafkaConsumer.subscribe(Arrays.asList(topicName));
        int centerId = 0;
        // Counts handled records, skipped ones included, until it passes 1000 and is replaced by
        // the real queue size.
        Integer queueCount = 0;
        Long workCount = 0L;
        Long nowTime;
        int emptyCount = 0;
        logger.info(">>>>>[{}]kafka开始消费者连接<<<<<", runnableName);
        while (PublicVariable.checkGetKafkaMessage(runnableName)) {
            try {
                nowTime = System.currentTimeMillis() / 1000;
                // Stores, in seconds, when this plateId last polled, on every iteration whether or
                // not records arrive.
                SystemCache.LAST_GET_KAFKA_MESSAGE_TIME_MAP.put(plateId, nowTime);
                //拉取消息
                ConsumerRecords<String, String> consumerRecords = kafkaConsumer.poll(50);
                // Offsets are committed right after the poll and before any record is handled, so
                // a batch interrupted by a failure is not delivered again.
                kafkaConsumer.commitSync();
                if (consumerRecords.isEmpty()) {
                    emptyCount++;
                    // Each empty poll sleeps 3 s; from the 11th consecutive empty poll on, after
                    // about 30 s of sleeps, every further empty poll closes the send status.
                    if (emptyCount > 10) {
                        PublicVariable.closeT809SendStatus(plateId);
                    }
                    TimeUnit.SECONDS.sleep(3);
                    continue;
                } else {
                    emptyCount = 0;
                }
                for (ConsumerRecord<String, String> item : consumerRecords) {
                    try {
                        workCount++;
                        logger.info("接收Kafka-转发消息:{}", item.value());
                        // Empty values and the literal text null are skipped; continue still runs
                        // the finally, so they count toward queueCount.
                        if (StringUtils.isEmpty(item.value()) || "null".equals(item.value())) {
                            logger.debug("接收空消息异常，不处理");
                            continue;
                        }
                        Message message = JSON.parseObject(item.value(), Message.class);
                        if (Objects.isNull(message) || Objects.isNull(message.getData()) || Objects.isNull(message.getDesc())) {
                            logger.debug("接收消息异常，不处理");
                            continue;
                        }
                        MsgDesc msgDesc = message.getDesc();
                        // Data is round-tripped through JSON so that whatever object fastjson
                        // produced for it becomes a T809Message.
                        T809Message t809Message = JSON.parseObject(JSON.toJSONString(message.getData()), T809Message.class);
                        //获取队列消息后，按主链路状态决定加入队列或转发到主链路
                        T809PlatForm platForm = t809Manager.getT809PlatFormByPlatId(msgDesc.getT809PlatId());
                        if (Objects.isNull(platForm)) {
                            continue;
                        }
                        centerId = platForm.getPlatformParam().getCenterId();
                        String mainIp = platForm.getPlatformParam().getIp();
                        t809Message.getMsgHead().setMsgGNSSCenterId(centerId);
                        t809Message.getMsgHead().setServerIp(mainIp);
                        t809Message.getMsgHead().setPlatId(plateId);
                        //主链路处于允许发送状态时，消息进入队列
                        if (t809Manager.isMainAllowSendMsgStatus(platForm)) {
                            T809MessageQueue.sendMsg(t809Message);
                            continue;
                        }
                        //主链路未认证，加入消息队列
                        if (!t809Manager.checkSendMainMsg(plateId, t809Message.getMsgHead().getMsgID())) {
                            PublicVariable.closeT809SendStatus(plateId);
                            T809MessageQueue.sendMsg(t809Message);
                            continue;
                        }
                        //位置信息补发
                        if (locationHandle(t809Message, platForm, msgDesc)) {
                            continue;
                        }
                        platForm.getMainClient().writeAndFlush(t809Message);
                    } catch (Exception e) {
                        logger.error("[{}-{}]kafka-809转发消息异常:{}", plateId, centerId, e.getMessage(), e);
                    } finally {
                        queueCount++;
                    }
                }
            } catch (Exception ex) {
                // A failure while polling or committing closes the send status, but the loop keeps
                // running while its condition holds.
                logger.error("[{}]kafka获取消息数据:{}", plateId, ex.getMessage(), ex);
                PublicVariable.closeT809SendStatus(plateId);
            } finally {
                // Example: once 1001 records have been counted, queueCount becomes the queue size;
                // a size of 2500 closes the send status and is checked again on the next
                // iteration, while a size of 300 lets counting resume from 300.
                if (queueCount > 1000) {
                    queueCount = T809MessageQueue.getQueueNewCount(plateId);
                    if (queueCount > 2000) {
                        PublicVariable.closeT809SendStatus(plateId);
                        logger.error("[{}-{}]超{}条缓存数据，暂停获取数据", plateId, centerId, queueCount);
                    }
                }
            }
        }
        PublicVariable.closeT809SendStatus(plateId);
        logger.info(">>>>>[{}]kafka关闭消费者连接,当次共获取条[{}]数据<<<<<", runnableName, workCount);
        kafkaConsumer.close();
    }

    /**
     * 判断位置信息
     * 定位时间早于主链路最近连接时间的加入补发，其余转发到主链路或加入队列
     *
     * @param t809Message
     * @param platForm
     * @param msgDesc
     * @return 是否已处理
     */
    private boolean locationHandle(T809Message t809Message, T809PlatForm platForm, MsgDesc msgDesc) {
        // Only a 0x1200 message whose body has data type 0x1202 is handled here; anything else
        // returns false so the caller routes it.
        if (!Objects.equals(t809Message.getMsgHead().getMsgID(), 0x1200)) {
            return false;
        }
        MainVehicleInfo mainVehicleInfo = JSON.parseObject(JSON.toJSONString(t809Message.getMsgBody()), MainVehicleInfo.class);
        if (!Objects.equals(mainVehicleInfo.getDataType(), 0x1202)) {
            return false;
        }
        T809GpsInfo locationData = JSON.parseObject(JSONObject.toJSONString(mainVehicleInfo.getData()), T809GpsInfo.class);
        // Without a GPS block or location time the age check is skipped and the report is routed
        // like a current one.
        if (Objects.nonNull(locationData.getGps()) && StringUtils.isNotEmpty(locationData.getGps().getLocationTime())) {
            Long gpsTimeL = DateTimeUtil.convertToTimestamp(locationData.getGps().getLocationTime());
            //定位时间早于最近一次主链路连接时间
            if (gpsTimeL < platForm.getLastLinkMainTime()) {
                // 加入补发缓存
                reUpGpsInfoManager.addGpsInfo(mainVehicleInfo, msgDesc.getT809PlatId(), msgUtil, platForm.getPlatformParam().getProtocolType());
                return true;
            }
        }
        // Both branches return true, so the caller does not write the message a second time.
        if (!t809Manager.checkSendMainMsg(plateId, t809Message.getMsgHead().getMsgID())) {
            t809Message.getMsgHead().setPlatId(plateId);
            T809MessageQueue.sendMsg(t809Message);
            return true;
        } else {
            platForm.getMainClient().writeAndFlush(t809Message);
            return true;
        }
    }
}
