/*
 * Bound service that exposes user and fingerprint storage through an in-process Binder. onCreate
 * builds one DbServiceImpl, and onBind hands it to clients, which cast it to IDbService and call
 * it directly. Database methods wrap their work in a DbExecuteCallback run by DbExecutor.exec,
 * which supplies the SQLiteDatabase and returns the callback's result. The export methods instead
 * zip a user into a file and either mail it or keep it at a disk path.
 */
package com.ixdanex.finger.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.ixdanex.finger.config.AppConfig;
import com.ixdanex.finger.dao.UserDao;
import com.ixdanex.finger.dao.UserFpDao;
import com.ixdanex.finger.email.EmailUtil;
import com.ixdanex.finger.executors.DbExecuteCallback;
import com.ixdanex.finger.executors.DbExecutor;
import com.ixdanex.finger.model.User;
import com.ixdanex.finger.model.UserFp;
import com.ixdanex.finger.model.UserItem;
import com.ixdanex.finger.util.Logger;
import com.ixdanex.finger.util.UserUtil;
import com.ixdanex.finger.util.ZipUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DbService extends Service {

    /**
     * Extending IBinder lets the object returned by onBind be cast straight to this interface by a
     * caller in the same process.
     */
    public interface IDbService extends IBinder {
        User queryUserWithFingerprints(String uuid) throws Exception;

        List<User> queryUserWithFingerprints(List<String> uuids) throws Exception;

        List<User> queryUserForUpdate() throws Exception;

        List<UserItem> queryUserItems() throws Exception;

        void insertOrUpdateUserFp(String uuid, UserFp userFp) throws Exception;

        void saveUser(User user) throws Exception;

        void sendUser(Context context, User user, List<String> emails) throws Exception;

        void sendReport(String username, String email, String htmlContent) throws Exception;

        void saveUserDisk(User user, String path) throws Exception;

        void uploadUser(User user);

        void deleteUsers(List<String> uuids) throws Exception;

        void prepareDb() throws Exception;
    }

    private IDbService mDbService;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Every binding client receives the single instance built in onCreate.
        return mDbService;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mDbService = new DbServiceImpl();
    }

    class DbServiceImpl extends Binder implements IDbService {
        final Logger logger = Logger.getLogger(this.getClass());

        @Nullable
        private User queryUserWithFingerprints(SQLiteDatabase db, UserDao userDao, UserFpDao userFpDao, String uuid) {
            User user = userDao.findUserById(db, uuid);
            if (user != null) {
                List<UserFp> userFps = UserFpDao.instance().queryUserFp(db, uuid);
                user.setUserFps(userFps);
            }
            return user;
        }

        @Nullable
        @Override
        public User queryUserWithFingerprints(final String uuid) throws Exception {
            return DbExecutor.exec(new DbExecuteCallback<User>() {
                @Override
                public User Execute(SQLiteDatabase db) throws Exception {
                    return queryUserWithFingerprints(db, UserDao.instance(), UserFpDao.instance(), uuid);
                }
            });
        }

        @Override
        public List<User> queryUserWithFingerprints(final List<String> uuids) throws Exception {
            return DbExecutor.exec(new DbExecuteCallback<List<User>>() {
                @Override
                public List<User> Execute(SQLiteDatabase db) throws Exception {
                    UserDao userDao = UserDao.instance();
                    UserFpDao userFpDao = UserFpDao.instance();
                    List<User> res = new ArrayList<>();
                    // Unknown uuids are skipped, so the result keeps input order but can be
                    // shorter than uuids; an empty input gives an empty list.
                    for (String uuid : uuids) {
                        User user = queryUserWithFingerprints(db, userDao, userFpDao, uuid);
                        if (user != null) {
                            res.add(user);
                        }
                    }
                    return res;
                }
            });
        }

        @Override
        public List<User> queryUserForUpdate() throws Exception {
            return DbExecutor.exec(new DbExecuteCallback<List<User>>() {
                @Override
                public List<User> Execute(SQLiteDatabase db) throws Exception {
                    UserDao userDao = UserDao.instance();
                    return userDao.queryUserForUpdate(db);
                }
            });
        }

        @Override
        public List<UserItem> queryUserItems() throws Exception {
            return DbExecutor.exec(new DbExecuteCallback<List<UserItem>>() {
                @Override
                public List<UserItem> Execute(SQLiteDatabase db) throws Exception {
                    UserDao userDao = UserDao.instance();
                    return userDao.queryUserItems(db);
                }
            });
        }

        @Override
        public void insertOrUpdateUserFp(final String uuid, final UserFp userFp) throws Exception {
            // The Void callback returns null and the result of exec is discarded; only an
            // exception it throws reaches the caller.
            DbExecutor.exec(new DbExecuteCallback<Void>() {
                @Override
                public Void Execute(SQLiteDatabase db) {
                    UserFpDao.instance().insertOrUpdateUserFp(db, uuid, userFp);
                    return null;
                }
            });
        }

        @Override
        public void saveUser(final User user) throws Exception {
            DbExecutor.exec(new DbExecuteCallback<Void>() {
                @Override
                public Void Execute(SQLiteDatabase db) {
                    UserDao.instance().updateOrInsertUser(db, user);
                    return null;
                }
            });
        }

        @Override
        public void sendUser(Context context, User user, List<String> emailAddress) throws Exception {
            final String username = user.getName();
            logger.i("========= 发送用户数据:", username);
            logger.i("压缩用户数据");
            // The archive goes to a temporary file in the app temp directory, named from the
            // user's name with an .INFO suffix.
            String tmpPath = AppConfig.getTmpDir() + "/" + user.getName() + ".INFO";
            File tmpFile = new File(tmpPath);
            try {
                ZipUtil.zipUser(user, tmpFile);
                logger.i("发送电子邮件");
                EmailUtil.sendFPData(context, user, tmpFile, emailAddress);
            } finally {
                logger.i("清除缓存 %s", tmpPath);
                tmpFile.delete();
            }
        }

        @Override
        public void sendReport(String username, String email, String htmlContent) throws Exception {
            EmailUtil.sendSimpleReport(username, email, htmlContent);
        }

        @Override
        public void saveUserDisk(final User user, final String destPath) throws Exception {
            final String username = user.getName();
            logger.i("========= 保存用户数据: %s", username);
            File f = new File(destPath);
            // The archive is first written to a sibling file with a .tmp suffix and renamed only
            // once complete, e.g. destPath "/x/a.zip" is built as "/x/a.zip.tmp" and then renamed
            // to "/x/a.zip".
            File tmpFile = new File(destPath + ".tmp");
            File dirs = tmpFile.getParentFile();
            // A failed mkdirs is only logged, and the method carries on to the zip step.
            if (!dirs.exists()) {
                logger.i("文件夹不存在: %s", dirs.getPath());
                if (dirs.mkdirs()) {
                    logger.i("创建文件夹成功: %s", dirs.getPath());
                } else {
                    logger.i("创建文件夹失败: %s", dirs.getPath());
                }
            }

            logger.i("压缩用户数据: %s", tmpFile.getPath());
            try {
                ZipUtil.zipUser(user, tmpFile);
                logger.i("压缩完毕,重命名: %s -> %s", tmpFile.getPath(), f.getPath());
                tmpFile.renameTo(f);
                logger.i("保存完毕");
            } catch (Exception e) {
                logger.w("保存异常,清除文件: %s", tmpFile.getPath());
                tmpFile.delete();
                throw e;
            }
        }

        @Override
        public void uploadUser(User user) {

        }

        @Override
        public void deleteUsers(final List<String> uuids) throws Exception {
            // Deletion runs in two phases. Inside the database callback, each UserUtil.deleteUser
            // call returns follow-up Runnables that are collected. Those run only after exec has
            // returned, outside the callback. If any delete throws, exec throws and none of the
            // collected runnables run.
            List<Runnable> runnableList = DbExecutor.exec(new DbExecuteCallback<List<Runnable>>() {
                // A field of the anonymous callback, so a fresh list is made for each deleteUsers
                // call.
                List<Runnable> runnables = new ArrayList<>();

                @Override
                public List<Runnable> Execute(SQLiteDatabase db) throws Exception {
                    for (String uuid : uuids) {
                        runnables.addAll(UserUtil.deleteUser(db, uuid));
                    }
                    return runnables;
                }
            });

            for (Runnable runnable : runnableList) {
                runnable.run();
            }
        }

        @Override
        public void prepareDb() throws Exception {
            // Runs an empty callback, so only DbExecutor's own work around a callback takes place.
            DbExecutor.exec(new DbExecuteCallback<Void>() {
                @Override
                public Void Execute(SQLiteDatabase db) {
                    return null;
                }
            });
        }
    }
}
