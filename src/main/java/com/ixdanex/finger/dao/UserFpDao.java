/*
 * Declares the operations on fingerprint records keyed by user uuid; instance() builds a fresh
 * UserFpDaoImpl on every call rather than sharing one.
 */
package com.ixdanex.finger.dao;

import android.database.sqlite.SQLiteDatabase;

import com.ixdanex.finger.model.UserFp;

import java.util.List;

public abstract class UserFpDao {

	public static UserFpDao instance() {
		return new UserFpDaoImpl();
	}

	public abstract List<UserFp> queryUserFp(SQLiteDatabase db, String userId);

	public abstract void insertOrUpdateUserFp(SQLiteDatabase db, String userId,
			UserFp userFp);

	public abstract void delUserFps(SQLiteDatabase db, String userId);

}
