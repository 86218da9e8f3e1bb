/*
 * Robolectric tests drive the report, email and USB-save flows through the app's screens and
 * dialogs, with GreenMail as the SMTP server. setUp stores one user with two fingerprints, finger
 * 0 of type CW and finger 5 of type LW, and binds the services before any activity starts.
 * tearDown stops the mail server. Each flow taps a menu entry, picks the user and answers dialogs.
 * It then builds the next activity from the intent the previous one started, because Robolectric
 * launches none by itself. submitThroughSettings fills in the settings screen that the send and
 * save screens open and feeds its result back.
 */
package com.ixdanex.finger;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.ixdanex.finger.config.AppConfig;
import com.ixdanex.finger.config.ConfigUtil;
import com.ixdanex.finger.dao.UserDao;
import com.ixdanex.finger.dao.UserFpDao;
import com.ixdanex.finger.dlg.EmailSetDlg;
import com.ixdanex.finger.dlg.SimpleReportDlg;
import com.ixdanex.finger.executors.DbExecutor;
import com.ixdanex.finger.model.CheckableModel;
import com.ixdanex.finger.model.User;
import com.ixdanex.finger.model.UserFp;
import com.ixdanex.finger.model.UserItem;
import com.ixdanex.finger.receiver.UsbReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 8-10: the simple report, users sent by email, users saved to a USB disk. */
@RunWith(RobolectricTestRunner.class)
public class MailReportTest {
    /**
     * The exact set of entries each user zip must hold: the user's JSON and one image for each of
     * the two stored fingerprints.
     */
    private static final Set<String> ZIP = Set.of("zip/user.json", "zip/images/f0.png", "zip/images/f5.png");
    private GreenMail mail;

    @Before
    public void setUp() throws Exception {
        // dynamicPort lets GreenMail pick a free port, which is read back into the app's config so
        // its mail sender reaches this server.
        mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        mail.start();
        ConfigUtil.setProperty("smtpPort", "" + mail.getSmtp().getPort());
        User user = new User();
        user.setUuid("u-mail-1");
        user.setName("李四");
        user.setSex("男");
        user.setBirthday("1990-01-02");
        user.setEmail("li@example.com");
        // The user and both fingerprint rows share uuid u-mail-1, which row() later looks for in
        // the grid.
        DbExecutor.exec(db -> {
            UserDao.instance().updateOrInsertUser(db, user);
            UserFpDao.instance().insertOrUpdateUserFp(db, "u-mail-1", fp(0, "CW"));
            UserFpDao.instance().insertOrUpdateUserFp(db, "u-mail-1", fp(5, "LW"));
            return null;
        });
        // Bound after the data is stored and before listWithUser builds the first activity.
        Host.bindServices();
    }

    @After
    public void tearDown() {
        mail.stop();
    }

