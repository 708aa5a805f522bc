/*
 * Builds two activities on Robolectric with native graphics and draws each window's decor view
 * into a PNG. The first is whatever activity the manifest's launch intent names. The second is
 * WatchFaceActivity, started after a watch face and an empty favorite list are saved in
 * preferences.
 */
package dev.galrolor.gtr2_watchface;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import app.common.data.PrefsManager;
import app.common.data.WatchFace;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedList;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * Starts the app on Robolectric, the Android host here: the launcher activity as Android starts
 * it, then WatchFaceActivity with a watch face saved the way the catalog of the larger app saves
 * it. Writes a picture of each screen to target/UserAddActivity.png and
 * target/WatchFaceActivity.png. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Resolved from the manifest, so the test follows whichever activity is the launcher.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<?> launcherClass = Class.forName(launcher.getComponent().getClassName());
        // setup drives create, start, post-create, resume and visible, so the window is attached
        // before the snapshot.
        snapshot(Robolectric.buildActivity(launcherClass.asSubclass(Activity.class), launcher).setup().get());

        PrefsManager.init(context);
        // Keys match WatchFace field names; any field not listed stays false or null.
        PrefsManager.getInstance().saveObject("WATCH_FACE", new Gson().fromJson("{\"id\":\"42\","
                + "\"pngUrl\":\"http://127.0.0.1:1/GTR2%2F42.png\",\"binUrl\":\"http://127.0.0.1:1/GTR2%2F42.bin\","
                + "\"count\":7,\"author\":\"Someone\",\"english\":true,\"battery\":true,\"steps\":true,"
                + "\"digital\":true,\"hour_24\":true,\"binSize\":512}", WatchFace.class));
        // Saved as the JSON array [] under FAVORITE_ID_LIST.
        PrefsManager.getInstance().saveObject("FAVORITE_ID_LIST", new LinkedList<String>());
        snapshot(Robolectric.buildActivity(WatchFaceActivity.class).setup().get());
    }

    private static void snapshot(Activity activity) throws Exception {
        // Runs posted main-thread work, such as layout passes, so the decor view has its final
        // size.
        shadowOf(getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // createBitmap throws if the decor view is still 0 wide or 0 high.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; the target folder must already exist or
        // FileOutputStream throws.
        File file = new File("target", activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file.getAbsolutePath());
    }
}
