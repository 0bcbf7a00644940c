/*
 * Wraps a Jedis sentinel pool that is held in a static field and built at startup from
 * comma-separated sentinel addresses. Each data method borrows a connection with getJedis, selects
 * the given database index, runs its command and returns the connection in finally. Redis errors
 * are logged and show up as null, false or no effect rather than as exceptions. getJedis records
 * when failures began, and once they have lasted ten seconds it closes and rebuilds the pool
 * before trying again.
 */
package com.zw.eureka809.component;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisSentinelPool;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import redis.clients.jedis.exceptions.JedisConnectionException;

@Component
public class RedisHelper {

	Logger log = LoggerFactory.getLogger(RedisHelper.class);

	@Value("${redis.sentinels}")
	private String sentinels;
	@Value("${redis.password}")
	private String password;
	@Value("${redis.max_active}")
	private int maxActive = 200;
	@Value("${redis.max_idle}")
	private int maxIdle = 50;
	@Value("${redis.max_wait}")
	private int maxWait = 10000;
	@Value("${redis.timeout}")
	private int timeout = 100000;
	@Value("${redis.test_on_borrow}")
	private boolean testOnBorrow = true;

	private static JedisSentinelPool jedisPool = null;
	/**
	 * Epoch second of the first failed borrow in the current run of failures; null while borrowing
	 * succeeds.
	 */
	private static Long reconnectionStartPoint = null;

	private static final int RECONNECTION_INTERVAL = 10;// 重连间隔 10秒

	/**
	 * 初始化Redis连接池
	 */
	@PostConstruct
	private void init() {
		String [] sentinelArry=sentinels.split(",");

		// The set drops repeated sentinel addresses.
		Set<String> sentinelSet=new HashSet<String>(Arrays.asList(sentinelArry));
		try {
			JedisPoolConfig config = new JedisPoolConfig();
			config.setMaxTotal(maxActive);
			config.setMaxIdle(maxIdle);
			config.setMaxWaitMillis(maxWait);
			config.setTestOnBorrow(testOnBorrow);
			// A null pool makes getJedis return null, which the data methods either check for or
			// hit inside their catch blocks. Pool creation errors are only logged.
			if (!sentinelSet.isEmpty()) {
				jedisPool = new JedisSentinelPool("mymaster", sentinelSet, config, 4000, password);
			}

		} catch (Exception e) {
			log.error("First create JedisPool error : " + e);
		}

	}

	/**
	 * 同步获取Jedis实例
	 * 
	 * @return Jedis
	 */

	public synchronized Jedis getJedis(int dbIndex) {
		Jedis jedis = null;
		try {
			if (jedisPool != null) {
				jedis = jedisPool.getResource();
				jedis.select(dbIndex);
				// Any successful borrow ends the run of failures.
				reconnectionStartPoint = null;
			}
		} catch (Exception e) {
			log.error("Get jedis error :{} ",e);

			// Kept in seconds to match the ten-second RECONNECTION_INTERVAL.
			Long nowTime =System.currentTimeMillis() / 1000L;
			if(reconnectionStartPoint == null) {
				reconnectionStartPoint = nowTime;
			}
			if(nowTime - reconnectionStartPoint >= RECONNECTION_INTERVAL) {
				try {
					reconnectionRedis();
					jedis = jedisPool.getResource();
					if(jedis == null) {
						throw new JedisConnectionException("redis reconnection failed");
					}else {
						jedis.select(dbIndex);
						reconnectionStartPoint = null;
						log.info("Redis重连成功！");
					}
				} catch (Exception e1) {
					 reconnectionStartPoint = nowTime;
					log.error("Redis重连失败！将在{}s后再次尝试重连",RECONNECTION_INTERVAL,e1);
				}
			}

		}
		return jedis;
	}
	/**
	 * 重新连接redis
	 */
	public void reconnectionRedis() {
		if (jedisPool != null) {
			jedisPool.close();
			init();
		}
	}
	/**
	 * 释放jedis资源
	 * 
	 * @param jedis
	 */
	public void returnResource(final Jedis jedis) {
		if (jedis != null) {
			// Closing a Jedis taken from a pool hands it back to the pool.
			jedis.close();
		}
	}

	/**
	 * 判断指定key值在redis中是否存在
	 * 
	 * @param key
	 */
	public boolean isContainsKey(String key, int dbIndex) {
		boolean result = false;
		Jedis jedis = null;
		try {
			jedis = getJedis(dbIndex);
			if (jedis != null) {
				result = jedis.exists(key);
			}
		} catch (Exception e) {
			log.error("isContainsKey key error : " + e);
		} finally {
			returnResource(jedis);
		}
		return result;
	}

	/**
	 * 保存字符串到Redis
	 * 
	 * @param key
	 *            值
	 * @param value
	 *            值
	 */
	public void setString(String key, String value, int dbIndex) {
		Jedis jedis = null;
		try {
			jedis = getJedis(dbIndex);
			// Null or empty values are stored as an empty string rather than skipped.
			value = StringUtils.isNotEmpty(value) ? value : "";
			jedis.set(key, value);
		} catch (Exception e) {
			log.error("setString key error : " + e);
		} finally {
			returnResource(jedis);
		}
	}

