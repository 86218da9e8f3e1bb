/*
 * Gives DaoMaster's abstract OpenHelper a concrete class so it can be instantiated; it adds no
 * behaviour of its own.
 */
package com.ixdanex.finger.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import com.ixdanex.finger.bean.DaoMaster;

public class GreenDaoUtil {

    /**
     * 打开 greenDAO 数据库的 OpenHelper，name 可以是绝对路径
     */
    public static class OpenHelper extends DaoMaster.OpenHelper {
        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory);
        }
    }
}
