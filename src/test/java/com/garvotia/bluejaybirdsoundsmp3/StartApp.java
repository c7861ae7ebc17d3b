/*
 * Launches one activity under Robolectric with native graphics on a 360 × 640 dp screen and lets
 * the host idle. It then prints every visible non-empty text depth-first and draws the decor view
 * into an ARGB bitmap saved as a PNG. The "screen" property names the class: a name without a dot
 * gets the package prefix, and a dotted name is used whole.
 */
package com.garvotia.bluejaybirdsoundsmp3;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric (not part of the test run): the application from the manifest,
 * then the launcher, or the screen class named by -Dscreen. Prints the texts on the screen and
 * writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        String screen = System.getProperty("screen", "MainActivity");
        Class<? extends Activity> type = Class.forName(
            screen.contains(".") ? screen : "com.garvotia.bluejaybirdsoundsmp3." + screen)
            .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        host.idle();
        View root = activity.getWindow().getDecorView().getRootView();
        printTexts(root);
        // createBitmap throws for a width or height of 0, so setup() must already have laid out
        // the root.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));

        // FileOutputStream creates no folders, so target must already exist.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("screenshot: target/screen.png");
    }

    private static void printTexts(View view) {
        // A hidden or gone view also hides its children, so the whole subtree is skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }

        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
