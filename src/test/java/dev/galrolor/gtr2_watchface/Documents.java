package dev.galrolor.gtr2_watchface;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.provider.DocumentsContract;

import com.android.externalstorage.ExternalStorageProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Registers the external-storage documents provider stand-in as Android has it: under its
 * authority with the content resolver, and as an answer to DocumentsContract.PROVIDER_INTERFACE,
 * so DocumentsContract.isDocumentUri (and so DocumentFile.fromTreeUri) treats its URIs as
 * document URIs. Robolectric forgets both after each test: call register() in each test
 * (e.g. from @Before), before the activity runs.
 */
public final class Documents {
    private Documents() {
    }

    public static ExternalStorageProvider register() {
        ProviderInfo info = new ProviderInfo();
        info.authority = ExternalStorageProvider.AUTHORITY;
        info.name = ExternalStorageProvider.class.getName();
        info.packageName = "com.android.externalstorage";
        info.exported = true;
        info.grantUriPermissions = true;
        ExternalStorageProvider provider =
                Robolectric.buildContentProvider(ExternalStorageProvider.class).create(info).get();

        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.providerInfo = info;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), resolveInfo);
        return provider;
    }
}
