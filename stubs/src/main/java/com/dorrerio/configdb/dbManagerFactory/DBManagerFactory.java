/*
 * Stand-in for DBManagerFactory of the maker's configdb library, which no registry serves: hands
 * out the one CrudRepository (see CrudRepository for what it stands in for).
 */
package com.dorrerio.configdb.dbManagerFactory;

import com.dorrerio.configdb.crudFactory.CrudRepository;

public class DBManagerFactory {

    private static final DBManagerFactory INSTANCE = new DBManagerFactory();

    private final CrudRepository repository = new CrudRepository();

    public static DBManagerFactory getDBManagerInstance() {
        return INSTANCE;
    }

    public CrudRepository getRepository() {
        return repository;
    }
}
