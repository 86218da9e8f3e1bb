/*
 * Owns one SQLite connection for a given file path, opening it lazily and closing it either at
 * once or after a delay. On a fresh file (version 0), open creates the schema; otherwise it walks
 * the stepwise upgrades up to VERSION, all inside one transaction, and then stamps the version. A
 * delayed close starts a background thread that closes after sleeping, and any open in the
 * meantime interrupts and joins that thread so the caller gets a live connection. open and close
 * synchronize on the helper, while the closer thread takes only closeLock when it touches db.
 */
package com.ixdanex.finger.dao;

import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.ixdanex.finger.util.Logger;

import java.io.File;

public class DefaultSQLiteHelper {
	final Logger logger = Logger.getLogger(this);

	private String path;
	private SQLiteDatabase db = null;
	/**
	 * Holds the pending delayed close, or null. At most one exists, because close starts a thread
	 * only when this is null, and open clears it.
	 */
	private Thread closeThread;
	private final Object closeLock = new Object();
	// called when the database file (path) is found corrupted
	private DatabaseErrorHandler errorHandler;

	/**
	 * The schema version stamped into the database; open compares the stored version with it to
	 * choose between create and upgrade.
	 */
	public static final int VERSION = 3;

	private DefaultSQLiteHelper(String path) {
		this.path = path;
		errorHandler = new DatabaseErrorHandler() {

			@Override
			public void onCorruption(SQLiteDatabase dbObj) {
				logger.e("database error:" + dbObj.getPath());
			}

		};
	}

	public static DefaultSQLiteHelper newDbHelper(String path) {
		return new DefaultSQLiteHelper(path);
	}

	void onCreate(SQLiteDatabase db) {
		// Creates four tables. user is keyed by an autoincrement id with a unique uuid. userfp has
		// eight image path slots per (useruuid, finger_index), reportreq holds report requests,
		// and userhp has eight slots per (useruuid, handindex). "if not exists" lets the script
		// run over tables that already exist.
		String sql = "create table if not exists user ( "
				+ "id integer primary key autoincrement," 
				+ "uuid varchar(30) not null unique, " 
				+ "netupdate tinyint(1),"
				+ "name varchar(50)," 
				+ "sex varchar(10)," 
				+ "birthday date," 
				+ "age integer," 
				+ "certificate varchar(50)," 
				+ "gurdian varchar(50)," 
				+ "school varchar(50)," 
				+ "major varchar(50)," 
				+ "degree varchar(50)," 
				+ "graduation_date date," 
				+ "phonenum varchar(15)," 
				+ "createdate date," 
				+ "email varchar(100)," 
				+ "country varchar(50)," 
				+ "postalcode varchar(10)," 
				+ "address varchar(200)," 
				+ "proxyid varchar(50)," 
				+ "proxyname varchar(50)," 
				+ "proxyphonenum varchar(15)," 
				+ "introducer varchar(50)," 
				+ "bloodType varchar(3)," 
				+ "hobby varchar(50)," 
				+ "position varchar(50)," 
				+ "profession varchar(50)" 
				+ ");";
		Log.i(DefaultSQLiteHelper.class.getName(), sql);
		db.execSQL(sql);

		sql = "create table if not exists userfp("+
				"useruuid varchar(30),"+ 
				"finger_index integer,"+
				"valid_count integer,"+
				"finger_type varchar(10),"+
				"path_0 varchar(200),"+
				"path_1 varchar(200),"+
				"path_2 varchar(200),"+
				"path_3 varchar(200),"+
				"path_4 varchar(200),"+
				"path_5 varchar(200),"+
				"path_6 varchar(200),"+
				"path_7 varchar(200),"+
				"primary key(useruuid,finger_index));";
		Log.i(DefaultSQLiteHelper.class.getName(), sql);
		db.execSQL(sql);
		//----------------------------------------------------------------------------------------
		sql = "create table if not exists reportreq(" +
		        "id integer primary key autoincrement,"+
		        "useruuid varchar(30) NOT NULL,"+
		        "urgent_hour integer NOT NULL,"+
		        "req_time varchar(13) NOT NULL,"+
		        "type varchar(10) NOT NULL"+
		        ")";
		Log.i(DefaultSQLiteHelper.class.getName(), sql);
		db.execSQL(sql);
		//----------------------------------------------------------------------------------------
		sql = "create table if not exists userhp(" + "useruuid varchar(30),"
				+ "handindex integer," + "valid_count integer,"
				+ "path_0 varchar(200)," + "path_1 varchar(200),"
				+ "path_2 varchar(200)," + "path_3 varchar(200),"
				+ "path_4 varchar(200)," + "path_5 varchar(200),"
				+ "path_6 varchar(200)," + "path_7 varchar(200),"
				+ "primary key(useruuid,handindex));";
		Log.i(DefaultSQLiteHelper.class.getName(), sql);
		db.execSQL(sql);
	}

