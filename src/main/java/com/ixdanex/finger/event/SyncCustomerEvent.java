/*
 * Pulls customer changes from the server page by page and writes them into the local SQLite user
 * table. doWork is guarded by the static IS_WORKING flag and reads the last sync cursor from the
 * Common preferences. It then calls requestCustomers and saveCustomerToDatabase in turn, moving
 * the cursor to each reply's end. The cursor is saved even when an exception cut the loop short,
 * and a CustomerUpdatedEvent is posted only when at least one row was written.
 */
package com.ixdanex.finger.event;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ixdanex.finger.bean.CustomerBean;
import com.ixdanex.finger.bean.UserBean;
import com.ixdanex.finger.bean.helper.CustomerHelper;
import com.ixdanex.finger.config.AppConfig;
import com.ixdanex.finger.dao.DefaultSQLiteHelper;
import com.ixdanex.finger.dao.UserDao;
import com.ixdanex.finger.event.abs.BackGroundEvent;
import com.ixdanex.finger.model.User;
import com.ixdanex.finger.net.CustomerApi;
import com.ixdanex.finger.net.RetrofitService;
import com.ixdanex.finger.util.EventBusUtil;
import com.ixdanex.finger.util.SharedPreferencesUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 从服务器更新用户数据
 */

public class SyncCustomerEvent extends BackGroundEvent {

    /**
     * Static, so every instance shares it; a doWork that finds it set returns at once, and doWork
     * clears it at its end.
     */
    public static boolean IS_WORKING = false; // 是否在已经启动

    @Override
    public void doWork(@Nullable Context context) {
        getLogger().i("用户同步事件已经触发");

        // A null context returns before the flag is set, so it does not hold back later runs.
        if (IS_WORKING || context == null) {
            return;
        }

        IS_WORKING = true;

        // When the stored user is not logged in, the else branch below posts the LoginEvent.
        UserSticky userSticky = UserSticky.getUserSticky(context);
        // getUserSticky builds and posts a user from preferences when none is posted, so
        // userSticky is null only when EventBusUtil has no bus.
        UserBean user = userSticky == null ? null : userSticky.getUser();

        if (user != null && user.isLogined()) {

            // Sums the rows written by saveCustomerToDatabase over all pages and decides whether
            // CustomerUpdatedEvent is posted.
            int databaseChangeCount = 0; // 数据库受到修改的数量

             /* 选择上次更新的时间，在此时间之后发生的改变 */
            long timestamp = readTimestamp(context);

            // Pages forward from the saved cursor, in seconds. The loop ends when the cursor is
            // within 60 seconds of now, when a request gets no reply or does not move the cursor,
            // or when an exception leaves it. For example, now 1000
            // and cursor 900 requests again; if the reply ends at 950, the loop stops.
            try {
                // 上次更新之后是否还有更新
                boolean isContinue;
                // 请求服务器
                do {
                    // Kept to detect a reply that does not move the cursor, so the same page is
                    // not requested again and again.
                    long previous = timestamp;
                    CustomerBeanIncremental incremental = requestCustomers(user, timestamp);
                    if (incremental != null &&
                            incremental.getModels() != null) {

                        databaseChangeCount +=
                                saveCustomerToDatabase(incremental.getModels());

                        // Only an end past the cursor moves it; with cursor 900 and end 800 the
                        // cursor stays 900, and isContinue becomes false.
                        if (incremental.getEnd() > timestamp) {
                            timestamp = incremental.getEnd();
                        }

                    }

                    // 上次更新距离现在的时间是否超过60秒
                    isContinue = timestamp > previous &&
                            (Calendar.getInstance().getTimeInMillis() / 1000 - timestamp) > 60;

                } while (isContinue);
            } catch (Exception e) {
                getLogger().e(e, "同步Customer时发生错误");
            }

            // Runs after the try, so progress from pages saved before an exception is kept; when
            // no reply arrived, the value that was read is written back unchanged.
            writeTimestamp(context, timestamp); // 保存时间戳

            if (databaseChangeCount > 0) {
                EventBusUtil.post(new CustomerUpdatedEvent());
            }

        } else {
            // 请求登录
            EventBusUtil.post(new LoginEvent());
        }


        IS_WORKING = false;
    }

