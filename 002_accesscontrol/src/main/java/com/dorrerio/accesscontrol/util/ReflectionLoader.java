package com.dorrerio.accesscontrol.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ReflectionLoader dynamically loads two classes:
 * 
 * 1. RestAPITokenValidation
 * 2. SAASUtil
 * 
 * Both use:
 *   - Synchronized lazy singleton creation
 *   - Reflection-based instantiation
 *   - Exception logging with stack traces
 * 
 * This avoids hard dependencies on classes that may not be present.
 */
public class ReflectionLoader {
	
	/**
	 * Type checks in getters use no shared state beyond the two lazily filled fields below.
	 */
	private static final Logger logger = LogManager.getLogger(ReflectionLoader.class);
	
	/** Singleton instance of RestAPITokenValidation */
	private static volatile Object restAPITokenValidation;
	
	/** Singleton instance of SAASUtil */
	private static volatile Object SAASUtil;

	/**
	 * Returns an instance of RestAPITokenValidation, loaded using reflection.
	 */
	public static Object getRestAPITokenValidationInstance() {
		// Lazy creation with a second check under the lock. A failed load leaves the field null,
		// so each later call retries the lookup and logs again.
		if (restAPITokenValidation == null) {
			synchronized (ReflectionLoader.class) {
				if (restAPITokenValidation == null) {
					try {
						// The class is looked up by name at run time. If it is absent, the error
						// is logged and null is returned, so callers must handle null and invoke
						// methods reflectively on the Object.
						Class<?> restAPITokenValidationClass = Class.forName("pac1.Bean.acl.main.RestAPITokenValidation");
						restAPITokenValidation = restAPITokenValidationClass.getDeclaredConstructor().newInstance();
					} catch (Exception e) {
						logger.error("Error while loading RestAPITokenValidation class", e);
					}
				}
			}
		}
		return restAPITokenValidation;
	}

	/**
	 * Returns an instance of SAASUtil, loaded using reflection.
	 */
	public static Object getSAASUtilInstance() {
		if (SAASUtil == null) {
			synchronized (ReflectionLoader.class) {
				if (SAASUtil == null) {
					try {
						Class<?> SAASUtilClass = Class.forName("pac1.Bean.SAASUtil");
						SAASUtil = SAASUtilClass.getDeclaredConstructor().newInstance();
					} catch (Exception e) {
						logger.error("Error while loading SAASUtil class", e);
					}
				}
			}
		}
		return SAASUtil;
	}
}
