/*
 * Drives the account screens under Robolectric against the server that WithServer supplies: log
 * in, register, reset a forgotten password and change a password. Each flow starts at
 * MainActivity, which hands over to the login screen, then types with the Ui helpers, clicks, and
 * waits for the toast or screen change that the reply causes. The codes and accounts the server
 * records are read back through server.code and server.account to build both right and wrong
 * inputs.
 */
package com.welnoria.deskup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.welnoria.deskup.setting.ModifyPwdActivity;
import com.welnoria.deskup.utils.MyConstant;

import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends WithServer {

    /**
     * Types the phone first and then the password, into whichever two field ids are given.
     */
    private static void fill(Activity activity, int phoneId, String phone, int pwdId, String pwd) {
        Ui.type(activity, phoneId, phone);
        Ui.type(activity, pwdId, pwd);
    }

    @Test
    public void logInEnablesAtFullLengthsStoresTheSessionAndOpensTheMainScreen() {
        Activity home = Ui.next(Ui.start(MainActivity.class));
        Button login = home.findViewById(R.id.btn_login);
        // "1380000000" has only ten digits, so the login button stays disabled even with the full
        // password.
        fill(home, R.id.et_login_user, "1380000000", R.id.et_login_pwd, PASSWORD);
        assertFalse(login.isEnabled());
        // With a full phone number but the five-character password "12345", the button is still
        // disabled.
        fill(home, R.id.et_login_user, WITH_DESK, R.id.et_login_pwd, "12345");
        assertFalse(login.isEnabled());

        // logIn from WithServer goes through the whole login and returns the main screen it
        // reaches.
        MainActivity main = logIn(WITH_DESK);

        assertNotNull(main);
        // After login the session lives in shared preferences: the status flag, the phone, the uid
        // the server gave (1 for this account) and a non-empty token.
        assertTrue(MyConstant.sharePre.getBoolean("account_status", false));
        assertEquals(WITH_DESK, MyConstant.sharePre.getString("cur_account_number", ""));
        assertEquals("1", MyConstant.sharePre.getString("login_uid", ""));
        assertFalse(MyConstant.sharePre.getString("login_token", "").isEmpty());
    }

    @Test
    public void logInRejectsWrongPasswordUnknownPhoneAndAReplyThatIsNotJson() throws IOException {
        Activity home = Ui.next(Ui.start(MainActivity.class));
        fill(home, R.id.et_login_user, WITH_DESK, R.id.et_login_pwd, "654321");
        home.findViewById(R.id.btn_login).performClick();
        // The wrong password and the unknown phone each map to their own toast, and neither leaves
        // a session behind.
        waitForToast("密码错误");

        fill(home, R.id.et_login_user, "13999999999", R.id.et_login_pwd, PASSWORD);
        home.findViewById(R.id.btn_login).performClick();
        waitForToast("用户未注册");
        assertFalse(MyConstant.sharePre.getBoolean("account_status", false));

        // replyTo makes the login endpoint answer with HTML, so the reply cannot be parsed as
        // JSON.
        replyTo("login", "<html>502 Bad Gateway</html>");
        fill(home, R.id.et_login_user, WITH_DESK, R.id.et_login_pwd, PASSWORD);
        home.findViewById(R.id.btn_login).performClick();
        Ui.idle(500);
        // After 500 ms no next activity has been opened and the app has not crashed.
        assertNull(Ui.nextClass(home));
        assertNoCrash();
    }

    /**
     * The phone and password go in through fill, then the code, and then the register button is
     * clicked.
     */
    private static void register(Activity home, String phone, String code) {
        fill(home, R.id.et_register_user, phone, R.id.et_register_pwd, PASSWORD);
        Ui.type(home, R.id.et_register_security_code, code);
        home.findViewById(R.id.btn_register).performClick();
    }

    @Test
    public void registerSendsACodeAndMapsEachReply() {
        Activity home = Ui.next(Ui.start(MainActivity.class));
        home.findViewById(R.id.btn_register_account).performClick();
        Ui.idle(0);
        TextView sendCode = home.findViewById(R.id.tx_register_send_code);
        // With the phone field still empty, the click must only toast and request nothing.
        sendCode.performClick();
        waitForToast("请输入手机号码");

        String phone = "13900000009";
        Ui.type(home, R.id.et_register_user, phone);
        sendCode.performClick();
        // Waits until the server has recorded a code for this phone, which proves the request went
        // out.
        Ui.until("code", () -> server.code(phone) != null);
        Ui.idle(0);
        assertTrue(sendCode.getText().toString().endsWith("秒后重新发送"));
        // Moves the main looper three seconds ahead so the countdown text changes before the
        // second click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        String counting = sendCode.getText().toString();
        sendCode.performClick();
        Ui.idle(0);
        // A click during the countdown neither restarts it nor changes its text.
        assertEquals("no second code while counting down", counting, sendCode.getText().toString());

        register(home, WITH_DESK, "1234");
        waitForToast("用户名已被占用");
        // This phone never requested a code, so the reply is the expired-code one.
        register(home, "13900000008", "1234");
        waitForToast("验证码已失效");
        // Picks a code that is sure to differ from the sent one: if the server sent "1000" the
        // input is "1001", otherwise it is "1000".
        register(home, phone, server.code(phone).equals("1000") ? "1001" : "1000");
        waitForToast("注册失败");
        register(home, phone, server.code(phone));
        waitForToast("注册成功");
        // A successful registration swaps back to the login fragment, and the account now exists
        // on the server.
        Ui.until("login shown", () -> home.findViewById(R.id.btn_login) != null);
        assertNotNull(server.account(phone));

        home.findViewById(R.id.btn_register_account).performClick();
        Ui.idle(0);
        // The back link on the register fragment also returns to the login fragment.
        home.findViewById(R.id.tx_back_login).performClick();
        Ui.until("login shown", () -> home.findViewById(R.id.btn_login) != null);
    }

    @Test
    public void forgottenPasswordIsResetWithACodeThenUsedToLogIn() {
        Activity home = Ui.next(Ui.start(MainActivity.class));
        home.findViewById(R.id.tx_forget_pwd).performClick();
        Activity forget = Ui.next(home);
        Ui.type(forget, R.id.et_forget_phone, WITH_DESK);
        Ui.type(forget, R.id.et_forget_new_pwd, "654321");
        // No code has been requested yet, so the reset reply maps to the expired-code toast.
        forget.findViewById(R.id.btn_forget_reset).performClick();
        waitForToast("验证码失效");

        forget.findViewById(R.id.tx_forget_send_code).performClick();
        Ui.until("code", () -> server.code(WITH_DESK) != null);
        // The same code-picking rule as in registration gives a wrong code, and the reply maps to
        // the failure toast.
        Ui.type(forget, R.id.et_forget_code, server.code(WITH_DESK).equals("1000") ? "1001" : "1000");
        forget.findViewById(R.id.btn_forget_reset).performClick();
        waitForToast("修改密码失败, 请确保输入正确的密码");
        Ui.type(forget, R.id.et_forget_code, server.code(WITH_DESK));
        forget.findViewById(R.id.btn_forget_reset).performClick();
        waitForToast("修改密码成功");
        // Success finishes ForgetPwdActivity, and the home screen behind it then logs in with the
        // new password "654321".
        assertTrue(forget.isFinishing());

        fill(home, R.id.et_login_user, WITH_DESK, R.id.et_login_pwd, "654321");
        home.findViewById(R.id.btn_login).performClick();
        Ui.until("main screen", () -> Ui.nextClass(home) == MainActivity.class);
    }

    @Test
    public void changePasswordEnablesAtSixAndMapsEachReply() {
        logIn(WITH_DESK);
        ModifyPwdActivity modify = Ui.start(ModifyPwdActivity.class);
        Button button = modify.findViewById(R.id.btn_modify_pwd);
        // "12345" is five characters, so the change button stays disabled even though the new
        // password has six.
        fill(modify, R.id.et_old_pwd, "12345", R.id.et_new_pwd, "654321");
        assertFalse(button.isEnabled());

        // Once both fields have six characters the button enables; "000000" is still a wrong old
        // password.
        fill(modify, R.id.et_old_pwd, "000000", R.id.et_new_pwd, "654321");
        assertTrue(button.isEnabled());
        button.performClick();
        waitForToast("修改密码失败, 请确保输入正确的密码");

        // Equal old and new passwords get their own reply and toast, separate from a wrong old
        // password.
        fill(modify, R.id.et_old_pwd, PASSWORD, R.id.et_new_pwd, PASSWORD);
        button.performClick();
        waitForToast("新密码与原密码相同！");

        fill(modify, R.id.et_old_pwd, PASSWORD, R.id.et_new_pwd, "654321");
        button.performClick();
        waitForToast("修改密码成功");
        assertTrue(modify.isFinishing());
    }
}
