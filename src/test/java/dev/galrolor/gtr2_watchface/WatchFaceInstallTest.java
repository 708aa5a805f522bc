/*
 * Drives WatchFaceActivity under Robolectric against a loopback HTTP server that returns fixed
 * bytes for one face's .bin and .png. The tests check the files the activity writes under external
 * storage, the dialogs and toasts it shows, and the Firestore count it raises. Each test seeds
 * prefs through start(), which points the saved WatchFace at the server and builds the activity,
 * then clicks download or install. The work finishes off the test thread, so await() keeps idling
 * the main looper until the expected dialog, toast or count shows up. setUp must start the server
 * and init prefs before start() runs, and it resets the count to 7 so that one success reads 8.
 */
package dev.galrolor.gtr2_watchface;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.common.data.PrefsManager;
import app.common.data.WatchFace;
import app.ui.action.ActionHost;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Jobs 2 (download) and 3 (install) of WatchFaceActivity, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class WatchFaceInstallTest {
    /**
     * Folder and file name that online-mode installs write to in place of the face's own id; tests
     * check both the .bin under it and that no id folder appears.
     */
    private static final String FIXED = "d7ed4896529a1c1fb9acc8e4f4c0f5c4";
    /**
     * Relative to external storage, like every path passed to file(); used unless
     * SELECT_APPLICATION is "AMAZFIT".
     */
    private static final String MI_FIT = "Android/data/com.xiaomi.hm.health/files/watch_skin_local/";
    /**
     * Target root when SELECT_APPLICATION is "AMAZFIT" and, in the Android 11 test, the root of
     * the 64/ and 209/ size folders.
     */
    private static final String AMAZFIT = "Android/data/com.huami.watch.hmwatchmanager/files/watch_skin_local/";
    /**
     * The one tree grant() must return for access to be persisted; the Android/data subtree is
     * refused, as grant_anyOtherTreeIsRefusedAndTheDialogComesBack shows.
     */
    private static final Uri ANDROID_TREE =
            Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid");
    /**
     * Payloads the server returns; written files are compared byte for byte, so the two only need
     * to differ.
     */
    private static final byte[] BIN = "GTR2 watch face 42".getBytes(UTF_8);
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 42};

    /**
     * A fresh server per test, stopped in tearDown.
     */
    private HttpServer server;
    /**
     * Seeded to 7 in setUp; each finished download or install adds one, and a failed fetch leaves
     * it at 7.
     */
    private final DocumentReference counter =
            FirebaseFirestore.getInstance().collection("GTR2_WatchFaces").document("42");

    @Before
    public void setUp() throws Exception {
        // Port 0 makes the system pick a free port, which start() reads back through getAddress().
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getRawPath();
            // Matches the raw path so the encoded %2F stays as sent; only these two paths get a
            // body, and anything else, such as "/GTR2%2Fmissing.bin", gets a 404.
            byte[] body = path.equals("/GTR2%2F42.bin") ? BIN : path.equals("/GTR2%2F42.png") ? PNG : null;
            // A length of -1 tells HttpServer that no body follows, which suits the 404 case.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            // Closes the exchange on both branches, including a 404 that wrote no body.
            exchange.close();
        });
        server.start();
        // Must come before start() and before any test saves prefs.
        PrefsManager.init(RuntimeEnvironment.getApplication());
        Map<String, Object> doc = new HashMap<>();
        doc.put("count", 7L);
        // Resets the shared counter document so earlier tests cannot shift the expected 8.
        counter.set(doc);
        Documents.register();
    }

    @After
    public void tearDown() {
        // Delay 0 stops the server at once, freeing the port before the next test.
        server.stop(0);
    }

    // --- Job 2: download ---

    @Test
    public void download_afterRewardedAd_savesRenamedFilesCountsAndShowsDoneDialog() throws Exception {
        Activity activity = start("42");
        // Lets the rewarded ad's load callback run; without it the click would only toast
        // try_again_later, as adGate shows.
        shadowOf(getMainLooper()).idle(); // the rewarded ad loads
        activity.findViewById(R.id.downloadBtn).performClick();
        // Waits for the ActionHost dialog and for its done text, which appears only after the
        // files are written.
        await(() -> ShadowDialog.getLatestDialog() instanceof ActionHost
                && showing(activity.getString(R.string.download_done)));

        assertArrayEquals(BIN, read("Download/GTR 2/42/42.bin"));
        assertArrayEquals(PNG, read("Download/GTR 2/42/42.png"));
        // The saved names come from the face id, not from the URL's last segment "GTR2%2F42.bin".
        assertFalse(file("Download/GTR 2/42/GTR2%2F42.bin").exists());
        assertEquals(8L, counter.get().getResult().get("count"));
    }

    // --- Job 3: install ---

    @Test
    @Config(sdk = 28)
    public void installBelow11_copiesBinPreviewAndInfosIntoIdFolderAndShowsNewFaceDialog() throws Exception {
        // SDK 28 is below Android 11, so install writes straight to storage and no tree grant is
        // asked for.
        Activity activity = start("42");
        activity.findViewById(R.id.installBtn).performClick();
        await(() -> showing(activity.getString(R.string.new_face_title)));

        assertArrayEquals(BIN, read(MI_FIT + "42/42.bin"));
        assertArrayEquals(PNG, read(MI_FIT + "42/42.png"));
        // infos.xml is copied from the app's raw resource unchanged.
        assertArrayEquals(raw(activity, R.raw.infos), read(MI_FIT + "42/infos.xml"));
        assertEquals(8L, counter.get().getResult().get("count"));
    }

    @Test
    @Config(sdk = 28)
    public void installBelow11Online_replacesFixedIdFaceAndShowsReplaceDialog() throws Exception {
        // Switches install from new-face mode to replacing the FIXED face.
        PrefsManager.getInstance().saveBoolean("online_method", true);
        Activity activity = start("42");
        activity.findViewById(R.id.installBtn).performClick();
        await(() -> showing(activity.getString(R.string.replace_title)));

        assertArrayEquals(BIN, read(MI_FIT + FIXED + "/" + FIXED + ".bin"));
        // In online mode nothing is written under the face id.
        assertFalse(file(MI_FIT + "42").exists());
        assertEquals(8L, counter.get().getResult().get("count"));
    }

    @Test
    public void installFrom11_grantsAndroidTreeThenWritesBothFoldersAndShowsReplaceDialog() throws Exception {
        // mkdirs must return true, so the folder did not exist before this test.
        assertTrue(file("Android/data/com.huami.watch.hmwatchmanager").mkdirs()); // the companion app
        Activity activity = start("42");
        // Runs the permission dialog and the tree picker before any file is written.
        grant(activity, ANDROID_TREE);
        assertEquals(activity.getString(R.string.access_granted), ShadowToast.getTextOfLatestToast());
        List<UriPermission> persisted = activity.getContentResolver().getPersistedUriPermissions();
        // Exactly one persisted grant, and it is the Android tree.
        assertEquals(1, persisted.size());
        assertEquals(ANDROID_TREE, persisted.get(0).getUri());

        activity.findViewById(R.id.installBtn).performClick();
        await(() -> showing(activity.getString(R.string.replace_title)));

        // In this mode a placeholder image from a raw resource goes beside the bin in each size
        // folder.
        byte[] placeholder = raw(activity, R.raw.e44fea3bec53bcea3b7513ccef5857ac1608204001888);
        for (String size : new String[] {"64/", "209/"}) {
            String dir = AMAZFIT + size + FIXED + "/";
            assertArrayEquals(size, BIN, read(dir + FIXED + ".bin"));
            assertArrayEquals(size, placeholder, read(dir + "e44fea3bec53bcea3b7513ccef5857ac1608204001888.png"));
        }
        // The permission dialog came up only once, inside grant(); the second install used the
        // persisted tree.
        assertEquals(1, countShown(activity.getString(R.string.permission_title)));
        assertEquals(8L, counter.get().getResult().get("count"));
    }

    // --- Rules the jobs rest on ---

    @Test
    public void grant_anyOtherTreeIsRefusedAndTheDialogComesBack() throws Exception {
        Activity activity = start("42");
        // The Android/data subtree, one level below the accepted tree.
        grant(activity, Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata"));

        assertEquals(activity.getString(R.string.something_wrong), ShadowToast.getTextOfLatestToast());
        // A refused tree leaves no persisted grant.
        assertTrue(activity.getContentResolver().getPersistedUriPermissions().isEmpty());
        activity.findViewById(R.id.installBtn).performClick();
        // With no grant, the next install brings the permission dialog back, so it has shown
        // twice.
        assertEquals(2, countShown(activity.getString(R.string.permission_title)));
    }

    @Test
    public void adGate_unpaidWithoutLoadedAdToastsAndPaidDownloadsWithoutAd() throws Exception {
        Activity activity = start("42"); // setup() idles the looper: the rewarded ad is loaded
        activity.findViewById(R.id.downloadBtn).performClick(); // the ad is spent, download 1 starts
        // No toast: spending the loaded ad started download 1.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.downloadBtn).performClick(); // no idle: the next ad has not loaded
        assertEquals(activity.getString(R.string.try_again_later), ShadowToast.getTextOfLatestToast());

        PrefsManager.getInstance().saveBoolean("PAY_STATUS", true);
        activity.findViewById(R.id.downloadBtn).performClick(); // still no ad loaded: download 2
        // 9 means both downloads have finished, 7 + 1 + 1.
        await(() -> Long.valueOf(9).equals(counter.get().getResult().get("count")));
        // Across the test only the try_again_later toast was shown.
        assertEquals(1, ShadowToast.shownToastCount());
        assertArrayEquals(BIN, read("Download/GTR 2/42/42.bin"));
    }

    @Test
    @Config(sdk = 28)
    public void failedFetch_downloadAndInstallToastErrorAndCloseProgress() throws Exception {
        // Paid, so download starts without waiting for an ad.
        PrefsManager.getInstance().saveBoolean("PAY_STATUS", true);
        // start() then points both URLs at /GTR2%2Fmissing.*, which the server answers with 404.
        Activity activity = start("missing"); // the server answers 404
        String error = activity.getString(R.string.error_label);

        activity.findViewById(R.id.downloadBtn).performClick();
        // The progress dialog is already showing when performClick returns.
        Dialog downloadProgress = ShadowDialog.getLatestDialog();
        assertTrue(downloadProgress.isShowing());
        await(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(downloadProgress.isShowing());

        ShadowToast.reset();
        activity.findViewById(R.id.installBtn).performClick();
        Dialog installProgress = ShadowDialog.getLatestDialog();
        // Install opens its own progress dialog, not the download's.
        assertTrue(installProgress != downloadProgress && installProgress.isShowing());
        await(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(installProgress.isShowing());
        // Neither failed fetch raised the count.
        assertEquals(7L, counter.get().getResult().get("count"));
    }

    @Test
    @Config(sdk = 28)
    public void selectApplication_amazfitInstallsUnderHmWatchManagerAndReplacesBoth64And209() throws Exception {
        PrefsManager.getInstance().saveString("SELECT_APPLICATION", "AMAZFIT");
        Activity activity = start("42");
        activity.findViewById(R.id.installBtn).performClick();
        await(() -> showing(activity.getString(R.string.new_face_title)));
        assertArrayEquals(BIN, read(AMAZFIT + "42/42.bin"));
        // In AMAZFIT mode the MI_FIT root is never created.
        assertFalse(file(MI_FIT).exists());

        // Read when install is clicked, so the same activity switches to replace mode.
        PrefsManager.getInstance().saveBoolean("online_method", true);
        activity.findViewById(R.id.installBtn).performClick();
        await(() -> showing(activity.getString(R.string.replace_title)));
        assertArrayEquals(BIN, read(AMAZFIT + "64/" + FIXED + "/" + FIXED + ".bin"));
        assertArrayEquals(BIN, read(AMAZFIT + "209/" + FIXED + "/" + FIXED + ".bin"));
    }

    // --- helpers ---

    private Activity start(String served) {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/GTR2%2F" + served;
        // count 7 matches the Firestore seed, and id 42 names the files and the counter document.
        PrefsManager.getInstance().saveObject("WATCH_FACE", new Gson().fromJson("{\"id\":\"42\",\"pngUrl\":\""
                + url + ".png\",\"binUrl\":\"" + url + ".bin\",\"count\":7,\"author\":\"Someone\"}", WatchFace.class));
        // An empty favourites list, so the page starts with the face not marked favourite.
        PrefsManager.getInstance().saveObject("FAVORITE_ID_LIST", new LinkedList<String>());
        return Robolectric.buildActivity(WatchFaceActivity.class).setup().get();
    }

    /** Install without the grant, answer the permission dialog, then the tree picker with {@code tree}. */
    private void grant(Activity activity, Uri tree) {
        activity.findViewById(R.id.installBtn).performClick();
        assertTrue(showing(activity.getString(R.string.permission_title)));
        ShadowDialog.getLatestDialog().findViewById(R.id.doPermissionBtn).performClick();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started.intent.getAction());
        // The request code the activity passes with the tree picker intent.
        assertEquals(555, started.requestCode);
        // Delivers the picker result with tree as its data, as if the user had chosen it.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(tree));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about ten seconds; each round runs whatever the background
        // work posted to the main looper.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checks once more after the loop, so a condition met on the last round still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static boolean showing(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Looks only at the latest dialog and only while it is still showing, searching its whole
        // view tree.
        return dialog != null && dialog.isShowing() && holds(dialog.getWindow().getDecorView(), text);
    }

    /**
     * Counts every dialog ever shown whose views hold the text, whether or not it is still
     * showing.
     */
    private static int countShown(String text) {
        int n = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            n += holds(dialog.getWindow().getDecorView(), text) ? 1 : 0;
        }
        return n;
    }

    private static boolean holds(View view, String text) {
        // contentEquals compares the text's characters, so a styled CharSequence with the same
        // characters still matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        // Depth-first search; for a view that is not a ViewGroup the loop body never runs.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (holds(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static File file(String path) {
        // Resolves against Robolectric's external storage directory, the root the activity writes
        // under.
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    private static byte[] read(String path) throws Exception {
        return Files.readAllBytes(file(path).toPath());
    }

    private static byte[] raw(Activity activity, int id) throws Exception {
        // Reads the whole raw resource so it can be compared with the file the activity copied.
        try (InputStream in = activity.getResources().openRawResource(id)) {
            return in.readAllBytes();
        }
    }
}
