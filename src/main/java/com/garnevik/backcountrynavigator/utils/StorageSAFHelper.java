/*
 * Wraps the Storage Access Framework: it launches the system folder and file pickers, takes a
 * persistable read/write grant on a returned tree URI, and remembers which directory path that URI
 * belongs to. The mapping is one default-preferences string of "dir=uri" entries joined by "#",
 * written by saveStoragePermission and read by findStoragePermissionByPath. The intended order is
 * askStorageExportPermission, then onStorageActivityResult from the activity's result callback for
 * OPEN_DOCUMENT_REQUEST_CODE, then getDocumentFile to reach a file in that directory through the
 * stored grant.
 */
package com.garnevik.backcountrynavigator.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

public class StorageSAFHelper {
    private static StorageSAFHelper INSTANCE;

    public static final String STORAGE_PERMISSION_KEY = "storage_permission_key";
    public static final int OPEN_DOCUMENT_REQUEST_CODE = 1009;
    public static final int BROWSE_FILE_REQUEST_CODE = 1010;


    private StorageSAFHelper() {
    }

    public static String findStoragePermissionByPath(Context context, String dir) {
        String uriStr = null;
        String[] array = extractedStoragePermissions(context);
        if (array != null && array.length > 0) {
            for (String entry : array) {
                String[] path_uri = entry.split("=");
                // Every matching entry overwrites uriStr, so when a directory was saved more than
                // once the last appended URI wins; null is returned when nothing matches or
                // nothing is stored.
                if (path_uri.length > 1 && dir.equals(path_uri[0])) {
                    // Bingo!
                    uriStr = path_uri[1];
                }
            }
        }
        return uriStr;
    }

    public static void saveStoragePermission(Context context, String dir, String uri) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Saving the same dir again appends a new entry rather than replacing the old one, so
        // lookups depend on the newest entry coming last.
        String KV_PAIR = dir + "=" + uri;

        String storagePermissions = appendPermissions(sharedPreferences, KV_PAIR);

        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(STORAGE_PERMISSION_KEY, storagePermissions);
        edit.apply();
    }

    private static String[] extractedStoragePermissions(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        String storagePermissions = sharedPreferences.getString(STORAGE_PERMISSION_KEY, null);

        String[] array = null;
        // An absent or empty stored string yields null, not an empty array; otherwise existing
        // "a=x" plus a new "b=y" reads back as two entries from "a=x#b=y".
        if (storagePermissions != null && !storagePermissions.isEmpty()) {
            array = storagePermissions.split("#");
        }
        return array;
    }

    private static String getStoragePermissions(SharedPreferences sharedPreferences) {
        return sharedPreferences.getString(STORAGE_PERMISSION_KEY, null);
    }

    private static String appendPermissions(SharedPreferences sharedPreferences, String KV_PAIR) {

        String storagePermissions = getStoragePermissions(sharedPreferences);
        if (storagePermissions != null && !storagePermissions.isEmpty()) {
            storagePermissions = storagePermissions.concat("#".concat(KV_PAIR));
        } else {
            storagePermissions = KV_PAIR;
        }
        return storagePermissions;
    }

    public static void askStorageExportPermission(Activity activity, Uri uri) {
        // Launch an intent to start Android SAF permission request ui.
        activity.startActivityForResult(getStoragePermissionIntent(null), OPEN_DOCUMENT_REQUEST_CODE);
    }

    private static Intent getStoragePermissionIntent(Uri uri) {
        File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        String folder = file.getAbsolutePath();
        Uri initialUri = Uri.parse(folder);

        // The persistable and prefix flags ask for a grant that covers the whole chosen tree and
        // can be kept past a restart, which fetchResult then takes.
        Intent storageIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                .addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                .addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);

        // EXTRA_INITIAL_URI exists only from Android 8.0 (O), and is added only when a uri is
        // passed; the initial location given is the public Downloads folder path parsed as a Uri.
        if (uri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            storageIntent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
        }
        return storageIntent;
    }

    public static void openFileManager(Activity activity) {
        Intent browseIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        browseIntent.addCategory(Intent.CATEGORY_OPENABLE);
        browseIntent.setType("*/*");
        activity.startActivityForResult(browseIntent, BROWSE_FILE_REQUEST_CODE);
    }

    public static DocumentFile getDocumentFile(Context context, String path) {
        // The path must contain "/": "/sdcard/Download/track.gpx" gives lookup key
        // "/sdcard/Download" and child name "track.gpx". Null is returned when no URI was saved
        // for that dir or the tree has no child of that name.
        int lastSlash = path.lastIndexOf("/");
        String dir = path.substring(0, lastSlash);
        String fileName = path.substring(lastSlash + 1);
        String treeUriStr = findStoragePermissionByPath(context, dir);
        DocumentFile documentFile = null;
        if (treeUriStr != null && !treeUriStr.isEmpty()) {
            DocumentFile documentTree = DocumentFile.fromTreeUri(context, Uri.parse(treeUriStr));
            documentFile = documentTree.findFile(fileName);
        }

        return documentFile;
    }

    public static String fetchResult(Context context, Intent intent) {
        Uri storageUri = intent.getData();
        if (storageUri != null) {  // was it cancelled?
            // Only the decoded form is tested for the trailing ":"; the string returned and later
            // stored is the undecoded URI.
            String uriPath = Uri.decode(storageUri.toString());
            if (uriPath.endsWith(":")) {
                //To avoid the permission for only app-specific directory
                //e.g. content://com.android.externalstorage.documents/tree/primary%3A
                return null;
            } else {
                final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                // Taking the grant keeps read and write access after the app restarts, so
                // getDocumentFile can reopen the tree later from the stored string.
                context.getContentResolver().takePersistableUriPermission(storageUri, takeFlags);
            }
        }
        return storageUri != null ? storageUri.toString() : null;
    }

    public static String onStorageActivityResult(Context context, String dir, Intent intent) {
        String uri = fetchResult(context, intent);
        // A cancelled pick or a refused root folder gives null, and nothing is saved then.
        if (uri != null && !uri.isEmpty()) {
            saveStoragePermission(context, dir, uri);
        }
        return uri;
    }
}
