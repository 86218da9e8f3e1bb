/*
 * Reads and writes rows of the user table in SQLite, mapping each row to a full User or to a
 * UserItem summary. Queries on User select user_selection_columns and pass the cursor to a mapper
 * that reads columns by position, so that list, the mapper and getUserContentValues must stay in
 * step. Writes build one ContentValues set and pick update or insert by first looking the uuid up
 * with findUserById. Each operation is timed between TimerTrackUtil.begin and end and logged with
 * its SQL.
 */
package com.ixdanex.finger.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixdanex.finger.model.User;
import com.ixdanex.finger.model.UserItem;
import com.ixdanex.finger.util.Logger;
import com.ixdanex.finger.util.TimerTrackUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Declared without an access modifier, so only classes in this package can name it directly.
 */
class UserDaoImpl extends UserDao {

	final Logger logger = Logger.getLogger(this);

	/**
	 * Order here fixes the positions read in obtainUserFromCursor: position 0 is netupdate, 1 is
	 * uuid, up to 25 for profession, so a column added or moved here must move there too.
	 */
	private static final String user_selection_columns = "netupdate,uuid,name,sex,birthday,age,certificate"
			+ ",gurdian,school,major,degree,graduation_date,phonenum,createdate,email"
			+ ",country,postalcode,address,proxyid,proxyname,proxyphonenum,introducer"
			+ ",bloodtype,hobby,position,profession";

	/** 从数据库查询结果中获取一个user信息 **/
	protected User obtainUserFromCursor(Cursor cursor) {
		User user = new User();
		// Reads by position and advances after each read, so the setters must follow the order of
		// user_selection_columns; the cursor must already sit on a row.
		int column = 0;
		// netupdate is an integer flag: any non-zero value reads as true, 0 as false.
		user.setNetUpdate(cursor.getInt(column++) != 0);
		user.setUuid(cursor.getString(column++));
		user.setName(cursor.getString(column++));
		user.setSex(cursor.getString(column++));
		user.setBirthday(cursor.getString(column++));
		user.setAge(cursor.getString(column++));
		user.setCertificate(cursor.getString(column++));
		user.setGuardian(cursor.getString(column++));
		user.setSchool(cursor.getString(column++));
		user.setMajor(cursor.getString(column++));
		user.setDegree(cursor.getString(column++));
		user.setGraduation_date(cursor.getString(column++));
		user.setPhonenum(cursor.getString(column++));
		user.setCreateDate(cursor.getString(column++));
		user.setEmail(cursor.getString(column++));
		user.setCountry(cursor.getString(column++));
		user.setPostalcode(cursor.getString(column++));
		user.setAddress(cursor.getString(column++));
		user.setProxyId(cursor.getString(column++));
		user.setProxyName(cursor.getString(column++));
		user.setProxyPhonenum(cursor.getString(column++));
		user.setIntroducer(cursor.getString(column++));
		user.setBloodType(cursor.getString(column++));
		user.setHobby(cursor.getString(column++));
		user.setPosition(cursor.getString(column++));
		user.setProfession(cursor.getString(column++));

		return user;
	}

	/**
	 * Collects each remaining row and closes the cursor even if mapping throws; no rows gives an
	 * empty list, never null, and the cursor is unusable afterwards.
	 */
	protected List<User> obtainUsersFromCursor(Cursor cursor) {
		List<User> users = new ArrayList<User>();
		try {
			while (cursor.moveToNext()) {
				User user = obtainUserFromCursor(cursor);
				users.add(user);
			}
		} finally {
			cursor.close();
		}
		return users;
	}

	/**
	 * Positions 0 to 5 follow the select list of queryUserItems, with the fingerprint count last.
	 */
	private UserItem obtainUserItemFromCursor(Cursor cursor) {
		UserItem userItem = new UserItem();

		int column = 0;
		userItem.setUuid(cursor.getString(column++));
		userItem.setName(cursor.getString(column++));
		userItem.setSex(cursor.getString(column++));
		userItem.setBirthday(cursor.getString(column++));
		userItem.setCreatedate(cursor.getString(column++));
		userItem.setValid_finger_count(cursor.getInt(column++));

		return userItem;
	}

	/**
	 * Same loop-and-close pattern as obtainUsersFromCursor, for summary rows.
	 */
	private List<UserItem> obtainUserItemsFromCursor(Cursor cursor) {
		List<UserItem> items = new ArrayList<UserItem>();
		try {
			while (cursor.moveToNext()) {
				UserItem userItem = obtainUserItemFromCursor(cursor);
				items.add(userItem);
			}
		} finally {
			cursor.close();
		}
		return items;
	}

	@Override
	public List<User> queryUser(SQLiteDatabase db) {
		String sql = String.format("select %s from user order by createdate",
				user_selection_columns);
		logger.i(sql);
		TimerTrackUtil.begin();
		Cursor cursor = db.rawQuery(sql, null);
		List<User> users = obtainUsersFromCursor(cursor);
		logger.i("%dms %s", TimerTrackUtil.end(), sql);
		return users;
	}

