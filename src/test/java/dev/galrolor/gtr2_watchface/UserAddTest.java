/*
 * Drives UserAddActivity on Robolectric. Each test writes online_method and SELECT_APPLICATION,
 * starts the activity, clicks a picker button and answers the intent it started for a result. It
 * then checks the check-mark icons, enabled buttons, copied bytes under external storage, dialogs
 * and toasts. At the default SDK the .bin picker is expected to be the system document picker
 * (request 100); @Config(sdk = 28) tests expect FilePickerActivity with request 1. The image
 * picker uses request 2 in both cases.
 */
package dev.galrolor.gtr2_watchface;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.common.data.PrefsManager;
import com.layout.dialog.LayoutDialog;
import com.nbsp.materialfilepicker.ui.FilePickerActivity;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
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

@RunWith(RobolectricTestRunner.class)
public class UserAddTest {
    /**
     * Folder and file name the online mode is expected to use, as in ID/ID.bin.
     */
    private static final String ID = "d7ed4896529a1c1fb9acc8e4f4c0f5c4";
    /**
     * File name of the preview expected beside the online .bin at the default SDK; its bytes must
     * equal the raw resource with the same base name.
     */
    private static final String PNG = "e44fea3bec53bcea3b7513ccef5857ac1608204001888.png";
    /**
     * Relative to external storage; %s takes the selected app's package name.
     */
    private static final String SKINS = "Android/data/%s/files/watch_skin_local/";
    /**
     * A tree URI whose %3A is the percent-encoded colon. grantOnlyTheAndroidTree shows that a
     * Download tree is refused, so the grant test must answer with this one.
     */
    private static final String TREE = "content://com.android.externalstorage.documents/tree/primary%3AAndroid";
    /**
     * Drawable ids of the check marks, compared against the resource each ImageView's drawable was
     * created from.
     */
    private static final int RED = R.drawable.ic_check_red_24dp, GREEN = R.drawable.ic_check_green_24dp;
    private File ext;
    private File bin;
    private File img;

    @Before
    public void setUp() throws Exception {
        // Must come before start, so the document URIs built by doc pass
        // DocumentsContract.isDocumentUri.
        Documents.register();
        // Must come before start, whose preference writes go through getInstance.
        PrefsManager.init(RuntimeEnvironment.getApplication());
        ext = Environment.getExternalStorageDirectory();
        // Different byte contents let assertCopy tell a copied .bin from a copied image.
        bin = write("Download/face.bin", new byte[] {1, 2, 3, 4});
        img = write("Download/prev.png", new byte[] {9, 8, 7});
    }

