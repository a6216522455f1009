/*
 * Launches MainActivity through AppHost, lays its window out at 480 by 800 pixels and writes it as
 * a PNG under target so the screen can be looked at. NATIVE graphics mode makes the drawing
 * produce real pixels; the only assertion is that PNG encoding succeeded.
 */
package ru.zentevex.anybalanceproviderupdater;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertTrue;

/**
 * The start: launches MainActivity as the launcher does and saves a screenshot of its window.
 * Run by name (README); the test suite leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        MainActivity activity = AppHost.launch();
        View window = activity.getWindow().getDecorView();
        // Measure and layout have to come before draw, otherwise the decor view keeps zero size
        // and nothing lands on the bitmap.
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/screenshot.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("Screenshot of MainActivity: " + png);
    }
}
