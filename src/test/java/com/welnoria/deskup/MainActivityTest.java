/*
 * Covers MainActivity behaviour that needs no server under Robolectric: handing over to the login
 * screen without an account, the double back press to leave, the layout of the up and down
 * buttons, and finishOtherActivity. Ui.prefs prepares the shared preferences before each test and
 * Ui.stopAll runs after each one.
 */
package com.welnoria.deskup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        Ui.prefs();
    }

    @After
    public void tearDown() {
        Ui.stopAll();
    }

    @Test
    public void startWithoutAccountOpensTheLoginScreen() {
        MainActivity main = Ui.start(MainActivity.class);
        // Without a stored account MainActivity opens HomeActivity, whose login button starts
        // disabled.
        Activity home = Ui.next(main);

        assertTrue(home instanceof HomeActivity);
        Button login = home.findViewById(R.id.btn_login);
        assertEquals("登录", login.getText().toString());
        assertFalse(login.isEnabled());
    }

    @Test
    public void backTwiceWithinTheWindowLeavesTheApp() {
        // Marks the account as logged in so MainActivity stays open.
        Ui.prefs("account_status", true);
        MainActivity main = Ui.start(MainActivity.class);

        // The first back press only shows a toast; a second one inside the time window finishes
        // the activity.
        main.onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void upAndDownButtonsAreSizedApart() {
        MainActivity main = Ui.start(MainActivity.class);
        // Lets the layout pass run, so the buttons have their positions and widths.
        Ui.idle(100);
        View up = main.findViewById(R.id.btn_desk_up);
        View down = main.findViewById(R.id.btn_desk_down);

        // Each button has its own layout params object, up lies left of down, and both are the
        // same width.
        assertNotSame(up.getLayoutParams(), down.getLayoutParams());
        assertTrue(up.getRight() <= down.getLeft());
        assertEquals(up.getWidth(), down.getWidth());
    }

    @Test
    public void finishOtherActivityFinishesAllButTheGivenOne() {
        MainActivity main = Ui.start(MainActivity.class);
        SettingActivity setting = Ui.start(SettingActivity.class);
        // isContainer tells whether an activity of that class is still tracked;
        // finishOtherActivity finishes every other tracked one and drops it.
        assertTrue(setting.isContainer(MainActivity.class));

        setting.finishOtherActivity(SettingActivity.class);

        assertTrue(main.isFinishing());
        assertFalse(setting.isFinishing());
        assertFalse(setting.isContainer(MainActivity.class));
    }
}
