package device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.provider.DocumentsContract;

import java.io.FileNotFoundException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The host's part for the device stand-ins of stubs/device (what the phone has installed): it
 * registers the documents provider and the media store with the content resolver and makes the
 * folder picker, the documents provider and the media request screen known to the package manager.
 * Called by the start command and the tests before the app is started.
 */
public final class DeviceHost {
    private DeviceHost() {
    }

    /** Hands every call on to the documents provider, with queries in their Bundle form. */
    static class Transport extends ContentProvider {
        private final DocumentTreeProvider target;

        Transport(DocumentTreeProvider target) {
            this.target = target;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return target.query(uri, projection, (Bundle) null, null);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal signal) {
            return target.query(uri, projection, queryArgs, signal);
        }

        @Override
        public String getType(Uri uri) {
            return target.getType(uri);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return target.insert(uri, values);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return target.delete(uri, selection, selectionArgs);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return target.update(uri, values, selection, selectionArgs);
        }

        @Override
        public AssetFileDescriptor openAssetFile(Uri uri, String mode, CancellationSignal signal) throws FileNotFoundException {
            return target.openAssetFile(uri, mode, signal);
        }

        @Override
        public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
            return target.openAssetFile(uri, mode);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return target.openAssetFile(uri, mode).getParcelFileDescriptor();
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            return target.call(method, arg, extras);
        }
    }

    public static void install() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ProviderInfo docs = new ProviderInfo();
        docs.authority = DocumentTreeProvider.AUTHORITY;
        docs.exported = true;
        docs.grantUriPermissions = true;
        docs.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        docs.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        DocumentTreeProvider tree = Robolectric.buildContentProvider(DocumentTreeProvider.class).create(docs).get();
        // The resolver must reach the provider as through the phone's transport, which hands the
        // old query form on as the Bundle form DocumentsProvider serves.
        ContentProviderController.of(new Transport(tree)).create(docs);
        ComponentName docsName = new ComponentName(app, DocumentTreeProvider.class);
        docs.name = docsName.getClassName();
        docs.packageName = docsName.getPackageName();
        pm.addOrUpdateProvider(docs);
        pm.addIntentFilterForProvider(docsName, new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));

        ProviderInfo media = new ProviderInfo();
        media.authority = "media";
        media.exported = true;
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(media);

        ComponentName picker = new ComponentName(app, FolderPickerActivity.class);
        pm.addActivityIfNotPresent(picker);
        IntentFilter pick = new IntentFilter("android.intent.action.OPEN_DOCUMENT_TREE");
        pick.addCategory("android.intent.category.DEFAULT");
        pm.addIntentFilterForActivity(picker, pick);
        pm.addActivityIfNotPresent(new ComponentName(app, MediaRequestActivity.class));
    }
}
