package com.welnoria.deskup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import deskserver.DeskServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
    private HttpServer front;
    /** Exceptions no code caught, on any thread: on a phone each one ends the app. */
    private final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
    private Thread.UncaughtExceptionHandler hostHandler;

    @Before
    public void startServer() throws IOException {
        hostHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        server = DeskServer.start("stubs/server/seed.json");
        System.setProperty("deskup.server", server.url());
        System.setProperty("esptouch.desk", server.deskAddress());
        System.setProperty("esptouch.timeout", "1500");
        Ui.prefs();
    }

    @After
    public void stopServer() {
        Ui.stopAll();
        if (front != null) front.stop(0);
        server.stop();
        Thread.setDefaultUncaughtExceptionHandler(hostHandler);
    }

    protected void assertNoCrash() {
        assertEquals(Collections.emptyList(), new ArrayList<>(crashes));
    }

    /**
     * Points the app at a server in front of the stand-in that answers the action with the body,
     * as a faulty server might, and hands every other call on to the stand-in.
     */
    protected void replyTo(String action, String body) throws IOException {
        front = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        front.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            if (!exchange.getRequestURI().getRawQuery().contains("/" + action + "/")) {
                try (InputStream in = new URL(server.url() + exchange.getRequestURI()).openStream()) {
                    bytes = in.readAllBytes();
                }
            }
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        front.start();
        System.setProperty("deskup.server", "http://127.0.0.1:" + front.getAddress().getPort());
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
