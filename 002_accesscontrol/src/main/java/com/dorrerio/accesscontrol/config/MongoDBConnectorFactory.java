package com.dorrerio.accesscontrol.config;

import com.dorrerio.configdb.crudFactory.CrudRepository;
import com.dorrerio.configdb.dbManagerFactory.DBManagerFactory;

/**
 * Gives a repository the configdb CrudRepository, whose one MongoDB client all repositories share.
 */
public class MongoDBConnectorFactory {

	/**
	 * The CrudRepository takes the database name on every call, so the name is not kept here.
	 */
	public MongoDBConnectorFactory(String dbName) {
	}

	public CrudRepository getRepository() {
		return DBManagerFactory.getDBManagerInstance().getRepository();
	}
}
