/*
 * Robolectric tests run the app's background server jobs against a StubServer that serves a fresh
 * temporary folder for each test. write and png put the files it serves there, and read and log
 * read back what it stored and its access log. The Before method points the app's URLs at the new
 * server and clears the cached Retrofit instance and token context, so both take the new settings.
 * Each test binds the services and builds the screen that starts its job. It then runs the
 * services that screen started and polls with Host.waitFor until the effect shows in the grid,
 * preferences, files or log. The After method destroys those services, stops the server and drops
 * the sticky login event.
 */
package com.ixdanex.finger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ixdanex.finger.config.AppConfig;
import com.ixdanex.finger.dao.UserDao;
import com.ixdanex.finger.dlg.UserRQAddDialog;
import com.ixdanex.finger.event.UserSticky;
import com.ixdanex.finger.executors.DbExecutor;
import com.ixdanex.finger.model.CheckableModel;
import com.ixdanex.finger.model.User;
import com.ixdanex.finger.model.UserItem;
import com.ixdanex.finger.net.RetrofitService;
import com.ixdanex.finger.service.UserQrAddService;
import com.ixdanex.finger.util.Toast;
import com.ixdanex.finger.util.TokenContext;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Jobs 12 to 15 (app update, background updates, customer sync, add user by QR) against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * TemporaryFolder gives each test its own data folder, so stub files never carry over between
     * tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File data;
    private StubServer server;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Filled by Host.runStartedServices, so that stopServer can destroy each started service.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        data = tmp.newFolder();
        write("users.properties", "sys=YOUR_PASSWORD\n");
        server = new StubServer(data).start(0);
        Host.useStubServer(server);
        // singletons an earlier test in this JVM may have made take the settings again
        set(RetrofitService.getInstance(), RetrofitService.class, "retrofit", null);
        set(null, TokenContext.class, "__defaultContext", TokenContext.newInstance());
    }

    @After
    public void stopServer() {
        for (ServiceController<?> service : services) {
            // Each controller is destroyed so the service's onDestroy runs before the server goes
            // away.
            service.destroy();
        }
        server.stop();
        EventBus.getDefault().removeStickyEvent(UserSticky.class); // the logged-in agent
    }

    @Test
    public void appUpdateRetriesUntilServerAnswersThenDownloadsNewerApk() throws Exception {
        // The server first announces version 31; the test later raises it to 32.
        write("app/apk/version.code", "31\n");
        // The port is kept so the restarted server answers at the same URL the app already holds.
        int port = URI.create(server.url("app")).getPort();
        // With the server down before any activity starts, the first version request fails and the
        // remote-version error toast appears.
        server.stop();
        Host.bindServices();
        Robolectric.buildActivity(StartupPosterActivity.class).setup();
        Host.waitFor(() -> app.getString(R.string.error_get_remote_version).equals(Host.toast()));
        Thread.sleep(500); // the service's thread schedules its retry just after the toast, before the clock moves on

        // Sixty seconds of looper time let the scheduled retry fire against the restarted server.
        server = new StubServer(data).start(port);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // The newest-version toast shows the retry reached the server and found nothing newer to
        // fetch.
        Host.waitFor(() -> app.getString(R.string.is_newest_version).equals(Host.toast()));

        write("app/apk/version.code", "32\n");
        // An hour of looper time lets a later check run; the download request below shows it saw
        // version 32.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        Host.waitFor(() -> shadowOf(dm).getRequestCount() == 1);
        // The app stores the download id in its preferences; the default of -1 would match no
        // request.
        long id = app.getSharedPreferences("download", 0).getLong("download.id", -1);
        // The apk URL is built from the app URL, the package name and the new version code.
        assertEquals(server.url("app") + "/apk/com.ixdanex.finger_32.apk", shadowOf(shadowOf(dm).getRequest(id)).getUri().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the start screen decodes the downloaded poster files
    public void backgroundUpdatesSaveTipsAndPostersAndRefreshFlaggedUsers() throws Exception {
        write("app/tips/tips.list", "多喝水\n早点睡\n");
        // Posters a and b differ in their first pixel's colour, so their bytes differ.
        png("app/poster/a.png", 0xff0000);
        png("app/poster/b.png", 0x00ff00);
        write("fpuser/u-net-1.json", "{\"name\":\"李四\",\"sex\":\"女\",\"birthday\":\"19900102\"}");
        File posters = new File(AppConfig.getPostersDir());
        Files.writeString(new File(posters, "a.png").toPath(), "old a");   // md5 mismatch: downloaded again
        Files.writeString(new File(posters, "gone.png").toPath(), "old");  // no longer listed: deleted
        // Both users are flagged for a network update, but only u-net-1 has a JSON file on the
        // server.
        saveUser("u-net-1", "旧名", true);
        saveUser("u-net-2", "不在服务器", true);                             // 404 "user not exists"
        set(TokenContext.defaults(), TokenContext.class, "token", "expired"); // the user service answers 401

        Host.bindServices();
        GridView grid = Robolectric.buildActivity(UserItemsActivity.class).setup().get().findViewById(R.id.gridView);
        // The list screen started the services; running them here begins the updates this test
        // checks.
        Host.runStartedServices(services);
        Host.waitFor(() -> names(grid).contains("李四"));
        // The posters key appearing in the poster preferences is taken as the poster job having
        // run before the folder is checked.
        Host.waitFor(() -> app.getSharedPreferences("poster", 0).contains("posters"));
        assertEquals(new HashSet<>(Arrays.asList("多喝水", "早点睡")), app.getSharedPreferences("tips", 0).getStringSet("tips", null));
        assertArrayEquals(Files.readAllBytes(new File(data, "app/poster/a.png").toPath()), Files.readAllBytes(new File(posters, "a.png").toPath()));
        // Only the listed posters remain: gone.png was deleted and both served files are present.
        assertEquals(Arrays.asList("a.png", "b.png"), Arrays.asList(posters.list()).stream().sorted().toList());
        // the user the service does not know stays flagged and is asked for again
        Host.waitFor(() -> log().split("fpuser/u-net-2\\S* 404").length > 2);
        // u-net-2 is still the first user queued for update, so its flag survived the 404.
        assertEquals("u-net-2", DbExecutor.exec(db -> UserDao.instance().queryUserForUpdate(db)).get(0).getUuid());

        // The start screen fills its flipper from the saved posters, one child per poster file.
        ViewFlipper flipper = Robolectric.buildActivity(StartupPosterActivity.class).setup().get().findViewById(R.id.flipper);
        assertEquals(2, flipper.getChildCount());
    }

    @Test
    public void customerSyncRegistersTheAgentThenListsCustomersChangedSinceLastSync() throws Exception {
        // Agent id and password let the sync register and log in as A001.
        AppConfig.setProxyId("A001");
        AppConfig.setPassword("pw");
        // c-1 changed before the last sync, c-2 after it, and c-3 after it but under another
        // agent.
        write("customers.json", "[" + customer("c-1", "赵一", "A001", "2020-01-01 08:00:00") + ","
                + customer("c-2", "钱二", "A001", "2024-05-01 08:00:00") + ","
                + customer("c-3", "孙三", "B002", "2024-05-01 08:00:00") + "]");
        // The time is stored in seconds; 2022-01-01 lies between c-1's 2020 and c-2's 2024
        // timestamps, so only c-2 is newer.
        long lastSync = new SimpleDateFormat("yyyy-MM-dd").parse("2022-01-01").getTime() / 1000;
        app.getSharedPreferences("Common", 0).edit().putLong("customerUpdateTime", lastSync).commit();

        Host.bindServices();
        GridView grid = Robolectric.buildActivity(UserItemsActivity.class).setup().get().findViewById(R.id.gridView);
        Host.runStartedServices(services);
        Host.waitFor(() -> names(grid).contains("钱二"));
        // c-1 predates the last sync and c-3 belongs to agent B002, so neither may appear.
        assertFalse(names(grid).contains("赵一") || names(grid).contains("孙三"));
        // The log shows a refused login, and agents.json on the stub server holds A001, so the
        // agent was registered.
        assertTrue(log().contains("PUT /report/api/auth/login 401") && read("agents.json").contains("\"A001\""));
    }

    @Test
    public void customerSyncWithARevokedTokenAsksOncePerTick() throws Exception {
        AppConfig.setProxyId("A001");
        // A stored login carrying a token the server refuses makes each customer page answer 401.
        app.getSharedPreferences("User", 0).edit().putString("data", "{\"username\":\"A001\",\"token\":\"revoked\"}").commit();
        Host.bindServices();
        Robolectric.buildActivity(UserItemsActivity.class).setup();
        Host.runStartedServices(services);
        // Four real seconds, with no looper idling, give the background sync room to repeat; at
        // most two requests for page 0 may appear, as split then gives at most three parts.
        Thread.sleep(4000);
        // a failed page ends the pass; the next tick asks again (it used to ask again at once, for ever)
        assertTrue(log().split("customers/0 401").length <= 3);
    }

    @Test
    public void phoneScanningTheQrAddsTheUser() throws Exception {
        Host.bindServices();
        Activity list = Robolectric.buildActivity(UserItemsActivity.class).setup().get();
        list.findViewById(R.id.head_menu_btn).performClick();
        // the menu keeps this entry hidden; the test taps it anyway to open the dialog
        ShadowDialog.getLatestDialog().findViewById(R.id.default_menu_add_user_by_qr).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ImageView qr = dialog.findViewById(R.id.img);
        // The QR image is made in the background; a drawable means it is ready to decode.
        Host.waitFor(() -> qr.getDrawable() != null);

        // The QR code holds a URL on the stub server, and the test posts user JSON to it.
        HttpURLConnection phone = (HttpURLConnection) new URL(decode(((BitmapDrawable) qr.getDrawable()).getBitmap())).openConnection();
        phone.setDoOutput(true);
        try (OutputStream out = phone.getOutputStream()) {
            out.write("{\"name\":\"周六\",\"sex\":\"男\",\"birthday\":\"19880808\"}".getBytes(StandardCharsets.UTF_8));
        }
        // After the server accepts the post, the new name must appear in the grid and the dialog
        // must close.
        assertEquals(200, phone.getResponseCode());
        GridView grid = list.findViewById(R.id.gridView);
        Host.waitFor(() -> names(grid).contains("周六"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void qrDialogShownAgainCountsDownOnce() throws Exception {
        Host.bindServices();
        // The dialog is built directly so show and dismiss can be called on the same instance.
        UserRQAddDialog dialog = new UserRQAddDialog(Robolectric.buildActivity(UserItemsActivity.class).setup().get());
        dialog.show();
        // Idling runs the first show's posted work, starting its countdown before the dismiss.
        shadowOf(Looper.getMainLooper()).idle();
        dialog.dismiss();
        dialog.show();
        // one step a second from 59: two seconds and a half later it shows 57
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // If the first show's countdown were still running, two timers would step each second and
        // the text would read lower than 57.
        assertEquals(String.format(app.getString(R.string.cancel_fmt), 57),
                ((TextView) dialog.findViewById(R.id.btn_cancel)).getText().toString());
        dialog.dismiss();
    }

    @Test
    public void qrAddServiceTakesAUuidBeforeItConnectsAndLoadsNoMoreOnceDestroyed() throws Exception {
        write("fpuser/u-qr-1.json", "{\"name\":\"吴七\",\"sex\":\"男\",\"birthday\":\"19870707\"}");
        write("fpuser/u-qr-2.json", "{\"name\":\"郑八\",\"sex\":\"女\",\"birthday\":\"19860606\"}");
        Host.bindServices();
        GridView grid = Robolectric.buildActivity(UserItemsActivity.class).setup().get().findViewById(R.id.gridView);
        // onCreate called directly, so the looper has not yet delivered DbService's connection
        UserQrAddService qr = Robolectric.buildService(UserQrAddService.class).get();
        qr.onCreate();
        UserQrAddService.IUserAddService add = (UserQrAddService.IUserAddService) qr.onBind(null);
        // The uuid arrives before the database connection exists; the user must still be loaded
        // and shown once it connects.
        add.addUuid("u-qr-1");
        Host.waitFor(() -> names(grid).contains("吴七"));
        // After onDestroy, a further uuid must never reach the server; two real seconds give any
        // request time to show in the log.
        qr.onDestroy();
        add.addUuid("u-qr-2");
        Thread.sleep(2000);
        assertFalse(log().contains("u-qr-2"));
    }

    private static String decode(Bitmap bmp) throws Exception {
        // getPixels fills ARGB ints row by row, the layout RGBLuminanceSource reads.
        int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), pixels)))).getText();
    }

    /**
     * Names are read from the adapter, so the grid needs no layout.
     */
    private static List<String> names(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((CheckableModel<UserItem>) grid.getAdapter().getItem(i)).getModel().getName());
        }
        return names;
    }

    private static void saveUser(String uuid, String name, boolean netUpdate) throws Exception {
        User user = new User();
        user.setUuid(uuid);
        user.setName(name);
        // netUpdate flags the user for the network refresh the background update test checks.
        user.setNetUpdate(netUpdate);
        DbExecutor.exec(db -> {
            UserDao.instance().updateOrInsertUser(db, user);
            return null;
        });
    }

    private static String customer(String uuid, String name, String agent, String updatedAt) {
        // %4$s reuses the fourth argument, so created_at and updated_at carry the same time.
        return String.format("{\"uuid\":\"%s\",\"name\":\"%s\",\"sex\":\"woman\",\"birthday\":\"1990-03-04 00:00:00\","
                + "\"agent_number\":\"%s\",\"created_at\":\"%4$s\",\"updated_at\":\"%4$s\"}", uuid, name, agent, updatedAt);
    }

    /** Text of the app's own toast (util.Toast) while it shows. */

    private static void set(Object target, Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField sees only fields declared on that exact class; setAccessible allows
        // writing private fields, and a null target sets a static one.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private void write(String name, String text) throws Exception {
        File file = new File(data, name);
        // Parent folders are made first, so nested names such as app/apk/version.code can be
        // written.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    private void png(String name, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        // Only pixel (0,0) takes the colour and the rest stay black, which is enough to make each
        // PNG's bytes differ.
        image.setRGB(0, 0, rgb);
        new File(data, name).getParentFile().mkdirs();
        ImageIO.write(image, "png", new File(data, name));
    }

    private String read(String name) {
        // A file the server has not written yet reads as empty text, so polling on log() never
        // throws.
        try {
            return Files.readString(new File(data, name).toPath());
        } catch (Exception e) {
            return "";
        }
    }

    private String log() {
        // The access log lists each request the server served with its status, which the tests
        // match against.
        return read("access.log");
    }
}