	/**
	 * 从Redis中获取值
	 * 
	 * @param key
	 *            key值
	 * @return 返回Redis中key对应的值
	 */
	public String get(String key, int dbIndex) {
		Jedis jedis = null;
		String result = null;
		try {
			jedis = getJedis(dbIndex);
			// Checks existence first, which costs a second round trip. A missing key or an absent
			// connection returns null without logging.
			if (jedis != null && jedis.exists(key)) {
				result = jedis.get(key);
			} else {
				return null;
			}
		} catch (Exception e) {
			log.error("get key error : " + e);
		} finally {
			returnResource(jedis);
		}
		return result;
	}

	/**
	 * 向Redis中追加字符串
	 * 
	 * @param key
	 *            key值
	 * @param value
	 *            要追加的值
	 */
	public void setAppendString(String key, String value, int dbIndex) {
		Jedis jedis = null;
		try {
			jedis = getJedis(dbIndex);
			value = StringUtils.isNotEmpty(value) ? value : "";
			jedis.append(key, value);
		} catch (Exception e) {
			log.error("setAppendString key error : " + e);
		} finally {
			returnResource(jedis);
		}
	}

	/**
	 * 删除指定key，删除时不用对key值是否存在进行判定<br>
	 * 因为此方法已经加入了key是否存在的判定
	 * 
	 * @param key
	 *            key值
	 */
	public Long del(String key, int dbIndex) {
		Long result = null;
		Jedis jedis = null;
		try {
			jedis = getJedis(dbIndex);
			// Returns null rather than 0 when the key is absent or no connection was obtained;
			// otherwise it returns the count Redis reports.
			if (jedis != null && jedis.exists(key)) {
				result = jedis.del(key);
			} else {
				return null;
			}
		} catch (Exception e) {
			log.error("delete key encount an error", e);
		} finally {
			returnResource(jedis);
		}
		return result;
	}
	/**
	 * Deletes all the given keys in one DEL command; Redis ignores keys that do not exist.
	 */
	public void deleteKey(String[] key, int dbIndex) {
		Jedis jedis = null;
		try {
			jedis = getJedis(dbIndex);
			jedis.del(key);
		} catch (Exception e) {
			log.error("deleteKey key encount an error", e);
		} finally {
			returnResource(jedis);
		}
	}

	/**
	 * 设置Redis中key的过期时间
	 * 
	 * @param key
	 *            key值
	 * @param seconds
	 *            存活时间(单位：秒)
	 */
	public Long setExpire(String key, int seconds, int dbIndex) throws Exception {
		Jedis jedis = null;
		Long time = null;
		try {
			jedis = getJedis(dbIndex);
			time = jedis.expire(key, seconds);
		} catch (Exception e) {
			log.error("setExpire key error : " + e);
		} finally {
			returnResource(jedis);
		}
		return time;
	}

	/**
	 * @Title: scanKeys
	 * @param pattern
	 *            匹配条件
	 * @param count
	 *            scan命令每次执行函数一次所能返回的元组数量
	 */
	public Set<String> scanKeys(String pattern, Integer count, int dbIndex) {
		Jedis jedis = null;
		try {
			jedis = getJedis(dbIndex);
			Set<String> keys = new TreeSet<>();
			ScanParams sc = new ScanParams();
			sc.match(pattern);
			if (count == null) {
				sc.count(10);
			} else {
				sc.count(count);
			}
			scanKeys(jedis, sc, keys);
			return keys;
		} catch (Exception e) {
			log.error("scanKeys keys error: ", e);
		} finally {
			returnResource(jedis);
		}
		return null;
	}

	/**
	 * SCAN can return the same key in more than one call, and adding to a set removes those
	 * repeats. The loop ends when the server returns cursor 0.
	 */
	private void scanKeys(Jedis jedis, ScanParams sc, Set<String> keys) {
		boolean cycleIsFinished = false;
		String cursor = "0";
		while (!cycleIsFinished) {
			ScanResult<String> scanRes = jedis.scan(cursor, sc);
			cursor = scanRes.getStringCursor();
			keys.addAll(scanRes.getResult());
			if (Objects.equals(cursor, "0")) {
				cycleIsFinished = true;
			}
		}
	}

	/**
	 * Values come back in the collection's iteration order, with null for keys that do not exist.
	 * A null or empty collection gives null, not an empty list.
	 */
	public List<String> getList(Collection<String> key, int dbIndex) {
		Jedis jedis = null;
		List<String> result = null;
		try {
			jedis = getJedis(dbIndex);
			if (jedis != null && key != null && key.size() > 0) {
				String[] keys = new String[key.size()];
				result = jedis.mget(key.toArray(keys));
			}
		} catch (Exception e) {
			log.error("getList error: " + e);
		} finally {
			returnResource(jedis);
		}
		return result;
	}
}
