/*
 * Lets the user pick a .bin watch face file, and in the non-online mode an image, then copies them
 * into the watch-skin folders of the companion app chosen in preferences and shows a dialog that
 * offers to launch that app. The fields binPath and gifPath hold the current picks:
 * onActivityResult fills them, checkFiles redraws the check icons and enables buttons from them,
 * and onClick sends the add button to replaceFileOnline or replaceFileTest depending on the
 * "online_method" preference. From API 30 binPath is a content URI, and the online path writes
 * through a persisted Storage Access Framework tree grant held in permUri, asking for that grant
 * through openDirectory when none matches. A Google Mobile Ads banner loads unless the PAY_STATUS
 * preference is true, and the lifecycle callbacks forward pause, resume and destroy to it.
 */
package dev.galrolor.gtr2_watchface;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jetradarmobile.snowfall.SnowfallView;
import com.layout.dialog.LayoutDialog;
import com.nbsp.materialfilepicker.filter.CompositeFilter;
import com.nbsp.materialfilepicker.filter.HiddenFilter;
import com.nbsp.materialfilepicker.filter.PatternFilter;
import com.nbsp.materialfilepicker.ui.FilePickerActivity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import app.common.data.PrefsManager;

import io.husaynhakeem.tradur.TradurTextView;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class UserAddActivity extends AppCompatActivity implements View.OnClickListener {
    private BottomAppBar bottomAppBar;
    private FloatingActionButton fabBtn;
    private AdView adView;
    private FrameLayout adContainerView;
    private ContentResolver contentResolver;
    /**
     * Root of every document URI built in installAndroid11WatchFace. onCreate sets it to a fixed
     * tree URI, and onActivityResult replaces it only with a picked tree equal to that same
     * string, so in practice it always holds that value.
     */
    private Uri permUri;
    private Button addWatchFaceBtn;
    private ImageView chekBin;
    private ImageView chekGif;
    private Button chooseBin;
    private Button chooseGif;
    /**
     * Holds a plain filesystem path when the file picker returned it (request code 1, before API
     * 30), or a content URI string (request code 100, API 30 and later). Null means no bin is
     * chosen, and checkFiles then keeps the add button disabled.
     */
    private String binPath;
    /**
     * Filesystem path from the image picker (request code 2). A bin result with request code 1
     * clears it, so the image has to be picked after the bin.
     */
    private String gifPath;
    /**
     * Set to true in replaceFileOnline once a persisted grant equal to permUri is found; nothing
     * in this class sets it back to false.
     */
    private boolean safFlag = false;
    private SnowfallView snowView;
    private boolean exists64Flag;
    private boolean exists209Flag;

    /**
     * Builds a dialog from first_setting_dilog and wires its buttons by walking the views
     * LayoutDialog exposes and switching on each id; views with other ids are left alone. The
     * launch button's label and target package depend on the SELECT_APPLICATION preference.
     */
    private void firstDialogReplace() {
        final LayoutDialog dialog = new LayoutDialog(this, 1);
        dialog.setContentLayout(R.layout.first_setting_dilog);
        dialog.cancelable = true;
        Iterator it = dialog.views.iterator();
        while (it.hasNext()) {
            View view = (View) it.next();
            switch (view.getId()) {
                case R.id.cancelBtn1:
                    ((Button) view.findViewById(R.id.cancelBtn1)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    break;
                case R.id.openMiFitBtn1:
                    Button openMiFitBtn = (Button) view.findViewById(R.id.openMiFitBtn1);
                    // With the default preference value the button opens the first companion
                    // package; any other stored value selects the second package and its label.
                    if (PrefsManager.getInstance().getString("SELECT_APPLICATION", "MI_FIT").equals("MI_FIT")) {
                        openMiFitBtn.setText(R.string.open_mifit);
                        openMiFitBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PackageManager pm = getPackageManager();
                                try {
                                    Intent intent = pm.getLaunchIntentForPackage("com.xiaomi.hm.health");
                                    // getLaunchIntentForPackage returns null when the package has
                                    // no launchable activity, so throwing NameNotFoundException
                                    // sends that case to the same catch as "not installed": one
                                    // toast, then the store page.
                                    if (intent == null) throw new android.content.pm.PackageManager.NameNotFoundException();
                                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                                    startActivity(intent);
                                } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                                    Toast.makeText(UserAddActivity.this, getString(R.string.mifit_is_not_installed), Toast.LENGTH_SHORT).show();
                                    try {
                                        // The market: scheme needs an installed store app; when
                                        // none handles it, ActivityNotFoundException falls through
                                        // to the https page, which a browser can open.
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.xiaomi.hm.health")));
                                    } catch (android.content.ActivityNotFoundException ex) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.xiaomi.hm.health")));
                                    }
                                }
                                // Placed after the try/catch, so the dialog closes in every
                                // outcome, whether the app or a store page was opened.
                                dialog.dismiss();
                            }
                        });
                    } else {
                        openMiFitBtn.setText(R.string.open_amazfit);
                        openMiFitBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PackageManager packageManager = getPackageManager();
                                try {
                                    Intent i = packageManager.getLaunchIntentForPackage("com.huami.watch.hmwatchmanager");
                                    if (i == null) throw new android.content.pm.PackageManager.NameNotFoundException();
                                    i.addCategory(Intent.CATEGORY_LAUNCHER);
                                    startActivity(i);
                                } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                                    Toast.makeText(UserAddActivity.this, getString(R.string.amazfit_is_not_installed), Toast.LENGTH_SHORT).show();
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.huami.watch.hmwatchmanager")));
                                    } catch (android.content.ActivityNotFoundException ex) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.huami.watch.hmwatchmanager")));
                                    }
                                }
                                dialog.dismiss();
                            }
                        });
                    }
                    break;
                case R.id.tradurTextView:
                    TradurTextView text = (TradurTextView) view.findViewById(R.id.tradurTextView);
                    String str = getString(R.string.russian);
                    // Compares the localized R.string.russian resource with the literal, which
                    // matches only when the Russian string resources are active; in that case the
                    // translation view is hidden.
                    if (str.equals("Русский")) {
                        text.setVisibility(View.GONE);
                    }
                    break;
            }
        }
        dialog.show();
    }

    /**
     * Binds the views and registers this activity as the click listener of the four buttons that
     * onClick dispatches by id. The AdView is always created and added to its container, but a
     * banner is only requested when PAY_STATUS is false.
     */
    private void initView() {
        // The bottom app bar is assigned to its field inline and installed as the support action
        // bar in one step.
        setSupportActionBar(bottomAppBar = findViewById(R.id.bottom_app_bar));
        fabBtn = findViewById(R.id.fabBtn);
        fabBtn.setOnClickListener(this);
        chooseBin = findViewById(R.id.chooseBin);
        chooseBin.setOnClickListener(this);
        chooseGif = findViewById(R.id.chooseGif);
        chooseGif.setOnClickListener(this);
        chekBin = findViewById(R.id.chek_bin);
        chekGif = findViewById(R.id.chek_gif);
        addWatchFaceBtn = findViewById(R.id.addWatchFaceBtn);
        addWatchFaceBtn.setOnClickListener(this);
        // Add banner ad
        adContainerView = findViewById(R.id.adContainerView);
        // Step 1 - Create an AdView and set the ad unit ID on it.
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
        // The AdView goes into the container even when no ad will be requested; loadBanner's
        // listener makes the container visible only after an ad loads.
        adContainerView.addView(adView);
        if (!PrefsManager.getInstance().getBoolean("PAY_STATUS", false)) {
            loadBanner();
        }

        snowView = findViewById(R.id.snowView);
        // The snow effect defaults to visible when the SNOW preference has never been written.
        if (PrefsManager.getInstance().getBoolean("SNOW", true)) {
            snowView.setVisibility(View.VISIBLE);
        } else {
            snowView.setVisibility(View.GONE);
        }
    }

    /**
     * Same dialog wiring as firstDialogReplace, but built from splash_screen_new and without the
     * translation-view case. replaceFileTest shows it after a successful copy.
     */
    private void openDialogNew() {
        final LayoutDialog dialog = new LayoutDialog(this, 1);
        dialog.setContentLayout(R.layout.splash_screen_new);
        dialog.cancelable = true;
        Iterator it = dialog.views.iterator();
        while (it.hasNext()) {
            View view = (View) it.next();
            switch (view.getId()) {
                case R.id.cancelBtn1:
                    ((Button) view.findViewById(R.id.cancelBtn1)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    break;
                case R.id.openMiFitBtn1:
                    Button openMiFitBtn = (Button) view.findViewById(R.id.openMiFitBtn1);
                    // The preference is read each time the dialog is built, so a changed choice
                    // takes effect the next time the dialog opens.
                    if (PrefsManager.getInstance().getString("SELECT_APPLICATION", "MI_FIT").equals("MI_FIT")) {
                        openMiFitBtn.setText(R.string.open_mifit);
                        openMiFitBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PackageManager pm = getPackageManager();
                                try {
                                    Intent intent = pm.getLaunchIntentForPackage("com.xiaomi.hm.health");
                                    // A null launch intent is turned into NameNotFoundException so
                                    // the missing-app fallback below also covers it.
                                    if (intent == null) throw new android.content.pm.PackageManager.NameNotFoundException();
                                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                                    startActivity(intent);
                                } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                                    Toast.makeText(UserAddActivity.this, getString(R.string.mifit_is_not_installed), Toast.LENGTH_SHORT).show();
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.xiaomi.hm.health")));
                                    } catch (android.content.ActivityNotFoundException ex) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.xiaomi.hm.health")));
                                    }
                                }
                                // Runs after either the app launch or the store fallback, so the
                                // dialog never stays open after this button is pressed.
                                dialog.dismiss();
                            }
                        });
                    } else {
                        openMiFitBtn.setText(R.string.open_amazfit);
                        openMiFitBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PackageManager packageManager = getPackageManager();
                                try {
                                    Intent i = packageManager.getLaunchIntentForPackage("com.huami.watch.hmwatchmanager");
                                    if (i == null) throw new android.content.pm.PackageManager.NameNotFoundException();
                                    i.addCategory(Intent.CATEGORY_LAUNCHER);
                                    startActivity(i);
                                } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                                    Toast.makeText(UserAddActivity.this, getString(R.string.amazfit_is_not_installed), Toast.LENGTH_SHORT).show();
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.huami.watch.hmwatchmanager")));
                                    } catch (android.content.ActivityNotFoundException ex) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.huami.watch.hmwatchmanager")));
                                    }
                                }
                                dialog.dismiss();
                            }
                        });
                    }

                    break;
            }
        }
        dialog.show();
    }

    /**
     * Builds the splash_screen_replace dialog with the same cancel, launch and translation-view
     * wiring as openDialogReplace. replaceFileOnline shows it after the pre-API-30 copy.
     */
    private void openDialogOnline() {
        final LayoutDialog dialog = new LayoutDialog(this, 1);
        dialog.setContentLayout(R.layout.splash_screen_replace);
        dialog.cancelable = true;
        Iterator it = dialog.views.iterator();
        while (it.hasNext()) {
            View view = (View) it.next();
            switch (view.getId()) {
                case R.id.cancelBtn1:
                    ((Button) view.findViewById(R.id.cancelBtn1)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    break;
                case R.id.openMiFitBtn1:
                    Button openMiFitBtn1 = (Button) view.findViewById(R.id.openMiFitBtn1);
                    // With the default value the first companion package is targeted; any other
                    // stored value targets the second.
                    if (PrefsManager.getInstance().getString("SELECT_APPLICATION", "MI_FIT").equals("MI_FIT")) {
                        openMiFitBtn1.setText(R.string.open_mifit);
                        openMiFitBtn1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PackageManager pm = getPackageManager();
                                try {
                                    Intent intent = pm.getLaunchIntentForPackage("com.xiaomi.hm.health");
                                    // Treats a missing launch intent like an uninstalled package
                                    // so that one catch handles both.
                                    if (intent == null) throw new android.content.pm.PackageManager.NameNotFoundException();
                                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                                    startActivity(intent);
                                } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                                    Toast.makeText(UserAddActivity.this, getString(R.string.mifit_is_not_installed), Toast.LENGTH_SHORT).show();
                                    try {
                                        // Opens the store app first and falls back to the web page
                                        // only if no activity handles the market: URI.
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.xiaomi.hm.health")));
                                    } catch (android.content.ActivityNotFoundException ex) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.xiaomi.hm.health")));
                                    }
                                }
                                dialog.dismiss();
                            }
                        });
                    } else {
                        openMiFitBtn1.setText(R.string.open_amazfit);
                        openMiFitBtn1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PackageManager packageManager = getPackageManager();
                                try {
                                    Intent i = packageManager.getLaunchIntentForPackage("com.huami.watch.hmwatchmanager");
                                    if (i == null) throw new android.content.pm.PackageManager.NameNotFoundException();
                                    i.addCategory(Intent.CATEGORY_LAUNCHER);
                                    startActivity(i);
                                } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                                    Toast.makeText(UserAddActivity.this, getString(R.string.amazfit_is_not_installed), Toast.LENGTH_SHORT).show();
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.huami.watch.hmwatchmanager")));
                                    } catch (android.content.ActivityNotFoundException ex) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.huami.watch.hmwatchmanager")));
                                    }
                                }
                                dialog.dismiss();
                            }
                        });
                    }
                    break;
                case R.id.tradurTextView:
                    TradurTextView text = (TradurTextView) view.findViewById(R.id.tradurTextView);
                    String str = getString(R.string.russian);
                    // Hidden only when the Russian resources supply the R.string.russian value.
                    if (str.equals("Русский")) {
                        text.setVisibility(View.GONE);
                    }
                    break;
            }
        }
        dialog.show();
    }

    /**
     * Explains that folder access is needed. Its confirm button calls openDirectory, which starts
     * the tree picker whose result arrives in onActivityResult with code 555, and then closes the
     * dialog.
     */
    private void openDialogPermission() {
        final LayoutDialog dialog = new LayoutDialog(this, 1);
        dialog.setContentLayout(R.layout.permission_dialog);
        dialog.cancelable = true;
        Iterator it = dialog.views.iterator();
        while (it.hasNext()) {
            View view = (View) it.next();
            switch (view.getId()) {
                case R.id.cancelBtn:
                    ((Button) view.findViewById(R.id.cancelBtn)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    break;
                case R.id.doPermissionBtn:
                    ((Button) view.findViewById(R.id.doPermissionBtn)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // openDirectory only starts the picker; the grant is stored later in
                            // onActivityResult, so closing the dialog here does not wait for the
                            // user's choice.
                            openDirectory();
                            dialog.dismiss();
                        }
                    });
                    break;
                case R.id.permImg:
                    ImageView img = (ImageView) view.findViewById(R.id.permImg);
                    String str = getString(R.string.error_3033);
                    // Chooses the picture by comparing a localized string with its English text:
                    // the English resources get the English image, and every other locale gets the
                    // Russian one.
                    if (str.equals("Error #3033")) {
                        img.setImageResource(R.drawable.permission_img_en);
                    } else {
                        img.setImageResource(R.drawable.permission_img_ru);
                    }
            }
        }
        dialog.show();
    }

    /**
     * Shown when installAndroid11WatchFace finishes. It uses the same layout and wiring as
     * openDialogOnline.
     */
    private void openDialogReplace() {
        final LayoutDialog dialog = new LayoutDialog(this, 1);
        dialog.setContentLayout(R.layout.splash_screen_replace);
        dialog.cancelable = true;
        Iterator it = dialog.views.iterator();
        while (it.hasNext()) {
            View view = (View) it.next();
            switch (view.getId()) {
                case R.id.cancelBtn1:
                    ((Button) view.findViewById(R.id.cancelBtn1)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    break;
                case R.id.openMiFitBtn1:
                    Button openMiFitBtn1 = (Button) view.findViewById(R.id.openMiFitBtn1);
                    // The preference picks which companion package the launch button opens and
                    // which label it shows.
                    if (PrefsManager.getInstance().getString("SELECT_APPLICATION", "MI_FIT").equals("MI_FIT")) {
                        openMiFitBtn1.setText(R.string.open_mifit);
                        openMiFitBtn1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PackageManager pm = getPackageManager();
                                try {
                                    Intent intent = pm.getLaunchIntentForPackage("com.xiaomi.hm.health");
                                    // Null means the package cannot be launched, which is handled
                                    // exactly like a package that is not installed.
                                    if (intent == null) throw new android.content.pm.PackageManager.NameNotFoundException();
                                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                                    startActivity(intent);
                                } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                                    Toast.makeText(UserAddActivity.this, getString(R.string.mifit_is_not_installed), Toast.LENGTH_SHORT).show();
                                    try {
                                        // Store app first, then the web page when no store app can
                                        // take the market: link.
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.xiaomi.hm.health")));
                                    } catch (android.content.ActivityNotFoundException ex) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.xiaomi.hm.health")));
                                    }
                                }
                                dialog.dismiss();
                            }
                        });
                    } else {
                        openMiFitBtn1.setText(R.string.open_amazfit);
                        openMiFitBtn1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PackageManager packageManager = getPackageManager();
                                try {
                                    Intent i = packageManager.getLaunchIntentForPackage("com.huami.watch.hmwatchmanager");
                                    if (i == null) throw new android.content.pm.PackageManager.NameNotFoundException();
                                    i.addCategory(Intent.CATEGORY_LAUNCHER);
                                    startActivity(i);
                                } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                                    Toast.makeText(UserAddActivity.this, getString(R.string.amazfit_is_not_installed), Toast.LENGTH_SHORT).show();
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.huami.watch.hmwatchmanager")));
                                    } catch (android.content.ActivityNotFoundException ex) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.huami.watch.hmwatchmanager")));
                                    }
                                }
                                dialog.dismiss();
                            }
                        });
                    }
                    break;
                case R.id.tradurTextView:
                    TradurTextView text = (TradurTextView) view.findViewById(R.id.tradurTextView);
                    String str = getString(R.string.russian);
                    if (str.equals("Русский")) {
                        text.setVisibility(View.GONE);
                    }
                    break;
            }
        }
        dialog.show();
    }

    /**
     * Single click handler for the views registered in initView. reqCode and pattern are filled
     * per case before the picker intent is built.
     */
    @Override
    public void onClick(View v) {
        Pattern pattern;
        Integer reqCode;

        switch (v.getId()){
            case R.id.fabBtn:
                // The floating button behaves like the system back action.
                onBackPressed();
                break;
            case R.id.addWatchFaceBtn:
                // Does nothing until a bin is chosen. checkFiles enables this button only when the
                // chosen method has what it needs: binPath alone in online mode, and both binPath
                // and gifPath otherwise.
                if (binPath != null){
                    if (PrefsManager.getInstance().getBoolean("online_method", false)) {
                        replaceFileOnline(binPath);
                    } else {
                        replaceFileTest(binPath, gifPath);
                    }
                }
                break;
            case R.id.chooseGif:
                // Request code 2 sends the result to the gifPath branch of onActivityResult.
                reqCode = 2;
                // Matches names ending in .gif, .png or .jpg, case-sensitively: "face.png" matches
                // and "face.PNG" does not.
                pattern = Pattern.compile(".*\\.(gif|png|jpg)$");
                if (reqCode == null) {
                    throw new RuntimeException("You must pass request code by calling withRequestCode method");
                }
                ArrayList<FileFilter> filters1 = new ArrayList<>();
                // Hidden entries are filtered out, and the name pattern is combined with it in one
                // CompositeFilter passed to the picker under "arg_filter".
                filters1.add(new HiddenFilter());
                if (pattern != null) {
                    filters1.add(new PatternFilter(pattern, false));
                }
                CompositeFilter gifFilter = new CompositeFilter(filters1);
                Intent i2 = new Intent(this, FilePickerActivity.class);
                i2.putExtra("arg_filter", gifFilter);
                i2.putExtra("arg_closeable", true);
                startActivityForResult(i2, reqCode);
                break;
            // Before API 30 the app's own file picker returns a filesystem path; from API 30 the
            // system document picker is used instead.
            case R.id.chooseBin:
                //если версия операционки 11 и выше:
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    // Code 100 returns a content URI, stored as binPath without clearing gifPath.
                    // This SDK threshold must stay equal to the ones in replaceFileOnline and
                    // replaceFileTest, which parse binPath as a URI on the same versions.
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    // Any MIME type is accepted here, so the document picker does not limit the
                    // choice to .bin files.
                    intent.setType("*/*");
                    startActivityForResult(intent, 100);
                } else {
                    // Request code 1 sends the result to the branch that sets binPath and clears
                    // gifPath.
                    reqCode = 1;
                    // Only names ending exactly in ".bin" are listed: "face.bin" matches and
                    // "face.bin.bak" does not.
                    pattern = Pattern.compile(".*\\.bin$");
                    if (reqCode == null) {
                        throw new RuntimeException("You must pass request code by calling withRequestCode method");
                    }
                    ArrayList<FileFilter> filtersMaterial = new ArrayList<>();
                    filtersMaterial.add(new HiddenFilter());
                    if (pattern != null) {
                        filtersMaterial.add(new PatternFilter(pattern, false));
                    }
                    CompositeFilter binFilter = new CompositeFilter(filtersMaterial);
                    Intent i = new Intent(this, FilePickerActivity.class);
                    i.putExtra("arg_filter", binFilter);
                    i.putExtra("arg_closeable", true);
                    startActivityForResult(i, reqCode);
                }

                break;
        }
    }

    /**
     * Derives icon colors and enabled states only from binPath, gifPath and the online_method
     * preference. It is called after every pick and after each copy attempt, so the screen always
     * matches the current selection.
     */
    private void checkFiles() {
        if (PrefsManager.getInstance().getBoolean("online_method", false)) {
            // In online mode the image is never needed: both icons follow binPath, the image
            // button stays disabled, and the add button is enabled exactly when a bin is chosen.
            if (binPath == null) {
                chooseGif.setEnabled(false);
                chekBin.setImageResource(R.drawable.ic_check_red_24dp);
                chekGif.setImageResource(R.drawable.ic_check_red_24dp);
                addWatchFaceBtn.setEnabled(false);
            } else {
                chekGif.setImageResource(R.drawable.ic_check_green_24dp);
                chekBin.setImageResource(R.drawable.ic_check_green_24dp);
                chooseGif.setEnabled(false);
                addWatchFaceBtn.setEnabled(true);
            }
        } else {
            // First stage, non-online mode: a chosen bin turns its icon green and unlocks the
            // image button.
            if (binPath == null) {
                chooseGif.setEnabled(false);
                chekBin.setImageResource(R.drawable.ic_check_red_24dp);
                chekGif.setImageResource(R.drawable.ic_check_red_24dp);
            } else {
                chekBin.setImageResource(R.drawable.ic_check_green_24dp);
                chekGif.setImageResource(R.drawable.ic_check_red_24dp);
                chooseGif.setEnabled(true);
            }

            // The second stage runs after the first and can override its icons. With a bin and no
            // image, the bin icon is green, the image icon red and the add button disabled; with
            // both chosen, both icons are green and the add button is enabled.
            if (gifPath == null) {
                addWatchFaceBtn.setEnabled(false);
                chekGif.setImageResource(R.drawable.ic_check_red_24dp);
            } else {
                chekGif.setImageResource(R.drawable.ic_check_green_24dp);
                chekBin.setImageResource(R.drawable.ic_check_green_24dp);
                addWatchFaceBtn.setEnabled(true);
            }
        }
    }

    /**
     * Requests an anchored adaptive banner sized to the current screen width. The container stays
     * in whatever visibility the layout gives it until onAdLoaded shows it.
     */
    private void loadBanner() {
        AdRequest.Builder builder = new AdRequest.Builder();
        AdRequest adRequest = builder.build();
        // Step 4 - Set the adaptive ad size on the ad view.
        AdSize adSize = getAdSize();
        // The size has to be set on the AdView before loadAd is called.
        adView.setAdSize(adSize);
        // Step 5 - Start loading the ad in the background.
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adContainerView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Converts the display width from pixels to density-independent units, since the adaptive size
     * API takes a width in dp.
     */
    private AdSize getAdSize() {
        // Step 2 - Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // The int cast truncates: a 1080 px wide screen at density 2.75 gives 392.7, which becomes
        // 392 dp.
        int adWidth = (int) (widthPixels / density);

        // Step 3 - Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Writes the .bin into both the 64 and 209 skin folders through the granted tree. Each
     * directory level is created only when exists() is false, parent before child, because every
     * child is created under its parent's document URI. If one level fails to appear, the levels
     * under it fail too.
     */
    private void installAndroid11WatchFace(String binPath) {
        // Each target URI is the tree's document id plus a relative path. The two targets differ
        // only in the 64 or 209 folder.
        Uri file64 = DocumentsContract.buildDocumentUriUsingTree(permUri, DocumentsContract.getTreeDocumentId(permUri)+ "/data/com.huami.watch.hmwatchmanager/files/watch_skin_local/64/d7ed4896529a1c1fb9acc8e4f4c0f5c4/d7ed4896529a1c1fb9acc8e4f4c0f5c4.bin");
        Uri file209 = DocumentsContract.buildDocumentUriUsingTree(permUri, DocumentsContract.getTreeDocumentId(permUri)+ "/data/com.huami.watch.hmwatchmanager/files/watch_skin_local/209/d7ed4896529a1c1fb9acc8e4f4c0f5c4/d7ed4896529a1c1fb9acc8e4f4c0f5c4.bin");

        // Parent used to create "files". The package folder itself is not created here; creation
        // starts at files.
        Uri destinationUriData = DocumentsContract.buildDocumentUriUsingTree(permUri,DocumentsContract.getTreeDocumentId(permUri) + "/data/com.huami.watch.hmwatchmanager");
        // fromSingleUri only wraps the URI, and exists() asks the provider, so this check is what
        // keeps an existing folder from being created again.
        if (!DocumentFile.fromSingleUri(UserAddActivity.this,
                DocumentsContract.buildDocumentUriUsingTree(
                        permUri,
                        DocumentsContract.getTreeDocumentId(permUri) + "/data/com.huami.watch.hmwatchmanager/files"))
                .exists()) {
            DocumentFile parent = DocumentFile.fromTreeUri(UserAddActivity.this, destinationUriData);
            parent.createDirectory("files");
        }

        // Every later level sits in its own try block, so an exception shows a toast and the next
        // level is still attempted.
        try {
            Uri destinationUriFiles = DocumentsContract.buildDocumentUriUsingTree(permUri, DocumentsContract.getTreeDocumentId(permUri) + "/data/com.huami.watch.hmwatchmanager/files");

            if (!DocumentFile.fromSingleUri(UserAddActivity.this,
                    DocumentsContract.buildDocumentUriUsingTree(
                            permUri,
                            DocumentsContract.getTreeDocumentId(permUri) + "/data/com.huami.watch.hmwatchmanager/files/watch_skin_local"))
                    .exists()) {
                DocumentFile parent = DocumentFile.fromTreeUri(UserAddActivity.this, destinationUriFiles);
                parent.createDirectory("watch_skin_local");
            }
        } catch (Exception e) {
            Toast.makeText(UserAddActivity.this, getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
        }
        try {
            // The 64 and 209 folders share the watch_skin_local parent, so both are created under
            // the same URI.
            Uri destinationUriFiles = DocumentsContract.buildDocumentUriUsingTree(permUri, DocumentsContract.getTreeDocumentId(permUri) + "/data/com.huami.watch.hmwatchmanager/files/watch_skin_local");

            if (!DocumentFile.fromSingleUri(UserAddActivity.this,
                    DocumentsContract.buildDocumentUriUsingTree(
                            permUri,
                            DocumentsContract.getTreeDocumentId(permUri) + "/data/com.huami.watch.hmwatchmanager/files/watch_skin_local/64"))
                    .exists()) {
                DocumentFile parent = DocumentFile.fromTreeUri(UserAddActivity.this, destinationUriFiles);
                parent.createDirectory("64");
            }
        } catch (Exception e) {
            Toast.makeText(UserAddActivity.this, getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
        }

        try {
            Uri destinationUriFiles = DocumentsContract.buildDocumentUriUsingTree(permUri, DocumentsContract.getTreeDocumentId(permUri) + "/data/com.huami.watch.hmwatchmanager/files/watch_skin_local");

            if (!DocumentFile.fromSingleUri(UserAddActivity.this,
                    DocumentsContract.buildDocumentUriUsingTree(
                            permUri,
                            DocumentsContract.getTreeDocumentId(permUri) + "/data/com.huami.watch.hmwatchmanager/files/watch_skin_local/209"))
                    .exists()) {
                DocumentFile parent = DocumentFile.fromTreeUri(UserAddActivity.this, destinationUriFiles);
                parent.createDirectory("209");
            }
        } catch (Exception e) {
            Toast.makeText(UserAddActivity.this, getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
        }

        try {
            // Each level's parent is the folder created in the step before it, so the steps have
            // to run in this order.
            Uri destinationUriFiles = DocumentsContract.buildDocumentUriUsingTree(permUri, DocumentsContract.getTreeDocumentId(permUri) + "/data/com.huami.watch.hmwatchmanager/files/watch_skin_local/64");

            if (!DocumentFile.fromSingleUri(UserAddActivity.this,
                    DocumentsContract.buildDocumentUriUsingTree(
                            permUri,
                            DocumentsContract.getTreeDocumentId(permUri) + "/data/com.huami.watch.hmwatchmanager/files/watch_skin_local/64/d7ed4896529a1c1fb9acc8e4f4c0f5c4"))
                    .exists()) {
                DocumentFile parent = DocumentFile.fromTreeUri(UserAddActivity.this, destinationUriFiles);
                parent.createDirectory("d7ed4896529a1c1fb9acc8e4f4c0f5c4");
            }
        } catch (Exception e) {
            Toast.makeText(UserAddActivity.this, getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
        }

        try {
            Uri destinationUriFiles = DocumentsContract.buildDocumentUriUsingTree(permUri, DocumentsContract.getTreeDocumentId(permUri) + "/data/com.huami.watch.hmwatchmanager/files/watch_skin_local/209");

            if (!DocumentFile.fromSingleUri(UserAddActivity.this,
                    DocumentsContract.buildDocumentUriUsingTree(
                            permUri,
                            DocumentsContract.getTreeDocumentId(permUri) + "/data/com.huami.watch.hmwatchmanager/files/watch_skin_local/209/d7ed4896529a1c1fb9acc8e4f4c0f5c4"))
                    .exists()) {
                DocumentFile parent = DocumentFile.fromTreeUri(UserAddActivity.this, destinationUriFiles);
                parent.createDirectory("d7ed4896529a1c1fb9acc8e4f4c0f5c4");
            }
        } catch (Exception e) {
            Toast.makeText(UserAddActivity.this, getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
        }

        try {
            Uri destinationUriFiles = DocumentsContract.buildDocumentUriUsingTree(permUri, DocumentsContract.getTreeDocumentId(permUri) + "/data/com.huami.watch.hmwatchmanager/files/watch_skin_local/64/d7ed4896529a1c1fb9acc8e4f4c0f5c4");

            if (!DocumentFile.fromSingleUri(UserAddActivity.this,
                    DocumentsContract.buildDocumentUriUsingTree(
                            permUri,
                            DocumentsContract.getTreeDocumentId(permUri) + "/data/com.huami.watch.hmwatchmanager/files/watch_skin_local/64/d7ed4896529a1c1fb9acc8e4f4c0f5c4/d7ed4896529a1c1fb9acc8e4f4c0f5c4.bin"))
                    .exists()) {
                DocumentFile parent = DocumentFile.fromTreeUri(UserAddActivity.this, destinationUriFiles);
                // createFile only makes an empty document. The bin bytes are written near the end
                // of the method through file64 and file209.
                parent.createFile("*/bin", "d7ed4896529a1c1fb9acc8e4f4c0f5c4.bin");
            }
        } catch (Exception e) {
            Toast.makeText(UserAddActivity.this, getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
        }

        try {
            Uri destinationUriFiles = DocumentsContract.buildDocumentUriUsingTree(permUri, DocumentsContract.getTreeDocumentId(permUri) + "/data/com.huami.watch.hmwatchmanager/files/watch_skin_local/209/d7ed4896529a1c1fb9acc8e4f4c0f5c4");

            if (!DocumentFile.fromSingleUri(UserAddActivity.this,
                    DocumentsContract.buildDocumentUriUsingTree(
                            permUri,
                            DocumentsContract.getTreeDocumentId(permUri) + "/data/com.huami.watch.hmwatchmanager/files/watch_skin_local/209/d7ed4896529a1c1fb9acc8e4f4c0f5c4/d7ed4896529a1c1fb9acc8e4f4c0f5c4.bin"))
                    .exists()) {
                DocumentFile parent = DocumentFile.fromTreeUri(UserAddActivity.this, destinationUriFiles);
                parent.createFile("*/bin", "d7ed4896529a1c1fb9acc8e4f4c0f5c4.bin");
            }
        } catch (Exception e) {
            Toast.makeText(UserAddActivity.this, getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
        }

        try {
            Uri destinationUriFiles = DocumentsContract.buildDocumentUriUsingTree(permUri, DocumentsContract.getTreeDocumentId(permUri) + "/data/com.huami.watch.hmwatchmanager/files/watch_skin_local/64/d7ed4896529a1c1fb9acc8e4f4c0f5c4");
            // The empty branch means an existing png is left as it is; only a missing one is
            // created and filled.
            if (DocumentFile.fromSingleUri(UserAddActivity.this,
                    DocumentsContract.buildDocumentUriUsingTree(
                            permUri,
                            DocumentsContract.getTreeDocumentId(permUri) + "/data/com.huami.watch.hmwatchmanager/files/watch_skin_local/64/d7ed4896529a1c1fb9acc8e4f4c0f5c4/e44fea3bec53bcea3b7513ccef5857ac1608204001888.png"))
                    .exists()) {
            } else {
                DocumentFile parent = DocumentFile.fromTreeUri(UserAddActivity.this, destinationUriFiles);
                parent.createFile("*/png", "e44fea3bec53bcea3b7513ccef5857ac1608204001888.png");
                InputStream srcPng = null;
                OutputStream destPng = null;
                try {
                    // The raw resource is found by name through getIdentifier. If no such resource
                    // exists, the id is 0 and openRawResource throws Resources.NotFoundException,
                    // which the outer catch turns into a toast.
                    srcPng = getResources().openRawResource(getResources().getIdentifier("e44fea3bec53bcea3b7513ccef5857ac1608204001888", "raw", this.getPackageName()));
                    Uri testpng = DocumentsContract.buildDocumentUriUsingTree(permUri,DocumentsContract.getTreeDocumentId(permUri) + "/data/com.huami.watch.hmwatchmanager/files/watch_skin_local/64/d7ed4896529a1c1fb9acc8e4f4c0f5c4/e44fea3bec53bcea3b7513ccef5857ac1608204001888.png");
                    // Mode "rwt" truncates the document before writing, so any older, longer
                    // content does not remain past the new bytes.
                    destPng =  getContentResolver().openOutputStream(  testpng, "rwt");
                    byte[] pngData = IOUtils.toByteArray(srcPng);
                    destPng.write(pngData);
                    destPng.close();
                } catch (IOException e) {
                    try {
                        Toast.makeText(this, getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
                    } catch (Exception e2) {
                        Toast.makeText(UserAddActivity.this, getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
                    }
                } finally {
                    // closeQuietly skips null streams and swallows close errors, covering a
                    // failure before either stream was opened.
                    IOUtils.closeQuietly(srcPng, destPng);
                }
            }
        } catch (Exception e) {
            Toast.makeText(UserAddActivity.this, getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
        }

        try {
            Uri destinationUriFiles = DocumentsContract.buildDocumentUriUsingTree(permUri, DocumentsContract.getTreeDocumentId(permUri) + "/data/com.huami.watch.hmwatchmanager/files/watch_skin_local/209/d7ed4896529a1c1fb9acc8e4f4c0f5c4");
            // Same create-then-fill step for the 209 folder. A png that is already there is not
            // overwritten.
            if (DocumentFile.fromSingleUri(UserAddActivity.this,
                    DocumentsContract.buildDocumentUriUsingTree(
                            permUri,
                            DocumentsContract.getTreeDocumentId(permUri) + "/data/com.huami.watch.hmwatchmanager/files/watch_skin_local/209/d7ed4896529a1c1fb9acc8e4f4c0f5c4/e44fea3bec53bcea3b7513ccef5857ac1608204001888.png"))
                    .exists()) {
            } else {
                DocumentFile parent = DocumentFile.fromTreeUri(UserAddActivity.this, destinationUriFiles);
                parent.createFile("*/png", "e44fea3bec53bcea3b7513ccef5857ac1608204001888.png");
                InputStream srcPng = null;
                OutputStream destPng = null;
                try {
                    srcPng = getResources().openRawResource(getResources().getIdentifier("e44fea3bec53bcea3b7513ccef5857ac1608204001888", "raw", this.getPackageName()));
                    Uri testpng = DocumentsContract.buildDocumentUriUsingTree(permUri,DocumentsContract.getTreeDocumentId(permUri) + "/data/com.huami.watch.hmwatchmanager/files/watch_skin_local/209/d7ed4896529a1c1fb9acc8e4f4c0f5c4/e44fea3bec53bcea3b7513ccef5857ac1608204001888.png");
                    destPng =  getContentResolver().openOutputStream(  testpng, "rwt");
                    byte[] pngData = IOUtils.toByteArray(srcPng);
                    destPng.write(pngData);
                    destPng.close();
                } catch (IOException e) {
                    Toast.makeText(this, getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
                } finally {
                    IOUtils.closeQuietly(srcPng, destPng);
                }
            }
        } catch (Exception e) {
            Toast.makeText(UserAddActivity.this, getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
        }
            // The bin is read into memory in full, once for each target. Both copies open with
            // "rwt", so a smaller new face fully replaces a larger old one.
            byte[] bytes = null;
            // binPath is parsed as a URI here, which holds because this method is reached only on
            // API 30 and later, where the document picker fills binPath.
            try (InputStream binStream = getContentResolver().openInputStream(Uri.parse(binPath))) {
                bytes = IOUtils.toByteArray(binStream);
                try (OutputStream outputStream = getContentResolver().openOutputStream(file64, "rwt")) {
                    outputStream.write(bytes);
                }
            } catch (IOException e) {
                Toast.makeText(UserAddActivity.this, getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
            }

            // Read again rather than reusing the first buffer, so a failure of the first copy does
            // not stop the 209 copy from being attempted.
            try (InputStream binStream = getContentResolver().openInputStream(Uri.parse(binPath))) {
                bytes = IOUtils.toByteArray(binStream);
                try (OutputStream outputStream = getContentResolver().openOutputStream(file209, "rwt")) {
                    outputStream.write(bytes);
                }
            } catch (IOException e) {
                Toast.makeText(UserAddActivity.this, getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
            }
        // Failures above only show toasts, so the dialog still follows. binPath and gifPath are
        // not cleared on this path.
        openDialogReplace();
    }

    /**
     * From API 30 writes go through the persisted tree grant. Before that the bin is copied with
     * plain file access into one or two skin folders, chosen by the SELECT_APPLICATION preference.
     */
    private void replaceFileOnline(String binPath) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            if (contentResolver.getPersistedUriPermissions() != null){
                // The list of persisted grants is read fresh on each access. A grant equal to
                // permUri is taken again with read and write flags before installing.
                for (int i = 0; i < contentResolver.getPersistedUriPermissions().size(); i++){
                    if (contentResolver.getPersistedUriPermissions().get(i).getUri().equals(permUri)){
                        contentResolver.takePersistableUriPermission(permUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        safFlag = true;
                        //replace files - Android 11
                        installAndroid11WatchFace(binPath);
                    }
                }
                // Returns once a grant has been found, so the permission dialog is shown only when
                // no match exists.
                if (safFlag) return;
            }
            // Reached when no persisted grant equals permUri; the dialog leads to openDirectory,
            // and the user must press add again after the grant is stored.
            openDialogPermission();
        }
        else {
            File binFile = new File(binPath);
            String path;
            String path2;
            // The default preference gives one target folder and an empty second prefix; any other
            // value targets both the 64 and 209 skin folders.
            if (PrefsManager.getInstance().getString("SELECT_APPLICATION", "MI_FIT").equals("MI_FIT")) {
                path = "/Android/data/com.xiaomi.hm.health/files/watch_skin_local/";
                path2 = "";
            } else {
                path = "/Android/data/com.huami.watch.hmwatchmanager/files/watch_skin_local/64/";
                path2 = "/Android/data/com.huami.watch.hmwatchmanager/files/watch_skin_local/209/";
            }

            // The folder and file names are fixed strings, so the user's file name plays no part
            // in the target path.
            String distPath = Environment.getExternalStorageDirectory().toString() + path + "d7ed4896529a1c1fb9acc8e4f4c0f5c4" + "/" + "d7ed4896529a1c1fb9acc8e4f4c0f5c4" + ".bin";
            File dist = new File(distPath);

            try {
                // Commons IO copyFile creates missing parent directories and overwrites an
                // existing target. A failure here reaches the outer catch, which shows a toast and
                // clears the selection.
                FileUtils.copyFile(binFile, dist);
                String distPath2 = Environment.getExternalStorageDirectory().toString() + path2 + "d7ed4896529a1c1fb9acc8e4f4c0f5c4" + "/" + "d7ed4896529a1c1fb9acc8e4f4c0f5c4" + ".bin";
                File dist2 = new File(distPath2);
                try {
                    // Copies from the first target rather than from the source. A failure here is
                    // only printed, and the success dialog still follows.
                    FileUtils.copyFile(dist, dist2);

                } catch (IOException e){
                    e.printStackTrace();
                }

                //show dialog and clear files
                openDialogOnline();
                // Clears both selections so checkFiles disables the add button until a new bin is
                // picked.
                this.binPath = null;
                gifPath = null;
                checkFiles();

            } catch (Exception e){
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
                this.binPath = null;
                gifPath = null;
                checkFiles();
            }
        }
    }

    private void replaceFileTest(String binPath, String gifPath) {
        // From API 30 binPath is the picked document's content URI: the folder takes the
        // document's name, and its bytes are read through the content resolver.
        boolean binIsDocument = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
        // String.valueOf turns a null document name into the text "null", which then serves as the
        // file name for the paths below.
        File binFile = new File(binIsDocument ? String.valueOf(DocumentFile.fromSingleUri(this, Uri.parse(binPath)).getName()) : binPath);
        // The add button is enabled in this mode only after an image is chosen, so gifPath is set
        // here.
        File gifFile = new File(gifPath);
        String path;
        if (PrefsManager.getInstance().getString("SELECT_APPLICATION", "MI_FIT").equals("MI_FIT")) {
            path = "/Android/data/com.xiaomi.hm.health/files/watch_skin_local/";
        } else {
            path = "/Android/data/com.huami.watch.hmwatchmanager/files/watch_skin_local/";
        }
        // The folder name is the bin's name with every ".bin" removed: "face.bin" goes to
        // …/watch_skin_local/face/face.bin, and its image and infos.xml go into the same folder.
        String distPath = Environment.getExternalStorageDirectory().toString() + path + binFile.getName().replace(".bin", "") +"/" + binFile.getName();
        String distPath2 = Environment.getExternalStorageDirectory().toString() + path + binFile.getName().replace(".bin", "") + "/" +gifFile.getName();

        File dist = new File(distPath);
        File dist2 = new File(distPath2);

        try {
            if (binIsDocument) {
                // copyInputStreamToFile creates the parent folders and closes the input stream
                // when it finishes; copyFile below also creates parents if needed.
                FileUtils.copyInputStreamToFile(getContentResolver().openInputStream(Uri.parse(binPath)), dist);
            } else {
                FileUtils.copyFile(binFile, dist);
            }
            // The image keeps its own file name inside the bin's folder.
            FileUtils.copyFile(gifFile, dist2);
            InputStream srcXML = null;
            // The raw resource "infos" is found by name, and its bytes are copied unchanged as
            // infos.xml next to the face.
            int resId = getResources().getIdentifier("infos", "raw", this.getPackageName());
            srcXML = getResources().openRawResource(resId);
            String xmlPath = Environment.getExternalStorageDirectory().toString() + path + binFile.getName().replace(".bin", "") + "/" + "infos.xml";
            File xmlFile = new File(xmlPath);
            // A failed infos.xml write reaches the catch below, like a failed copy.
            try (InputStream xml = srcXML; OutputStream destXML = new FileOutputStream(xmlFile)) {
                IOUtils.copy(xml, destXML);
            }
            // Reached only if both copies and the xml write succeed. The selections are then
            // cleared, as they also are on failure below.
            openDialogNew();
            this.binPath = null;
            this.gifPath = null;
            checkFiles();

        } catch (Exception e){
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
            // Both paths are cleared after a failure too, so the user has to pick the files again
            // before retrying.
            this.binPath = null;
            this.gifPath = null;
            checkFiles();
        }
    }

    /**
     * Routes each picker result by request code: 555 for the folder grant, 100 for a document URI,
     * 1 for a bin path and 2 for an image path. Every branch that changes a selection ends with
     * checkFiles.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 555 && resultCode == RESULT_OK) {
            // Only the exact tree URI the class expects is accepted. Choosing any other folder
            // shows a toast and leaves permUri and the stored grants as they were.
            if (data.getData().toString().equals("content://com.android.externalstorage.documents/tree/primary%3AAndroid")){
                permUri = data.getData();
                // A persisted grant survives restarts, so replaceFileOnline can find it later
                // through getPersistedUriPermissions.
                contentResolver.takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Toast.makeText(UserAddActivity.this, getString(R.string.access_granted), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(UserAddActivity.this, getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
            }
        }

        // A cancelled document pick leaves binPath unchanged, because only RESULT_OK is handled
        // here.
        if (requestCode == 100 && resultCode == RESULT_OK){
            binPath = data.getData().toString();
            checkFiles();
        }

        // Unlike code 100, a cancelled pick here clears binPath, and gifPath is cleared either
        // way.
        if (requestCode == 1) {
            if(resultCode == RESULT_OK){
                binPath = data.getStringExtra("result_file_path");
            } else {
                binPath = null;
            }
            gifPath = null;
            checkFiles();
        }

        // Only gifPath changes; a cancel clears the image choice but keeps the bin.
        if (requestCode == 2) {
            if(resultCode == RESULT_OK){
                gifPath = data.getStringExtra("result_file_path");
            } else {
                gifPath = null;
            }
            checkFiles();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_add);
        // Preferences must be initialized before initView and the checks below, since they read
        // through PrefsManager.getInstance.
        PrefsManager.init(getApplicationContext());
        contentResolver = getContentResolver();
        // Preset so that replaceFileOnline can match a grant persisted in an earlier session
        // without the user picking the folder again.
        permUri = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid");
        initView();

        // In online mode only the bin is used, so the image controls are hidden entirely.
        if (PrefsManager.getInstance().getBoolean("online_method", false)) {
            chooseGif.setVisibility(View.GONE);
            chekGif.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        // The AdView is created in initView during onCreate, so it exists for every lifecycle call
        // below, whether or not an ad was requested.
        adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        adView.resume();
        super.onResume();
    }

    /**
     * Opens the system folder picker. Its result comes back to onActivityResult with code 555,
     * where only the expected tree is accepted.
     */
    public void openDirectory() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // EXTRA_INITIAL_URI starts the picker at the Android folder of primary external storage,
        // the same folder whose tree URI onActivityResult accepts.
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, (DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Android")));
        startActivityForResult(intent, 555);
    }
}
