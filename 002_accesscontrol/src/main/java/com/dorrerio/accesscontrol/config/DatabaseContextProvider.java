package com.dorrerio.accesscontrol.config;

/**
 * The name of the access-control database: the ACCESS_CONTROL_DB system property or environment
 * variable, default "accesscontrol", read once.
 */
public class DatabaseContextProvider {

	private static final String DATABASE_NAME = System.getProperty("ACCESS_CONTROL_DB",
			System.getenv().getOrDefault("ACCESS_CONTROL_DB", "accesscontrol"));

	public static String getCachedDatabaseName() {
		return DATABASE_NAME;
	}
}
