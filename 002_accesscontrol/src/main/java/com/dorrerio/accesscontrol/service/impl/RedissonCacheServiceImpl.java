/*
 * Reads and writes one Redis map cache through a Redisson client that sessionCache creates on
 * first use and keeps in a static field, so every instance and every call shares it. save, delete
 * and deleteRMapKeys turn failures into a false result and a log line, whereas the read methods
 * let failures reach the caller.
 */
package com.dorrerio.accesscontrol.service.impl;

import com.dorrerio.accesscontrol.dto.UserSessionDTO;
import com.dorrerio.accesscontrol.service.RedissonCacheService;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.redisson.Redisson;
import org.redisson.api.RMapCache;
import org.redisson.api.RedissonClient;
import org.redisson.codec.JsonJacksonCodec;
import org.redisson.config.Config;

/**
 * Keeps items, user sessions among them, in one Redis map cache; sessions are keyed by product key.
 * One Redisson client serves every instance, at REDIS_ADDRESS (system property or environment
 * variable, default redis://127.0.0.1:6379). Values are stored as JSON with their class, so a
 * UserSessionDTO reads back as one.
 */
public class RedissonCacheServiceImpl implements RedissonCacheService {

	private static final Logger log = LogManager.getLogger(RedissonCacheServiceImpl.class);

	private static final String SESSION_CACHE_NAME = "userSessions";

	private static RedissonClient redissonClient;

	/**
	 * Synchronized so that two first callers cannot each build a client; later calls only fetch
	 * the map by its name.
	 */
	private static synchronized RMapCache<String, Object> sessionCache() {
		if (redissonClient == null) {
			Config config = new Config();
			config.setCodec(new JsonJacksonCodec());
			config.useSingleServer().setAddress(System.getProperty("REDIS_ADDRESS",
					System.getenv().getOrDefault("REDIS_ADDRESS", "redis://127.0.0.1:6379")));
			redissonClient = Redisson.create(config);
		}
		return redissonClient.getMapCache(SESSION_CACHE_NAME);
	}

	@Override
	public boolean save(String key, Object item) {
		try {
			sessionCache().fastPut(key, item);
			return true;
		} catch (Exception e) {
			log.error("Error while saving cache key: {}", key, e);
			return false;
		}
	}

	@Override
	public Object retrieve(String key) {
		return sessionCache().get(key);
	}

	@Override
	public boolean delete(String key) {
		try {
			// fastRemove counts the keys it removed, so deleting a key that is absent answers
			// false.
			return sessionCache().fastRemove(key) > 0;
		} catch (Exception e) {
			log.error("Error while deleting cache key: {}", key, e);
			return false;
		}
	}

	@Override
	public UserSessionDTO getUserSession(String sessionId) {
		Object session = sessionCache().get(sessionId);
		// A missing key, or an entry of another type stored in the same map, answers null.
		return session instanceof UserSessionDTO ? (UserSessionDTO) session : null;
	}

	@Override
	public List<UserSessionDTO> getAllActiveUserSessions() {
		// Reads every value in the map and keeps only the sessions, skipping other items saved
		// there.
		return sessionCache().readAllValues().stream()
				.filter(UserSessionDTO.class::isInstance)
				.map(UserSessionDTO.class::cast)
				.collect(Collectors.toList());
	}

	@Override
	public Object retrieveRMapCache() {
		return sessionCache();
	}

	@Override
	public boolean deleteRMapKeys(List<String> keys) {
		try {
			// All keys go in one call, and the result is true whether or not any of them existed.
			sessionCache().fastRemove(keys.toArray(new String[0]));
			return true;
		} catch (Exception e) {
			log.error("Error while deleting cache keys: {}", keys, e);
			return false;
		}
	}
}
