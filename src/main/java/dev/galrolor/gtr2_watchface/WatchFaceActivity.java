/*
 * Shows one watch face that an earlier screen stored in preferences, and installs or downloads its
 * files on demand. onCreate must run initData first, because initView, fillAllOptions and the
 * preview all read watchFace and favoriteIdList; the views must exist before chips, tutorial and
 * dialogs use them. The install button picks a path by platform level: below Android 11 the bin
 * and preview are written straight into the companion app's watch_skin_local folder, and from
 * Android 11 on they go through a persisted Storage Access Framework grant on the shared Android
 * folder held in permUri. The progress and done dialogs share alertDialog, and
 * replaceFormeteString carries the preview extension from checkGifOrPngUrl into the download
 * callbacks. A completed install or download adds one to the face's Firestore counter.
 */
package dev.galrolor.gtr2_watchface;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.jetradarmobile.snowfall.SnowfallView;

import com.widget.favorite.button.FavoriteItem;

import com.layout.dialog.LayoutDialog;

import com.file.downloader.callback.DownloadCallback;
import com.file.downloader.info.DownloadInfo;
import com.file.downloader.request.DownloadRequest;
import com.file.downloader.result.DownloadResult;

import app.ui.action.ActionHost;

import app.common.data.PrefsManager;
import app.common.data.WatchFace;

import io.husaynhakeem.tradur.TradurTextView;

