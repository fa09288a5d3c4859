/*
 * Renders the login screen to a PNG under native graphics at a fixed 360x640 dp xhdpi
 * configuration, so the decor view has a real width and height to draw into. A router is started
 * first so that the login activity is created with the address setting pointing at it. The router
 * is stopped only after the file has been written and its path printed.
 */
package com.MelbeRel.EnMesh;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import devices.RouterStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): the router stand-in on a free loopback port, then the launcher
 * activity with the router address setting pointed at it, drawn to target/screenshots/login.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        RouterStandIn router = TestSupport.startRouter(TestSupport.USER, TestSupport.PASSWORD);
        Activity_Login activity = Robolectric.buildActivity(Activity_Login.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // ARGB_8888 keeps full colour and alpha for each pixel; PNG is lossless, so the quality
        // value of 100 does not change the output.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/login.png");
        // mkdirs creates target/screenshots when it is missing, and the compress result is
        // asserted so a failed write fails the test.
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, os));
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
        router.stop();
    }
}
