/*
 * Checks how WatchFaceActivity turns a saved WatchFace into its page and how the page reacts to
 * clicks: text, chips and visibility, the first-start tutorial overlay, favourites, the intents
 * its links start, the author search and the help dialog's open button. Each test seeds prefs
 * through open(), which saves the face JSON and the favourites and then builds the activity.
 * noTutorial sets the first-start flag to false so that no overlay covers the page; only the
 * tutorial test removes it. Most link checks click a view and read back the intent it started
 * rather than following it. FLAGS and CHIPS are paired by index: flags() writes the JSON booleans
 * and assertChips reads back the chips.
 */
package dev.galrolor.gtr2_watchface;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.common.data.PrefsManager;
import app.common.data.WatchFace;

import com.google.android.material.chip.Chip;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;
import com.layout.dialog.LayoutDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.IntPredicate;

/** The jobs of WatchFaceActivity (GUIDE.md jobs 1, 4 to 9) and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class WatchFacePageTest {
    /**
     * Prefs key for the tutorial; the tests read it with a default of true, so a removed key
     * counts as a first start.
     */
    private static final String FIRST_START = "FIRST_START_WATCHFACEACTIVITY_NEW";
    /**
     * Only ever compared with the data of started intents.
     */
    private static final String SRC = "http://127.0.0.1:9/src", DONATE = "http://127.0.0.1:9/donate";
    /**
     * Base face for the link tests: id p1 with source and donate links and donate set to true.
     */
    private static final String FACE = "{\"id\":\"p1\",\"pngUrl\":\"http://127.0.0.1:9/p1.png\",\"count\":3,"
            + "\"srcLink\":\"" + SRC + "\",\"donate\":true,\"donateLink\":\"" + DONATE + "\"}";
    // Feature flags of WatchFace and the chips that show them, in the same order
    private static final String[] FLAGS = {"battery", "weather", "calories", "pulse", "steps", "distance",
            "dayOfWeek", "date", "seconds", "bg_black", "bg_white", "bg_other", "digital", "analog", "hour_12", "hour_24"};
    /**
     * CHIPS[i] is the chip for FLAGS[i]; reordering one array without the other breaks
     * assertChips.
     */
    private static final int[] CHIPS = {R.id.batteryChip, R.id.weatherChip, R.id.coloriesChip, R.id.pulseChip,
            R.id.stepsChip, R.id.distanceChip, R.id.dayOfWeekChip, R.id.dateChip, R.id.secondsChip, R.id.blackChip,
            R.id.whiteChip, R.id.otherChip, R.id.digitalChip, R.id.analogChip, R.id.hour12hChip, R.id.hour24hChip};

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void noTutorial() {
        PrefsManager.init(app);
        // False keeps the tutorial overlay from covering the page in every test but the one that
        // removes the key.
        prefs().saveBoolean(FIRST_START, false);
    }

    @Test
    public void pageShowsTheSavedFace() {
        // Favourites "x" and "p1" hold this face's id, and the even-index flags are on.
        WatchFaceActivity a = open("{\"id\":\"p1\",\"gifUrl\":\"http://127.0.0.1:9/p1.gif\",\"count\":7,\"author\":\"Ann\","
                + "\"english\":true,\"french\":true,\"binSize\":512,\"pdaFlag\":true,\"awFlag\":false,\"srcLink\":\""
                + SRC + "\"" + flags(i -> i % 2 == 0) + "}", "x", "p1");
        shadowOf(getMainLooper()).idle(); // the banner reports its load on the main looper
        assertEquals("7", text(a, R.id.count));
        // English is shown even though french is also true.
        assertEquals(a.getString(R.string.english), text(a, R.id.langFlag));
        assertChips(a, i -> i % 2 == 0);
        // binSize is shown with the kb label, for example 512 gives "512 " plus that label.
        assertEquals("512 " + a.getString(R.string.kb_label), text(a, R.id.binSizeTextView));
        assertEquals("Ann", text(a, R.id.searchAuthorBtn));
        assertEquals("IS_FAVORITE", a.findViewById(R.id.newFavoriteBtn).getTag());
        // pdaFlag true shows the source icon.
        assertEquals(View.VISIBLE, a.findViewById(R.id.srcLinkImg).getVisibility());
        // Unpaid, so the ad container shows; SNOW is unset, so the snow view shows too.
        assertEquals(View.VISIBLE, a.findViewById(R.id.adContainerView).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.snowView).getVisibility());
    }

    @Test
    public void pageAlternatives() {
        // Paid hides the ad container, and SNOW false hides the snow view.
        prefs().saveBoolean("PAY_STATUS", true);
        prefs().saveBoolean("SNOW", false);
        WatchFaceActivity a = open("{\"id\":\"p2\",\"count\":0,\"all_language\":true,\"russian\":true,\"binSize\":0,"
                + "\"pdaFlag\":true,\"srcLink\":\"" + SRC + "\"" + flags(i -> i < 8) + "}", "x");
        shadowOf(getMainLooper()).idle();
        // all_language wins over russian.
        assertEquals(a.getString(R.string.multilingual), text(a, R.id.langFlag));
        assertChips(a, i -> i < 8);
        // A binSize of 0 leaves the text empty, just as a missing binSize does for p3.
        assertEquals("", text(a, R.id.binSizeTextView));
        // No author in the JSON leaves the author button's text empty.
        assertEquals("", text(a, R.id.searchAuthorBtn));
        assertEquals("NOT_FAVORITE", a.findViewById(R.id.newFavoriteBtn).getTag());
        assertEquals(View.GONE, a.findViewById(R.id.srcLinkImg).getVisibility()); // awFlag null
        assertEquals(View.GONE, a.findViewById(R.id.adContainerView).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.snowView).getVisibility());

        // awFlag true also shows the source icon even when pdaFlag is false.
        a = open("{\"id\":\"p3\",\"awFlag\":true,\"pdaFlag\":false,\"srcLink\":\"" + SRC + "\"}");
        assertEquals("", text(a, R.id.binSizeTextView)); // binSize null
        assertEquals(View.VISIBLE, a.findViewById(R.id.srcLinkImg).getVisibility());
    }

    @Test
    public void tutorialRunsItsThreeStepsOnFirstStartOnly() {
        // Removing the key, rather than setting it true, is what a fresh install looks like.
        app.getSharedPreferences(app.getPackageName(), 0).edit().remove(FIRST_START).commit();
        ViewGroup content = open(FACE).findViewById(android.R.id.content);
        View page = content.getChildAt(0);
        // The overlay steps come in this order, and each click moves on by one.
        for (int title : new int[]{R.string.install, R.string.favorites, R.string.report}) {
            // The flag stays set until the last step has been dismissed.
            assertTrue(prefs().getBoolean(FIRST_START, true));
            assertEquals(2, content.getChildCount());
            View overlay = content.getChildAt(1);
            assertTrue(overlay.isClickable());
            // The title is the first child of the overlay's first child.
            TextView titleView = (TextView) ((ViewGroup) ((ViewGroup) overlay).getChildAt(0)).getChildAt(0);
            assertEquals(app.getString(title), titleView.getText().toString());
            overlay.performClick();
        }
        assertEquals(1, content.getChildCount());
        // After the last step only the original page is left in the content view.
        assertEquals(page, content.getChildAt(0));
        assertFalse(prefs().getBoolean(FIRST_START, true));
        // A second open with the flag now false adds no overlay.
        assertEquals(1, ((ViewGroup) open(FACE).findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void favouriteToggleIsSavedBothWays() {
        // Favourites start as "x", so the first click appends p1 after it.
        WatchFaceActivity a = open(FACE, "x");
        View favourite = a.findViewById(R.id.newFavoriteBtn);
        favourite.performClick();
        assertEquals(Arrays.asList("x", "p1"), prefs().getObject("FAVORITE_ID_LIST", LinkedList.class));
        assertEquals(a.getString(R.string.add_favorite), ShadowToast.getTextOfLatestToast());
        favourite.performClick();
        assertEquals(Arrays.asList("x"), prefs().getObject("FAVORITE_ID_LIST", LinkedList.class));
        // Removing shows no toast, so only the adding toast was counted.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void shareSourceDonateAndReportLinks() {
        WatchFaceActivity a = open(FACE);
        Intent chooser = click(a, R.id.sharedBtn);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share chooser wraps the SEND intent, whose text ends with the face id.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/p1"));
        assertView(SRC, click(a, R.id.srcLinkImg));
        assertView(DONATE, click(a, R.id.donateLinkImg));
        // Report uses a mailto: SENDTO intent whose subject ends with the face id.
        Intent mail = click(a, R.id.reportImg);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:"), mail.getData());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("p1"));
    }

    @Test
    public void linksToastWhenNothingCanOpenThem() {
        WatchFaceActivity a = open(FACE);
        // Makes startActivity fail when no activity resolves the intent, so each link must fall
        // back to its toast.
        shadowOf(app).checkActivities(true);
        int[][] cases = {{R.id.srcLinkImg, R.string.cant_open_link}, {R.id.donateLinkImg, R.string.cant_open_link},
                {R.id.reportImg, R.string.none_email_toast}};
        for (int[] c : cases) {
            ShadowToast.reset();
            a.findViewById(c[0]).performClick();
            assertEquals(a.getString(c[1]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void authorButtonListsTheAuthorsFacesAndOpensOne() {
        // The random suffix keeps this test's author and documents apart from anything else in the
        // collection.
        String u = UUID.randomUUID().toString(), author = "Author " + u;
        CollectionReference faces = FirebaseFirestore.getInstance().collection("GTR2_WatchFaces");
        faces.document("a1" + u).set(Map.of("id", "a1" + u, "author", author));
        // Same collection but another author, so the list must leave it out.
        faces.document("b1" + u).set(Map.of("id", "b1" + u, "author", "Other " + u));
        faces.document("a2" + u).set(Map.of("id", "a2" + u, "author", author, "count", 5L));
        WatchFaceActivity a = open("{\"id\":\"a1" + u + "\",\"author\":\"" + author + "\"}");
        Intent search = click(a, R.id.searchAuthorBtn);
        assertEquals(author, prefs().getString("AUTHOR_NAME", null));
        assertEquals(SearchAuthorActivity.class.getName(), search.getComponent().getClassName());
        // The page finishes after starting the author search.
        assertTrue(a.isFinishing());

        SearchAuthorActivity s = Robolectric.buildActivity(SearchAuthorActivity.class, search).setup().get();
        shadowOf(getMainLooper()).idle();
        // The list is the only child of the search page's content view.
        ListView list = (ListView) ((ViewGroup) s.findViewById(android.R.id.content)).getChildAt(0);
        ListAdapter adapter = list.getAdapter();
        List<Object> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            ids.add(adapter.getItem(i));
        }
        // Only this author's two faces, in the order a1 then a2.
        assertEquals(Arrays.asList("a1" + u, "a2" + u), ids);
        // Clicking row 1 saves that face as WATCH_FACE and opens its page.
        list.performItemClick(adapter.getView(1, null, list), 1, adapter.getItemId(1));
        assertEquals("a2" + u, prefs().getObject("WATCH_FACE", WatchFace.class).getId());
        Intent page = shadowOf(s).getNextStartedActivity();
        assertEquals(WatchFaceActivity.class.getName(), page.getComponent().getClassName());
    }

    @Test
    public void helpButtonOpensTheFirstSetupDialog() {
        WatchFaceActivity a = open(FACE);
        Dialog dialog = help(a);
        assertTrue(dialog instanceof LayoutDialog);
        assertTrue(dialog.isShowing());
        // The help dialog's open button identifies it as the first-setup layout.
        assertTrue(dialog.findViewById(R.id.openMiFitBtn1) instanceof Button); // first_setting_dilog
        dialog.findViewById(R.id.cancelBtn1).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void openButtonStartsTheCompanionAppOrItsStorePage() {
        // Default target first, then AMAZFIT, each with its own label and missing-app text.
        companion("com.xiaomi.hm.health", R.string.open_mifit, R.string.mifit_is_not_installed);
        prefs().saveString("SELECT_APPLICATION", "AMAZFIT");
        companion("com.huami.watch.hmwatchmanager", R.string.open_amazfit, R.string.amazfit_is_not_installed);
    }

    @Test
    public void backButtonFinishesThePage() {
        WatchFaceActivity a = open(FACE);
        a.findViewById(R.id.fabBtn).performClick();
        assertTrue(a.isFinishing());
    }

    // The help dialog's open button, first with the app missing, then with it installed
    private void companion(String pkg, int label, int missing) {
        WatchFaceActivity a = open(FACE);
        Dialog dialog = help(a);
        Button open = dialog.findViewById(R.id.openMiFitBtn1);
        assertEquals(a.getString(label), text(open));
        open.performClick();
        // With no launcher for the package, the button toasts and opens the store page for it.
        assertEquals(a.getString(missing), ShadowToast.getTextOfLatestToast());
        assertView("market://details?id=" + pkg, shadowOf(a).getNextStartedActivity());
        // The dialog closes in both branches.
        assertFalse(dialog.isShowing());

        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // Registers a launcher activity so that the package resolves as installed.
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
        dialog = help(a);
        dialog.findViewById(R.id.openMiFitBtn1).performClick();
        // Now the button starts that launcher activity directly.
        assertEquals(main, shadowOf(a).getNextStartedActivity().getComponent());
        assertFalse(dialog.isShowing());
    }

    private WatchFaceActivity open(String json, String... favourites) {
        prefs().saveObject("WATCH_FACE", new Gson().fromJson(json, WatchFace.class));
        // Replaces the favourites on every call; with no arguments the list is empty.
        prefs().saveObject("FAVORITE_ID_LIST", new LinkedList<>(Arrays.asList(favourites)));
        // setup() takes the activity through create, start and resume, so the page is built when
        // this returns.
        return Robolectric.buildActivity(WatchFaceActivity.class).setup().get();
    }

    private static PrefsManager prefs() {
        return PrefsManager.getInstance();
    }

    private static Dialog help(Activity a) {
        a.findViewById(R.id.helpBtn).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static Intent click(Activity a, int id) {
        a.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    private static String text(Activity a, int id) {
        return text(a.findViewById(id));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static void assertView(String uri, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(uri), intent.getData());
    }

    /**
     * Builds the text to append to a JSON object; for on = i < 2 it gives
     * ,"battery":true,"weather":true,"calories":false and so on, so it must follow at least one
     * field.
     */
    private static String flags(IntPredicate on) {
        StringBuilder json = new StringBuilder();
        for (int i = 0; i < FLAGS.length; i++) {
            json.append(",\"").append(FLAGS[i]).append("\":").append(on.test(i));
        }
        return json.toString();
    }

    private static void assertChips(Activity a, IntPredicate on) {
        for (int i = 0; i < FLAGS.length; i++) {
            // The flag name serves as the failure message, showing which chip is wrong.
            assertEquals(FLAGS[i], on.test(i), ((Chip) a.findViewById(CHIPS[i])).isChecked());
        }
    }
}
