/*
 * Runs one caller-supplied unit of database work inside a transaction, on a helper freshly opened
 * for the configured database path, then ends the transaction and closes the helper. Calls are
 * serialized by the class lock, so only one unit runs through this executor at a time.
 */
package com.ixdanex.finger.executors;

import android.database.sqlite.SQLiteDatabase;

import com.ixdanex.finger.config.AppConfig;
import com.ixdanex.finger.dao.DefaultSQLiteHelper;
import com.ixdanex.finger.util.Logger;

/**
 * 数据库操作执行器
 */
public final class DbExecutor {
    /**
     * 日志记录器
     */
    final static Logger logger = Logger.getLogger(DbExecutor.class);

    /**
     * SQL 方法运行接口
     * <p>本类仅只用作从/向数据库获取数据</p>
     *
     * @param callback 转换接口
     * @param <T>      返回类型
     * @return 必须的返回值类型, 对应 callback 中定义
     * @throws Exception 任何异常会导致回滚, 异常栈会向上层传播
     */
    public static synchronized <T> T exec(DbExecuteCallback<T> callback) throws Exception {
        T t;
        DefaultSQLiteHelper helper = DefaultSQLiteHelper.newDbHelper(AppConfig.getDbPath());
        try {
            logger.d("open database %s", helper.toString());// 打开数据库db
            SQLiteDatabase db = helper.open();
            logger.d("beginTransaction");// 开始事务
            db.beginTransaction();
            try {
                // The transaction is marked successful only when Execute returns normally; an
                // exception skips that step, so endTransaction rolls back and the exception
                // reaches the caller.
                t = callback.Execute(db);
                logger.i("commit");// 提交事务
                db.setTransactionSuccessful();
            } finally {
                logger.i("endTransaction");// 结束事务
                db.endTransaction();
            }
        } finally {
            logger.i("close database %s", helper.toString());
            // This runs even when open or the transaction fails, so each call releases its own
            // helper.
            helper.close(2000);
        }
        return t;
    }
}
