/*
 * Renders widgets for real, because native graphics mode makes Canvas draw actual pixels. It
 * checks that the option row in PersonInfoActivity applies its title text, colour and size at
 * xhdpi. It also checks that TimePlanSectorView paints its arcs and ring at given points of a 600
 * by 800 picture.
 */
package com.welnoria.deskup;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.welnoria.deskup.setting.PersonInfoActivity;
import com.welnoria.deskup.widget.TimePlanSectorView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {

    @After
    public void tearDown() {
        Ui.stopAll();
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void settingOptionAppliesItsAttributes() {
        PersonInfoActivity person = Ui.start(PersonInfoActivity.class);
        // The row is found first and its subtree is then searched, so the title belongs to this
        // row and not to another option that uses the same child id.
        TextView title = person.findViewById(R.id.person_modify_pwd).findViewById(R.id.tx_option_title);

        assertEquals("修改密码", title.getText().toString());
        assertEquals(0xFF212121, title.getCurrentTextColor());
        // At xhdpi the density is 2 and the font scale is 1, so 16 sp becomes 32 px.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                person.getResources().getDisplayMetrics()), title.getTextSize(), 0.01);
    }

    /** Draws the view at the given size and returns the picture. */
    static Bitmap draw(View view, int width, int height) {
        // EXACTLY specs force the given size whatever the view would ask for.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        // A new ARGB_8888 bitmap starts with every pixel 0, fully transparent, so anything left
        // unpainted reads 0.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void sectorViewDrawsBothArcsAndTheRing() {
        TimePlanSectorView view = new TimePlanSectorView(RuntimeEnvironment.getApplication());
        view.setAngle(1, 3);
        // 141 is close to 200 divided by the square root of 2, so the first checked point lies
        // about 200 from the centre at 45 degrees, the same distance as the point below the
        // centre.
        Bitmap bitmap = draw(view, 600, 800);

        // round the centre (300, 400): stand sweeps back from 1 degree (upper right), sit forward
        // from 0 (lower half), the ring at 245
        assertEquals(0xFF99CC00, bitmap.getPixel(300 + 141, 400 - 141));
        assertEquals(0xFFFF9800, bitmap.getPixel(300, 400 + 200));
        // (55, 400) lies 245 to the left of the centre, on the ring.
        assertEquals(Color.WHITE, bitmap.getPixel(300 - 245, 400));
        // The centre stays unpainted, so the arcs leave a hole in the middle.
        assertEquals(0, bitmap.getPixel(300, 400));
    }
}
