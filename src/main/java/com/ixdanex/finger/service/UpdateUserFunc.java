/*
 * On each UpdateFunc round, which here comes every 3000 ms instead of the default, fetches the
 * users due for update from the database service. Each user flagged for a network update is
 * refreshed from the network, unflagged, saved, and announced with a HAS_USER_TO_UPDATE_MSG
 * broadcast. Errors are caught per user, so one failing user does not stop the rest of the round.
 */
package com.ixdanex.finger.service;

import android.content.Context;
import android.content.Intent;

import com.ixdanex.finger.model.User;
import com.ixdanex.finger.util.TokenContext;
import com.ixdanex.finger.util.UserUtil;
import com.ixdanex.finger.util.event.Func0;
import com.ixdanex.finger.util.event.FuncTool;
import com.ixdanex.finger.util.event.Sync;
import com.ixdanex.finger.util.event.SyncType;

import java.io.FileNotFoundException;
import java.util.List;

import org.apache.http.auth.AuthenticationException;

public class UpdateUserFunc extends UpdateFunc {

    private DbService.IDbService mDbService;

    public UpdateUserFunc(Context context, DbService.IDbService dbService) {
        super(context);
        DURATION = 3000;
        mDbService = dbService;
    }

    @Override
    protected void update() throws Exception {
        List<User> users = mDbService.queryUserForUpdate();
        for (User user : users) {
            if (user.isNetUpdate()) {
                try {
                    UserUtil.updateUserFromNet(user);
                    // The flag is cleared before saving so the stored user is no longer picked up.
                    // If the network step throws, the flag stays and the user is tried again next
                    // round.
                    user.setNetUpdate(false);
                    logger.i("save user: %s", user.getUuid());
                    mDbService.saveUser(user);
                    logger.i("notify user change");
                    // The broadcast goes through mNotifyUserChangeFunc, whose UI Sync annotation
                    // marks it to run on the UI thread.
                    FuncTool.waitUi(mNotifyUserChangeFunc);
                } catch (AuthenticationException e) {
                    logger.e(e, "");
                    TokenContext.defaults();
                } catch (FileNotFoundException e) {
                    // An incomplete user is logged at debug level only and stays flagged for the
                    // next round.
                    logger.d(e, "user %s is not complete", user.getUuid());
                } catch (Exception e) {
                    logger.e(e, "update error");
                }
            }
        }
    }

    private Func0 mNotifyUserChangeFunc = new Func0() {
        @Override
        @Sync(SyncType.UI)
        public void func() {
            Intent intent = new Intent();
            intent.setAction(DefaultService.HAS_USER_TO_UPDATE_MSG);
            mContext.sendBroadcast(intent);
        }
    };

}
