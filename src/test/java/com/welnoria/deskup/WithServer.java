package com.welnoria.deskup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import deskserver.DeskServer;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Runs each test against a fresh server stand-in from stubs/, with the app's settings pointed at it. */
public abstract class WithServer {

    /** Seeded accounts: one with a personal desk, one without, one with an expired centralized desk. */
    static final String WITH_DESK = "13800000001";
    static final String NO_DESK = "13800000002";
    static final String EXPIRED = "13800000003";
    static final String PASSWORD = "123456";
    static final String DESK = "DESK0001A1B2";
    static final String WAITING_DESK = "DESK0002C3D4";
    static final String EXPIRED_DESK = "DESK0003E5F6";

    protected DeskServer server;

    @Before
    public void startServer() throws IOException {
        server = DeskServer.start("stubs/server/seed.json");
        System.setProperty("deskup.server", server.url());
        System.setProperty("esptouch.desk", server.deskAddress());
        System.setProperty("esptouch.timeout", "1500");
        Ui.prefs();
    }

    @After
    public void stopServer() {
        Ui.stopAll();
        server.stop();
    }

    /** Logs in on the login screen, as a user does, and returns the main screen it opens. */
    protected MainActivity logIn(String phone) {
        Activity home = Ui.next(Ui.start(MainActivity.class));
        Ui.type(home, R.id.et_login_user, phone);
        Ui.type(home, R.id.et_login_pwd, PASSWORD);
        home.findViewById(R.id.btn_login).performClick();
        Ui.until("main screen", () -> shadowOf(home).peekNextStartedActivity() != null);
        return (MainActivity) Ui.next(home);
    }

    static void waitForToast(String text) {
        Ui.until("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The message of the dialog shown last, if it is still showing, or "". */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** Waits for a dialog whose message starts with the text. */
    static void waitForDialog(String text) {
        Ui.until("dialog " + text, () -> dialogText().startsWith(text));
    }
}
