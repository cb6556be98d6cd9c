package com.welnoria.deskup;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import deskserver.DeskServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host does (README, "Start"), with the server stand-in from stubs/
 * answering on 127.0.0.1: creates the launcher activity, opens each activity it asks for, lets the
 * loopers run, writes target/screenshot.png and prints the texts on screen. Not a test: `mvn -B
 * test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        DeskServer server = DeskServer.start("stubs/server/seed.json");
        System.setProperty("deskup.server", server.url());
        System.setProperty("esptouch.desk", server.deskAddress());
        Activity shown = Ui.start(MainActivity.class);
        Ui.idle(3000);
        for (Activity next; (next = Ui.next(shown)) != null; Ui.idle(3000)) {
            shown = next;
        }
        View decor = shown.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + shown.getClass().getSimpleName() + " (target/screenshot.png)");
        printTexts(decor);
        Ui.stopAll();
        server.stop();
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            System.out.println(text.getText() + (text.getText().length() == 0 ? "[" + text.getHint() + "]" : ""));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