    @Test
    public void listMenu64MailsEachUsersZipToVendorAndAgent() throws Exception {
        Activity list = listWithUser();
        menu(list, R.id.default_menu_send_email);
        tapUser(list);
        list.findViewById(R.id.btn_submit).performClick();
        // The newest dialog is the one the submit just opened; ticking its 24-hour urgency box is
        // what puts urgent_hour 24 into user.json below.
        Dialog request = ShadowDialog.getLatestDialog();
        request.findViewById(R.id.checkbox_urgent_24).performClick();
        request.findViewById(R.id.btn_submit).performClick();
        // Idling runs the click's posted work, so the next activity's intent has been started
        // before it is read.
        idle();
        Activity send = Robolectric.buildActivity(UserInfoSendActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        ListView rows = send.findViewById(R.id.userinfo_send_listview);
        // The send screen fills its rows off the main thread; one row means the chosen user has
        // arrived.
        Host.waitFor(() -> rows.getAdapter().getCount() == 1);

        submitThroughSettings(send);
        // GreenMail keeps one copy per recipient, and the message goes to two recipients, hence
        // two.
        Host.waitFor(() -> mail.getReceivedMessages().length == 2);
        MimeMessage message = mail.getReceivedMessages()[0];
        assertEquals("[support@vendor.example, agent@example.com]", Arrays.toString(message.getAllRecipients()));
        // The second body part carries the attachment; its zip is unpacked into name-to-text
        // pairs.
        Map<String, String> zip = unzip(((Multipart) message.getContent()).getBodyPart(1).getInputStream());
        assertEquals(ZIP, zip.keySet());
        // The message argument prints the whole JSON if the check fails; CW comes from the finger
        // 0 row stored in setUp.
        assertTrue(zip.get("zip/user.json"), zip.get("zip/user.json").contains("\"type\":\"CW\""));
        assertTrue(zip.get("zip/user.json").contains("\"urgent_hour\":24"));
        // The row turns green once sending ends; measure and layout run every round because a
        // ListView has no child views until it is laid out.
        Host.waitFor(() -> {
            rows.measure(0, 0);
            rows.layout(0, 0, 800, 1200);
            // The shadow reports which drawable resource the background was made from, so it is
            // compared by resource id.
            return shadowOf(rows.getChildAt(0).getBackground()).getCreatedFromResId() == R.drawable.useritem_green_bg;
        });
    }

    @Test
    public void listMenu1024SavesZipToTheMountedDisk() throws Exception {
        // UsbReceiver keeps the disk path in a static field, which outlives a test.
        ReflectionHelpers.setStaticField(UsbReceiver.class, "mUsbStoragePath", null);
        Activity list = listWithUser();
        menu(list, R.id.default_menu_save_data);
        tapUser(list);
        list.findViewById(R.id.btn_submit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_submit).performClick();
        idle();
        Activity save = Robolectric.buildActivity(SaveUserInfoActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        ListView rows = save.findViewById(R.id.userinfo_send_listview);
        Host.waitFor(() -> rows.getAdapter().getCount() == 1);

        // No mount has been delivered yet, so this first submit must be refused with the toast
        // checked next.
        save.findViewById(R.id.btn_submit).performClick();
        assertEquals("未检测到U盘,请重新插拔", Host.toast());

        // The disk folder is made under the app's temporary folder and acts as the mount point.
        File disk = new File(AppConfig.getTmpDir(), "usb");
        disk.mkdirs();
        // The system hands a mount to the receivers the manifest declares.
        Intent mounted = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(disk));
        // Only receivers the manifest registers for this intent are called, directly and on this
        // thread, so the mount path is recorded before the next submit.
        for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(mounted)) {
            receiver.onReceive(RuntimeEnvironment.getApplication(), mounted);
        }
        submitThroughSettings(save);
        // The save lands under the mounted folder, named after the user with the INFO extension;
        // the unzip below shows it is a zip.
        File saved = new File(disk, "指纹/李四.INFO");
        Host.waitFor(saved::exists);
        assertEquals(ZIP, unzip(new FileInputStream(saved)).keySet());
    }

