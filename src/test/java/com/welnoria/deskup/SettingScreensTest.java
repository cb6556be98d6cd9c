/*
 * Exercises the settings screens against the WithServer fake server: today's posture statistics
 * and their chart, the device expiry screen, repair reports, and what every screen does with a
 * stale session. Native graphics mode makes drawn bitmaps hold real pixels, so the chart colors
 * can be checked pixel by pixel. The statistics and stale-session flows reach the screens through
 * the settings menu or start them directly after logIn.
 */
package com.welnoria.deskup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.Spinner;
import android.widget.TextView;

import com.welnoria.deskup.setting.DeviceExpireActivity;
import com.welnoria.deskup.setting.DeviceRepairsActivity;
import com.welnoria.deskup.setting.TimePlanActivity;
import com.welnoria.deskup.utils.MyConstant;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingScreensTest extends WithServer {

    /** Seeds today's seconds on the server and opens the statistics from the main screen. */
    private Activity statistics(long stand, long sit) {
        MainActivity main = logIn(NO_DESK);
        // The tally is written while holding the server's monitor, before the statistics screen
        // asks for it.
        synchronized (server) {
            server.account(NO_DESK).tally.put("stand", stand);
            server.account(NO_DESK).tally.put("sit", sit);
        }
        // Goes from the main screen through the settings menu to the time plan row.
        main.findViewById(R.id.btn_setting).performClick();
        Activity setting = Ui.next(main);
        setting.findViewById(R.id.setting_time_plan).performClick();
        return Ui.next(setting);
    }

    @Test
    public void todaysStatisticsShowHoursMinutesAndTheirRatio() {
        // 5400 s is 1 h 30 min standing and 1800 s is 0 h 30 min sitting, so standing is 5400 /
        // 7200, three quarters of the total.
        Activity plan = statistics(5400, 1800);

        Ui.until("stand time", () -> Ui.text(plan, R.id.tx_stand_hour_time).equals("1")
                && Ui.text(plan, R.id.tx_stand_minute_time).equals("30"));
        Ui.until("sit time", () -> Ui.text(plan, R.id.tx_sit_minute_time).equals("30"));
        assertEquals("0", Ui.text(plan, R.id.tx_sit_hour_time));
        Ui.idle(100);
        // stand takes three quarters, so its arc reaches round to the left side
        assertEquals(0xFF99CC00, WidgetsTest.draw(plan.findViewById(R.id.time_plan_sector_view), 600, 600)
                .getPixel(300 - 200, 300));
    }

    @Test
    public void totalsUnderAMinuteSplitTheChartEvenly() {
        // 30 s and 20 s are both under a minute, and the chart then splits evenly: one color above
        // the center, the other below it.
        Activity plan = statistics(30, 20);
        Ui.idle(1000);

        Bitmap chart = WidgetsTest.draw(plan.findViewById(R.id.time_plan_sector_view), 600, 600);
        assertEquals(0xFF99CC00, chart.getPixel(300, 300 - 200));
        assertEquals(0xFFFF9800, chart.getPixel(300, 300 + 200));
    }

    @Test
    public void lockDateOfAPersonalDeskIsUnlimited() {
        logIn(WITH_DESK);
        DeviceExpireActivity expire = Ui.start(DeviceExpireActivity.class);
        Spinner spinner = expire.findViewById(R.id.sp_device_expire);
        Ui.until("device", () -> spinner.getAdapter() != null && Ui.text(expire, R.id.tx_device_type).length() > 0);
        assertEquals("办公桌 A", spinner.getSelectedItem());
        // A desk in personal mode shows no expiry limit, its id, and a usable status in green.
        assertEquals("无限制", Ui.text(expire, R.id.tx_device_expire_time));
        assertEquals(DESK, Ui.text(expire, R.id.tx_device_unique_identify));
        assertEquals("个人模式", Ui.text(expire, R.id.tx_device_type));
        TextView status = expire.findViewById(R.id.tx_device_status);
        assertEquals("可使用", status.getText().toString());
        assertEquals(Color.GREEN, status.getCurrentTextColor());
    }

    @Test
    public void centralizedDeskPastItsDeadlineIsLocked() {
        logIn(EXPIRED);
        DeviceExpireActivity expire = Ui.start(DeviceExpireActivity.class);
        Ui.until("device", () -> Ui.text(expire, R.id.tx_device_type).length() > 0);
        assertEquals("集中模式", Ui.text(expire, R.id.tx_device_type));
        // The EXPIRED account's desk is in centralized mode with a shown deadline, and its locked
        // status is red.
        assertEquals("2025-06-30", Ui.text(expire, R.id.tx_device_expire_time));
        TextView status = expire.findViewById(R.id.tx_device_status);
        assertEquals("已锁死", status.getText().toString());
        assertEquals(Color.RED, status.getCurrentTextColor());
    }

    @Test
    public void noDeskSaysSoUntilARefreshFindsOne() {
        logIn(NO_DESK);
        DeviceExpireActivity expire = Ui.start(DeviceExpireActivity.class);
        // With no desk, the screen toasts that none exists.
        waitForToast("暂无设备");

        server.device(WAITING_DESK).owner = NO_DESK;
        // Giving the waiting desk to this account and pressing the reauthorization button makes
        // the screen re-read it and show its id.
        expire.findViewById(R.id.btn_device_reauthorization).performClick();
        Ui.until("device", () -> Ui.text(expire, R.id.tx_device_unique_identify).equals(WAITING_DESK));
    }

    /** Logs in with the desk, opens the repairs screen once it shows the status and submits the note. */
    private DeviceRepairsActivity submitRepair(String note) {
        logIn(WITH_DESK);
        DeviceRepairsActivity repairs = Ui.start(DeviceRepairsActivity.class);
        // Waits for the initial status so the reply to the status query has arrived before the
        // note is typed.
        Ui.until("repair status", () -> Ui.text(repairs, R.id.tx_device_repairs_status).equals("暂无报修信息"));
        Ui.type(repairs, R.id.et_device_repairs_info, note);
        repairs.findViewById(R.id.btn_post_device_repairs).performClick();
        return repairs;
    }

    @Test
    public void repairReportIsSubmittedAndClosesTheScreen() {
        // The note includes slash, question mark, hash and ampersand characters, and the server
        // must store it exactly as typed.
        String note = "桌子升到一半/停下不动了? #2 & 3";
        DeviceRepairsActivity repairs = submitRepair(note);
        waitForToast("报修信息上传成功！");
        assertTrue(repairs.isFinishing());
        assertEquals(note, server.device(DESK).repairNote);

        DeviceRepairsActivity again = Ui.start(DeviceRepairsActivity.class);
        // Reopening the screen after a submission shows the report as not yet handled.
        Ui.until("repair status", () -> Ui.text(again, R.id.tx_device_repairs_status).equals("报修信息未处理"));
    }

    @Test
    public void repairReportWithoutADeskIsNotSent() {
        logIn(NO_DESK);
        DeviceRepairsActivity repairs = Ui.start(DeviceRepairsActivity.class);
        Ui.idle(500);
        Ui.type(repairs, R.id.et_device_repairs_info, "桌子升到一半就停下不动了");
        repairs.findViewById(R.id.btn_post_device_repairs).performClick();
        // The toast is read right after the click without waiting, so it appears during the click
        // and nothing is sent.
        assertEquals("当前账户无绑定设备！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repairReplyThatIsNotANumberCountsAsAFailedUpload() throws IOException {
        // The endpoint answers with a JSON object instead of a number, and that counts as a failed
        // upload without crashing.
        replyTo("repairInformation", "{\"status\":0}");
        submitRepair("桌子升到一半就停下不动了");
        waitForToast("报修信息上传失败！");
        assertNoCrash();
    }

    @Test
    public void repairsShowTheStatusAndNeedTenCharacters() {
        submitRepair("桌子升不上去了");
        // The note has 7 characters, below the required 10, so it is rejected with a toast.
        waitForToast("请输入不少于10个字的问题描述！");
    }

    @Test
    public void staleSessionShowsTheReloginMessageOnEachScreen() {
        logIn(WITH_DESK);
        // Changing the stored uid while the main screen runs makes its next request show the
        // user-error dialog.
        MyConstant.sEditor.putString("login_uid", "999").commit();
        waitForDialog("用户错误，请重新登录！");

        // A valid uid with a wrong token gives the credential-error dialog instead.
        MyConstant.sEditor.putString("login_uid", "1").putString("login_token", "stale").commit();
        waitForDialog("用户登录凭证错误，请重新登录！");
        for (Class<? extends Activity> screen : Arrays.asList(
                TimePlanActivity.class, DeviceExpireActivity.class, DeviceRepairsActivity.class)) {
            Activity activity = Ui.start(screen);
            waitForToast("用户登录凭证错误，请重新登录！");
            Ui.until(screen.getSimpleName() + " closed", activity::isFinishing);
            // Clears the recorded toasts, so each screen has to produce its own credential toast
            // and close.
            ShadowToast.reset();
        }
    }
}
