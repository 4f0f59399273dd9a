/*
 * Boots the app under Robolectric from its manifest, starts the local podcast server, then opens
 * three launcher screens in turn through ScreenTestHost.open. Each screen is rendered to a PNG
 * under target/ so the test can check that something was drawn. The host's player service and
 * playlist-manager handling run for every screen exactly as in the other screen tests.
 */
package com.mivorio.dev433056.app471224;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the program under Robolectric, its host here: the application from the manifest, then
 * each launcher screen over its expanded playlist, writing a picture of each under target/.
 * Run alone with: mvn -B test -Dtest=ProgramStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramStart extends ScreenTestHost<Activity> {

    public ProgramStart() {
        // Activity.class serves only as the bound type: each screen's own class is passed to
        // open(Class).
        super(Activity.class);
    }

    @Test
    public void startsTheApplicationAndItsScreens() throws Exception {
        // The application class comes from the manifest; its onCreate ran MultiDex, the
        // singletons and the analytics and ad stand-ins before it set the app context.
        assertTrue(app instanceof MivorioApplication);
        // getAppContext returns the very application instance Robolectric created.
        assertSame(app, MivorioApplication.getAppContext());

        // This machine's podcast server: the playlists' feeds and remote files on localhost:8089.
        startServer();
        // Each screen binds the player service (the system would create it), and on its first start
        // its playlist manager expands the playlist, the feed becoming its episodes.
        open(Audio63686.class);
        // A non-empty file shows the screen was laid out, drawn and compressed.
        assertTrue(picture(screen, "Audio63686").length() > 0);
        open(Audio63685.class);
        assertTrue(picture(screen, "Audio63685").length() > 0);
        // Opening two screens leaves the shared, bound service stopped.
        assertTrue(service.isStopped());
        open(Audio63687.class);
        assertTrue(picture(screen, "Audio63687").length() > 0);
    }

    /** Lays the screen out at phone size and writes it to target/NAME.png. */
    static File picture(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Measure and layout must come before draw, or the decor view would draw at zero size.
        // 480×800 is used throughout so every picture has the same dimensions.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if target/
        // does not exist there.
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
