/*
 * Builds one session over a database. It clones the FileRecordDao config from the master's map and
 * gives the clone an identity scope of the requested type. It then creates and registers the
 * FileRecordDao that getFileRecordDao returns.
 */
package com.evrovex.screensync.demo.data;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

// Written by hand in the form greenDAO's generator gives it.

/**
 * {@inheritDoc}
 * 
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig fileRecordDaoConfig;

    private final FileRecordDao fileRecordDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The clone gives each session its own identity scope instead of one shared through the
        // master's map.
        fileRecordDaoConfig = daoConfigMap.get(FileRecordDao.class).clone();
        fileRecordDaoConfig.initIdentityScope(type);

        fileRecordDao = new FileRecordDao(fileRecordDaoConfig, this);

        registerDao(FileRecord.class, fileRecordDao);
    }
    
    public FileRecordDao getFileRecordDao() {
        return fileRecordDao;
    }

}