	@Override
	public List<User> queryUserForUpdate(SQLiteDatabase db) {
		// Only rows whose netupdate flag is 1.
		String sql = String.format(
				"select %s from user where netupdate = 1",
				user_selection_columns);
		logger.i(sql);
		TimerTrackUtil.begin();
		Cursor cursor = db.rawQuery(sql, null);
		List<User> users = obtainUsersFromCursor(cursor);
		logger.i("%dms %s", TimerTrackUtil.end(), sql);
		return users;
	}

	@Override
	public List<UserItem> queryUserItems(SQLiteDatabase db) {
		// The left join keeps users with no userfp rows; count over userfp.useruuid skips the
		// NULLs those users get, so their valid_count is 0, while a user with three userfp rows
		// gets 3. Highest id comes first.
		String sql = "select uuid,name,sex,birthday,createdate,count(userfp.useruuid) as valid_count"
				+ " from user"
				+ " left join userfp on userfp.useruuid = user.uuid"
				+ " group by user.uuid order by id desc";
		
		logger.i(sql);
		TimerTrackUtil.begin();
		Cursor cursor = db.rawQuery(sql, null);
		List<UserItem> userItems = obtainUserItemsFromCursor(cursor);
		logger.i("%dms %s", TimerTrackUtil.end(), sql);
		return userItems;
	}

	@Override
	public User findUserById(SQLiteDatabase db, String userId) {
		User user = null;
		String sql = String.format("select %s from user where uuid=?",
				user_selection_columns);
		logger.i(sql);
		TimerTrackUtil.begin();
		Cursor cursor = db.rawQuery(sql, new String[] { userId });
		try {
			// Only the first matching row is mapped; with no match the result is null.
			if (cursor.moveToNext()) {
				user = obtainUserFromCursor(cursor);
			}
		} finally {
			cursor.close();
		}
		logger.i("%dms %s", TimerTrackUtil.end(), sql);
		return user;
	}

	@Override
	public void delUserById(SQLiteDatabase db, String userId) {
		String sql = "delete from user where uuid=?";
		logger.i(sql);
		TimerTrackUtil.begin();
		// userfp rows with this uuid are not touched here; UserFpDao.delUserFps removes those.
		db.delete("user", "uuid=?", new String[] { userId });
		logger.i("%dms %s", TimerTrackUtil.end(), sql);
	}
	
	/**
	 * Keys must equal the column names in user_selection_columns, spelled exactly as there; uuid
	 * is included so the set can be inserted as is.
	 */
	private ContentValues getUserContentValues(User user) {
		ContentValues values = new ContentValues();
		values.put("netupdate", user.isNetUpdate());
		values.put("uuid", user.getUuid());
		values.put("name", user.getName());
		values.put("sex", user.getSex());
		values.put("birthday", user.getBirthday());
		values.put("age", user.getAge());
		values.put("certificate", user.getCertificate());
		values.put("gurdian", user.getGuardian());
		values.put("school", user.getSchool());
		values.put("major", user.getMajor());
		values.put("degree", user.getDegree());
		values.put("graduation_date", user.getGraduation_date());
		values.put("phonenum", user.getPhonenum());
		values.put("createdate", user.getCreateDate());
		values.put("email", user.getEmail());
		values.put("country", user.getCountry());
		values.put("postalcode", user.getPostalcode());
		values.put("address", user.getAddress());
		values.put("proxyid", user.getProxyId());
		values.put("proxyname", user.getProxyName());
		values.put("proxyphonenum", user.getProxyPhonenum());
		values.put("introducer", user.getIntroducer());
		values.put("bloodtype", user.getBloodType());
		values.put("hobby", user.getHobby());
		values.put("position", user.getPosition());
		values.put("profession", user.getProfession());
		
		return values;
	}

	@Override
	public void updateOrInsertUser(SQLiteDatabase db, User user) {
		TimerTrackUtil.begin();
		ContentValues values = getUserContentValues(user);
		String sql;
		// A row counts as existing only if findUserById returns it.
		if (findUserById(db, user.getUuid()) != null) {
			// This text is only logged; the update itself goes through db.update below.
			sql = "update user ***  where uuid=" + user.getUuid();
			logger.i(sql);
			// uuid is the match key, so it is dropped from the update set and the row keeps its
			// key.
			values.remove("uuid");
			db.update("user", values, "uuid=?", new String[] { user.getUuid() });
		} else {
			sql = "insert into user ***";
			logger.i(sql);
			// insertOrThrow raises SQLException instead of returning -1 when the insert fails.
			db.insertOrThrow("user", null, values);
		}

		logger.i("%dms %s", TimerTrackUtil.end(), sql);
	}

	@Override
	public void updateUser(SQLiteDatabase db, User user) {
		String sql = "update user ***  where uuid=" + user.getUuid();
		TimerTrackUtil.begin();
		// Unlike updateOrInsertUser, a missing uuid never creates a row; it only logs a warning.
		if (findUserById(db, user.getUuid()) != null) {
			ContentValues values = getUserContentValues(user);
			values.remove("uuid");
			db.update("user", values, "uuid=?",
					new String[] { user.getUuid() });
		} else {
			logger.w("update user failed, no such user, uuid="
					+ user.getUuid());
		}
		logger.i("%dms %s", TimerTrackUtil.end(), sql);
	}
}
