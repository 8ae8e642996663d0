// Part of the start command (see StartApp): the TV's role. Launches MainActivity the way the launcher
// does, starts the activities the app asks for, keeps the main looper running for the given time,
// prints the app's log lines and saves a PNG under target/screens/ each time the screen changes.
package com.alteto.disploy.stubs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import com.alteto.disploy.MainActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
    /** The app's own log tags (AppLogger). */
    private static final Set<String> APP_TAGS = Set.of("MainActivity", "PreviewActivity", "SectionController",
        "PreviewHistory", "MediaPrefetcher", "CrashReporter", "CrashMailer");

    @Test
    public void run() throws Exception {
        DeviceStandIn.install();
        long end = System.currentTimeMillis() + 1000 * Long.getLong("disploy.run.seconds", 300);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File dir = new File("target/screens");
        dir.mkdirs();
        Bitmap last = null;
        int logged = 0, shots = 0;
        for (long tick = 0; System.currentTimeMillis() < end; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            }
            View decor = activity.getWindow().getDecorView();
            DeviceStandIn.drive(decor);
            List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
            for (; logged < logs.size(); logged++) {
                ShadowLog.LogItem item = logs.get(logged);
                if (APP_TAGS.contains(item.tag)) System.out.println(item.tag + ": " + item.msg);
            }
            if (tick % 10 != 0 || decor.getWidth() == 0) continue;
            Bitmap drawn = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(drawn));
            // A TextureView clears its area in a software canvas; the display shows black there.
            Bitmap shot = Bitmap.createBitmap(drawn.getWidth(), drawn.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas screen = new Canvas(shot);
            screen.drawColor(Color.BLACK);
            screen.drawBitmap(drawn, 0, 0, null);
            if (last != null && shot.sameAs(last)) continue;
            last = shot;
            File png = new File(dir, String.format("%03d-%s.png", ++shots, activity.getClass().getSimpleName()));
            try (FileOutputStream out = new FileOutputStream(png)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("[screen] " + png);
        }
    }
}
