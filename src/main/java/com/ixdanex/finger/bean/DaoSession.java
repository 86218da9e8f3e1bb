/*
 * Holds the greenDAO session for its one entity, CustomerBean. The constructor clones that DAO's
 * config from the supplied map, gives the copy an identity scope of the requested type, builds the
 * DAO on it and registers it with the base session. clear() empties that scope.
 */
package com.ixdanex.finger.bean;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig customerBeanDaoConfig;

    private final CustomerBeanDao customerBeanDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The map must hold an entry for CustomerBeanDao, or get returns null and clone throws;
        // cloning keeps this session's identity scope off the shared config.
        customerBeanDaoConfig = daoConfigMap.get(CustomerBeanDao.class).clone();
        customerBeanDaoConfig.initIdentityScope(type);

        customerBeanDao = new CustomerBeanDao(customerBeanDaoConfig, this);

        registerDao(CustomerBean.class, customerBeanDao);
    }

    public void clear() {
        customerBeanDaoConfig.clearIdentityScope();
    }

    public CustomerBeanDao getCustomerBeanDao() {
        return customerBeanDao;
    }

}
