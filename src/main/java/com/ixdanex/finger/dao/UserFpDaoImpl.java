/*
 * Stores a user's fingerprint records in the userfp table, one row per user uuid and finger index,
 * each with a type, a valid count and eight image paths path_0 to path_7. queryUserFp and
 * getUserFpContentValues map between a UserFp and those columns; insertOrUpdateUserFp first probes
 * for an existing row to choose update or insert, and delUserFps clears all rows of a user.
 */
package com.ixdanex.finger.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixdanex.finger.model.UserFp;
import com.ixdanex.finger.model.adjuster.UserFpAdjuster;
import com.ixdanex.finger.util.Logger;
import com.ixdanex.finger.util.TimerTrackUtil;

import java.util.ArrayList;
import java.util.List;

class UserFpDaoImpl extends UserFpDao {

	final Logger logger = Logger.getLogger(this);

	@Override
	public List<UserFp> queryUserFp(SQLiteDatabase db, String userId) {
		List<UserFp> userFps = new ArrayList<UserFp>();
		// Positions are fixed by this list: 0 index, 1 type, 2 valid count, 3 to 10 the eight
		// paths.
		String sql = "select finger_index,finger_type,valid_count,path_0,path_1,path_2,path_3,path_4,path_5,path_6,path_7"
				+ " from userfp where useruuid = ?";
		TimerTrackUtil.begin();
		Cursor cursor = db.rawQuery(sql, new String[] { userId });
		try {
			while (cursor.moveToNext()) {
				UserFp userFp = new UserFp();
				userFp.setFingerIndex(cursor.getInt(0));
				userFp.setType(cursor.getString(1));
				userFp.setValidCount(cursor.getInt(2));
				// image paths follow the first three columns
				for (int i = 0; i < 8; ++i) {
					// Path i comes from position i + 3, so path_0 is column 3 and path_7 is column
					// 10.
					userFp.setPath(i, cursor.getString(i + 3));
				}
				userFps.add(userFp);
			}
		} finally {
			cursor.close();
		}
		TimerTrackUtil.end();
		logger.i("%dms %s", TimerTrackUtil.end(), sql);
		return userFps;
	}

	@Override
	public void insertOrUpdateUserFp(SQLiteDatabase db, String userId,
			UserFp userFp) {
		TimerTrackUtil.begin();

		// The number of rows returned for this user and finger index decides between update and
		// insert.
		String sql = "select 1 from userfp where useruuid=? and finger_index=?";
		logger.i(sql);
		Cursor cursor = db.rawQuery(sql, new String[] { userId,
				"" + userFp.getFingerIndex() });
		boolean isExist;
		try {
			isExist = cursor.getCount() != 0;
		} finally {
			cursor.close();
		}
		logger.i("%dms %s", TimerTrackUtil.end(), sql);

		// Building the values runs the record through UserFpAdjuster first, so the stored fields
		// are those after adjustment.
		ContentValues values = getUserFpContentValues(userId, userFp);
		if (isExist) {
			sql = "update userfp *** where useruuid=? and finger_index=?";
			db.update("userfp", values, "useruuid=? and finger_index=?",
					new String[] { userId, "" + userFp.getFingerIndex() });
		} else {
			sql = "insert userfp";
			// Throws SQLException if the insert fails.
			db.insertOrThrow("userfp", null, values);
		}

		logger.i("%dms %s", TimerTrackUtil.end(), sql);
	}

	private ContentValues getUserFpContentValues(String userId, UserFp userFp) {
		UserFpAdjuster.adjust(userFp);
		ContentValues values = new ContentValues();
		values.put("useruuid", userId);
		values.put("finger_index", userFp.getFingerIndex());
		values.put("finger_type", userFp.getType());
		values.put("valid_count", userFp.getValidCount());
		for (int i = 0; i < 8; ++i) {
			values.put("path_" + i, userFp.getPath(i));
		}
		return values;
	}

	@Override
	public void delUserFps(SQLiteDatabase db, String userId) {
		String sql = "delete from userfp where useruuid=?";
		TimerTrackUtil.begin();
		logger.i(sql);
		// Removes every fingerprint row of the user; the user row itself stays.
		db.delete("userfp", "useruuid=?", new String[] { userId });
		logger.i("%dms %s", TimerTrackUtil.end(), sql);
	}

}
