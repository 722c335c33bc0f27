/*
 * Declares a string-keyed object cache with save, retrieve and delete, plus user-session lookups
 * and bulk key removal from a map cache.
 */
package com.dorrerio.accesscontrol.service;

import com.dorrerio.accesscontrol.dto.UserSessionDTO;

import java.util.List;

public interface RedissonCacheService {
	
	boolean save(String key, Object item);
	
	Object retrieve(String key);
	
	boolean delete(String key);
	
	UserSessionDTO getUserSession(String sessionId);
	
	List<UserSessionDTO> getAllActiveUserSessions();

	Object retrieveRMapCache();

	boolean deleteRMapKeys(List<String> keys);
		
}
