/*
 * Packs a folder tree into one zip file and offers two file helpers. createKMZFile hands the root
 * to addFolder, which walks the tree depth-first and writes each file as an entry named by its
 * path under the root. Both addFolder and copyPhoto move their bytes through the shared copy loop.
 * copyPhoto reports failure by returning false instead of throwing.
 */
package com.garnevik.backcountrynavigator.utils;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds KMZ archives: a KMZ is a zip of a folder holding doc.kml and its files/ (photos).
 */
public class KMZCompress {

    private static final String LOG_TAG = KMZCompress.class.getSimpleName();

    /**
     * Zips the contents of dir into kmzFile, with paths relative to dir (doc.kml, files/a.jpg).
     */
    public static void createKMZFile(File dir, File kmzFile) throws IOException {
        // Closing the stream writes the zip's directory; the finally closes it even when adding
        // fails, which leaves a partial archive behind.
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(kmzFile));
        try {
            addFolder(zos, dir, "");
        } finally {
            zos.close();
        }
    }

    private static void addFolder(ZipOutputStream zos, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        // listFiles gives null when the folder is not a directory or cannot be read, so such a
        // folder adds nothing.
        if (files == null)
            return;
        for (File file : files) {
            if (file.isDirectory()) {
                // The prefix grows by one "name/" per level, so files/a.jpg keeps its folder; an
                // empty folder adds no entry at all.
                addFolder(zos, file, prefix + file.getName() + "/");
            } else {
                zos.putNextEntry(new ZipEntry(prefix + file.getName()));
                InputStream in = new FileInputStream(file);
                try {
                    copy(in, zos);
                } finally {
                    in.close();
                }
                zos.closeEntry();
            }
        }
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static boolean delete(File file) {
        // A plain file has no children, which ends the recursion; children go first because a
        // folder that still holds files cannot be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                delete(child);
        }
        // Only this last delete decides the result; failures among the children are not reported.
        return file.delete();
    }

    /**
     * Copies the photo at oldPhotoPath to newPhotoPath; false when it could not be copied.
     */
    public static boolean copyPhoto(File newPhotoPath, File oldPhotoPath) {
        try {
            File dir = newPhotoPath.getParentFile();
            // The result of mkdirs is not checked; if the folder is still missing, opening the
            // output throws and false is returned.
            if (dir != null && !dir.exists())
                dir.mkdirs();
            InputStream in = new FileInputStream(oldPhotoPath);
            try {
                OutputStream out = new FileOutputStream(newPhotoPath);
                try {
                    copy(in, out);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            return true;
        } catch (IOException e) {
            Log.e(LOG_TAG, "copyPhoto " + oldPhotoPath, e);
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }
    }

    /**
     * Reads until read returns -1 at the end of the stream; the callers close both streams.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
    }
}
