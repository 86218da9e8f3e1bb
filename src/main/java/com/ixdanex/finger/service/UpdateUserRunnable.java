/*
 * A task-executor form of the user refresh. Each run first sleeps through an
 * IntervalSleeper(5000), loads the users due for update, refreshes each flagged one from the
 * network, writes it back and posts a HAS_USER_TO_UPDATE_MSG broadcast on the main thread. It
 * stops at the first failing user and returns false. A false result or an error resubmits it to
 * the same TaskExecutor, while a fully successful pass ends the cycle.
 */
package com.ixdanex.finger.service;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.ixdanex.finger.dao.UserDao;
import com.ixdanex.finger.executors.DbExecuteCallback;
import com.ixdanex.finger.executors.DbExecutor;
import com.ixdanex.finger.executors.MainHandler;
import com.ixdanex.finger.executors.TaskExecutor;
import com.ixdanex.finger.executors.TaskRunnable;
import com.ixdanex.finger.model.User;
import com.ixdanex.finger.util.IntervalSleeper;
import com.ixdanex.finger.util.TokenContext;
import com.ixdanex.finger.util.UserUtil;

import java.io.FileNotFoundException;
import java.util.List;

import org.apache.http.auth.AuthenticationException;

public class UpdateUserRunnable extends TaskRunnable<Boolean> {

    private Context mContext;
    private TaskExecutor mTaskExecutor;
    private IntervalSleeper sleeper = new IntervalSleeper(5000);

    public UpdateUserRunnable(Context context, TaskExecutor taskExecutor) {
        super(context, null);
        mContext = context;
        mTaskExecutor = taskExecutor;
    }

    @Override
    public void onPostExecute(Boolean result) {
        // Only false resubmits, so a pass that finishes every flagged user is not scheduled again.
        if (!result) {
            mTaskExecutor.execute(this);
        }
    }

    private void sendUserUpdateBroadcast(final User user) {
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setAction(DefaultService.HAS_USER_TO_UPDATE_MSG);
                mContext.sendBroadcast(intent);
            }
        });
    }

    @Override
    public Boolean doBackground() throws Exception {
        sleeper.sleep();
        List<User> users = DbExecutor.exec(new DbExecuteCallback<List<User>>() {
            @Override
            public List<User> Execute(SQLiteDatabase db) {
                return UserDao.instance().queryUserForUpdate(db);
            }
        });

        // Stays true when no user is due or every flagged user was updated.
        boolean done = true;
        for (final User user : users) {
            if (user.isNetUpdate()) {
                try {
                    try {
                        updateUser(user);
                    } catch (AuthenticationException e) {
                        // reset the token and retry once
                        logger.e(e, "");
                        // After clearing the token the user is tried once more; a second failure,
                        // authentication included, reaches the outer catches and ends the pass
                        // with false.
                        TokenContext.defaults().clearToken();
                        updateUser(user);
                    }
                } catch (FileNotFoundException e) {
                    // Breaking leaves the remaining users for the resubmitted run, since their
                    // stored flags are still set.
                    done = false;
                    break;
                } catch (Exception e) {
                    logger.e(e, "");
                    done = false;
                    break;
                }
            }
        }

        return done;
    }

    private void updateUser(final User user) throws Exception {
        UserUtil.updateUserFromNet(user);
        // The flag is cleared on the object before it is written, so the saved row is no longer
        // due for update.
        user.setNetUpdate(false);
        DbExecutor.exec(new DbExecuteCallback<Void>() {
            @Override
            public Void Execute(SQLiteDatabase db) {
                UserDao.instance().updateUser(db, user);
                return null;
            }
        });
        sendUserUpdateBroadcast(user);
    }

    @Override
    public void onError(Exception ex) {
        logger.e(ex, "");
        // An exception from the background step resubmits the task just like a false result.
        mTaskExecutor.execute(this);
    }
}