    private File write(String path, byte[] bytes) throws Exception {
        File f = new File(ext, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
        return f;
    }

    /**
     * Preferences are written before buildActivity, so onCreate already sees the mode and the app;
     * setup then runs the activity through resume.
     */
    private UserAddActivity start(boolean online, String app) {
        PrefsManager.getInstance().saveBoolean("online_method", online);
        PrefsManager.getInstance().saveString("SELECT_APPLICATION", app);
        return Robolectric.buildActivity(UserAddActivity.class).setup().get();
    }

    /** Clicks the view, checks the picker was started for the request and answers it. */
    private Intent pick(Activity a, int button, int request, int result, Intent data) {
        a.findViewById(button).performClick();
        return answer(a, request, result, data);
    }

    private Intent answer(Activity a, int request, int result, Intent data) {
        // Takes the oldest unconsumed started-for-result intent; if the click started none, this
        // is null and the next line throws.
        IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(request, started.requestCode);
        // Delivers the result to the activity's onActivityResult with the request code of the
        // matching started intent.
        shadowOf(a).receiveResult(started.intent, result, data);
        return started.intent;
    }

    /** The picked face.bin as the system document picker returns it. */
    private static Intent doc() {
        // Same authority as TREE, and a document id that points at the real face.bin written in
        // setUp.
        return new Intent().setData(DocumentsContract.buildDocumentUri(
                "com.android.externalstorage.documents", "primary:Download/face.bin"));
    }

    private Intent path(File f) {
        return new Intent().putExtra("result_file_path", f.getAbsolutePath());
    }

    private static int check(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void assertChecks(Activity a, int bin, int gif, boolean gifOn, boolean addOn) {
        assertEquals(bin, check(a, R.id.chek_bin));
        assertEquals(gif, check(a, R.id.chek_gif));
        assertEquals(gifOn, a.findViewById(R.id.chooseGif).isEnabled());
        assertEquals(addOn, a.findViewById(R.id.addWatchFaceBtn).isEnabled());
    }

    /** The latest dialog, checked to show the title text. */
    private static LayoutDialog dialog(Activity a, int title) {
        // The cast fails if the latest dialog is not a LayoutDialog; views is the flattened tree
        // from setContentLayout.
        LayoutDialog d = (LayoutDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        boolean found = false;
        for (View v : d.views) {
            // contentEquals compares the string with any CharSequence, so styled text still
            // matches.
            found |= v instanceof TextView && a.getString(title).contentEquals(((TextView) v).getText());
        }
        assertTrue(a.getString(title), found);
        return d;
    }

    private void assertCopy(File expected, File actual) throws Exception {
        assertArrayEquals(actual.toString(), Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
    }

    @Test
    public void openScreen() {
        // Offline, the screen opens with both marks red, the image picker shown but disabled, and
        // add disabled.
        UserAddActivity a = start(false, "MI_FIT");
        assertChecks(a, RED, RED, false, false);
        assertEquals(View.VISIBLE, a.findViewById(R.id.chooseGif).getVisibility());

        // Online mode hides both the image picker and its mark.
        UserAddActivity online = start(true, "MI_FIT");
        assertEquals(View.GONE, online.findViewById(R.id.chooseGif).getVisibility());
        assertEquals(View.GONE, online.findViewById(R.id.chek_gif).getVisibility());
    }

    @Test
    public void pickBinFromAndroid11() {
        UserAddActivity a = start(false, "MI_FIT");
        Intent started = pick(a, R.id.chooseBin, 100, Activity.RESULT_OK, doc());
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.getAction());
        // A picked .bin alone turns its mark green and enables the image picker, but offline add
        // still needs an image.
        assertChecks(a, GREEN, RED, true, false);
    }

    @Test
    @Config(sdk = 28)
    public void pickBelowAndroid11AndCancel() {
        UserAddActivity a = start(false, "MI_FIT");
        Intent binPicker = pick(a, R.id.chooseBin, 1, Activity.RESULT_OK, path(bin));
        assertEquals(FilePickerActivity.class.getName(), binPicker.getComponent().getClassName());
        // The picker receives a FileFilter in arg_filter; this one keeps .bin files only.
        FileFilter binFilter = (FileFilter) binPicker.getSerializableExtra("arg_filter");
        assertTrue(binFilter.accept(bin));
        assertFalse(binFilter.accept(img));
        assertEquals(GREEN, check(a, R.id.chek_bin));

        FileFilter gifFilter = (FileFilter) pick(a, R.id.chooseGif, 2, Activity.RESULT_OK, path(img))
                .getSerializableExtra("arg_filter");
        // The image filter takes gif, png and jpg files but not the .bin.
        assertTrue(gifFilter.accept(new File("x.gif")) && gifFilter.accept(img) && gifFilter.accept(new File("x.jpg")));
        assertFalse(gifFilter.accept(bin));
        assertEquals(GREEN, check(a, R.id.chek_gif));

        pick(a, R.id.chooseGif, 2, Activity.RESULT_CANCELED, null);
        assertChecks(a, GREEN, RED, true, false);

        pick(a, R.id.chooseGif, 2, Activity.RESULT_OK, path(img));
        // Cancelling the .bin picker clears both marks and disables the image picker again, even
        // with an image already picked.
        pick(a, R.id.chooseBin, 1, Activity.RESULT_CANCELED, null);
        assertChecks(a, RED, RED, false, false);
    }

    @Test
    public void checkFilesStates() {
        UserAddActivity a = start(false, "MI_FIT");
        pick(a, R.id.chooseBin, 100, Activity.RESULT_OK, doc());
        pick(a, R.id.chooseGif, 2, Activity.RESULT_OK, path(img));
        // Offline, add is enabled only once both files are picked.
        assertChecks(a, GREEN, GREEN, true, true);

        UserAddActivity online = start(true, "MI_FIT");
        pick(online, R.id.chooseBin, 100, Activity.RESULT_OK, doc());
        // Online, the .bin alone enables add; the hidden image mark turns green too, and the image
        // picker stays disabled.
        assertChecks(online, GREEN, GREEN, false, true);
    }

    @Test
    @Config(sdk = 28)
    public void addStandard() throws Exception {
        UserAddActivity a = start(false, "MI_FIT");
        File face = addStandardFace(a, 1, path(bin));
        // The standard offline add also writes infos.xml, byte-equal to the raw infos resource.
        assertArrayEquals(IOUtils.toByteArray(a.getResources().openRawResource(R.raw.infos)),
                Files.readAllBytes(new File(face, "infos.xml").toPath()));
        // A finished add resets both marks and disables the buttons.
        assertChecks(a, RED, RED, false, false);
    }

    @Test
    public void addStandardFromAndroid11() throws Exception {
        addStandardFace(start(false, "MI_FIT"), 100, doc());
    }

    /** Picks face.bin through the request's picker and prev.png, adds them and checks both copies. */
    private File addStandardFace(UserAddActivity a, int binRequest, Intent binPick) throws Exception {
        pick(a, R.id.chooseBin, binRequest, Activity.RESULT_OK, binPick);
        pick(a, R.id.chooseGif, 2, Activity.RESULT_OK, path(img));
        a.findViewById(R.id.addWatchFaceBtn).performClick();

        // With MI_FIT selected, the copies are expected in the face folder under that app's
        // package directory.
        File face = new File(ext, String.format(SKINS, "com.xiaomi.hm.health") + "face");
        assertCopy(bin, new File(face, "face.bin"));
        assertCopy(img, new File(face, "prev.png"));
        dialog(a, R.string.new_face_title);
        return face;
    }

    @Test
    @Config(sdk = 28)
    public void addBelowAndroid11Rules() throws Exception {
        // AMAZFIT selects a different package directory for the same face folder.
        UserAddActivity a = start(false, "AMAZFIT");
        pick(a, R.id.chooseBin, 1, Activity.RESULT_OK, path(bin));
        pick(a, R.id.chooseGif, 2, Activity.RESULT_OK, path(img));
        a.findViewById(R.id.addWatchFaceBtn).performClick();
        assertCopy(bin, new File(ext, String.format(SKINS, "com.huami.watch.hmwatchmanager") + "face/face.bin"));

        // A path to a file that does not exist makes add show the something_wrong toast.
        pick(a, R.id.chooseBin, 1, Activity.RESULT_OK, path(new File(ext, "Download/gone.bin")));
        pick(a, R.id.chooseGif, 2, Activity.RESULT_OK, path(img));
        a.findViewById(R.id.addWatchFaceBtn).performClick();
        assertEquals(a.getString(R.string.something_wrong), ShadowToast.getTextOfLatestToast());

        UserAddActivity online = start(true, "AMAZFIT");
        pick(online, R.id.chooseBin, 1, Activity.RESULT_OK, path(bin));
        online.findViewById(R.id.addWatchFaceBtn).performClick();
        // Online, the .bin is copied twice, under 64/ and 209/, each time as ID/ID.bin.
        for (String folder : new String[] {"64/", "209/"}) {
            assertCopy(bin, new File(ext, String.format(SKINS, "com.huami.watch.hmwatchmanager") + folder + ID + "/" + ID + ".bin"));
        }
    }

    @Test
    @Config(sdk = 28)
    public void addOnlineBelowAndroid11() throws Exception {
        UserAddActivity a = start(true, "MI_FIT");
        pick(a, R.id.chooseBin, 1, Activity.RESULT_OK, path(bin));
        a.findViewById(R.id.addWatchFaceBtn).performClick();
        // Online with MI_FIT at SDK 28, the copy sits directly under the package directory as
        // ID/ID.bin, with no 64/ or 209/ level.
        assertCopy(bin, new File(ext, String.format(SKINS, "com.xiaomi.hm.health") + ID + "/" + ID + ".bin"));
        dialog(a, R.string.replace_title);
        assertChecks(a, RED, RED, false, false);
    }

    @Test
    public void addOnlineFromAndroid11() throws Exception {
        // This package directory is created beforehand, and the copies are expected inside it, in
        // 64/ and 209/, even though MI_FIT is selected.
        new File(ext, "Android/data/com.huami.watch.hmwatchmanager").mkdirs();
        UserAddActivity a = start(true, "MI_FIT");
        pick(a, R.id.chooseBin, 100, Activity.RESULT_OK, doc());
        a.findViewById(R.id.addWatchFaceBtn).performClick();

        // At this SDK the first add asks for folder access instead of copying; its button starts
        // ACTION_OPEN_DOCUMENT_TREE with request 555.
        dialog(a, R.string.permission_title).findViewById(R.id.doPermissionBtn).performClick();
        Intent tree = answer(a, 555, Activity.RESULT_OK, new Intent().setData(Uri.parse(TREE)));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, tree.getAction());
        assertEquals(a.getString(R.string.access_granted), ShadowToast.getTextOfLatestToast());
        // Granting the Android tree shows access_granted and persists a URI permission for that
        // tree.
        assertEquals(Uri.parse(TREE), a.getContentResolver().getPersistedUriPermissions().get(0).getUri());

        // Only the second add, after the grant, copies the files.
        a.findViewById(R.id.addWatchFaceBtn).performClick();
        dialog(a, R.string.replace_title);
        byte[] png = IOUtils.toByteArray(a.getResources().openRawResource(R.raw.e44fea3bec53bcea3b7513ccef5857ac1608204001888));
        for (String folder : new String[] {"64/", "209/"}) {
            File dir = new File(ext, String.format(SKINS, "com.huami.watch.hmwatchmanager") + folder + ID);
            assertCopy(bin, new File(dir, ID + ".bin"));
            assertArrayEquals(png, Files.readAllBytes(new File(dir, PNG).toPath()));
        }
    }

    @Test
    public void grantOnlyTheAndroidTree() {
        UserAddActivity a = start(true, "MI_FIT");
        pick(a, R.id.chooseBin, 100, Activity.RESULT_OK, doc());
        a.findViewById(R.id.addWatchFaceBtn).performClick();
        dialog(a, R.string.permission_title).findViewById(R.id.doPermissionBtn).performClick();
        answer(a, 555, Activity.RESULT_OK, new Intent().setData(Uri.parse(
                "content://com.android.externalstorage.documents/tree/primary%3ADownload")));
        assertEquals(a.getString(R.string.something_wrong), ShadowToast.getTextOfLatestToast());
        // A tree other than Android is rejected with the something_wrong toast, and no URI
        // permission is persisted.
        assertTrue(a.getContentResolver().getPersistedUriPermissions().isEmpty());
    }
}