    /**
     * Makes a blocking Retrofit call on the current thread and returns the parsed body. It returns
     * null when the user is not logged in, when the call throws, or when the response has no body,
     * as with a non-success status. Failures are logged, not rethrown, so doWork handles them as
     * an empty page.
     */
    @Nullable
    private CustomerBeanIncremental requestCustomers(@NonNull UserBean userBean, long timestamp) {
        CustomerBeanIncremental result = null;
        try {
            if (!userBean.isLogined()) {
                throw new Exception("userBean无效的Token");
            }
            CustomerApi customerApi = RetrofitService.getInstance().getRetrofit().create(CustomerApi.class);
            // The token is passed as a Bearer string in the first argument and the cursor, in
            // seconds, in the second.
            Call<CustomerBeanIncremental> call = customerApi.incrementalGet(String.format("Bearer {%s}", userBean.getToken()), timestamp);
            Response<CustomerBeanIncremental> response = call.execute();
            result = response.body();
            getLogger().i(new Gson().toJson(result));
        } catch (Exception e) {
            getLogger().e(e, "CustomerApi发生错误");
        }
        return result;
    }

    /**
     * Opens the database at AppConfig's path, converts each customer to the old User model and
     * upserts it through UserDao, returning how many rows were written. If opening fails it
     * returns 0. A null customer, a null conversion or a failing row is skipped, and the rest
     * still run; three beans with one null give 2.
     */
    private int saveCustomerToDatabase(@NonNull ArrayList<CustomerBean> customerBeans) {
        int result = 0;
        Gson gson = null;
        SQLiteDatabase database = null;
        try {
            gson = new Gson();
            database = DefaultSQLiteHelper.newDbHelper(AppConfig.getDbPath()).open();
        } catch (Exception e) {
            getLogger().e(e, "saveCustomerToDatabase 中发生了异常");
        }

        if (gson == null || database == null) {
            return result;
        }

        for (CustomerBean customerBean : customerBeans) {
            try {
                User user = customerBean == null ? null :
                        CustomerHelper.customerToOldUser(customerBean, gson);
                if (user == null) {
                    continue;
                }
                UserDao.instance().updateOrInsertUser(database, user);
                ++result;
            } catch (Exception e) {
                getLogger().e(e, "saveCustomerToDatabase 中发生了异常");
            }
        }
        // Closed once, after all rows, and only when opening succeeded.
        database.close();
        return result;
    }

    /**
     * 读取时间戳
     */
    protected long readTimestamp(@Nullable Context context) {
        // Stays 0 when the context is null, preferences are missing, the key is absent or reading
        // fails, so the first sync requests from cursor 0.
        long result = 0;
        try {
            if (context == null) {
                throw new NullPointerException("context不能为空");
            }

            SharedPreferences sharedPreferences = SharedPreferencesUtil.getSP(context, "Common");

            if (sharedPreferences != null &&
                    sharedPreferences.contains("customerUpdateTime")) {
                result = sharedPreferences.getLong("customerUpdateTime", 0);
            }

        } catch (Exception e) {
            getLogger().e(e, "读取Customer时间戳错误");
        }
        return result;
    }

    /**
     * 保存时间戳
     */
    protected void writeTimestamp(@Nullable Context context, long timestamp) {
        try {
            if (context == null) {
                throw new NullPointerException("context不能为空");
            }
            SharedPreferences sp = SharedPreferencesUtil.getSP(context, "Common");
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                // Uses the same Common file and customerUpdateTime key as readTimestamp; apply
                // writes in the background.
                editor.putLong("customerUpdateTime", timestamp);
                editor.apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
            getLogger().e(e, "保存Customer时间戳错误");
        }
    }


    /**
     * One page of an incremental reply: start and end are cursor values in seconds, and models
     * holds that page's items; doWork reads only end and models.
     */
    public static class BeanIncremental<T> {
        int end;
        int start;
        ArrayList<T> models;

        public int getEnd() {
            return end;
        }

        public void setEnd(int end) {
            this.end = end;
        }

        @Nullable
        public ArrayList<T> getModels() {
            return models;
        }

        public void setModels(@Nullable ArrayList<T> models) {
            this.models = models;
        }

        public int getStart() {
            return start;
        }

        public void setStart(int start) {
            this.start = start;
        }
    }

    /**
     * Concrete page type that CustomerApi.incrementalGet returns as its body.
     */
    public static class CustomerBeanIncremental extends BeanIncremental<CustomerBean> {

    }
}
