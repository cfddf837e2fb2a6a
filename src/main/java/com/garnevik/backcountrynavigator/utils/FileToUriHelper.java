package com.garnevik.backcountrynavigator.utils;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Turns a file into a content:// URI other apps may read, through the app's FileProvider
 * (authority: package name + ".fileprovider", paths in res/xml/file_paths.xml).
 */
public class FileToUriHelper {
    private static FileToUriHelper INSTANCE;

    private FileToUriHelper() {
    }

    public static synchronized FileToUriHelper getInstance() {
        if (INSTANCE == null)
            INSTANCE = new FileToUriHelper();
        return INSTANCE;
    }

    /**
     * @throws IllegalArgumentException when the file is outside the provider's paths
     */
    public Uri getFileUriFromFileProvider(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