    @Test
    public void captureMenu512ShowsTheReportOfTheChosenTypesAndMailsIt() throws Exception {
        Activity list = listWithUser();
        tapUser(list);
        // Tapping the user while no menu mode is active opens the capture screen for that user.
        Activity capture = Robolectric.buildActivity(CaptureActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        TextView title = capture.findViewById(R.id.head_title);
        // The title shows the user's name once the capture screen has loaded it in the background.
        Host.waitFor(() -> "李四".contentEquals(title.getText()));
        menu(capture, R.id.default_menu_simple_report);
        Dialog types = ShadowDialog.getLatestDialog();
        // Choosing the adult option is why the rows below hold adult advice and none addressed to
        // children.
        types.findViewById(R.id.adult_radiobtn).performClick();
        types.findViewById(R.id.btn_submit).performClick();
        idle();
        Activity report = Robolectric.buildActivity(SimpleReportActivity.class, shadowOf(capture).getNextStartedActivity()).setup().get();
        WebView web = report.findViewById(R.id.webview);
        // In Robolectric a WebView renders nothing; the shadow records the last loadData call, so
        // its data is the report HTML.
        Host.waitFor(() -> shadowOf(web).getLastLoadData() != null);
        String html = shadowOf(web).getLastLoadData().data;
        // Each thumb gets its heading, its type's trait and its adult advice; the left thumb also
        // gets the COMMON advice row.
        for (String row : new String[] {"左手拇指的说明1", "左手拇指 CW型的特质说明", "左手拇指 CW型给成人的建议",
                "左手拇指 COMMON型给成人的建议", "右手拇指的说明2", "右手拇指 LW型的特质说明", "右手拇指 LW型给成人的建议"}) {
            assertTrue(row, html.contains(row));
        }
        assertFalse(html.contains("给孩子"));

        report.findViewById(R.id.btn_submit).performClick();
        // Confirming sends the report by mail; only the first recipient, the user's stored
        // address, is checked.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_submit).performClick();
        Host.waitFor(() -> mail.getReceivedMessages().length == 1);
        MimeMessage message = mail.getReceivedMessages()[0];
        assertEquals("li@example.com", message.getAllRecipients()[0].toString());
        // The mail body must equal the HTML the web view was given, character for character.
        assertEquals(html, message.getContent());
    }

    @Test
    public void emptyThumbTypeOrAddressIsRefused() {
        // A bare Activity hosts the dialogs, so these checks need no services, server or database
        // rows.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        SimpleReportDlg types = new SimpleReportDlg(screen);
        types.show();
        types.findViewById(R.id.btn_submit).performClick();
        // The left type is checked first; setting it lets the right type's message come next.
        assertEquals(screen.getString(R.string.error_left_finger_type_cannot_empty), Host.toast());
        ((TextView) types.findViewById(R.id.left_type_tx)).setText("CW");
        types.findViewById(R.id.btn_submit).performClick();
        assertEquals(screen.getString(R.string.error_right_finger_type_cannot_empty), Host.toast());
        // The dialog stays open after each refusal.
        assertTrue(types.isShowing());

        EmailSetDlg address = new EmailSetDlg(screen);
        address.show();
        address.findViewById(R.id.btn_submit).performClick();
        // The address dialog warns through a second dialog rather than a toast, so the warning is
        // read from the newest dialog.
        TextView warning = ShadowDialog.getLatestDialog().findViewById(R.id.msg_tx);
        assertEquals(screen.getString(R.string.error_email_address_cannot_null), warning.getText().toString());
        assertTrue(address.isShowing());
    }

    private static UserFp fp(int finger, String type) throws Exception {
        // The image only needs to exist with some bytes; the zip tests check entry names, not
        // image content.
        File image = new File(AppConfig.getTmpDir(), "f" + finger + ".png");
        Files.write(image.toPath(), new byte[] {1, 2, 3});
        UserFp fp = new UserFp();
        fp.setFingerIndex(finger);
        fp.setType(type);
        fp.setValidCount(1);
        // Path slot 0 holds the single image, matching validCount 1.
        fp.setPath(0, image.getPath());
        return fp;
    }

    private static Activity listWithUser() throws Exception {
        Activity list = Robolectric.buildActivity(UserItemsActivity.class).setup().get();
        GridView grid = list.findViewById(R.id.gridView);
        // Returns only once the test user's row is in the grid's adapter.
        Host.waitFor(() -> row(grid) >= 0);
        return list;
    }

    /** The test user's row: the database, in the working folder, may hold other tests' users too. */
    @SuppressWarnings("unchecked")
    private static int row(GridView grid) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if ("u-mail-1".equals(((CheckableModel<UserItem>) grid.getAdapter().getItem(i)).getModel().getUuid())) {
                return i;
            }
        }
        return -1;
    }

    private static void tapUser(Activity list) {
        GridView grid = list.findViewById(R.id.gridView);
        // An unspecified measure and a tall layout make the grid create a child view for every
        // row, so getChildAt can find the user's row.
        grid.measure(0, 0);
        grid.layout(0, 0, 800, 20000);
        grid.performItemClick(grid.getChildAt(row(grid)), row(grid), 0);
    }

    private static void menu(Activity screen, int entry) {
        screen.findViewById(R.id.head_menu_btn).performClick();
        // The head menu opens as a dialog, and the entry is a view inside that newest dialog.
        ShadowDialog.getLatestDialog().findViewById(entry).performClick();
    }

    /** Submit → SettingsActivity with the agent's data and sending to the vendor on → back → confirm. */
    private static void submitThroughSettings(Activity screen) {
        screen.findViewById(R.id.btn_submit).performClick();
        // The request intent is taken before the settings screen is built, so receiveResult can
        // match the result to it.
        Intent request = shadowOf(screen).getNextStartedActivity();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, request).setup().get();
        ((EditText) settings.findViewById(R.id.settings_proxy_email)).setText("agent@example.com");
        ((EditText) settings.findViewById(R.id.settings_proxy_id)).setText("A01");
        ((EditText) settings.findViewById(R.id.settings_proxy_name)).setText("王五");
        ((EditText) settings.findViewById(R.id.settings_proxy_phonenum)).setText("13800000000");
        ((CheckBox) settings.findViewById(R.id.settings_sendto_dnzk)).setChecked(true);
        settings.findViewById(R.id.btn_submit).performClick();
        // Submitting in settings sets its result code; the code is handed back to the calling
        // screen by hand, because activities built separately exchange no results.
        shadowOf(screen).receiveResult(request, shadowOf(settings).getResultCode(), null);
        // The calling screen asks for confirmation after the result, and this tap starts the send
        // or save.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_submit).performClick();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Map<String, String> unzip(InputStream in) throws Exception {
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            // Each entry is read to its end as UTF-8 text, images included; only entry names and
            // JSON text are compared.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.put(entry.getName(), new String(zip.readAllBytes(), UTF_8));
            }
        }
        return entries;
    }
}
