/*
 * Covers linking a desk to an account in two ways: the one-key Wi-Fi pairing dialog on the main
 * screen, and AuthorizationActivity, which takes a desk id. The @Before step connects the shadow
 * WifiManager to an "Office" network so the dialog has an SSID to show. Before each pairing or
 * authorization, the server's waiting and owner flags on WAITING_DESK and EXPIRED_DESK decide
 * which reply comes back.
 */
package com.welnoria.deskup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.TextView;

import com.welnoria.deskup.setting.AuthorizationActivity;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class PairingTest extends WithServer {

    @Before
    public void connectToWifi() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Office");
        shadowOf(info).setBSSID("aa:bb:cc:dd:ee:ff");
        // COMPLETED marks the connection as established, so the connection info reads as a joined
        // network.
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** Opens the pairing dialog, checks the SSID, and confirms the Wi-Fi password. */
    private void pair(MainActivity main) {
        main.findViewById(R.id.btn_one_key_config).performClick();
        // Waits for the latest dialog to be showing and to hold the SSID view, which tells the
        // pairing dialog apart from other dialogs.
        Ui.until("pairing dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.tx_config_ssid) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Office", ((TextView) dialog.findViewById(R.id.tx_config_ssid)).getText().toString());
        ((EditText) dialog.findViewById(R.id.et_config_password)).setText("wifi-pass");
        dialog.findViewById(R.id.btn_dialog_config).performClick();
    }

    @Test
    public void accountWithADeskIsToldToUnpairFirst() {
        MainActivity main = logIn(WITH_DESK);
        main.findViewById(R.id.btn_one_key_config).performClick();
        // An account that already has a desk gets a dialog instead of the pairing dialog.
        waitForDialog("当前账户已配对设备");
    }

    @Test
    public void waitingDeskAnswersAndIsBound() {
        pair(logIn(NO_DESK));
        waitForDialog("配网成功，当前账户已绑定设备！");
        // A successful pairing gives the waiting desk to the NO_DESK account and marks it online.
        assertEquals(NO_DESK, server.device(WAITING_DESK).owner);
        assertTrue(server.device(WAITING_DESK).online);
    }

    @Test
    public void noDeskAnsweringFails() {
        // With no desk waiting, the pairing ends in the failure dialog.
        server.device(WAITING_DESK).waiting = false;
        pair(logIn(NO_DESK));
        waitForDialog("配网失败");
    }

    @Test
    public void deskOfAnotherAccountIsRefused() {
        server.device(WAITING_DESK).waiting = false;
        // Only the desk owned by the EXPIRED account is waiting, so the bind is refused and its
        // owner stays unchanged.
        server.device(EXPIRED_DESK).waiting = true;
        pair(logIn(NO_DESK));
        waitForDialog("设备已被其他账户绑定！");
        assertEquals(EXPIRED, server.device(EXPIRED_DESK).owner);
    }

    @Test
    public void bindFailureShowsTheReason() throws IOException {
        MainActivity main = logIn(NO_DESK);
        main.findViewById(R.id.btn_one_key_config).performClick();
        Ui.until("pairing dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.tx_config_ssid) != null);
        // Binds an ephemeral port on the loopback address and closes the socket when the try block
        // ends, before the confirm click sends requests to that port.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            System.setProperty("deskup.server", "http://127.0.0.1:" + closed.getLocalPort());
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_config).performClick();
        waitForDialog("绑定异常(");
        // The error dialog starts with its prefix and its reason must not contain the word null.
        assertFalse(dialogText().contains("null"));
    }

    private AuthorizationActivity authorize(AuthorizationActivity screen, String id) {
        // Types the id and clicks request; the screen is returned so calls can be chained.
        Ui.type(screen, R.id.et_device_authorization_id, id);
        screen.findViewById(R.id.btn_request_authorization).performClick();
        return screen;
    }

    @Test
    public void authorizationMapsEachReplyAndTheMainScreenRereadsTheDesk() {
        MainActivity main = logIn(NO_DESK);
        AuthorizationActivity screen = Ui.start(AuthorizationActivity.class);
        // The four ids give four toasts: empty, unknown, a desk owned by another account, and the
        // waiting desk.
        authorize(screen, "");
        waitForToast("请输入设备标识号！");
        authorize(screen, "NOPE");
        waitForToast("设备标识号不存在");
        authorize(screen, EXPIRED_DESK);
        waitForToast("设备授权失败，请检查设备标识号");
        authorize(screen, WAITING_DESK);
        waitForToast("设备授权成功");
        // After success the screen closes and the main screen shows the new desk's height, 72.
        assertTrue(screen.isFinishing());
        TextView height = main.findViewById(R.id.tx_cur_height);
        Ui.until("height of the new desk", () -> height.getText().toString().equals("72"));
    }

    @Test
    public void authorizationForAnAccountWithADeskShowsTheDialog() {
        logIn(WITH_DESK);
        authorize(Ui.start(AuthorizationActivity.class), WAITING_DESK);
        // An account that already has a desk gets a dialog, not a toast.
        waitForDialog("当前账户已绑定设备");
    }
}
