/*
 * Checks the main screen's desk features under Robolectric against the WithServer fake server. The
 * features are the polled height, the pairing button label, when the controls are enabled (bound,
 * expired, online, fault), posture at the 90 threshold, hold-to-move commands, mode presets and
 * the posture reminder. Tests change fields of server.device(DESK) while the screen runs and then
 * wait for the screen's polls to show the change. Commands the app sends are recorded in
 * server.commands as the desk id, a space and the command.
 */
package com.welnoria.deskup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welnoria.deskup.utils.MyConstant;

import deskserver.DeskServer;

import java.io.IOException;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest extends WithServer {

    /**
     * The values the app stores under cur_mode for standing and sitting, as the posture assertions
     * read them.
     */
    private static final int STAND_MODE = 0x11;
    private static final int SIT_MODE = 0x12;

    /** Logs in and waits for the first height from the desk. */
    private MainActivity ready(String phone, String height) {
        MainActivity main = logIn(phone);
        TextView shown = main.findViewById(R.id.tx_cur_height);
        // Polls until the height text is exactly the given string, for example "75" for the
        // default desk.
        Ui.until("height " + height, () -> shown.getText().toString().equals(height));
        return main;
    }

    /**
     * Checks only up, down, mode1 and mode4; mode2 and mode3 are not looked at.
     */
    private static boolean controlsEnabled(MainActivity main) {
        return main.findViewById(R.id.btn_desk_up).isEnabled() && main.findViewById(R.id.btn_desk_down).isEnabled()
                && main.findViewById(R.id.btn_mode1).isEnabled() && main.findViewById(R.id.btn_mode4).isEnabled();
    }

    private void waitForCommand(String command) {
        Ui.until(command, () -> {
            // Reads the shared command list while holding the server's monitor.
            synchronized (server) {
                return server.commands.contains(DESK + " " + command);
            }
        });
    }

    private static void touch(View view, int action) {
        // MotionEvent.obtain is given down time 0, event time 0, the action, the point (10, 10)
        // and meta state 0. It is dispatched through the view, so the view's own touch handling
        // sees it.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
    }

    @Test
    public void boundOnlineDeskIsShownOnThePairingButton() {
        MainActivity main = ready(WITH_DESK, "75");
        Button config = main.findViewById(R.id.btn_one_key_config);
        // A bound desk that is online shows its label on the pairing button, and the button is
        // disabled.
        Ui.until("device label", () -> config.getText().toString().equals("设备：A1B2"));
        assertFalse(config.isEnabled());
        assertTrue(controlsEnabled(main));
    }

    @Test
    public void emptyHeightReplyShowsZero() throws IOException {
        // An empty body from the realHeight endpoint must show "0" after 2.5 s instead of
        // crashing.
        replyTo("realHeight", "");
        MainActivity main = logIn(WITH_DESK);
        Ui.idle(2500);
        assertEquals("0", Ui.text(main, R.id.tx_cur_height));
        assertNoCrash();
    }

    @Test
    public void unreachableServerReenablesThePairingButton() {
        MainActivity main = ready(WITH_DESK, "75");
        Button config = main.findViewById(R.id.btn_one_key_config);
        // Points the server address at port 1 on the loopback address, so requests made after this
        // cannot reach the server.
        System.setProperty("deskup.server", "http://127.0.0.1:1");
        Ui.idle(1500);   // replies already on their way come in
        assertFalse(config.isEnabled());
        // Calls the bind-info request directly instead of waiting for a poll; its failure
        // re-enables the pairing button.
        main.showBindDeviceInfo();
        Ui.until("enabled", config::isEnabled);
        Ui.idle(200);
        assertNoCrash();
    }

    @Test
    public void leavingTheMainScreenStopsItsPolls() {
        MainActivity main = ready(WITH_DESK, "75");
        // Once the activities are stopped, a height change on the server to 100 must not reach the
        // screen, which stays at "75".
        Ui.stopAll();
        server.device(DESK).height = 100;
        Ui.idle(2500);
        assertEquals("75", Ui.text(main, R.id.tx_cur_height));
    }

    @Test
    public void noDeskDisablesTheControls() {
        MainActivity main = logIn(NO_DESK);
        // An account with no desk gets a toast and all four checked controls stay disabled.
        waitForToast("没有关联设备，无法获取高度");
        assertFalse(controlsEnabled(main));
    }

    @Test
    public void expiredDeskIsLockedAndDisablesTheControls() {
        MainActivity main = logIn(EXPIRED);
        waitForDialog("当前账户绑定设备已到期");
        assertFalse(controlsEnabled(main));
    }

    @Test
    public void postureSwitchesAtNinetyAndTimeIsUploaded() {
        ready(WITH_DESK, "75");
        // At 75 the app stores sitting, at 90 standing, and at 89 sitting again, so 90 is the
        // first standing height.
        Ui.until("sitting", () -> MyConstant.sharePre.getInt("cur_mode", 0) == SIT_MODE);
        server.device(DESK).height = 90;
        Ui.until("standing", () -> MyConstant.sharePre.getInt("cur_mode", 0) == STAND_MODE);
        server.device(DESK).height = 89;
        Ui.until("sitting again", () -> MyConstant.sharePre.getInt("cur_mode", 0) == SIT_MODE);
        DeskServer.Account account = server.account(WITH_DESK);
        // Done once the server's tally has a stand entry and at least 4 seconds of sitting.
        Ui.until("seconds uploaded", () -> {
            synchronized (server) {
                return account.tally.containsKey("stand") && account.tally.getOrDefault("sit", 0L) >= 4;
            }
        });
    }

    @Test
    public void holdingUpAndDownMovesTheDeskUnlessAnAlarmIsReported() {
        MainActivity main = ready(WITH_DESK, "75");
        View up = main.findViewById(R.id.btn_desk_up);
        View down = main.findViewById(R.id.btn_desk_down);
        touch(up, MotionEvent.ACTION_DOWN);
        // Pressing up sends st_fo_ov and the shown height climbs from 75 to 77. Releasing sends
        // st_pa_ov, pressing down sends st_ba_ov, and releasing down sends st_pa_ov a second time.
        waitForCommand("st_fo_ov");
        Ui.until("raised", () -> ((TextView) main.findViewById(R.id.tx_cur_height)).getText().toString().equals("77"));
        touch(up, MotionEvent.ACTION_UP);
        waitForCommand("st_pa_ov");
        touch(down, MotionEvent.ACTION_DOWN);
        waitForCommand("st_ba_ov");
        touch(down, MotionEvent.ACTION_UP);
        Ui.until("second st_pa_ov", () -> {
            synchronized (server) {
                return Collections.frequency(server.commands, DESK + " st_pa_ov") == 2;
            }
        });

        // With an alarm reported, pressing up shows the alarm in a dialog and adds no command, so
        // the list size is unchanged.
        server.device(DESK).alarm = "桌面下方有障碍物";
        int sent = server.commands.size();
        touch(up, MotionEvent.ACTION_DOWN);
        waitForDialog("桌面下方有障碍物");
        assertEquals(sent, server.commands.size());
    }

    @Test
    public void modeButtonsSendTheirPresets() {
        MainActivity main = ready(WITH_DESK, "75");
        int[] modes = {R.id.btn_mode1, R.id.btn_mode2, R.id.btn_mode3, R.id.btn_mode4};
        for (int i = 0; i < modes.length; i++) {
            main.findViewById(modes[i]).performClick();
            // Button i sends its preset; for example the third button (i = 2) sends st_p3_ov.
            waitForCommand("st_p" + (i + 1) + "_ov");
        }
    }

    @Test
    public void faultBannerDisablesTheControlsUntilTheFaultEnds() {
        MainActivity main = ready(WITH_DESK, "75");
        Ui.idle(1000);   // lets the first online poll enable the controls before the fault comes
        TextView banner = main.findViewById(R.id.tx_device_malfuncation);
        server.device(DESK).fault = "电机过热";
        // Called directly so the fault is read now; the banner shows the reason, and the controls
        // stay disabled until a later check finds no fault.
        main.showDeviceMalfunction();
        Ui.until("banner", () -> banner.getVisibility() == View.VISIBLE);
        assertEquals("设备故障，故障原因：电机过热", banner.getText().toString());
        assertFalse(controlsEnabled(main));

        server.device(DESK).fault = null;
        main.showDeviceMalfunction();
        Ui.until("banner gone", () -> banner.getVisibility() == View.GONE);
        assertTrue(controlsEnabled(main));
    }

    @Test
    public void goingOfflineDisablesTheControlsAndOnlineEnablesThem() {
        MainActivity main = ready(WITH_DESK, "75");
        // Only the online flag changes, and the polls alone must disable and then re-enable the
        // controls.
        server.device(DESK).online = false;
        Ui.until("disabled", () -> !controlsEnabled(main));
        server.device(DESK).online = true;
        Ui.until("enabled", () -> controlsEnabled(main));
    }

    @Test
    public void reminderAppearsAfterAPeriodInOnePosture() {
        // Sets both reminder periods to one minute.
        MyConstant.sEditor.putInt("stand_notify_minute", 1).putInt("sit_notify_minute", 1).commit();
        // Height 100 is above the 90 threshold, so the desk starts out standing.
        server.device(DESK).height = 100;
        ready(WITH_DESK, "100");
        Ui.until("standing", () -> MyConstant.sharePre.getInt("cur_mode", 0) == STAND_MODE);
        // past one 5 s tally round, which must not re-arm the swallow of the timer's first tick
        Ui.idle(6000);
        // dialogText returns the latest dialog's text, which must not be the standing reminder
        // yet.
        assertFalse("no reminder before a full period", dialogText().startsWith("站了这么久"));

        // the tick that the reminder Timer posts once the period is over
        MainActivity.mainHandler.obtainMessage(MainActivity.STAND_TO_LONG).sendToTarget();
        waitForDialog("站了这么久，坐下来休息一下吧");
    }
}
