/*
 * Declares the schema as version 1 with a single table and gives an abstract OpenHelper base that
 * creates that table when Android first creates the database file.
 */
package com.ixdanex.finger.bean;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;

/**
 * greenDAO 的库结构：只有 CustomerBean 一张表
 */
public class DaoMaster {
    public static final int SCHEMA_VERSION = 1;

    public static void createAllTables(Database db, boolean ifNotExists) {
        CustomerBeanDao.createTable(db, ifNotExists);
    }

    /**
     * 第一次打开数据库时建表
     */
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            // false is enough here: onCreate runs only on a new, empty database, so the table
            // can't already exist.
            createAllTables(db, false);
        }
    }
}
