/*
 * Launches the app under Robolectric with native graphics, through the launch intent the package
 * manager reports, the way a home screen would. It then waits for the first screen to lay out and
 * for a user id to reach the prefs. Last, it prints the visible texts, saves a PNG of the window
 * to target/start.png and prints each logged entry that carries a throwable.
 */
package co.garvirex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.io.FileOutputStream;

import co.garvirex.items.Utils;

/** The start: `mvn test -Dtest=Start` launches the app as its host would and shows its first screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // The Host setup calls come first, so the activity built below starts after all of them.
        Host.startBackend();
        Host.prepareDevice();
        // the display draws each frame, which runs the views' animations (the splash) as on a device
        ShadowView.setUseRealViewAnimations(true);
        ShadowView.setUseRealDrawTraversals(true);
        Host.placeDevice(46.2044, 6.1432, "Geneva");
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("co.garvirex");
        // The class name comes from the launch intent's component and is loaded reflectively, so
        // the test follows whichever activity the manifest marks as launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        View root = activity.getWindow().getDecorView();
        // Waits up to 15000 ms until the decor view has a width and the stored user id is not
        // empty; the bitmap below is sized from that width.
        Host.idleUntil(() -> root.getWidth() > 0 && !Utils.getStringFromPref(activity, Utils.VAR_MY_USER_ID).equals(""), 15000);
        // The condition never holds, so this idles the full 3000 ms and lets the splash run before
        // anything is read.
        Host.idleUntil(() -> false, 3000);
        System.out.println("Screen of " + launcher.getSimpleName() + " (user " + Utils.getStringFromPref(activity, Utils.VAR_MY_USER_ID) + "):");
        printTexts(root);
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.throwable != null) System.out.println("Exception in the log: " + item.tag + ": " + item.throwable);
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        // A text is printed only when it is non-empty and some part of its view lies in the
        // visible area; an invisible view returns early and hides its whole subtree.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect())) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
