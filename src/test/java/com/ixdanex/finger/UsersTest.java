/*
 * Robolectric tests of the user list, the user form, the capture screen's menu, the selector
 * dialog and the USB receiver. saveUser writes users and finger records straight through the DAOs,
 * with one empty image file per finger in a temporary folder. Each screen is then built from the
 * intent the screen before it started. Loading, saving and toasts happen asynchronously, so the
 * tests wait with Host.waitFor on adapter contents, on finishing or on toast text. Rows are found
 * by uuid in the grid's adapter. The static helpers text and menu are shared with SettingsTest.
 */
package com.ixdanex.finger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdanex.finger.dao.UserDao;
import com.ixdanex.finger.dao.UserFpDao;
import com.ixdanex.finger.dlg.SelectorDlg;
import com.ixdanex.finger.executors.DbExecutor;
import com.ixdanex.finger.model.CheckableModel;
import com.ixdanex.finger.model.User;
import com.ixdanex.finger.model.UserFp;
import com.ixdanex.finger.model.UserItem;
import com.ixdanex.finger.receiver.UsbReceiver;
import com.ixdanex.finger.service.UpdateAppService;
import com.ixdanex.finger.view.ComBox;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UsersTest {
    /**
     * A new folder is created for each test and removed after it, so the image files of one test
     * never count in another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Binds the app's services as Host does, except UpdateAppService: its check on creation toasts
     * its outcome at any moment, so here it is a binder that takes requests quietly and the toasts
     * checked are the screens' own. util.Toast keeps its window and view in static fields: a test
     * starts it afresh.
     */
    @Before
    public void setUp() {
        Host.bindServices(new SettingsTest.Updater());
        ReflectionHelpers.setStaticField(com.ixdanex.finger.util.Toast.class, "mWindowManager", null);
        ReflectionHelpers.setStaticField(com.ixdanex.finger.util.Toast.class, "mToastTx", null);
    }

    /** Stores a user with one image file for each of its first {@code fingers} fingers. */
    private String saveUser(String name, int fingers) throws Exception {
        final User user = new User();
        // A random uuid keeps users from separate calls apart even when their names repeat.
        user.setUuid(UUID.randomUUID().toString());
        user.setName(name);
        user.setSex("男");
        user.setBirthday("1990-01-02");
        user.setCreateDate("2020-03-04");
        // The user and all its finger records are written within one callback.
        DbExecutor.exec(db -> {
            UserDao.instance().updateOrInsertUser(db, user);
            for (int i = 0; i < fingers; i++) {
                UserFp fp = new UserFp();
                // Finger indexes run from 0 to fingers − 1; fingers = 3 stores indexes 0, 1 and 2.
                fp.setFingerIndex(i);
                // newFile creates a real empty file, so the delete test can check that deleting
                // the user removes it from disk.
                fp.setPath(0, tmp.newFile().getPath());
                UserFpDao.instance().insertOrUpdateUserFp(db, user.getUuid(), fp);
            }
            return null;
        });
        return user.getUuid();
    }

    @SuppressWarnings("unchecked")
    private static int position(GridView grid, String uuid) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            UserItem item = ((CheckableModel<UserItem>) grid.getAdapter().getItem(i)).getModel();
            if (uuid.equals(item.getUuid())) {
                return i;
            }
        }
        return -1;
    }

    private static UserItemView row(GridView grid, String uuid) {
        // With a null convertView the adapter builds a fresh row for that position rather than
        // returning the one on screen. The uuid must be in the adapter, or position −1 is passed.
        return (UserItemView) grid.getAdapter().getView(position(grid, uuid), null, grid);
    }

    private static void tap(GridView grid, String uuid) {
        int pos = position(grid, uuid);
        // Clicks with the row's own view and uses the position as the item id.
        grid.performItemClick(row(grid, uuid), pos, pos);
    }

    /** The text of a view in an activity, a dialog or a view. */
    static String text(Object in, int id) {
        // An Activity or a Dialog is searched as such, and anything else is cast to View. The view
        // found must be a TextView, or the cast below fails.
        View v = in instanceof Activity ? ((Activity) in).findViewById(id)
                : in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /** Opens the header menu of a screen and taps one entry. */
    static void menu(Activity screen, int entry) {
        screen.findViewById(R.id.head_menu_btn).performClick();
        // The latest dialog is the menu the header button just opened.
        ShadowDialog.getLatestDialog().findViewById(entry).performClick();
        // Lets the work posted by the menu entry, such as starting a screen, run before the caller
        // checks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the app's toast (util.Toast) to show msg, then lets it go (it stays 2 s). */
    static void expectToast(String msg) throws InterruptedException {
        // Advancing the main looper's clock by 3 s outlasts the toast's 2 s, so it is gone before
        // the next expected toast is waited for.
        Host.waitFor(() -> msg.equals(Host.toast()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private UserItemsActivity openList(String... uuids) throws Exception {
        UserItemsActivity list = Robolectric.buildActivity(UserItemsActivity.class).setup().get();
        GridView grid = list.findViewById(R.id.gridView);
        // With no uuids, allMatch is true at once, so openList() returns without waiting.
        Host.waitFor(() -> Arrays.stream(uuids).allMatch(u -> position(grid, u) >= 0));
        return list;
    }

    private CaptureActivity openCapture(UserItemsActivity list, String uuid) {
        tap(list.findViewById(R.id.gridView), uuid);
        return Robolectric.buildActivity(CaptureActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    private void assertDeleted(String uuid) throws Exception {
        // Both the user's row and its finger rows must be gone.
        assertNull(DbExecutor.exec(db -> UserDao.instance().findUserById(db, uuid)));
        assertTrue(DbExecutor.exec(db -> UserFpDao.instance().queryUserFp(db, uuid)).isEmpty());
    }

    @Test
    public void listShowsUsersWithFingerBordersReloadsOnBroadcastAndMenuFlags() throws Exception {
        // Users with 0, 3 and 10 stored fingers are expected to get the red, yellow and green
        // borders.
        String none = saveUser("甲·一", 0), some = saveUser("乙·二", 3), all = saveUser("丙·三", 10);
        UserItemsActivity list = openList(none, some, all);
        GridView grid = list.findViewById(R.id.gridView);
        UserItemView view = row(grid, none);
        // The four fields are joined with spaces, so a single assertion checks all of them in
        // order.
        assertEquals("甲·一 男 1990-01-02 2020-03-04", String.join(" ", text(view, R.id.useritem_name),
                text(view, R.id.useritem_sex), text(view, R.id.useritem_birthday), text(view, R.id.useritem_createday)));
        assertEquals(UserItemView.BorderColor.RED, view.getBColor());
        assertEquals(UserItemView.BorderColor.YELLOW, row(grid, some).getBColor());
        assertEquals(UserItemView.BorderColor.GREEN, row(grid, all).getBColor());

        String late = saveUser("丁·四", 0);
        // This broadcast makes the list reload, so a user saved after the list opened appears
        // without reopening it.
        list.sendBroadcast(new Intent("DefaultService.HAS_USER_TO_UPDATE_MSG"));
        Host.waitFor(() -> position(grid, late) >= 0);

        list.findViewById(R.id.head_menu_btn).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        for (int id : new int[] {R.id.default_menu_add_user, R.id.default_menu_del_user, R.id.default_menu_send_email,
                R.id.default_menu_system_setting, R.id.default_menu_save_data}) {
            assertEquals(View.VISIBLE, menu.findViewById(id).getVisibility());
        }
        for (int id : new int[] {R.id.default_menu_add_user_by_qr, R.id.default_menu_update_user,
                R.id.default_menu_read_remote_user, R.id.default_menu_show_user_qr, R.id.default_menu_preview,
                R.id.default_menu_simple_report}) {
            assertEquals(View.GONE, menu.findViewById(id).getVisibility());
        }
        menu.cancel();

        // The first back press does not close the list; only the second one does.
        list.onBackPressed();
        assertFalse(list.isFinishing());
        list.onBackPressed();
        assertTrue(list.isFinishing());
    }

    @Test
    public void addUserPicksChoicesFromComBoxesAndShowsInList() throws Exception {
        UserItemsActivity list = openList();
        menu(list, R.id.default_menu_add_user);
        // The form is started for a result; req keeps its intent, so the result can be returned to
        // the list later.
        ShadowActivity.IntentForResult req = shadowOf(list).getNextStartedActivityForResult();
        UserInfoActivity form = Robolectric.buildActivity(UserInfoActivity.class, req.intent).setup().get();
        assertEquals(form.getString(R.string.add_user), text(form, R.id.head_title));
        // A random last name lets the stored user be found by name alone.
        String last = UUID.randomUUID().toString().substring(0, 8);
        String[] typed = {"李", last, "19900102", "13800000000", "li@example.com"};
        int[] fields = {R.id.userinfo_firstname, R.id.userinfo_lastname, R.id.userinfo_birthday, R.id.userinfo_phone,
                R.id.userinfo_email};
        for (int i = 0; i < fields.length; i++) {
            ((TextView) form.findViewById(fields[i])).setText(typed[i]);
        }
        // field, picker title, items (graduation years are listed in the layout)
        int[][] choices = {{R.id.userinfo_sex, R.string.choose_sex, R.string.sexes},
                {R.id.userinfo_blood, R.string.choose_blood_type, R.string.blood_types},
                {R.id.userinfo_country, R.string.choose_country, R.string.countries},
                {R.id.userinfo_degree, R.string.choose_degree, R.string.degrees},
                {R.id.userinfo_hobby, R.string.choose_hobby, R.string.hobbies},
                {R.id.userinfo_graduation_date, R.string.choose_graduation_year, 0}};
        for (int[] c : choices) {
            TextView tx = form.findViewById(c[0]);
            // Each text field sits inside a ComBox, and a click on the ComBox opens the picker.
            assertTrue(tx.getParent() instanceof ComBox);
            ((View) tx.getParent()).performClick();
            SelectorDlg picker = (SelectorDlg) ShadowDialog.getLatestDialog();
            assertEquals(form.getString(c[1]), text(picker, R.id.title));
            // Graduation years are not compared because their list comes from the layout; its row
            // carries 0 in place of a string id.
            if (c[2] != 0) {
                assertEquals(Arrays.asList(form.getString(c[2]).split(",")), picker.getItems());
            }
            ListView items = picker.findViewById(R.id.lst_view);
            // Every picker takes its second item (position 1), and the field must show exactly
            // that item.
            items.performItemClick(null, 1, 1);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(picker.getItems().get(1), tx.getText().toString());
        }
        form.findViewById(R.id.btn_submit).performClick();
        expectToast(form.getString(R.string.add_user_success));
        Host.waitFor(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        User stored = DbExecutor.exec(db -> UserDao.instance().queryUser(db)).stream()
                .filter(u -> ("李·" + last).equals(u.getName())).findFirst().get();
        // These are the second entries of the lists picked above. The birthday typed as eight
        // digits is stored with dashes.
        assertEquals("女 1990-01-02 B 美国 初中 音乐 1971", String.join(" ", stored.getSex(), stored.getBirthday(),
                stored.getBloodType(), stored.getCountry(), stored.getDegree(), stored.getHobby(),
                stored.getGraduation_date()));
        // Handing RESULT_OK back to the list makes it reload, so the new user's row appears.
        shadowOf(list).receiveResult(req.intent, Activity.RESULT_OK, null);
        GridView grid = list.findViewById(R.id.gridView);
        Host.waitFor(() -> position(grid, stored.getUuid()) >= 0);
        expectToast(form.getString(R.string.add_user_success));
    }

    @Test
    public void multiSelectorTogglesRowsOnTapAndSubmitsTheCheckedOnes() throws Exception {
        UserInfoActivity form = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        List<Integer> chosen = new ArrayList<>();
        // true makes the dialog multi-select. The listener copies the selected indexes when the
        // dialog is submitted.
        SelectorDlg.showDlg(form, null, "爱好", Arrays.asList("书", "画", "琴"), true,
                (dialog, status) -> chosen.addAll(((SelectorDlg) dialog).getSelectedIndexes()));
        SelectorDlg picker = (SelectorDlg) ShadowDialog.getLatestDialog();
        ListView items = picker.findViewById(R.id.lst_view);
        // Taps 0, 2, 1, 1: the second tap on row 1 unchecks it again, leaving 0 and 2. The dialog
        // stays open through all the taps.
        for (int pos : new int[] {0, 2, 1, 1}) {
            items.performItemClick(items.getAdapter().getView(pos, null, items), pos, pos);
        }
        assertTrue(picker.isShowing());
        picker.findViewById(R.id.btn_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The indexes are sorted first, so the order the dialog reports them in does not matter.
        assertEquals(Arrays.asList(0, 2), chosen.stream().sorted().toList());
    }

    @Test
    public void formToastsEachEmptyFieldThenABadBirthdayAndStaysOpen() throws Exception {
        UserInfoActivity form = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        int[] fields = {R.id.userinfo_firstname, R.id.userinfo_lastname, R.id.userinfo_sex, R.id.userinfo_birthday,
                R.id.userinfo_phone, R.id.userinfo_email};
        int[] messages = {R.string.user_name_cannot_null, R.string.user_name_cannot_null, R.string.user_sex_cannot_null,
                R.string.user_birthday_cannot_null, R.string.user_phone_number_cannot_null,
                R.string.user_email_cannot_null};
        String[] typed = {"王", "五", "男", "199001", "13800000000", "w@example.com"};
        // On turn i, only the fields before i are filled, so submit must complain about field i.
        // At i = 2, for example, both name parts are filled and the sex message is expected. The
        // two name parts share one message.
        for (int i = 0; i < fields.length; i++) {
            form.findViewById(R.id.btn_submit).performClick();
            expectToast(form.getString(messages[i]));
            ((TextView) form.findViewById(fields[i])).setText(typed[i]);
        }
        // All fields are now filled, but the birthday has only six digits, so submit rejects its
        // format and the form stays open.
        form.findViewById(R.id.btn_submit).performClick();
        expectToast(form.getString(R.string.birthday_format_wrong));
        assertFalse(form.isFinishing());
    }

    @Test
    public void editFromCaptureMenuKeepsUuidAndCreateDate() throws Exception {
        String uuid = saveUser("赵·六", 0);
        UserItemsActivity list = openList(uuid);
        CaptureActivity capture = openCapture(list, uuid);
        menu(capture, R.id.default_menu_update_user);
        UserInfoActivity form = Robolectric.buildActivity(UserInfoActivity.class,
                shadowOf(capture).getNextStartedActivityForResult().intent).setup().get();
        // The form fills its fields asynchronously; the last name showing means the user has been
        // loaded.
        Host.waitFor(() -> text(form, R.id.userinfo_lastname).equals("六"));
        assertEquals(form.getString(R.string.update_info), text(form, R.id.head_title));
        // The stored name is split at the dot into first and last name, and the birthday is shown
        // without dashes.
        assertEquals("赵 19900102 男", String.join(" ", text(form, R.id.userinfo_firstname),
                text(form, R.id.userinfo_birthday), text(form, R.id.userinfo_sex)));
        ((TextView) form.findViewById(R.id.userinfo_phone)).setText("13900000000");
        ((TextView) form.findViewById(R.id.userinfo_email)).setText("zhao@example.com");
        form.findViewById(R.id.btn_submit).performClick();
        Host.waitFor(form::isFinishing);

        User stored = DbExecutor.exec(db -> UserDao.instance().findUserById(db, uuid));
        // The uuid and creation date are kept and only the phone number changes, so the edit
        // updates the existing user instead of adding a new one.
        assertEquals("赵·六 1990-01-02 2020-03-04 13900000000", String.join(" ", stored.getName(),
                stored.getBirthday(), stored.getCreateDate(), stored.getPhonenum()));
        expectToast(form.getString(R.string.add_user_success));
    }

    @Test
    public void deleteFromListCheckModeAndFromCaptureMenuRemovesRowsFpsAndFiles() throws Exception {
        String first = saveUser("删·一", 2), second = saveUser("删·二", 1);
        File[] images = tmp.getRoot().listFiles();
        // saveUser gave the first user two image files and the second user one, three in all.
        assertEquals(3, images.length);
        UserItemsActivity list = openList(first, second);
        GridView grid = list.findViewById(R.id.gridView);
        // The delete entry puts the list into check mode, which the subtitle shows.
        menu(list, R.id.default_menu_del_user);
        assertEquals(list.getString(R.string.choose_items_to_delete), text(list, R.id.sub_title));
        tap(grid, first);
        list.findViewById(R.id.btn_submit).performClick();
        Dialog alert = ShadowDialog.getLatestDialog();
        // Only one row is checked, so the confirmation message is formatted with 1.
        assertEquals(String.format(list.getString(R.string.delete_user_fmt), 1), text(alert, R.id.msg_tx));
        alert.findViewById(R.id.btn_submit).performClick();
        Host.waitFor(() -> position(grid, first) < 0);
        assertDeleted(first);
        // The row that was not checked must survive the delete.
        assertTrue(position(grid, second) >= 0);

        // The second user is deleted through the capture screen's menu instead; confirming closes
        // that screen.
        CaptureActivity capture = openCapture(list, second);
        menu(capture, R.id.default_menu_del_user);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_submit).performClick();
        Host.waitFor(capture::isFinishing);
        assertDeleted(second);
        // The image files of both users must be gone from disk.
        for (File image : images) {
            assertFalse(image.exists());
        }
    }

    @Test
    public void usbEventsToastAndTheDiskPathIsRemembered() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Robolectric registers the manifest's receivers without their data scheme, so it delivers
        // no file:// media intent: these two go to the receiver directly.
        new UsbReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///mnt/usb_storage")));
        expectToast(app.getString(R.string.usb_disk_inserted));
        // The path from the mount intent's file URI is kept and can be read back after the event.
        assertEquals("/mnt/usb_storage", UsbReceiver.getUsbStoragePath(app));
        new UsbReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///mnt/usb_storage")));
        expectToast(app.getString(R.string.usb_disk_pulled_out));

        // Shadow.newInstanceOf creates the UsbDevice without running a constructor, so its ids are
        // set through reflection. The test expects this vendor and product id pair to be reported
        // as a collector.
        UsbDevice collector = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(collector, "mVendorId", 6997);
        ReflectionHelpers.setField(collector, "mProductId", 288);
        // Unlike the media intents above, USB device intents do reach the manifest's receiver, so
        // these are sent as real broadcasts.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, collector));
        expectToast(app.getString(R.string.collector_inserted));
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, collector));
        expectToast(app.getString(R.string.collector_pulled_out));
    }
}
