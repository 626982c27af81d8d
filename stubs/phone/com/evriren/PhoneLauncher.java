// Phone launcher: a stand-in for the phone that runs the game. It starts GameActivity under
// Robolectric (create, start, resume), lets the main looper and the game thread run until the
// splash is gone (or a time limit), prints the engine stand-in's calls, saves a screenshot of the
// window to target/phone/screen.png (and one of the splash to splash.png), then finishes the activity so the shutdown path runs.
// Run it with: mvn -q test -Dtest=PhoneLauncher
package com.evriren;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneLauncher {

    private static final long TIME_LIMIT_MS = 30000;

    @Test
    public void start() throws Exception {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).create().start().resume().visible();
        GameActivity activity = controller.get();

        View window = activity.getWindow().getDecorView();
        screenshot(window, "target/phone/splash.png");

        TextView loadingText = (TextView) activity.findViewById(R.id.loadingText);
        CharSequence shown = "";
        long deadline = System.currentTimeMillis() + TIME_LIMIT_MS;
        while (activity.isSplashVisible() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (!loadingText.getText().toString().equals(shown.toString())) {
                shown = loadingText.getText();
                System.out.println("phone: the splash shows '" + shown + "'");
            }
            Thread.sleep(10);
        }
        System.out.println(activity.isSplashVisible() ? "phone: the splash is still up after the time limit" : "phone: the splash is gone, the game runs");
        screenshot(window, "target/phone/screen.png");

        activity.finish();
        controller.pause();
        deadline = System.currentTimeMillis() + TIME_LIMIT_MS;
        while (activity.mRoot != null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        controller.stop().destroy();

        System.out.println("phone: the engine received:");
        for (ShadowAMTRoot.Call call : ShadowAMTRoot.calls())
            System.out.println("  " + call);
    }

    private static void screenshot(View window, String path) throws Exception {
        Bitmap screen = Bitmap.createBitmap(Math.max(window.getWidth(), 1), Math.max(window.getHeight(), 1), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("phone: screenshot saved to " + file.getAbsolutePath());
    }
}