import ui.tutorial.guide.view.TutorialTarget;
import ui.tutorial.guide.view.listener.DismissListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class WatchFaceActivity extends AppCompatActivity implements View.OnClickListener, FavoriteItem.FavoriteListener {


    /**
     * Filled by chooseLanguage with the single language label, or the multilingual label.
     */
    private TextView langFlag;
    /**
     * The feature chips below only mirror WatchFace booleans; fillAllOptions sets their checked
     * state once at start.
     */
    private Chip batteryChip;
    private Chip weatherChip;
    private Chip caloriesChip;
    private Chip distanceChip;
    private Chip dayOfWeekChip;
    private Chip dateChip;
    private Chip secondsChip;
    private Chip blackChip;
    private Chip whiteChip;
    private Chip otherChip;
    private Chip digitalChip;
    private Chip analogChip;
    private Chip hour12hChip;
    private Chip hour24hChip;
    private Chip stepsChip;
    private Chip pulseChip;

    /**
     * Its view tag, "IS_FAVORITE" or "NOT_FAVORITE", holds the current state, and the click
     * listener reads that tag to decide between add and remove.
     */
    private MaterialButton newFavoriteBtn;
    private TextView binSizeTextView;
    private ImageButton reportImg;
    private ImageView donateLinkImg;
    private ImageView srcLinkImg;
    private ImageView imageView3;
    private BottomAppBar bottomAppBar;
    private FloatingActionButton fabBtn;
    private MaterialButton installBtn;
    private MaterialButton downloadBtn;
    private Button searchAuthorBtn;
    private MaterialButton sharedBtn;
    private MaterialButton helpBtn;
    private MaterialButton pathTextView;
    private MaterialButton downloadFileBtn;
    /**
     * Ids of favorite faces, read from and written back whole to the preference key
     * FAVORITE_ID_LIST. A LinkedList accepts duplicates, so the button's tag is what keeps one id
     * from being added twice.
     */
    private LinkedList<String> favoriteIdList;
    private String TAG = "tag";
    private FrameLayout adContainerView;
    private boolean exists64Flag;
    private boolean exists209Flag;
    private SnowfallView snowView;
    private TextView count;
    /**
     * Firestore handle. The collection below holds one document per watch face id, and
     * incrementCount updates its "count" field.
     */
    private FirebaseFirestore db;
    private CollectionReference watchFacesCollection;
    /**
     * Loaded from the preference key WATCH_FACE in initData; nearly every method here reads it, so
     * it must be set before initView runs.
     */
    private WatchFace watchFace;

    /**
     * Extension of the preview file, ".gif" or ".png". checkGifOrPngUrl rewrites it each time it
     * picks a URL, and the image download callbacks use it to name the file.
     */
    private String replaceFormeteString = ".gif";
    /**
     * One dialog slot shared by the non-cancelable progress dialog (type 0) and the cancelable
     * download-done dialog (type 1). Both show paths first check isShowing, so at most one is
     * shown through this field.
     */
    private ActionHost alertDialog;
    private AdView adView;
    /**
     * Null until loadRewardedAds delivers an ad, and again after the ad is dismissed; the download
     * button checks it before showing.
     */
    private RewardedAd rewardedAd;
    private ContentResolver contentResolver;
    /**
     * Tree URI of the Android folder on primary storage. initData sets the fixed form, and
     * onActivityResult only replaces it with a grant of exactly that form, so the install button
     * can compare persisted grants against it.
     */
    private Uri permUri;
    /**
     * Set once a matching persisted grant is found; nothing shown here clears it, so it stays true
     * for the life of this activity.
     */
    private boolean safFlag = false;
    private TextView userScoreTextView;
    private MaterialButton getBonusScore;

    // Reload the rewarded ad after the previous one was closed
    public FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
            // A shown RewardedAd is spent, so the field is cleared first; until the reload
            // finishes, the download button finds null and shows the try-later toast.
            rewardedAd = null;
            loadRewardedAds();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Content view first, because every findViewById in initView depends on it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_face);


        // The Firestore instance is shared across the app; only the collection reference is kept
        // for incrementCount.
        db = FirebaseFirestore.getInstance();
        watchFacesCollection = db.collection("GTR2_WatchFaces");
        // Order matters: initData sets watchFace and favoriteIdList, initView reads both, and
        // fillAllOptions and showTutorial need the views that initView binds.
        initData();
        initView();
        fillAllOptions();
        showTutorial();


        // Preloaded now so an ad is usually ready by the time the user taps download.
        loadRewardedAds();
        // A GIF URL that is null or "" means there is no animation, so the static PNG is shown as
        // a bitmap; otherwise the GIF is decoded as animated. The disk cache is off, so each open
        // fetches the image again.
        if (watchFace.getGifUrl() == null || watchFace.getGifUrl().equals("")) {
            Glide.with(this)
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .load(watchFace.getPngUrl())
                    .into(imageView3);

        } else {
            Glide.with(this)
                    .asGif()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .load(watchFace.getGifUrl())
                    .into(imageView3);
        }
        // Shows the count from the stored WatchFace snapshot; incrementCount changes only
        // Firestore, so this number does not move after an install.
        count.setText(String.valueOf(watchFace.getCount()));

        // смена флага языка
        chooseLanguage(watchFace, langFlag);
    }

    // Download files, that user want to install in GTR2
    private void downloadWatchFace(){
        // The progress dialog is closed on every path below: after the image download succeeds, or
        // in either onError.
        showProgressDialog();
        // Two chained downloads: the bin first, then the preview image, requested only from inside
        // the bin's success callback, so a bin failure never fetches the image.
        DownloadRequest binRequest = new DownloadRequest(WatchFaceActivity.this);
        // With overwrite on, downloading the same face again replaces the earlier files instead of
        // failing or keeping both.
        binRequest.overwrite = true;
        binRequest.uri = watchFace.getBinUrl();
        // Both requests use the same per-id folder under Downloads, which is what lets the image
        // be renamed next to the bin by path.
        binRequest.folder = Environment.DIRECTORY_DOWNLOADS + "/GTR 2/" + watchFace.getId();
        // The download library retries a failed transfer up to four times before calling onError.
        binRequest.retryCount = 4;
        binRequest.download(new DownloadCallback<File>() {

            @Override
            public void onLoad(DownloadInfo downloadInfo, DownloadResult<File> downloadResult) {
                // The stored name can contain the encoded slash "GTR2%2F"; removing it gives a
                // plain name, for example ".../42/GTR2%2Fface.bin" becomes ".../42/face.bin".
                File downloadedfile = downloadResult.value;
                File file = new File(downloadedfile.toString().replace("GTR2%2F", ""));
                // Kept for the inner callback, which derives the image name from this path.
                String tmpBinPath = file.getPath();
                downloadedfile.renameTo(file);

                // Second request for the preview image, same folder and retry policy as the bin.
                DownloadRequest imageRequest = new DownloadRequest(WatchFaceActivity.this);
                imageRequest.overwrite = true;
                // Prefers the PNG URL and falls back to GIF; the call also sets
                // replaceFormeteString as a side effect.
                imageRequest.uri = checkGifOrPngUrl(watchFace);
                imageRequest.folder = Environment.DIRECTORY_DOWNLOADS + "/GTR 2/" + watchFace.getId();
                imageRequest.retryCount = 4;
                imageRequest.download(new DownloadCallback<File>() {
                    @Override
                    public void onLoad(DownloadInfo downloadInfo, DownloadResult<File> downloadResult) {
                        // The new name is the bin path with ".bin" swapped for
                        // replaceFormeteString, so the image sits next to the bin with the same
                        // stem. This relies on checkGifOrPngUrl having set the extension
                        // before this callback runs.
                        downloadResult.value.renameTo(new File(tmpBinPath.replace(".bin", replaceFormeteString)));
                        // Dismissing the progress dialog first leaves alertDialog not showing, so
                        // the check below builds the done dialog in the same slot.
                        closeProgressDialog();
                        // The counter goes up only when both files were downloaded.
                        incrementCount();
                        if (alertDialog == null || !alertDialog.isShowing()) {
                            alertDialog = new ActionHost(WatchFaceActivity.this, 1, getString(R.string.download_done), getString(R.string.download_notify), null, null, null, null, null, null, null, null, null, null, null, null, null);
                            alertDialog.setCancelable(true);
                            alertDialog.show();
                        }
                    }

                    @Override
                    public void onError(DownloadInfo downloadInfo, Throwable throwable) {
                        // The bin is already on disk at this point; only the preview failed, and
                        // no counter update or done dialog follows.
                        closeProgressDialog();
                        Toast.makeText(WatchFaceActivity.this, getText(R.string.error_label), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onError(DownloadInfo downloadInfo, Throwable throwable) {
                // Bin failure: the image request is never made.
                closeProgressDialog();
                Toast.makeText(WatchFaceActivity.this, getText(R.string.error_label), Toast.LENGTH_SHORT).show();
            }
        });
    }

    // Dialog with first setup instructions
    private void firstDialogReplace() {
        // LayoutDialog inflates the layout and exposes its child views in the views list; the loop
        // below wires each known view by id.
        final LayoutDialog dialog_install = new LayoutDialog(WatchFaceActivity.this, 1);
        dialog_install.setContentLayout(R.layout.first_setting_dilog);
        dialog_install.cancelable = true;
        // findViewById on the view itself returns that same view, so each branch just casts the
        // matched child.
        for (View view : dialog_install.views) {
            int id = view.getId();
            if (id == R.id.cancelBtn1) {
                Button cancelBtn = view.findViewById(R.id.cancelBtn1);
                cancelBtn.setOnClickListener(v -> dialog_install.dismiss());
            } else if (id == R.id.openMiFitBtn1) {
                Button openBtn = view.findViewById(R.id.openMiFitBtn1);
                // "MI_FIT" is also the default when SELECT_APPLICATION was never saved, so that
                // branch covers first-time users.
                if (PrefsManager.getInstance().getString("SELECT_APPLICATION", "MI_FIT").equals("MI_FIT")) {
                    openBtn.setText(R.string.open_mifit);
                    openBtn.setOnClickListener(v -> {
                        PackageManager pm = getPackageManager();
                        try {
                            // getLaunchIntentForPackage gives null when the package is absent or
                            // has no launcher activity; null is turned into NameNotFoundException
                            // so both cases share the store fallback.
                            Intent intent = pm.getLaunchIntentForPackage("com.xiaomi.hm.health");
                            if (intent == null) {
                                throw new PackageManager.NameNotFoundException();
                            }
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            startActivity(intent);
                        } catch (PackageManager.NameNotFoundException e) {
                            Toast.makeText(WatchFaceActivity.this, getString(R.string.mifit_is_not_installed), Toast.LENGTH_SHORT).show();
                            // The market: scheme opens an installed store app; with no handler for
                            // it, ActivityNotFoundException falls back to the web store page.
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.xiaomi.hm.health")));
                            } catch (ActivityNotFoundException e1) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.xiaomi.hm.health")));
                            }
                        }
                        // Runs after either branch, so the dialog closes whether the app opened or
                        // the store did.
                        dialog_install.dismiss();
                    });
                } else {
                    openBtn.setText(R.string.open_amazfit);
                    openBtn.setOnClickListener(v -> {
                        PackageManager pm = getPackageManager();
                        try {
                            // Same launch-or-store logic for the other companion app package.
                            Intent intent = pm.getLaunchIntentForPackage("com.huami.watch.hmwatchmanager");
                            if (intent == null) {
                                throw new PackageManager.NameNotFoundException();
                            }
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            startActivity(intent);
                        } catch (PackageManager.NameNotFoundException e1) {
                            Log.d(TAG, "onClick: " + e1.getMessage());
                            Toast.makeText(WatchFaceActivity.this, getString(R.string.amazfit_is_not_installed), Toast.LENGTH_SHORT).show();
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.huami.watch.hmwatchmanager")));
                            } catch (ActivityNotFoundException e2) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.huami.watch.hmwatchmanager")));
                            }
                        }
                        dialog_install.dismiss();
                    });
                }
            } else if (id == R.id.tradurTextView) {
                // This comparison works as a locale check, because R.string.russian gives this
                // literal only in the resource set it is written for; there the translate view is
                // hidden.
                TradurTextView tradurTextView = view.findViewById(R.id.tradurTextView);
                if (getString(R.string.russian).equals("Русский")){
                    tradurTextView.setVisibility(View.GONE);
                }
            }
        }
        dialog_install.show();
    }

    // Increment counter set install + 1
    private void incrementCount() {
        // FieldValue.increment is applied on the server, so taps from many devices add up without
        // reading the old value first.
        Log.d(TAG, "incrementCount: ");
        FieldValue watchFaceCountDocument = FieldValue.increment(1);
        // update fails on a missing document, and no listener is attached, so a failure here does
        // not reach the user.
        watchFacesCollection.document(watchFace.getId()).update(
                "count", watchFaceCountDocument
        );
    }


    // Initialisation all view objects
    private void initView() {
        // The bottom bar serves as the action bar, so menu items and the fab anchor to it.
        bottomAppBar = findViewById(R.id.bottom_app_bar);
        setSupportActionBar(bottomAppBar);

        imageView3 = findViewById(R.id.imageView3);
        count = findViewById(R.id.count);
        langFlag = findViewById(R.id.langFlag);
        // The fab, install and download buttons all route to this activity's onClick, which
        // switches on view id.
        fabBtn = findViewById(R.id.fabBtn);
        fabBtn.setOnClickListener(this);

        installBtn = findViewById(R.id.installBtn);
        installBtn.setOnClickListener(this);


        downloadBtn = findViewById(R.id.downloadBtn);
        downloadBtn.setOnClickListener(this);

        batteryChip = findViewById(R.id.batteryChip);
        weatherChip = findViewById(R.id.weatherChip);
        // The layout id is spelled coloriesChip; the field name differs.
        caloriesChip = findViewById(R.id.coloriesChip);
        pulseChip = findViewById(R.id.pulseChip);
        stepsChip = findViewById(R.id.stepsChip);
        distanceChip = findViewById(R.id.distanceChip);
        dayOfWeekChip = findViewById(R.id.dayOfWeekChip);
        dateChip = findViewById(R.id.dateChip);
        secondsChip = findViewById(R.id.secondsChip);
        blackChip = findViewById(R.id.blackChip);
        whiteChip = findViewById(R.id.whiteChip);
        otherChip = findViewById(R.id.otherChip);
        digitalChip = findViewById(R.id.digitalChip);
        analogChip = findViewById(R.id.analogChip);
        hour12hChip = findViewById(R.id.hour12hChip);
        hour24hChip = findViewById(R.id.hour24hChip);

        adContainerView = findViewById(R.id.adContainerView);
        // The AdView is always created and attached, even for paying users, so onPause, onResume
        // and onDestroy can call it without a null check.
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
        adContainerView.addView(adView);
        // Ads are requested only while PAY_STATUS is false; the container becomes visible only
        // once an ad actually loads.
        if (!PrefsManager.getInstance().getBoolean("PAY_STATUS",false)) {
            AdRequest.Builder builder = new AdRequest.Builder();
            AdRequest adRequest = builder.build();
            // An adaptive banner needs its size set before loadAd.
            AdSize adSize = getAdSize();
            adView.setAdSize(adSize);
            adView.loadAd(adRequest);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    adContainerView.setVisibility(View.VISIBLE);
                }
            });
        }


        searchAuthorBtn = findViewById(R.id.searchAuthorBtn);
        // A null author shows as empty text; tapping then saves "" as the author to search.
        if (watchFace.getAuthor() != null) {
            searchAuthorBtn.setText(watchFace.getAuthor());
        } else {
            searchAuthorBtn.setText("");
        }
        searchAuthorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The author is passed through the preference key AUTHOR_NAME rather than an
                // intent extra.
                PrefsManager.getInstance().saveString("AUTHOR_NAME",searchAuthorBtn.getText().toString());
                Intent myIntent = new Intent(WatchFaceActivity.this, SearchAuthorActivity.class);
                WatchFaceActivity.this.startActivity(myIntent);
                // This screen is finished, so back from the search does not return here.
                finish();
            }
        });

        sharedBtn = findViewById(R.id.sharedBtn);
        helpBtn = findViewById(R.id.helpBtn);
        sharedBtn.setOnClickListener(this);
        helpBtn.setOnClickListener(this);

        newFavoriteBtn = findViewById(R.id.newFavoriteBtn);
        // contains compares by String equals, so the saved id strings must match getId exactly;
        // favoriteIdList must be non-null here.
        if (favoriteIdList.contains(watchFace.getId())) {
            newFavoriteBtn.setTag("IS_FAVORITE");
            newFavoriteBtn.setIcon(getResources().getDrawable(R.drawable.ic_favorite_24dp));
        } else {
            newFavoriteBtn.setTag("NOT_FAVORITE");
            newFavoriteBtn.setIcon(getResources().getDrawable(R.drawable.ic_not_favorite_24dp));
        }
        newFavoriteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag decides the action and is flipped together with the icon, keeping tag,
                // icon and list in step for the next tap.
                if (v.getTag().equals("NOT_FAVORITE")) {
                    favoriteIdList.add(watchFace.getId());
                    v.setTag("IS_FAVORITE");
                    ((MaterialButton)v).setIcon(getResources().getDrawable(R.drawable.ic_favorite_24dp));
                    Toast.makeText(WatchFaceActivity.this, R.string.add_favorite, Toast.LENGTH_SHORT).show();
                } else {
                    favoriteIdList.remove(watchFace.getId());
                    v.setTag("NOT_FAVORITE");
                    ((MaterialButton)v).setIcon(getResources().getDrawable(R.drawable.ic_not_favorite_24dp));
                }
                // The whole list is written back after each toggle, so the stored list always
                // matches memory.
                PrefsManager.getInstance().saveObject("FAVORITE_ID_LIST", favoriteIdList);
            }
        });

        binSizeTextView = findViewById(R.id.binSizeTextView);
        srcLinkImg = findViewById(R.id.srcLinkImg);
        donateLinkImg = findViewById(R.id.donateLinkImg);

        srcLinkImg.setOnClickListener(WatchFaceActivity.this);
        donateLinkImg.setOnClickListener(WatchFaceActivity.this);

        // The source logo appears only when both flags and the link are non-null. If both flags
        // are true, the second logo wins because it is set last.
        if (watchFace.getPdaFlag() != null && watchFace.getAwFlag() != null && watchFace.getSrcLink() != null) {
            if (watchFace.getPdaFlag()) {
                srcLinkImg.setImageResource(R.drawable.pda_logo);
                srcLinkImg.setVisibility(View.VISIBLE);
            }
            if (watchFace.getAwFlag()) {
                srcLinkImg.setImageResource(R.drawable.aw_logo);
                srcLinkImg.setVisibility(View.VISIBLE);
            }
        }

        reportImg = findViewById(R.id.reportImg);
        // Report, source and donate taps all go through onClick as well.
        reportImg.setOnClickListener(this);
        snowView = findViewById(R.id.snowView);
        // Snowfall is on by default; only a stored false hides it.
        if (PrefsManager.getInstance().getBoolean("SNOW", true)) {
            snowView.setVisibility(View.VISIBLE);
        } else {
            snowView.setVisibility(View.GONE);
        }
    }

    // Installing Watch face in android 11
    private void installAndroid11WatchFace() {
        // Every target path is built inside the granted tree: the tree document id plus
        // "/data/<package>/files/watch_skin_local/" plus 64 or 209, then a fixed folder and a bin
        // of the same fixed name. The same bin is written under both 64 and 209.
        showProgressDialog();
        // buildDocumentUriUsingTree joins the tree's document id with a relative path; for the
        // primary Android tree the id "primary:Android" plus "/data/..." gives
        // "primary:Android/data/...".
        final Uri contentUri64 = DocumentsContract.buildDocumentUriUsingTree(permUri, DocumentsContract.getTreeDocumentId(permUri) + "/data/com.huami.watch.hmwatchmanager/files/watch_skin_local/64/d7ed4896529a1c1fb9acc8e4f4c0f5c4/d7ed4896529a1c1fb9acc8e4f4c0f5c4.bin");
        final Uri contentUri209 = DocumentsContract.buildDocumentUriUsingTree(permUri, DocumentsContract.getTreeDocumentId(permUri) + "/data/com.huami.watch.hmwatchmanager/files/watch_skin_local/209/d7ed4896529a1c1fb9acc8e4f4c0f5c4/d7ed4896529a1c1fb9acc8e4f4c0f5c4.bin");

        final Uri dataUri = DocumentsContract.buildDocumentUriUsingTree(permUri, DocumentsContract.getTreeDocumentId(permUri) + "/data/com.huami.watch.hmwatchmanager");
        // fromSingleUri is used only to test existence; creating children needs a fromTreeUri
        // handle on the parent, as the next lines show.
        final DocumentFile filesDirectory = DocumentFile.fromSingleUri(this, DocumentsContract.buildDocumentUriUsingTree(permUri, DocumentsContract.getTreeDocumentId(permUri) + "/data/com.huami.watch.hmwatchmanager/files"));
        // createDirectory makes one level, so the folder chain is built step by step, each level
        // only if it is absent, and repeat installs reuse what exists.
        if (!filesDirectory.exists()) {
            final DocumentFile filesfile = DocumentFile.fromTreeUri(this, dataUri);
            filesfile.createDirectory("files");
        }
        // Each step has its own try block: a failure toasts and closes the progress dialog, but
        // the steps after it still run.
        try {
            final Uri filesUri = DocumentsContract.buildDocumentUriUsingTree(permUri, DocumentsContract.getTreeDocumentId(permUri) + "/data/com.huami.watch.hmwatchmanager/files");
            final DocumentFile watch_skin_local = DocumentFile.fromSingleUri(this, DocumentsContract.buildDocumentUriUsingTree(permUri, DocumentsContract.getTreeDocumentId(permUri) + "/data/com.huami.watch.hmwatchmanager/files/watch_skin_local"));
            if (!watch_skin_local.exists()) {
                final DocumentFile skinfile = DocumentFile.fromTreeUri(this, filesUri);
                skinfile.createDirectory("watch_skin_local");
            }
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
            closeProgressDialog();
        }
        try {
            final Uri skinUri = DocumentsContract.buildDocumentUriUsingTree(permUri, DocumentsContract.getTreeDocumentId(permUri) + "/data/com.huami.watch.hmwatchmanager/files/watch_skin_local");
            // The 64 size folder, created beside 209 under watch_skin_local.
            final DocumentFile skin64 = DocumentFile.fromSingleUri(this, DocumentsContract.buildDocumentUriUsingTree(permUri, DocumentsContract.getTreeDocumentId(permUri) + "/data/com.huami.watch.hmwatchmanager/files/watch_skin_local/64"));
            if (!skin64.exists()) {
                final DocumentFile skinfile = DocumentFile.fromTreeUri(this, skinUri);
                skinfile.createDirectory("64");
            }
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
            closeProgressDialog();
        }
        try {
            final Uri skinUri = DocumentsContract.buildDocumentUriUsingTree(permUri, DocumentsContract.getTreeDocumentId(permUri) + "/data/com.huami.watch.hmwatchmanager/files/watch_skin_local");
            // The 209 size folder, same pattern as 64.
            final DocumentFile skin209 = DocumentFile.fromSingleUri(this, DocumentsContract.buildDocumentUriUsingTree(permUri, DocumentsContract.getTreeDocumentId(permUri) + "/data/com.huami.watch.hmwatchmanager/files/watch_skin_local/209"));
            if (!skin209.exists()) {
                final DocumentFile skinfile = DocumentFile.fromTreeUri(this, skinUri);
                skinfile.createDirectory("209");
            }
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
            closeProgressDialog();
        }
        try {
            // The fixed id folder under 64; the bin and preview below go inside it.
            final Uri skinUri = DocumentsContract.buildDocumentUriUsingTree(permUri, DocumentsContract.getTreeDocumentId(permUri) + "/data/com.huami.watch.hmwatchmanager/files/watch_skin_local/64");
            final DocumentFile skinById = DocumentFile.fromSingleUri(this, DocumentsContract.buildDocumentUriUsingTree(permUri, DocumentsContract.getTreeDocumentId(permUri) + "/data/com.huami.watch.hmwatchmanager/files/watch_skin_local/64/d7ed4896529a1c1fb9acc8e4f4c0f5c4"));
            if (!skinById.exists()) {
                final DocumentFile skinfile = DocumentFile.fromTreeUri(this, skinUri);
                skinfile.createDirectory("d7ed4896529a1c1fb9acc8e4f4c0f5c4");
            }
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
            closeProgressDialog();
        }
        try {
            // The same fixed id folder, under 209.
            final Uri skinUri = DocumentsContract.buildDocumentUriUsingTree(permUri, DocumentsContract.getTreeDocumentId(permUri) + "/data/com.huami.watch.hmwatchmanager/files/watch_skin_local/209");
            final DocumentFile skinById209 = DocumentFile.fromSingleUri(this, DocumentsContract.buildDocumentUriUsingTree(permUri, DocumentsContract.getTreeDocumentId(permUri) + "/data/com.huami.watch.hmwatchmanager/files/watch_skin_local/209/d7ed4896529a1c1fb9acc8e4f4c0f5c4"));
            if (!skinById209.exists()) {
                final DocumentFile skinfile = DocumentFile.fromTreeUri(this, skinUri);
                skinfile.createDirectory("d7ed4896529a1c1fb9acc8e4f4c0f5c4");
            }
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
            closeProgressDialog();
        }
        // Empty bin files are created here so contentUri64 and contentUri209 point to real documents
        // when the download callback writes to them.
        try {
            final DocumentFile filesDocumentFile = DocumentFile.fromTreeUri(this, DocumentsContract.buildDocumentUriUsingTree(permUri, DocumentsContract.getTreeDocumentId(permUri) + "/data/com.huami.watch.hmwatchmanager/files/watch_skin_local/64/d7ed4896529a1c1fb9acc8e4f4c0f5c4"));
            final DocumentFile binFile64 = DocumentFile.fromSingleUri(this, DocumentsContract.buildDocumentUriUsingTree(permUri, DocumentsContract.getTreeDocumentId(permUri) + "/data/com.huami.watch.hmwatchmanager/files/watch_skin_local/64/d7ed4896529a1c1fb9acc8e4f4c0f5c4/d7ed4896529a1c1fb9acc8e4f4c0f5c4.bin"));
            if (!binFile64.exists()) {
                // The MIME type and display name create the bin document that the download
                // callback later truncates and fills.
                filesDocumentFile.createFile("*/bin", "d7ed4896529a1c1fb9acc8e4f4c0f5c4.bin");
            }
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
            closeProgressDialog();
        }
        try {
            final DocumentFile filesDocumentFile209 = DocumentFile.fromTreeUri(this, DocumentsContract.buildDocumentUriUsingTree(permUri, DocumentsContract.getTreeDocumentId(permUri) + "/data/com.huami.watch.hmwatchmanager/files/watch_skin_local/209/d7ed4896529a1c1fb9acc8e4f4c0f5c4"));
            final DocumentFile binFile209 = DocumentFile.fromSingleUri(this, DocumentsContract.buildDocumentUriUsingTree(permUri, DocumentsContract.getTreeDocumentId(permUri) + "/data/com.huami.watch.hmwatchmanager/files/watch_skin_local/209/d7ed4896529a1c1fb9acc8e4f4c0f5c4/d7ed4896529a1c1fb9acc8e4f4c0f5c4.bin"));
            if (!binFile209.exists()) {
                filesDocumentFile209.createFile("*/bin", "d7ed4896529a1c1fb9acc8e4f4c0f5c4.bin");
            }
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
            closeProgressDialog();
        }


        // Png for the 64 folder
        try {
            // The preview PNG is copied from a raw resource into each id folder once; an existing
            // PNG is left untouched.
            final DocumentFile defaultAvatar64File = DocumentFile.fromTreeUri(this, DocumentsContract.buildDocumentUriUsingTree(permUri, DocumentsContract.getTreeDocumentId(permUri) + "/data/com.huami.watch.hmwatchmanager/files/watch_skin_local/64/d7ed4896529a1c1fb9acc8e4f4c0f5c4"));
            final Uri defaultAvatarUri = DocumentsContract.buildDocumentUriUsingTree(permUri, DocumentsContract.getTreeDocumentId(permUri) + "/data/com.huami.watch.hmwatchmanager/files/watch_skin_local/64/d7ed4896529a1c1fb9acc8e4f4c0f5c4/e44fea3bec53bcea3b7513ccef5857ac1608204001888.png");
            final DocumentFile avatarPng64 = DocumentFile.fromSingleUri(this, defaultAvatarUri);
            if (!avatarPng64.exists()) {
                defaultAvatar64File.createFile("*/png", "e44fea3bec53bcea3b7513ccef5857ac1608204001888.png");
                InputStream inputStream = null;
                OutputStream outputStream64 = null;
                try {
                    // getIdentifier looks the raw resource up by name at run time and returns 0
                    // when none exists; openRawResource(0) then throws a runtime exception, which
                    // the outer catch handles.
                    inputStream = getResources().openRawResource(getResources().getIdentifier("e44fea3bec53bcea3b7513ccef5857ac1608204001888",
                            "raw", getPackageName()));

                    // Mode "rwt" opens for read and write and truncates, so shorter content never
                    // leaves old trailing bytes.
                    outputStream64 = getContentResolver().openOutputStream(defaultAvatarUri, "rwt");
                    outputStream64.write(IOUtils.toByteArray(inputStream));
                    outputStream64.close();

                } catch (IOException e) {
                    Toast.makeText(this, getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
                    closeProgressDialog();
                } finally {
                    // closeQuietly skips nulls and ignores close errors, so it is harmless after
                    // the explicit close above or after a failed open.
                    IOUtils.closeQuietly(inputStream, outputStream64);
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
            closeProgressDialog();
        }

        // Png for the 209 folder
        try {
            // Same PNG step for the 209 id folder.
            final DocumentFile defaultAvatar209File = DocumentFile.fromTreeUri(this, DocumentsContract.buildDocumentUriUsingTree(permUri, DocumentsContract.getTreeDocumentId(permUri) + "/data/com.huami.watch.hmwatchmanager/files/watch_skin_local/209/d7ed4896529a1c1fb9acc8e4f4c0f5c4"));
            final Uri defaultAvatarUri209 = DocumentsContract.buildDocumentUriUsingTree(permUri, DocumentsContract.getTreeDocumentId(permUri) + "/data/com.huami.watch.hmwatchmanager/files/watch_skin_local/209/d7ed4896529a1c1fb9acc8e4f4c0f5c4/e44fea3bec53bcea3b7513ccef5857ac1608204001888.png");
            final DocumentFile avatarPng209 = DocumentFile.fromSingleUri(this, defaultAvatarUri209);
            if (!avatarPng209.exists()) {
                defaultAvatar209File.createFile("*/png", "e44fea3bec53bcea3b7513ccef5857ac1608204001888.png");
                InputStream inputStream = null;
                OutputStream outputStream209 = null;
                try {
                    inputStream = getResources().openRawResource(getResources().getIdentifier("e44fea3bec53bcea3b7513ccef5857ac1608204001888",
                            "raw", getPackageName()));

                    outputStream209 = getContentResolver().openOutputStream(defaultAvatarUri209, "rwt");
                    outputStream209.write(IOUtils.toByteArray(inputStream));
                    outputStream209.close();

                } catch (IOException e) {
                    Toast.makeText(this, getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
                    closeProgressDialog();
                } finally {
                    IOUtils.closeQuietly(inputStream, outputStream209);
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
            closeProgressDialog();
        }
        // Unlike the other requests, no folder or retryCount is set, so the library's defaults
        // apply.
        DownloadRequest binRequest = new DownloadRequest(WatchFaceActivity.this);
        binRequest.overwrite = true;
        binRequest.uri = watchFace.getBinUrl();
        binRequest.download(new DownloadCallback<File>() {
            @Override
            public void onLoad(DownloadInfo downloadInfo, DownloadResult<File> downloadResult) {
                File downloadedfile = downloadResult.value;
                // The whole downloaded bin is read into memory and written to each SAF target in
                // turn.
                try (RandomAccessFile raf = new RandomAccessFile(downloadedfile, "rw")) {
                    byte[] bytes = new byte[(int) raf.length()];

                    // read bytes from random access file into byte array
                    raf.readFully(bytes);
                    OutputStream outputStream64;
                    try {

                        // Truncates and fills the placeholder bin created earlier under 64.
                        outputStream64 = getContentResolver().openOutputStream(contentUri64, "rwt");
                        outputStream64.write(bytes);
                        outputStream64.close();

                    } catch (IOException e) {
                        Toast.makeText(WatchFaceActivity.this, getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
                        closeProgressDialog();
                        return;
                    }
                } catch (IOException e) {
                    Toast.makeText(WatchFaceActivity.this, getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
                    closeProgressDialog();
                    return;
                }
                // The file is opened again for the 209 copy.
                try (RandomAccessFile raf = new RandomAccessFile(downloadedfile, "rw")) {
                    byte[] bytes = new byte[(int) raf.length()];

                    // read bytes from random access file into byte array
                    raf.readFully(bytes);
                    OutputStream outputStream209;
                    try {

                        // Same truncating write for the 209 placeholder.
                        outputStream209 = getContentResolver().openOutputStream(contentUri209, "rwt");
                        outputStream209.write(bytes);
                        outputStream209.close();

                    } catch (IOException e) {
                        Toast.makeText(WatchFaceActivity.this, getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
                        closeProgressDialog();
                        return;
                    }
                } catch (IOException e) {
                    Toast.makeText(WatchFaceActivity.this, getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
                    closeProgressDialog();
                    return;
                }
                // Reached only when both writes above succeeded; a failed one toasts and returns.
                closeProgressDialog();
                incrementCount();
                // The replace-style instructions dialog, since the face went into the fixed slot
                // rather than a folder of its own.
                openDialogReplace();
            }

            @Override
            public void onError(DownloadInfo downloadInfo, Throwable throwable) {
                // A download failure ends here; the folders and placeholder files made above stay
                // in place.
                closeProgressDialog();
                Toast.makeText(WatchFaceActivity.this, getText(R.string.error_label), Toast.LENGTH_SHORT).show();
            }
        });

    }

    // Installing watch face in Mi Band/Amazfit devices
    private void installWatchFace() {
        // Files are written with plain File paths under external storage; onClick reaches this
        // only below Android 11.
        showProgressDialog();
        final String pathToLocal;
        // The SELECT_APPLICATION preference chooses which companion app's watch_skin_local folder
        // receives the files.
        if (PrefsManager.getInstance().getString("SELECT_APPLICATION", "MI_FIT").equals("MI_FIT")) {
            pathToLocal = "/Android/data/com.xiaomi.hm.health/files/watch_skin_local/";
        } else {
            pathToLocal = "/Android/data/com.huami.watch.hmwatchmanager/files/watch_skin_local/";
        }

        DownloadRequest binRequest = new DownloadRequest(WatchFaceActivity.this);
        binRequest.overwrite = true;
        binRequest.uri = watchFace.getBinUrl();
        // One folder per face, for example ".../watch_skin_local/" + "42" gives
        // ".../watch_skin_local/42".
        binRequest.folder = pathToLocal + watchFace.getId();
        binRequest.retryCount = 4;
        // This copy is the one the anonymous callbacks capture.
        final String finalPathToLocal = pathToLocal;
        binRequest.download(new DownloadCallback<File>() {

            @Override
            public void onLoad(DownloadInfo downloadInfo, DownloadResult<File> downloadResult) {
                File downloadedfile = downloadResult.value;
                // Same "GTR2%2F" stripping as in downloadWatchFace.
                File file = new File(downloadedfile.toString().replace("GTR2%2F", ""));
                String tmpBinPath = file.getPath();
                downloadedfile.renameTo(file);

                DownloadRequest imageRequest = new DownloadRequest(WatchFaceActivity.this);
                imageRequest.overwrite = true;
                // Also sets replaceFormeteString, which the inner callback reads when naming the
                // image.
                imageRequest.uri = checkGifOrPngUrl(watchFace);
                imageRequest.folder = finalPathToLocal + watchFace.getId();
                imageRequest.retryCount = 4;
                imageRequest.download(new DownloadCallback<File>() {
                    @Override
                    public void onLoad(DownloadInfo downloadInfo, DownloadResult<File> downloadResult) {

                        File downloadedfile = downloadResult.value;
                        // The image takes the bin's name with the extension swapped, for example
                        // ".../42/face.bin" becomes ".../42/face.png" when a PNG URL exists.
                        // replace swaps every ".bin" in the path, including any in folder names.
                        File file = new File(tmpBinPath.replace(".bin", replaceFormeteString));
                        downloadedfile.renameTo(file);

                        // The infos resource is opened by name; the try block below owns and
                        // closes it.
                        InputStream inputStream = getResources().openRawResource(getResources().getIdentifier("infos",
                                "raw", getPackageName()));

                        // The image file's name is replaced with "infos.xml", putting the XML in
                        // the same folder, for example ".../42/face.png" becomes
                        // ".../42/infos.xml".
                        File f = new File(tmpBinPath.replace(".bin", replaceFormeteString).replace(file.getName(), "infos.xml"));
                        // A failed copy toasts and ends the install; the counter and install dialog
                        // below run only after it succeeded.
                        try (InputStream infos = inputStream; OutputStream outputStream = new FileOutputStream(f)) {
                            // IOUtils.copy streams in buffered chunks and closes neither stream;
                            // the try-with-resources does that.
                            IOUtils.copy(infos, outputStream);
                        } catch (IOException ex) {
                            closeProgressDialog();
                            Toast.makeText(WatchFaceActivity.this, getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        closeProgressDialog();
                        incrementCount();
                        // The new-face instructions dialog, unlike the replace paths, which show
                        // openDialogReplace.
                        openDialogNew();
                    }

                    @Override
                    public void onError(DownloadInfo downloadInfo, Throwable throwable) {
                        closeProgressDialog();
                        // Image failure: the renamed bin stays on disk without its preview or
                        // infos.xml.
                        Toast.makeText(WatchFaceActivity.this, R.string.error_label, Toast.LENGTH_SHORT).show();
                    }
                });


            }


            @Override
            public void onError(DownloadInfo downloadInfo, Throwable throwable) {
                closeProgressDialog();
                Toast.makeText(WatchFaceActivity.this, R.string.error_label, Toast.LENGTH_SHORT).show();

            }

        });
    }

    // Same files as installWatchFace, without progress and install dialogs
    private void installWatchFaceBackground() {
        // The target folder is chosen the same way as in installWatchFace.
        final String pathToLocal;
        if (PrefsManager.getInstance().getString("SELECT_APPLICATION", "MI_FIT").equals("MI_FIT")) {
            pathToLocal = "/Android/data/com.xiaomi.hm.health/files/watch_skin_local/";
        } else {
            pathToLocal = "/Android/data/com.huami.watch.hmwatchmanager/files/watch_skin_local/";
        }

        DownloadRequest binRequest = new DownloadRequest(WatchFaceActivity.this);
        binRequest.overwrite = true;
        binRequest.uri = watchFace.getBinUrl();
        // Per-id folder, as in installWatchFace, so both methods produce the same layout.
        binRequest.folder = pathToLocal + watchFace.getId();
        binRequest.retryCount = 4;
        final String finalPathToLocal = pathToLocal;
        binRequest.download(new DownloadCallback<File>() {

            @Override
            public void onLoad(DownloadInfo downloadInfo, DownloadResult<File> downloadResult) {

                File downloadedfile = downloadResult.value;
                File file = new File(downloadedfile.toString().replace("GTR2%2F", ""));
                String tmpBinPath = file.getPath();
                downloadedfile.renameTo(file);

                DownloadRequest imageRequest = new DownloadRequest(WatchFaceActivity.this);
                imageRequest.overwrite = true;
                // Sets replaceFormeteString before the inner callback reads it.
                imageRequest.uri = checkGifOrPngUrl(watchFace);
                imageRequest.folder = finalPathToLocal + watchFace.getId();
                imageRequest.retryCount = 4;
                imageRequest.download(new DownloadCallback<File>() {
                    @Override
                    public void onLoad(DownloadInfo downloadInfo, DownloadResult<File> downloadResult) {

                        File downloadedfile = downloadResult.value;
                        // Same extension swap as in installWatchFace.
                        File file = new File(tmpBinPath.replace(".bin", replaceFormeteString));
                        downloadedfile.renameTo(file);
                        InputStream inputStream = getResources().openRawResource(getResources().getIdentifier("infos",
                                "raw", getPackageName()));

                        File f = new File(tmpBinPath.replace(".bin", replaceFormeteString).replace(file.getName(), "infos.xml"));
                        // A failed copy is dropped without a toast; no counter update or dialog
                        // follows on any path of this method.
                        try (InputStream infos = inputStream; OutputStream outputStream = new FileOutputStream(f)) {
                            IOUtils.copy(infos, outputStream);
                        } catch (IOException ex) {
                        }
                    }

                    @Override
                    public void onError(DownloadInfo downloadInfo, Throwable throwable) {
                        // Only a toast, since no progress dialog was opened here.
                        Toast.makeText(WatchFaceActivity.this, R.string.error_label, Toast.LENGTH_SHORT).show();
                    }
                });


            }


            @Override
            public void onError(DownloadInfo downloadInfo, Throwable throwable) {
                // closeProgressDialog dismisses only a showing dialog, so this call does nothing
                // when none is open.
                closeProgressDialog();
                Toast.makeText(WatchFaceActivity.this, R.string.error_label, Toast.LENGTH_SHORT).show();

            }

        });
    }

    private void installWatchFaceReplaceBackground() {
        // Downloads the bin into one fixed folder and copies it into four more fixed folders, each
        // file named after its folder as "<folder>/<folder>.bin"; no dialog is shown and the
        // counter is not touched.
        final String pathToLocal1;

        if (PrefsManager.getInstance().getString("SELECT_APPLICATION", "MI_FIT").equals("MI_FIT")) {
            pathToLocal1 = "/Android/data/com.xiaomi.hm.health/files/watch_skin_local/";
        } else {
            pathToLocal1 = "/Android/data/com.huami.watch.hmwatchmanager/files/watch_skin_local/";
        }

        // Same download settings as the other requests, but the folder name is fixed rather than
        // the face id.
        DownloadRequest binRequest = new DownloadRequest(WatchFaceActivity.this);
        binRequest.overwrite = true;
        binRequest.uri = watchFace.getBinUrl();
        binRequest.folder = pathToLocal1 + "aVHlV5MoVT63QtaH7VyxG4yQzE8kzFvht86D99uC";
        binRequest.retryCount = 4;
        binRequest.download(new DownloadCallback<File>() {

            @Override
            public void onLoad(DownloadInfo downloadInfo, DownloadResult<File> downloadResult) {
                File downloadedfile = downloadResult.value;
                String s = downloadedfile.toString();
                // Same stem swap as in installWatchFaceReplace: ".../X/abc.bin" becomes
                // ".../X/X.bin", where X is the fixed folder name of binRequest.folder.
                File f = new File(s.replace(downloadedfile.getName().replace(".bin", ""), "aVHlV5MoVT63QtaH7VyxG4yQzE8kzFvht86D99uC"));
                downloadedfile.renameTo(f);
                // Each target is the external storage root plus the app folder plus a fixed folder
                // and its same-named bin.
                File fileWatchFace64 = new File(Environment.getExternalStorageDirectory().toString()
                        + pathToLocal1 + "YpI8zaGa6MdZ4O5BM18MzXs3eQR3LF6XDA4OlNsK/YpI8zaGa6MdZ4O5BM18MzXs3eQR3LF6XDA4OlNsK.bin");
                File fileWatchFace64_1 = new File(Environment.getExternalStorageDirectory().toString()
                        + pathToLocal1 + "9R2VP5XsvyRRljgmYTwpj6dOZvkA7Wp4kwKOEGbA/9R2VP5XsvyRRljgmYTwpj6dOZvkA7Wp4kwKOEGbA.bin");
                File fileWatchFace64_2 = new File(Environment.getExternalStorageDirectory().toString()
                        + pathToLocal1 + "37tz9D5raKBdcrc8dvfBci8BUzwySKbLzqLUKd3F/37tz9D5raKBdcrc8dvfBci8BUzwySKbLzqLUKd3F.bin");
                File fileWatchFace64_3 = new File(Environment.getExternalStorageDirectory().toString()
                        + pathToLocal1 + "VcgZbBCEv30oHPUZSUxGI6X6Nc4wLErzd52vbJ3j/VcgZbBCEv30oHPUZSUxGI6X6Nc4wLErzd52vbJ3j.bin");
                // FileUtils.copyFile creates missing parent folders; the first failing copy stops
                // the rest, and the error is only printed.
                try {
                    FileUtils.copyFile(f, fileWatchFace64);
                    FileUtils.copyFile(f, fileWatchFace64_1);
                    FileUtils.copyFile(f, fileWatchFace64_2);
                    FileUtils.copyFile(f, fileWatchFace64_3);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(DownloadInfo downloadInfo, Throwable throwable) {
                Log.d(TAG, "onError: " + throwable.getMessage());
                Toast.makeText(WatchFaceActivity.this, R.string.error_label, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // replace watchface in device, download watchface with ID watchface: d7ed4896529a1c1fb9acc8e4f4c0f5c4
    private void installWatchFaceReplace() {
        // Overwrites the single fixed-id slot instead of adding a folder for this face, so the
        // companion app sees a changed existing face.
        showProgressDialog();
        final String pathToLocal1;
        final String pathToLocal2;
        // For the other application the bin is downloaded under 64 and copied to the same fixed-id
        // path under 209; the "MI_FIT" branch gives an empty prefix for the copy.
        if (PrefsManager.getInstance().getString("SELECT_APPLICATION", "MI_FIT").equals("MI_FIT")) {
            pathToLocal1 = "";
            pathToLocal2 = "/Android/data/com.xiaomi.hm.health/files/watch_skin_local/";
        } else {
            pathToLocal2 = "/Android/data/com.huami.watch.hmwatchmanager/files/watch_skin_local/64/";
            pathToLocal1 = "/Android/data/com.huami.watch.hmwatchmanager/files/watch_skin_local/209/";
        }

        DownloadRequest binRequest = new DownloadRequest(WatchFaceActivity.this);
        binRequest.overwrite = true;
        binRequest.uri = watchFace.getBinUrl();
        binRequest.folder = pathToLocal2 + "d7ed4896529a1c1fb9acc8e4f4c0f5c4";
        binRequest.retryCount = 4;
        binRequest.download(new DownloadCallback<File>() {

            @Override
            public void onLoad(DownloadInfo downloadInfo, DownloadResult<File> downloadResult) {
                File downloadedfile = downloadResult.value;
                Log.d(TAG, "onLoad: ");
                String s = downloadedfile.toString();
                // Stem swap: for a bin "face.bin" in the fixed-id folder, the stem "face" is
                // replaced by the fixed id, giving ".../<id>/<id>.bin". String.replace changes
                // every occurrence of the stem in the full path.
                File f = new File(s.replace(downloadedfile.getName().replace(".bin", ""), "d7ed4896529a1c1fb9acc8e4f4c0f5c4"));
                downloadedfile.renameTo(f);
                File fileWatchFace209 = new File(Environment.getExternalStorageDirectory().toString()
                        + pathToLocal1 + "d7ed4896529a1c1fb9acc8e4f4c0f5c4/d7ed4896529a1c1fb9acc8e4f4c0f5c4.bin");
                try {
                    // A failed copy is only printed; the dialog, counter and success dialog below
                    // still run.
                    FileUtils.copyFile(f, fileWatchFace209);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                closeProgressDialog();
                // The counter is raised once per successful download, even in replace mode.
                incrementCount();
                openDialogReplace();
            }

            @Override
            public void onError(DownloadInfo downloadInfo, Throwable throwable) {
                closeProgressDialog();
                Log.d(TAG, "onError: " + throwable.getMessage());
                // Download failure: nothing was renamed or copied, so the slot keeps its previous
                // face.
                Toast.makeText(WatchFaceActivity.this, R.string.error_label, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // Load Reward ads
    private void loadRewardedAds() {
        // Rewarded ad unit id from resources, used to gate downloads for non-paying users.
        String adUnitId = getString(R.string.banner_donate);
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();

        // Only onAdLoaded is handled; on a failed load rewardedAd stays null and the download
        // button shows the try-later toast.
        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd ad) {
                rewardedAd = ad;
                // Attaching the shared callback is what triggers the reload after this ad is
                // dismissed.
                rewardedAd.setFullScreenContentCallback(fullScreenContentCallback);
            }
        };
        RewardedAd.load(this, adUnitId, adRequest, adLoadCallback);
    }

    // Dialog with the Android 11 notice
    private void openAndroid11Dialog() {
        // Layout dialog for the Android 11 notice; only its close button needs wiring.
        final LayoutDialog android11Dialog = new LayoutDialog(WatchFaceActivity.this, 1);
        android11Dialog.setContentLayout(R.layout.activity_android11);
        android11Dialog.cancelable = true;
        for (View view : android11Dialog.views) {
            // Views other than the button are left as inflated.
            if (view.getId() != R.id.android11button) {
                continue;
            }
            Button android11button = view.findViewById(R.id.android11button);
            android11button.setOnClickListener(v -> android11Dialog.dismiss());
        }
        android11Dialog.show();
    }

    // Open android dialod after get file progress
    private void openDialogNew() {
        // Shown after installWatchFace succeeds; same launch-or-store logic as firstDialogReplace,
        // without the translate-view check.
        final LayoutDialog dialog_install = new LayoutDialog(WatchFaceActivity.this, 1);
        dialog_install.setContentLayout(R.layout.splash_screen_new);
        dialog_install.cancelable = true;
        for (View view : dialog_install.views) {
            int id = view.getId();
            if (id == R.id.cancelBtn1) {
                Button cancelBtn = view.findViewById(R.id.cancelBtn1);
                cancelBtn.setOnClickListener(v -> dialog_install.dismiss());
            } else if (id == R.id.openMiFitBtn1) {
                Button openBtn = view.findViewById(R.id.openMiFitBtn1);
                // The button text and target package follow the same SELECT_APPLICATION choice
                // used for the install path.
                if (PrefsManager.getInstance().getString("SELECT_APPLICATION", "MI_FIT").equals("MI_FIT")) {
                    openBtn.setText(R.string.open_mifit);
                    openBtn.setOnClickListener(v -> {
                        PackageManager pm = getPackageManager();
                        try {
                            Intent intent = pm.getLaunchIntentForPackage("com.xiaomi.hm.health");
                            if (intent == null) {
                                throw new PackageManager.NameNotFoundException();
                            }
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            startActivity(intent);
                        } catch (PackageManager.NameNotFoundException e) {
                            Toast.makeText(WatchFaceActivity.this, getString(R.string.mifit_is_not_installed), Toast.LENGTH_SHORT).show();
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.xiaomi.hm.health")));
                            } catch (ActivityNotFoundException e1) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.xiaomi.hm.health")));
                            }
                        }
                        dialog_install.dismiss();
                    });
                } else {
                    openBtn.setText(R.string.open_amazfit);
                    openBtn.setOnClickListener(v -> {
                        PackageManager pm = getPackageManager();
                        try {
                            // As in the other dialogs, a null launch intent is folded into the
                            // not-installed branch.
                            Intent intent = pm.getLaunchIntentForPackage("com.huami.watch.hmwatchmanager");
                            if (intent == null) {
                                throw new PackageManager.NameNotFoundException();
                            }
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            startActivity(intent);
                        } catch (PackageManager.NameNotFoundException e1) {
                            Toast.makeText(WatchFaceActivity.this, getString(R.string.amazfit_is_not_installed), Toast.LENGTH_SHORT).show();
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.huami.watch.hmwatchmanager")));
                            } catch (ActivityNotFoundException e2) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.huami.watch.hmwatchmanager")));
                            }
                        }
                        dialog_install.dismiss();
                    });
                }
            }
        }
        dialog_install.show();
    }

    // Dialog asking for access to the Android folder
    private void openDialogPermission() {
        // Asks the user to grant folder access; the grant result arrives later in onActivityResult
        // with request code 555.
        final LayoutDialog dialog_install = new LayoutDialog(WatchFaceActivity.this, 1);
        dialog_install.setContentLayout(R.layout.permission_dialog);
        dialog_install.cancelable = true;
        for (View view : dialog_install.views) {
            int id = view.getId();
            if (id == R.id.cancelBtn) {
                Button cancelBtn = view.findViewById(R.id.cancelBtn);
                cancelBtn.setOnClickListener(v -> dialog_install.dismiss());
            } else if (id == R.id.doPermissionBtn) {
                Button doPermissionBtn = view.findViewById(R.id.doPermissionBtn);
                // The picker is started before the dialog is dismissed; the dialog does not wait
                // for the result.
                doPermissionBtn.setOnClickListener(v -> {
                    openDirectory();
                    dialog_install.dismiss();
                });
            } else if (id == R.id.permImg) {
                ImageView permImg = view.findViewById(R.id.permImg);
                // error_3033 resolves to this English text only in the English resource set, so
                // the comparison picks the English or the Russian instruction image.
                permImg.setImageResource(getString(R.string.error_3033).equals("Error #3033") ? R.drawable.permission_img_en : R.drawable.permission_img_ru);
            }
        }
        dialog_install.show();
    }

    // Open dialog after replace watch face in Mi Fit or Amazfit Health
    private void openDialogReplace() {
        // Shown after the replace-style installs, with the same launch-or-store buttons and
        // translate-view check as firstDialogReplace.
        final LayoutDialog dialog_install = new LayoutDialog(WatchFaceActivity.this, 1);
        dialog_install.setContentLayout(R.layout.splash_screen_replace);
        dialog_install.cancelable = true;
        for (View view : dialog_install.views) {
            int id = view.getId();
            if (id == R.id.cancelBtn1) {
                Button cancelBtn = view.findViewById(R.id.cancelBtn1);
                cancelBtn.setOnClickListener(v -> dialog_install.dismiss());
            } else if (id == R.id.openMiFitBtn1) {
                Button openBtn = view.findViewById(R.id.openMiFitBtn1);
                if (PrefsManager.getInstance().getString("SELECT_APPLICATION", "MI_FIT").equals("MI_FIT")) {
                    openBtn.setText(R.string.open_mifit);
                    openBtn.setOnClickListener(v -> {
                        PackageManager pm = getPackageManager();
                        try {
                            Intent intent = pm.getLaunchIntentForPackage("com.xiaomi.hm.health");
                            if (intent == null) {
                                throw new PackageManager.NameNotFoundException();
                            }
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            startActivity(intent);
                        } catch (PackageManager.NameNotFoundException e) {
                            Toast.makeText(WatchFaceActivity.this, getString(R.string.mifit_is_not_installed), Toast.LENGTH_SHORT).show();
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.xiaomi.hm.health")));
                            } catch (ActivityNotFoundException e1) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.xiaomi.hm.health")));
                            }
                        }
                        dialog_install.dismiss();
                    });
                } else {
                    openBtn.setText(R.string.open_amazfit);
                    openBtn.setOnClickListener(v -> {
                        PackageManager pm = getPackageManager();
                        try {
                            Intent intent = pm.getLaunchIntentForPackage("com.huami.watch.hmwatchmanager");
                            if (intent == null) {
                                throw new PackageManager.NameNotFoundException();
                            }
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            startActivity(intent);
                        } catch (PackageManager.NameNotFoundException e1) {
                            Log.d(TAG, "onClick: " + e1.getMessage());
                            Toast.makeText(WatchFaceActivity.this, getString(R.string.amazfit_is_not_installed), Toast.LENGTH_SHORT).show();
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.huami.watch.hmwatchmanager")));
                            } catch (ActivityNotFoundException e2) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.huami.watch.hmwatchmanager")));
                            }
                        }
                        dialog_install.dismiss();
                    });
                }
            } else if (id == R.id.tradurTextView) {
                // Same locale test as in firstDialogReplace.
                TradurTextView tradurTextView = view.findViewById(R.id.tradurTextView);
                if (getString(R.string.russian).equals("Русский")){
                    tradurTextView.setVisibility(View.GONE);
                }
            }
        }
        dialog_install.show();
    }

    // show custom progress dialog while downloading watch face
    private void showProgressDialog() {
        // The guard prevents stacking; if the done dialog is still showing, no progress dialog is
        // created, and the next closeProgressDialog dismisses the done dialog.
        if (alertDialog == null || !alertDialog.isShowing()) {
            alertDialog = new ActionHost(this, 0, getString(R.string.loading_title), getString(R.string.loading_text), null, null, null, null, null, null, null, null, null, null, null, null, null);
            // Not cancelable, so only closeProgressDialog can close it, which every download path
            // does on success or error.
            alertDialog.setCancelable(false);
            alertDialog.show();
        }
    }

    // show product tutorial for every user at first run
    private void showTutorial() {
        // Three spotlights are chained through dismiss listeners: install, then favorite, then
        // report. The flag is cleared only when the third is dismissed, so leaving early shows the
        // tutorial again on the next open.
        if (PrefsManager.getInstance().getBoolean("FIRST_START_WATCHFACEACTIVITY_NEW", true)) {
            String installTitle = getString(R.string.install);
            String installText = getString(R.string.install_tutorial);
            TutorialTarget tutorialTarget1 = new TutorialTarget(this, installBtn, null);
            tutorialTarget1.shape = 1;
            tutorialTarget1.condition = 2;
            tutorialTarget1.setTitle(installTitle);
            // Each step's text is set only when the string is non-null.
            if (installText != null) {
                tutorialTarget1.setContentText(installText);
            }
            tutorialTarget1.dismissListener = new DismissListener() {
                @Override
                public void onDismiss(View v) {
                    String favoritesTitle = getString(R.string.favorites);
                    String favoritesText = getString(R.string.download_favorite);
                    // The second target is built only after the first is dismissed, so the
                    // spotlights never overlap.
                    TutorialTarget tutorialTarget2 = new TutorialTarget(WatchFaceActivity.this, newFavoriteBtn, null);
                    tutorialTarget2.shape = 1;
                    tutorialTarget2.condition = 2;
                    tutorialTarget2.setTitle(favoritesTitle);
                    if (favoritesText != null) {
                        tutorialTarget2.setContentText(favoritesText);
                    }
                    tutorialTarget2.dismissListener = new DismissListener() {
                        @Override
                        public void onDismiss(View v) {
                            String reportTitle = getString(R.string.report);
                            String reportText = getString(R.string.report_tutorial);
                            TutorialTarget tutorialTarget3 = new TutorialTarget(WatchFaceActivity.this, reportImg, null);
                            tutorialTarget3.shape = 1;
                            tutorialTarget3.condition = 2;
                            tutorialTarget3.setTitle(reportTitle);
                            if (reportText != null) {
                                tutorialTarget3.setContentText(reportText);
                            }
                            tutorialTarget3.dismissListener = new DismissListener() {
                                @Override
                                public void onDismiss(View v) {
                                    // Written only at the end of the chain; this is the single
                                    // place the first-start flag turns false.
                                    PrefsManager.getInstance().saveBoolean("FIRST_START_WATCHFACEACTIVITY_NEW", false);
                                }
                            };
                            tutorialTarget3.show();
                        }
                    };
                    tutorialTarget2.show();
                }
            };
            tutorialTarget1.show();
        }
    }


    /**
     * Choosing the language to display in the item view.
     * RU - Russian
     * EN - English
     * ES - Spanish
     * DE - Deutsch
     * IT - Italian
     * FR - French
     * PT - Portuguese
     * PL - Polish
     */
    private void chooseLanguage(WatchFace item, TextView langFlag) {
        // The first true flag in the order below wins, for example english and spanish both true
        // gives the English label. With none true, the method returns and the label keeps its
        // layout text.
        int langFlagResource = 0;
        if (!item.getAll_language()) {
            if (item.getRussian()) {
                langFlagResource = R.string.russian;
            } else if (item.getEnglish()) {
                langFlagResource = R.string.english;
            } else if (item.getSpanish()) {
                langFlagResource = R.string.spanish;
            } else if (item.getDeutsch()) {
                langFlagResource = R.string.deutsch;
            } else if (item.getItalian()) {
                langFlagResource = R.string.italian;
            } else if (item.getFrench()) {
                langFlagResource = R.string.french;
            } else if (item.getPortuguese()) {
                langFlagResource = R.string.portuguese;
            } else if (item.getPolish()) {
                langFlagResource = R.string.polish;
            } else {
                return;
            }
            // setText with a resource id resolves the string in the current locale.
            langFlag.setText(langFlagResource);
        } else {
            langFlag.setText(R.string.multilingual);
        }
    }

    private void closeProgressDialog() {
        // Dismisses whatever alertDialog holds, so it also closes the done dialog when that one is
        // in the slot.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    // Filling all chips if they present in current watch face
    private void fillAllOptions() {
        // Each chip's checked state copies one WatchFace flag; the chips serve as a read-only
        // feature list.
        batteryChip.setChecked(watchFace.getBattery());
        weatherChip.setChecked(watchFace.getWeather());
        caloriesChip.setChecked(watchFace.getCalories());
        pulseChip.setChecked(watchFace.getPulse());
        stepsChip.setChecked(watchFace.getSteps());
        distanceChip.setChecked(watchFace.getDistance());
        dayOfWeekChip.setChecked(watchFace.getDayOfWeek());
        dateChip.setChecked(watchFace.getDate());
        secondsChip.setChecked(watchFace.getSeconds());
        blackChip.setChecked(watchFace.getBg_black());
        whiteChip.setChecked(watchFace.getBg_white());
        otherChip.setChecked(watchFace.getBg_other());
        digitalChip.setChecked(watchFace.getDigital());
        analogChip.setChecked(watchFace.getAnalog());
        hour12hChip.setChecked(watchFace.getHour_12());
        hour24hChip.setChecked(watchFace.getHour_24());
        // Null and 0 both mean size unknown and give empty text; otherwise, for example, 512 gives
        // "512 " plus the kb label.
        if (watchFace.getBinSize() != null && watchFace.getBinSize() != 0) {
            binSizeTextView.setText(watchFace.getBinSize() + " " + getResources().getString(R.string.kb_label));
        } else {
            binSizeTextView.setText("");
        }
        if (watchFace.getDonate() != null && watchFace.getDonate() && watchFace.getDonateLink() != null) {
            watchFace.getDonateLink().equals("");
        }
    }

    // method to set ads size
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        // Screen metrics in pixels and the density factor, used to convert the width to dp.
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        // Adaptive banners take the width in dp, for example 1080 px at density 2.625 gives 411
        // after the cast truncates.
        int adWidth = (int) (adWidthPixels / density);

        // The SDK chooses the banner height for this width and the current orientation.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    // make date string (dd.MM) from timestamp
    private String getStringDate(Long timestamp) {
        // Format "dd.MM", e.g. 5 March gives "05.03", in the default time zone. timestamp
        // must not be null, since it is unboxed.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM");
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(timestamp);
        return simpleDateFormat.format(instance.getTime());
    }

    // getting saved data from preferences
    private void initData() {
        // PrefsManager must be initialised before any getInstance call in this activity.
        PrefsManager.init(getApplicationContext());

        contentResolver = getContentResolver();
        // Matches the form the folder picker returns for the Android folder on primary storage, so
        // a grant persisted in an earlier session is found without a new pick.
        permUri = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid");
        // Both objects come from preferences written by other screens.
        watchFace = PrefsManager.getInstance().getObject("WATCH_FACE", WatchFace.class);
        // Read as a raw LinkedList; the entries are used as String ids.
        favoriteIdList = PrefsManager.getInstance().getObject("FAVORITE_ID_LIST", LinkedList.class);
    }

    // open donate link of the watch face
    private void openDonateLink() {
        // Catching Exception covers a null link, which Uri.parse rejects, as well as a missing
        // browser.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(watchFace.getDonateLink()));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(WatchFaceActivity.this, R.string.cant_open_link, Toast.LENGTH_SHORT).show();
        }
    }

    // method to open source links for appropriate logos in app (PDA and AW links)
    private void openSrcLink() {
        // No link means the tap does nothing, without a toast.
        if (watchFace.getSrcLink() != null) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(watchFace.getSrcLink()));
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(WatchFaceActivity.this, R.string.cant_open_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    // true on Android 11 (R) or newer, then the SAF method is used to install watch face
    private boolean isAndroid11OrNewer() {
        // Build.VERSION_CODES.R is API level 30.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    // Send support email method to report broken watch face to developer
    private void sendReport() {
        try {
            // ACTION_SENDTO with a bare mailto: limits the choice to email apps; with none,
            // startActivity throws and the toast shows.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@watchfaces.example"});
            // The face id goes in the subject, and the body adds the platform release.
            intent.putExtra(Intent.EXTRA_SUBJECT, "Report: " + watchFace.getId());
            intent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\nWF: " + watchFace.getId() + "\nGTR2: v1.5.1\nAndroid " + android.os.Build.VERSION.RELEASE);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, R.string.none_email_toast, Toast.LENGTH_SHORT).show();
        }
    }


    // Open directory method to get permission for writing
    public void openDirectory() {
        try {
            // EXTRA_INITIAL_URI opens the picker at the Android folder of primary storage; the
            // user must select that folder itself for onActivityResult to accept it.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                    DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Android"));
            // Request code 555 is what onActivityResult matches on.
            startActivityForResult(intent, 555);
        } catch (Exception e) {
            // A picker that cannot start is logged to Crashlytics and shown as error 3033.
            FirebaseCrashlytics.getInstance().recordException(e);
            Toast.makeText(this, getString(R.string.error_3033), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the picker launched by openDirectory is handled; cancel results are ignored
        // silently.
        if (requestCode == 555) {
            if (resultCode == Activity.RESULT_OK) {
                // Any folder other than the exact Android tree is refused, since every install
                // path is built beneath that root.
                if (data.getData().toString().equals("content://com.android.externalstorage.documents/tree/primary%3AAndroid")) {
                    permUri = data.getData();
                    // Persisting the grant keeps it across restarts, so getPersistedUriPermissions
                    // lists it on later install taps.
                    contentResolver.takePersistableUriPermission(data.getData(), (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));

                    Toast.makeText(this, getString(R.string.access_granted), Toast.LENGTH_SHORT).show();
                } else Toast.makeText(this, getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private String checkGifOrPngUrl(WatchFace watchFace) {
        // PNG wins when present; a null or empty PNG URL falls back to GIF, for example png "" and
        // gif "a.gif" returns "a.gif" and sets ".gif".
        if (watchFace.getPngUrl() == null || watchFace.getPngUrl().equals("")) {
            replaceFormeteString = ".gif";
            return watchFace.getGifUrl();
        } else {
            replaceFormeteString = ".png";
            return watchFace.getPngUrl();
        }
    }

    @Override
    public void onClick(View v) {
        // One handler for every button registered with this; the braces only scope each case, and
        // break follows each block.
        switch (v.getId()) {
            case (R.id.fabBtn): {
                onBackPressed();
            }
            break;

            case (R.id.installBtn): {
                // Below Android 11 files are written by path; the online_method preference chooses
                // the replace slot over a folder per face.
                if (!isAndroid11OrNewer()) {
                    if (PrefsManager.getInstance().getBoolean("online_method", false)) {
                        installWatchFaceReplace();
                    } else {
                        installWatchFace();
                    }
                } else {
                    // From Android 11 on, a persisted grant equal to permUri is required; the list
                    // is fetched again on each use in this loop.
                    if (contentResolver.getPersistedUriPermissions() != null) {
                        for (int i = 0; i < contentResolver.getPersistedUriPermissions().size(); i++) {
                            if (contentResolver.getPersistedUriPermissions().get(i).getUri().equals(permUri)) {
                                // Taking the already-held permission again keeps it persisted
                                // before installing through it.
                                contentResolver.takePersistableUriPermission(permUri, (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                                safFlag = true;
                                installAndroid11WatchFace();
                            }
                        }
                        // No matching grant was found, so the user is asked to pick the folder.
                        if (!safFlag) {
                            openDialogPermission();
                        }
                    } else {
                        openDialogPermission();
                    }
                }
            }
            break;

            case (R.id.downloadBtn): {
                // Non-paying users must watch the rewarded ad; the download starts only in
                // onUserEarnedReward, so closing the ad early downloads nothing.
                if (!PrefsManager.getInstance().getBoolean("PAY_STATUS",false)) {
                    if (rewardedAd != null) {
                        rewardedAd.show(this, new OnUserEarnedRewardListener() {
                            @Override
                            public void onUserEarnedReward(RewardItem rewardItem) {
                                downloadWatchFace();
                            }
                        });
                    } else {
                        Toast.makeText(this, R.string.try_again_later, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Paying users download directly without an ad.
                    downloadWatchFace();
                }
            }
            break;

            case (R.id.sharedBtn): {
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                // Shares a text message with a link built from the face id.
                sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.search_message) + " https://watchfaces.example/wf/" + watchFace.getId());
                sharingIntent.setType("text/plain");
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.search_title)));
            }
            break;

            case (R.id.helpBtn): {
                // The help button shows the first-setup dialog.
                firstDialogReplace();
            }
            break;

            case (R.id.srcLinkImg): {
                openSrcLink();
            }
            break;

            case (R.id.donateLinkImg): {
                openDonateLink();
            }
            break;

            case (R.id.reportImg): {
                sendReport();
            }
            break;
        }
    }

    @Override
    public void onFavoriteChanged(FavoriteItem favoriteItem, boolean favorite) {
        // Same list and save logic as the favorite button, but here no button tag or icon changes.
        if (favorite) {
            favoriteIdList.add(watchFace.getId());
            Toast.makeText(this, R.string.add_favorite, Toast.LENGTH_SHORT).show();
        } else {
            favoriteIdList.remove(watchFace.getId());
        }
        // Saves the whole list, as the button listener does.
        PrefsManager.getInstance().saveObject("FAVORITE_ID_LIST", favoriteIdList);
    }

    @Override
    public void onPause() {
        // AdView lifecycle is forwarded so the banner pauses refreshing while hidden.
        adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        // Resumes the banner paused in onPause.
        adView.resume();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Releases the AdView before the activity goes.
        adView.destroy();
        super.onDestroy();
    }

}
