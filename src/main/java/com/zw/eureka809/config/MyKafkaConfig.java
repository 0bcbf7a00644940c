/*
 * Holds Kafka connection settings bound from application properties and builds consumer Properties
 * per platform, giving each platform id its own consumer group so that each platform tracks its
 * offsets independently.
 */
package com.zw.eureka809.config;

import com.zw.common.utils.MsgUtil;
import com.zw.eureka809.fegin.FeginClient;
import com.zw.eureka809.manager.ExchangeManager;
import com.zw.eureka809.manager.ReUpGpsInfoManager;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.manager.T809MsgUpManager;

import java.util.Properties;

import lombok.Data;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * kafka配置类
 */
@Data
@Component
public class MyKafkaConfig {
    /**
     * kafka服务器地址
     */
    @Value("${myKafka.bookers}")
    private String bookers;
    /**
     * 消费组id
     */
    @Value("${myKafka.consumer.topic.groupId}")
    private String groupId;
    /**
     * Topic name bound from myKafka.consumer.topic.output809; buildKafkaProperty does not read it.
     */
    @Value("${myKafka.consumer.topic.output809}")
    private String topic809;

    @Autowired
    private T809Manager t809Manager;
    @Autowired
    private ReUpGpsInfoManager reUpGpsInfoManager;
    @Autowired
    private T809MsgUpManager t809MsgUpManager;
    @Autowired
    private FeginClient feginClient;
    @Autowired
    private ExchangeManager exchangeManager;
    @Autowired
    private MsgUtil msgUtil;

    /**
     * Returns a new Properties on each call; the group id is the configured group id, an
     * underscore, then plateId, e.g. groupId g and plateId 5 give g_5.
     */
    public Properties buildKafkaProperty(String plateId) {
        Properties properties = new Properties();
        properties.put("bootstrap.servers", bookers);
        properties.put("group.id", groupId+"_"+plateId);
        // max.poll.records is stored as an Integer while the other numbers are Strings; Kafka's
        // config parsing accepts both forms.
        properties.put("max.poll.records",50);
        properties.put("max.poll.interval.ms","60000");
        properties.put("heartbeat.interval.ms","1000");
        // Auto commit is off, so offsets advance only when the consumer's owner commits them; with
        // earliest reset, a new group starts from the oldest retained record.
        properties.put("enable.auto.commit", "false");
        properties.put("session.timeout.ms", "30000");
        properties.put("auto.offset.reset","earliest");
        properties.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        properties.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");

        return properties;
    }
}
