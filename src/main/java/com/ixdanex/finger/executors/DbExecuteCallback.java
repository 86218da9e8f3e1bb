package com.ixdanex.finger.executors;

import android.database.sqlite.SQLiteDatabase;

/**
 * SQL 执行回调类
 * <p>本类用于快速创建SQL方法</p>
 *
 * @param <T> 返回值类型
 */
public interface DbExecuteCallback<T> {
    /**
     * 事务内执行代码
     * <p>在方法结束时会自动提交事务.任何异常将导致回滚.
     * <br>此处无需调用{@link SQLiteDatabase#beginTransaction()}</p>
     *
     * @param db 数据库对象
     * @return 返回值
     * @throws Exception 任何需要回滚的异常
     */
    T Execute(SQLiteDatabase db) throws Exception;
}
