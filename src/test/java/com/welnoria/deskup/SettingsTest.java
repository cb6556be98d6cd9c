/*
 * Robolectric tests that drive the settings screens by clicking their views and checking which
 * activity each click asks the system to open. Before each test the shared prefs are cleared and
 * seeded with account_status true for one number, and after it every activity started through Ui
 * is destroyed. A screen is opened by clicking a button and handing the same activity to Ui.next,
 * which starts the requested activity with its intent. The reminder test also checks how entered
 * hours and minutes are stored.
 */
package com.welnoria.deskup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.welnoria.deskup.setting.AuthorizationActivity;
import com.welnoria.deskup.setting.DeviceExpireActivity;
import com.welnoria.deskup.setting.DeviceRepairsActivity;
import com.welnoria.deskup.setting.ModifyPwdActivity;
import com.welnoria.deskup.setting.NotifyActivity;
import com.welnoria.deskup.setting.PersonInfoActivity;
import com.welnoria.deskup.setting.TimePlanActivity;
import com.welnoria.deskup.utils.MyConstant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        // Ui.prefs clears the prefs first, so values left by an earlier test never carry over.
        Ui.prefs("account_status", true, "cur_account_number", "13800000001");
    }

    @After
    public void tearDown() {
        // Ui keeps started controllers in a static list, so without this the activities would
        // outlive the test.
        Ui.stopAll();
    }

    /**
     * Pops one intent from the activity's queue of requested starts without starting it. Each call
     * therefore consumes its own click's intent, and a click that requests nothing gives null and
     * fails the assertion.
     */
    private static Class<?> click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return Ui.nextClass(activity);
    }

    @Test
    public void settingsMenuOpensEachScreen() {
        MainActivity main = Ui.start(MainActivity.class);
        // Ui.next takes the intent that btn_setting queued and runs the requested activity through
        // setup.
        Activity setting = Ui.next(clicked(main, R.id.btn_setting));

        assertEquals(PersonInfoActivity.class, click(setting, R.id.setting_person_info));
        assertEquals(NotifyActivity.class, click(setting, R.id.setting_notify));
        assertEquals(TimePlanActivity.class, click(setting, R.id.setting_time_plan));
        assertEquals(DeviceExpireActivity.class, click(setting, R.id.setting_device_expire));
        assertEquals(DeviceRepairsActivity.class, click(setting, R.id.setting_device_repairs));
    }

    @Test
    public void logOutReturnsToTheLoginScreen() {
        MainActivity main = Ui.start(MainActivity.class);
        Activity setting = Ui.next(clicked(main, R.id.btn_setting));

        assertEquals(HomeActivity.class, click(setting, R.id.setting_logout));
        // The default given is true, so this passes only if logout stored false.
        assertFalse(MyConstant.sharePre.getBoolean("account_status", true));
        assertTrue(main.isFinishing());
        assertTrue(setting.isFinishing());
    }

    @Test
    public void personInfoOpensPasswordAndAuthorization() {
        PersonInfoActivity person = Ui.start(PersonInfoActivity.class);

        assertEquals(ModifyPwdActivity.class, click(person, R.id.person_modify_pwd));
        assertEquals(AuthorizationActivity.class, click(person, R.id.person_device_authorization));
    }

    @Test
    public void reminderSettingsArePrefilledSavedAndRestartTheTimer() {
        // Reseeds from empty: no cur_account_number and no sit_notify_minute.
        Ui.prefs("account_status", false, "stand_notify_hour", 1, "stand_notify_minute", 30, "sit_notify_hour", 2);
        // Kept in Ui's list and alive while NotifyActivity saves.
        Ui.start(MainActivity.class);
        NotifyActivity notify = Ui.start(NotifyActivity.class);
        assertEquals("1", Ui.text(notify, R.id.et_stand_hour));
        assertEquals("30", Ui.text(notify, R.id.et_stand_minute));
        assertEquals("2", Ui.text(notify, R.id.et_sit_hour));
        // Shows the value for a key that was never seeded.
        assertEquals("0", Ui.text(notify, R.id.et_sit_minute));

        // The field now holds 1 h 75 min, which is 135 min in all, stored as 2 h 15 min below.
        Ui.type(notify, R.id.et_stand_minute, "75");
        // An empty field must be stored as 0. The -1 default below catches a key that was never
        // written.
        Ui.type(notify, R.id.et_sit_minute, "");
        notify.findViewById(R.id.btn_save_notify).performClick();
        // With 0 the main looper still idles twice, once in the loop and once after it, so the
        // posted save work runs.
        Ui.idle(0);

        assertEquals(2, MyConstant.sharePre.getInt("stand_notify_hour", 0));
        assertEquals(15, MyConstant.sharePre.getInt("stand_notify_minute", 0));
        assertEquals(0, MyConstant.sharePre.getInt("sit_notify_minute", -1));
        assertTrue(notify.isFinishing());
        // the main screen got the restart; with no device it says so
        assertEquals("没有设备绑定，无法设置通知", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Returns the clicked activity itself, so one expression can click and then pass it to
     * Ui.next.
     */
    static Activity clicked(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return activity;
    }
}