	private String[] getTableColumns(SQLiteDatabase db, String tableName) {
		String[] columns = null;
		// The cursor reports column names even when the table has no rows, so limit 1 avoids
		// reading data. If reading the names fails, null is returned.
		String sql = "select * from " + tableName + " limit 1";
		Cursor cursor = db.rawQuery(sql, null);
		try {
			columns = cursor.getColumnNames();
		} catch (Exception ex) {
			logger.e(ex, "getTableColumns failed");
		} finally {
			cursor.close();
		}
		return columns;
	}
	
	private int find(String[] array,String str)
	{
		if(array != null)
		{
			for(int index = 0;index < array.length; ++index)
			{
				// Null-aware match: a null str matches a null entry; otherwise equals is used.
				if(str != null ? str.equals(array[index]):array[index]==null )
				{
					return index;
				}
			}
			return -1;
		}
		return -1;
	}

	void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(DefaultSQLiteHelper.class.getName(), "update database");
		// The steps run in order, and each returns the version it reached, so a version 1 database
		// runs upgrade_V1 and then upgrade_V2. A stored version with no matching step changes no
		// table, yet open still stamps it as VERSION.
		if(oldVersion == 1)
		{
			oldVersion = upgrade_V1(db);
		}
		if(oldVersion == 2)
		{
			oldVersion = upgrade_V2(db);
		}
	}

	public synchronized SQLiteDatabase open() {
		// closeLock is not held here: a close thread past its sleep waits for it, so joining
		// under it would never return.
		if (closeThread != null) {
			// An interrupt wakes a closer still in its sleep, and it then returns without closing.
			// A closer already past its sleep is joined, so its close finishes before db is
			// checked below.
			if (closeThread.isAlive()) {
				closeThread.interrupt();
			}
			try {
				closeThread.join();
			} catch (InterruptedException e) {
				logger.e(e, "error join");
			}
		}
		closeThread = null;
		// open connection
		if (db == null) {
			// Creates the folder that will hold the database file, so that openOrCreateDatabase
			// can create a new file there.
			new File(this.path).getParentFile().mkdirs();
			db = SQLiteDatabase.openOrCreateDatabase(this.path, null,
					errorHandler);

			int current_version = db.getVersion();
			if (current_version != VERSION) {
				// upgrade
				db.beginTransaction();
				try {
					if (current_version == 0) {
						this.onCreate(db);
					} else {
						this.onUpgrade(db, current_version, VERSION);
					}
					db.setVersion(VERSION);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
		}
		return db;
	}

	/**
	 * 关闭打开的数据库; delay > 0 时延迟异步关闭, 期间再次 open 会取消关闭.
	 */
	public synchronized void close(final long delay) {
		// A delay of zero or less closes at once. A positive delay while a closer is already
		// pending does nothing, so the earlier timer stands.
		if (delay <= 0) {
			// close now
			synchronized (closeLock) {
				// A failed open leaves no database to close.
				if (db != null) {
					db.close();
				}
				db = null;
			}
		} else if (this.closeThread == null) {
			this.closeThread = new Thread() {

				@Override
				public void run() {
					try {
						sleep(delay);
					} catch (InterruptedException e) {
						logger.e(e, "close database interrupt");
						return;
					}
					synchronized (closeLock) {
						if (db != null) {
							db.close();
						}
						db = null;
					}
				}
			};
			this.closeThread.start();
		}
	}

	@Override
	public String toString() {
		return getClass().getName() + " " + this.path;
	}
	private int upgrade_V1(SQLiteDatabase db)
	{
		logger.i("upgrade_V1");
		String[] columns = getTableColumns(db,"userfp");
		// Rebuilds userfp only when it still has the column fingerindex. Rows are copied into
		// userfp_new with fingerindex moved to finger_index and an empty finger_type, then the
		// tables are swapped by drop and rename. Either way, 2 is returned.
		if(find(columns,"fingerindex") != -1)
		{
			String sql = "create table if not exists userfp_new("+
							"useruuid varchar(30),"+ 
							"finger_index integer,"+
							"valid_count integer,"+
							"finger_type varchar(10),"+
							"path_0 varchar(200),"+
							"path_1 varchar(200),"+
							"path_2 varchar(200),"+
							"path_3 varchar(200),"+
							"path_4 varchar(200),"+
							"path_5 varchar(200),"+
							"path_6 varchar(200),"+
							"path_7 varchar(200),"+
							"primary key(useruuid,finger_index));";
			db.execSQL(sql);
			sql = "insert into userfp_new select useruuid,fingerindex,valid_count,'',"
					+"path_0,path_1,path_2,path_3,path_4,path_5,path_6,path_7 from userfp";
			db.execSQL(sql);
			sql = "drop table userfp";
			db.execSQL(sql);
			sql = "ALTER TABLE userfp_new rename to userfp";
			db.execSQL(sql);
		}
		return 2;
	}
	
	private int upgrade_V2(SQLiteDatabase db)
	{
		logger.i("upgrade_V2");
		String sql = "create table if not exists user_new ( "
				+ "id integer primary key autoincrement," 
				+ "uuid varchar(30) not null unique, " 
				+ "netupdate tinyint(1),"
				+ "name varchar(50)," 
				+ "sex varchar(10)," 
				+ "birthday date," 
				+ "age integer," 
				+ "certificate varchar(50)," 
				+ "gurdian varchar(50)," 
				+ "school varchar(50)," 
				+ "major varchar(50)," 
				+ "degree varchar(50)," 
				+ "graduation_date date," 
				+ "phonenum varchar(15)," 
				+ "createdate date," 
				+ "email varchar(100)," 
				+ "country varchar(50)," 
				+ "postalcode varchar(10)," 
				+ "address varchar(200)," 
				+ "proxyid varchar(50)," 
				+ "proxyname varchar(50)," 
				+ "proxyphonenum varchar(15)," 
				+ "introducer varchar(50)," 
				+ "bloodType varchar(3)," 
				+ "hobby varchar(50)," 
				+ "position varchar(50)," 
				+ "profession varchar(50)" 
				+ ");";
		db.execSQL(sql);
		// Columns are copied by position, and 0 goes into the new netupdate column for every
		// existing row. SQLite matches bloodtype to bloodType regardless of case.
		sql = "insert into user_new select id,uuid,0,name,sex,birthday,"
				+ "age,certificate,gurdian,school,major,degree,graduation_date,"
				+ "phonenum,createdate,email,country,postalcode,address,proxyid,"
				+ "proxyname,proxyphonenum,introducer,bloodtype,hobby,position,profession from user";
		db.execSQL(sql);
		sql = "drop table user";
		db.execSQL(sql);
		sql = "ALTER TABLE user_new rename to user";
		db.execSQL(sql);
		return 3;
	}
}
