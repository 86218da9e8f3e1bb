/*
 * Abstract contract for reading and writing rows of the user table through a database the caller
 * supplies; instance() returns a new UserDaoImpl on every call.
 */
package com.ixdanex.finger.dao;

import android.database.sqlite.SQLiteDatabase;

import com.ixdanex.finger.model.User;
import com.ixdanex.finger.model.UserItem;

import java.util.List;

public abstract class UserDao 
{
	public static UserDao instance() {
		return new UserDaoImpl();
	}

	/**
	 * The caller owns the connection passed in, for example one from DefaultSQLiteHelper.open,
	 * together with any transaction around these calls.
	 */
	public abstract void updateOrInsertUser(SQLiteDatabase db,User user);
		
	public abstract void updateUser(SQLiteDatabase db,User user);
	
	/**
	 * 查询数据库中所有的用户信息
	 * @param db
	 * @return
	 */
	public abstract List<User> queryUser( SQLiteDatabase db );
	/**
	 * 查询数据库中尚未更新到服务器上的用户
	 * @param db
	 * @return
	 */
	public abstract List<User> queryUserForUpdate( SQLiteDatabase db );
	
	public abstract List<UserItem> queryUserItems(  SQLiteDatabase db );

	public abstract User findUserById(SQLiteDatabase db, String uuid);

	public abstract void delUserById(SQLiteDatabase db, String uuid);

}
