/*
 * Launches the app from its splash activity and then plays the system in a loop. Each round idles
 * the main looper, builds whichever service and activity the app has asked for, and prints the
 * visible text of every screen it reaches. Quiet rounds are counted and any start resets the
 * count, so the loop ends only after 50 rounds of about 100 ms with nothing new requested. The
 * last screen shown is then drawn into a bitmap and written out as a PNG.
 */
package com.caldaro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command, not a test: launches the app as a device would, from the launcher activity on,
 * starting each activity and service that the app asks for. It prints each screen it reaches and
 * saves the last one as target/last-screen.png. Run: mvn -B test -Dtest=AppStart
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp-large-land")
public class AppStart extends AppHarness {

    @Test
    public void launch() throws Exception {
        Activity screen = show(Robolectric.buildActivity(MyFleetSplashScreen.class).setup().get());
        // quiet counts rounds in a row with no start, and every start sets it back, so the run
        // lasts about five seconds (50 rounds of 100 ms) after the last request.
        for (int quiet = 0; quiet < 50; quiet++) {
            idle();
            Intent service = shadowOf(app).getNextStartedService();
            Intent activity = shadowOf(app).getNextStartedActivity();
            // At most one service and one activity are taken per round, so a burst of requests
            // drains over several rounds, each of which resets the count.
            if (service != null) {
                Class<? extends Service> type = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
                // Unlike startServices in the harness, every request here builds a new instance,
                // even for a class that is already running.
                Robolectric.buildService(type, service).create().startCommand(0, 1);
                System.out.println("service started: " + type.getSimpleName());
                quiet = 0;
            }
            if (activity != null) {
                Class<? extends Activity> type = Class.forName(activity.getComponent().getClassName()).asSubclass(Activity.class);
                screen = show(Robolectric.buildActivity(type, activity).setup().get());
                quiet = 0;
            }
            Thread.sleep(100);
        }
        View root = screen.getWindow().getDecorView();
        // The decor view must already be laid out, which setup does; otherwise a width or height
        // of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/last-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private Activity show(Activity activity) {
        idle();
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("screen: " + activity.getClass().getSimpleName() + " " + texts);
        return activity;
    }

    private void collectTexts(View view, List<String> texts) {
        // A hidden or gone view is skipped along with its whole subtree, so the list holds only
        // what can be seen.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextViews with empty text are left out of the list.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
