/*
 * Robolectric tests of the fingerprint capture screen, reached the way a user reaches it: through
 * the user list. setUp writes a small greyscale PNG into a temporary folder, sets the finger.image
 * system property to its path, selects capture type ZK, binds services through Host and stores a
 * user with a random uuid. Each test opens CaptureActivity, works its views and dialogs, and uses
 * Host.waitFor to poll until a condition holds. It then asserts the LED colour, the gallery and
 * the stored UserFp records.
 */
package com.ixdanex.finger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdanex.finger.config.AppConfig;
import com.ixdanex.finger.dao.UserDao;
import com.ixdanex.finger.dao.UserFpDao;
import com.ixdanex.finger.executors.DbExecutor;
import com.ixdanex.finger.model.CheckableModel;
import com.ixdanex.finger.model.User;
import com.ixdanex.finger.model.UserFp;
import com.ixdanex.finger.model.UserItem;
import com.ixdanex.finger.view.FPGalleryView;
import com.ixdanex.finger.view.ImageView;
import com.ixdanex.finger.view.LedView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * JUnit creates a new instance for each test, so every test gets its own uuid and its own
     * user, and records from one test can't be taken for another's.
     */
    private final String uuid = UUID.randomUUID().toString();
    private File png;
    private ActivityController<CaptureActivity> captureCtl;

    @Before
    public void setUp() throws Exception {
        // the stand-in sensors' picture: a 32 x 40 grey ramp
        BufferedImage img = new BufferedImage(32, 40, BufferedImage.TYPE_BYTE_GRAY);
        // Every row is the same: column x gets sample x * 8, so values run from 0 to 248 across
        // the 32 columns and stay within one byte.
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 32; x++) {
                img.getRaster().setSample(x, y, 0, x * 8);
            }
        }
        png = tmp.newFile("finger.png");
        ImageIO.write(img, "png", png);
        System.setProperty("finger.image", png.getPath());
        AppConfig.setCaptureType("ZK");
        Host.bindServices();
        final User user = new User();
        user.setUuid(uuid);
        user.setName("采集" + uuid);
        // DbExecutor.exec hands back the lambda's result, which storedFp relies on, so the lambda
        // has to return something, hence null; the user is stored before any test opens a screen.
        DbExecutor.exec(db -> {
            UserDao.instance().updateOrInsertUser(db, user);
            return null;
        });
    }

    @After
    public void tearDown() {
        // leaving the screen stops a running capture
        if (captureCtl != null) {
            captureCtl.pause().stop();
        }
        // Puts back the type a test may have changed to GB.
        AppConfig.setCaptureType("ZK");
    }

    /** Taps the user in the list and opens the capture screen it starts, once the user is loaded. */
    private CaptureActivity openCapture() throws Exception {
        UserItemsActivity list = Robolectric.buildActivity(UserItemsActivity.class).setup().get();
        GridView grid = list.findViewById(R.id.gridView);
        // The list fills in after setup, so this polls until this test's user is in the adapter.
        Host.waitFor(() -> position(grid) >= 0);
        int pos = position(grid);
        grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
        // Robolectric records the intent instead of starting the activity; the capture screen is
        // built from that intent so it gets the same extras as a real launch.
        Intent next = shadowOf(list).getNextStartedActivity();
        captureCtl = Robolectric.buildActivity(CaptureActivity.class, next).setup();
        CaptureActivity capture = captureCtl.get();
        TextView title = capture.findViewById(R.id.head_title);
        Host.waitFor(() -> title.getText().toString().equals("采集" + uuid));
        return capture;
    }

    private int position(GridView grid) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Adapter items wrap UserItem in CheckableModel; a missing user, or an empty adapter,
            // gives -1.
            Object item = ((CheckableModel<?>) grid.getAdapter().getItem(i)).getModel();
            if (uuid.equals(((UserItem) item).getUuid())) {
                return i;
            }
        }
        return -1;
    }

    private UserFp storedFp(int fingerIndex) throws Exception {
        return UserFp.findUserFp(DbExecutor.exec((SQLiteDatabase db) -> UserFpDao.instance().queryUserFp(db, uuid)),
                fingerIndex);
    }

    private void addZkDevice() {
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        // UsbDevice has no public constructor, so a shadow instance is made and its name and ids
        // are set by reflection.
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(device, "mVendorId", 0x1B55);
        ReflectionHelpers.setField(device, "mProductId", 0x120);
        Context context = RuntimeEnvironment.getApplication();
        // The second argument marks the device as already permitted.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
    }

    private static int color(int id) {
        return RuntimeEnvironment.getApplication().getResources().getColor(id);
    }

    @Test
    public void zkCaptureStoresFrameAndTypeForSelectedFingerAndSlot() throws Exception {
        // Registering the device before the screen opens is what sets this test apart from
        // noZkDeviceGivesErrorAndRedLed.
        addZkDevice();
        CaptureActivity capture = openCapture();
        // Child 2 of the left finger selector and dot 3 of the gallery dots select finger 2 and
        // slot 3, the indices the assertions below check in both the gallery and the stored
        // record.
        FPGalleryView gallery = capture.findViewById(R.id.finger_gallery_view);
        ((ViewGroup) capture.findViewById(R.id.left_finger_selector)).getChildAt(2).performClick();
        ((ViewGroup) capture.findViewById(R.id.fingerprinter_grallery_dots)).getChildAt(3).performClick();
        // finger type picked before the finger's first capture
        ((View) capture.findViewById(R.id.finger_type_tx).getParent()).performClick();
        ListView types = ShadowDialog.getLatestDialog().findViewById(R.id.lst_view);
        types.performItemClick(null, 13, 13);

        Button button = capture.findViewById(R.id.capture_btn);
        button.performClick();
        // The captured image arrives later, so wait until the chosen slot has one.
        Host.waitFor(() -> gallery.getImageUri(2, 3) != null);
        UserFp fp = storedFp(2);
        assertEquals("UL", fp.getType());
        // The gallery and the database must name the same file, and that file must exist under the
        // working directory.
        assertEquals(gallery.getImageUri(2, 3).getPath(), fp.getPath(3));
        assertTrue(fp.getPath(3).startsWith(AppConfig.getWorkingDir()));
        assertTrue(new File(fp.getPath(3)).isFile());
        LedView led = capture.findViewById(R.id.led_view);
        assertEquals(color(R.color.led_green), led.getLedColor());

        // A second press on the same button stops capturing: the LED goes back to grey and the
        // label back to the start text.
        button.performClick();
        Host.waitFor(() -> led.getLedColor() == color(R.color.led_grey));
        assertEquals(capture.getString(R.string.start_capture), button.getText().toString());
    }

    @Test
    public void noZkDeviceGivesErrorAndRedLed() throws Exception {
        CaptureActivity capture = openCapture();
        capture.findViewById(R.id.capture_btn).performClick();
        LedView led = capture.findViewById(R.id.led_view);
        Host.waitFor(() -> led.getLedColor() == color(R.color.led_red));
        assertEquals(capture.getString(R.string.start_capture),
                ((Button) capture.findViewById(R.id.capture_btn)).getText().toString());
        assertEquals(capture.getString(R.string.error_cannot_detect_collector), Host.toast());
    }

    @Test
    public void gbAcquisitionEndStoresFinalFrameAndGoesIdle() throws Exception {
        // Set before openCapture so the screen is built with the GB type.
        AppConfig.setCaptureType("GB");
        CaptureActivity capture = openCapture();
        capture.findViewById(R.id.capture_btn).performClick();
        LedView led = capture.findViewById(R.id.led_view);
        // Green and then grey: GB acquisition ends without a second press, and the last frame
        // lands in finger 0, slot 0, since nothing was selected.
        Host.waitFor(() -> led.getLedColor() == color(R.color.led_green));
        Host.waitFor(() -> led.getLedColor() == color(R.color.led_grey));
        FPGalleryView gallery = capture.findViewById(R.id.finger_gallery_view);
        Host.waitFor(() -> gallery.getImageUri(0, 0) != null);
        assertEquals(gallery.getImageUri(0, 0).getPath(), storedFp(0).getPath(0));
    }

    @Test
    public void exportWithNoUserLoadedSaysUserMissing() throws Exception {
        // Opens the capture screen directly, skipping the list, with a uuid in extra arg0 that
        // matches no stored user; captureCtl is set so tearDown still stops it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class).putExtra("arg0", "no-such-user");
        captureCtl = Robolectric.buildActivity(CaptureActivity.class, intent).setup();
        CaptureActivity capture = captureCtl.get();
        capture.findViewById(R.id.head_menu_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.default_menu_simple_report).performClick();
        assertEquals("用户不存在", Host.toast());
    }

    @Test
    public void previewShowsStoredImagesOfEachFinger() throws Exception {
        // only finger 3 has a record, in slot 2
        final UserFp fp = new UserFp();
        fp.setFingerIndex(3);
        // The record points at the PNG from setUp, so the preview has a real file to load.
        fp.setPath(2, png.getPath());
        DbExecutor.exec(db -> {
            UserFpDao.instance().insertOrUpdateUserFp(db, uuid, fp);
            return null;
        });
        CaptureActivity capture = openCapture();
        capture.findViewById(R.id.head_menu_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.default_menu_preview).performClick();
        Intent next = shadowOf(capture).getNextStartedActivity();
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, next).setup().get();
        ListView rows = preview.findViewById(R.id.preview_list);
        // One row per finger, ten in all, whether or not a finger has a record.
        assertEquals(10, rows.getAdapter().getCount());
        Host.waitFor(() -> rows.getAdapter().getItem(3) != null);
        View row = rows.getAdapter().getView(3, null, rows);
        TextView name = row.findViewById(R.id.finger_name);
        assertEquals(preview.getString(R.string.finger_title_3), name.getText().toString());
        Host.waitFor(() -> shows(row, R.id.fingerprint_img2));
        // Slot 1 of the same finger has no path, so its image stays empty.
        assertFalse(shows(row, R.id.fingerprint_img1));
    }

    private static boolean shows(View row, int id) {
        // ImageView here is the app's own view class; an image counts as shown only when it is a
        // BitmapDrawable that holds a bitmap.
        Drawable drawable = ((ImageView) row.findViewById(id)).getDrawable();
        return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null;
    }
}
