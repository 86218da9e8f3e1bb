/*
 * Moves user records between the remote user service, local SQLite tables and standalone per-user
 * database files. deleteUser removes a user's rows and hands back file deletions for the caller to
 * run. saveUserDb writes one user into a fresh database file. The two network methods fetch the
 * user's JSON with the shared TokenContext token and copy its fields through parserUser.
 */
package com.ixdanex.finger.util;

import android.annotation.SuppressLint;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import com.ixdanex.finger.config.AppConfig;
import com.ixdanex.finger.dao.DefaultSQLiteHelper;
import com.ixdanex.finger.dao.ReportReqDao;
import com.ixdanex.finger.dao.UserDao;
import com.ixdanex.finger.dao.UserFpDao;
import com.ixdanex.finger.dlg.RestfulUtil;
import com.ixdanex.finger.model.User;
import com.ixdanex.finger.model.UserFp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.auth.AuthenticationException;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

@SuppressLint("DefaultLocale")
public class UserUtil {
	static final Logger logger = Logger.getLogger(UserUtil.class);

	/**
	 * Deletes the fingerprint rows and then the user row right away, but only returns the file
	 * deletions: the fingerprint files stay on disk until the caller runs the returned runnables,
	 * which ignore the result of File.delete.
	 */
	public static List<Runnable> deleteUser(SQLiteDatabase db, String uuid) throws Exception {
		logger.i("删除用户, uuid=" + uuid);

		//获取用户要删除的文件
		List<Runnable> workToDo = new ArrayList<Runnable>();
		List<UserFp> userFps = UserFpDao.instance().queryUserFp(db, uuid);
		for (UserFp userFp : userFps) {
			// Each fingerprint record holds up to eight paths, indices 0 to 7; empty slots are
			// skipped.
			for (int i = 0; i < 8; ++i) {
				final String path = userFp.getPath(i);
				if (!StringUtil.isNullOrEmpty(path)) {
					workToDo.add(new Runnable() {
						@Override
						public void run() {
							logger.i("删除文件：" + path);
							new File(path).delete();
						}
					});
				}
			}
		}
		//从本地库中移除账户
		UserFpDao.instance().delUserFps(db, uuid);
		UserDao.instance().delUserById(db, uuid);
		return workToDo;
	}

	public static void saveUserDb(User user, String dbPath, DatabaseErrorHandler errorHandler) throws Exception {
		logger.i("保存用户, dbpath=" + dbPath);
		//新增用户信息
		new File(dbPath).delete();
		DefaultSQLiteHelper dbHelper = DefaultSQLiteHelper.newDbHelper(dbPath);
		try {
			SQLiteDatabase db = dbHelper.open();
			UserDao.instance().updateOrInsertUser(db, user);
			if (user.getUserFps() != null) {
				for (UserFp userFp : user.getUserFps()) {
					// A copy is stored rather than the original, so its paths can be shortened
					// without changing the caller's object.
					UserFp tmp = new UserFp();
					tmp.setFingerIndex(userFp.getFingerIndex());
					tmp.setType(userFp.getType());
					tmp.setValidCount(userFp.getValidCount());
					for (int i = 0; i < 8; ++i) {
						String path = userFp.getPath(i);
						if (StringUtil.isNullOrEmpty(path)) {
							path = null;
						} else {
							// Directory parts are dropped, so "/a/b/f1.dat" is saved as "f1.dat".
							path = new File(path).getName();
						}
						tmp.setPath(i, path);
					}
					UserFpDao.instance().insertOrUpdateUserFp(db, user.getUuid(), tmp);
				}
			}
			ReportReqDao.instance().insertReportReq(db, user.getUuid(), user.getReportReq());
		} finally {
			// Runs even when a write throws, so the database is closed before the exception
			// propagates.
			dbHelper.close(0L);
		}
	}

	
	public static void updateUserFromNet(User user) throws IOException, AuthenticationException {
		logger.i("获取用户信息：uuid=" + user.getUuid());
		// This first call makes sure a token is cached; the call below returns that same cached
		// value as the tocken parameter.
		TokenContext.defaults().requestToken();
		String urlStr = String.format("%s/usersys/v1/sys/fpuser/%s", AppConfig.getUserServiceUrl(), user.getUuid());
		String jsonStr = RestfulUtil.RestfulBuilder.create(urlStr)
				.appendUrlParams("tocken", TokenContext.defaults().requestToken())
				.doGet()
				.toUTF8();
		ObjectMapper mapper = new ObjectMapper();
		JsonNode node = mapper.readTree(jsonStr);
		parserUser(node, user);
	}

	public static User loadUserFromNet(String uuid) throws IOException, AuthenticationException {
		logger.i("获取远程用户: %s", uuid);
		TokenContext.defaults().requestToken();
		String urlStr = String.format("%s/usersys/v1/sys/fpuser/%s", AppConfig.getUserServiceUrl(), uuid);
		String jsonStr = RestfulUtil.RestfulBuilder.create(urlStr)
				.appendUrlParams("tocken", TokenContext.defaults().requestToken())
				.doGet()
				.toUTF8();
		ObjectMapper mapper = new ObjectMapper();
		JsonNode node = mapper.readTree(jsonStr);
		User user = new User();
		user.setUuid(uuid);
		// The uuid is set before parsing because parserUser fills only the JSON fields.
		parserUser(node, user);
		return user;
	}

	private static void parserUser(JsonNode node, User user) {
		// Every listed field is overwritten from the JSON, replacing values already on the user;
		// the key graduationYear feeds setGraduation_date.
		user.setName(JsonNodeUtil.getString(node, "name"));
		user.setSex(JsonNodeUtil.getString(node, "sex"));
		user.setBirthday(JsonNodeUtil.getString(node, "birthday"));
		user.setPhonenum(JsonNodeUtil.getString(node, "phonenum"));
		user.setEmail(JsonNodeUtil.getString(node, "email"));
		user.setCertificate(JsonNodeUtil.getString(node, "certificate"));
		user.setBloodType(JsonNodeUtil.getString(node, "bloodType"));
		user.setGuardian(JsonNodeUtil.getString(node, "guardian"));
		user.setIntroducer(JsonNodeUtil.getString(node, "introducer"));
		user.setCountry(JsonNodeUtil.getString(node, "country"));
		user.setAddress(JsonNodeUtil.getString(node, "address"));
		user.setPostalcode(JsonNodeUtil.getString(node, "postalcode"));
		user.setHobby(JsonNodeUtil.getString(node, "hobby"));
		user.setSchool(JsonNodeUtil.getString(node, "school"));
		user.setMajor(JsonNodeUtil.getString(node, "major"));
		user.setDegree(JsonNodeUtil.getString(node, "degree"));
		user.setGraduation_date(JsonNodeUtil.getString(node, "graduationYear"));
		// Birthday is rewritten in DateUtil's YearMonthDay form when parsing returns a value;
		// otherwise the raw JSON string stays.
		DateUtil.YearMonthDay ymd = DateUtil.parser(user.getBirthday());
		if (ymd != null) {
			user.setBirthday(ymd.toString());
		}
	}
}
