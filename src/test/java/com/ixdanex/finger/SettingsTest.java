/*
 * Robolectric tests of the settings screen, reached from the user list's header menu. setUp seeds
 * AppConfig with known agent values, the send flag and capture type ZK, so every test can compare
 * the screen's fields against them. Each test drives the screen by clicking its submit button and
 * reads the dialogs it shows through ShadowDialog. The tests check that submitted values reach
 * AppConfig, that a capture change asks for a restart and relaunches the app, that the update
 * button reaches a bound update service, and that reading the config never logs the password.
 */
package com.ixdanex.finger;

import static com.ixdanex.finger.UsersTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import com.ixdanex.finger.config.AppConfig;
import com.ixdanex.finger.config.ConfigUtil;
import com.ixdanex.finger.service.UpdateAppService;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        // Services are bound before any activity is built, so the screens opened by open() find
        // them already connected.
        Host.bindServices();
        AppConfig.setEmail("agent@example.com");
        AppConfig.setProxyId("A007");
        AppConfig.setProxyName("代理人");
        AppConfig.setProxyPhonenum("13700000000");
        AppConfig.setSendToDnzk(true);
        AppConfig.setCaptureType("ZK");
    }

    @After
    public void tearDown() {
        // The capture test switches the type to GB; this puts ZK back so later tests start from
        // the value setUp also sets.
        AppConfig.setCaptureType("ZK");
    }

    /** The user list's menu entry 128 opens the settings. */
    private SettingsActivity open() {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the menu is tapped.
        UserItemsActivity list = Robolectric.buildActivity(UserItemsActivity.class).setup().get();
        UsersTest.menu(list, R.id.default_menu_system_setting);
        // Robolectric only records the intent the list started, so a SettingsActivity is built
        // from that same intent to stand in for the launch.
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    @Test
    public void fieldsComeFromConfigEachEmptyOneIsAnErrorAndSubmitSavesThem() {
        SettingsActivity settings = open();
        assertEquals(settings.getString(R.string.settings_settings), text(settings, R.id.head_title));
        assertEquals("1.0", text(settings, R.id.version));
        assertFalse(text(settings, R.id.system_id).isEmpty());
        assertTrue(((RadioButton) settings.findViewById(R.id.capture_zk)).isChecked());
        // The four arrays below are read in parallel by index: the field, the error its emptiness
        // raises, the value setUp stored and the new value typed in.
        int[] fields = {R.id.settings_proxy_email, R.id.settings_proxy_id, R.id.settings_proxy_name,
                R.id.settings_proxy_phonenum};
        int[] messages = {R.string.settings_notict_agent_email_can_not_be_empty,
                R.string.settings_notict_agent_no_can_not_be_empty, R.string.settings_notice_agent_name_can_not_be_empty,
                R.string.settings_notict_agent_phone_can_not_be_empty};
        String[] stored = {"agent@example.com", "A007", "代理人", "13700000000"};
        String[] typed = {"new@example.com", "B008", "新代理", "13600000000"};
        // Only one field is ever empty at a time: each is blanked, checked, then refilled before
        // the next turn. At i = 1, for example, the email already holds its new value and only the
        // id is empty, so the dialog must carry the id's message.
        for (int i = 0; i < fields.length; i++) {
            EditText field = settings.findViewById(fields[i]);
            assertEquals(stored[i], field.getText().toString());
            field.setText("");
            settings.findViewById(R.id.btn_submit).performClick();
            Dialog error = ShadowDialog.getLatestDialog();
            assertEquals(settings.getString(R.string.error), text(error, R.id.title_tx));
            assertEquals(settings.getString(messages[i]), text(error, R.id.msg_tx));
            // Closes the error dialog so the screen is in front again before the next submit.
            error.cancel();
            field.setText(typed[i]);
        }
        CheckBox sendToVendor = settings.findViewById(R.id.settings_sendto_dnzk);
        assertTrue(sendToVendor.isChecked());
        // Unchecking moves the flag away from the true that setUp stored, so the saved false can
        // only come from this submit.
        sendToVendor.setChecked(false);
        settings.findViewById(R.id.btn_submit).performClick();
        // With every field filled, submit saves and finishes the screen without showing a dialog.
        assertTrue(settings.isFinishing());
        assertEquals(Arrays.asList(typed), Arrays.asList(AppConfig.getEmail(), AppConfig.getProxyId(),
                AppConfig.getProxyName(), AppConfig.getProxyPhonenum()));
        assertFalse(AppConfig.getSendToDnzk());
    }

    @Test
    public void changingTheCaptureDeviceAsksToRestartThenRelaunchesTheApp() {
        SettingsActivity settings = open();
        ((RadioButton) settings.findViewById(R.id.capture_gb)).setChecked(true);
        settings.findViewById(R.id.btn_submit).performClick();
        Dialog restart = ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.settings_notict_restart), text(restart, R.id.msg_tx));
        restart.findViewById(R.id.btn_submit).performClick();
        // Runs the work the confirm button posted to the main thread before the stored type and
        // the started activity are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("GB", AppConfig.getCaptureType());
        Intent relaunch = shadowOf(settings).getNextStartedActivity();
        assertEquals(StartupPosterActivity.class.getName(), relaunch.getComponent().getClassName());
        // Masks out the one flag, so the test passes whatever other flags the relaunch intent
        // carries.
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /** Stands in the place of UpdateAppService's binder to count the screen's requests. */
    static class Updater extends Binder implements UpdateAppService.IUpdater {
        /**
         * The number of requestUpdate calls so far; each click on the update button should add
         * exactly one.
         */
        int requests;

        @Override
        public void requestUpdate() {
            requests++;
        }
    }

    @Test
    public void updateButtonShowsOnceTheUpdateServiceIsBoundAndAsksItForAnUpdate() {
        Updater updater = new Updater();
        Application app = RuntimeEnvironment.getApplication();
        // From here on, binding an intent for UpdateAppService hands this updater to the screen's
        // connection. It has to be registered before open() builds the screen.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, UpdateAppService.class),
                new ComponentName(app, UpdateAppService.class), updater);
        SettingsActivity settings = open();
        View update = settings.findViewById(R.id.btn_update);
        // The button is only expected to be visible when a binder was delivered.
        assertEquals(View.VISIBLE, update.getVisibility());
        update.performClick();
        assertEquals(1, updater.requests);
    }

    @Test
    public void loadingTheConfigKeepsTheStoredPasswordOutOfTheLog() {
        AppConfig.setPassword("pw-4711");
        // Clearing the cached properties makes the next getter load the config again, so the read
        // below goes through the loading code whose log output is checked.
        ReflectionHelpers.setStaticField(ConfigUtil.class, "properties", null);
        assertEquals("pw-4711", AppConfig.getPassword());
        // ShadowLog records every Log call made during the test; none of their messages may
        // contain the password.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("pw-4711")));
    }
}
