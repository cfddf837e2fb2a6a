/*
 * Lazily created singleton. Its constructor makes sure an icons folder exists under FileBase,
 * records that folder in the IconFolder setting, and then lists the icon file names found there,
 * doing so only once.
 */
package com.garnevik.backcountrynavigator.utils;

import com.garnevik.backcountrynavigator.settings.BCNSettings;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public class CustomIconsHelper {
    private static CustomIconsHelper INSTANCE;

    private ArrayList<String> iconsListName = new ArrayList<>();

    public static CustomIconsHelper getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CustomIconsHelper();
        }
        return INSTANCE;
    }

    private CustomIconsHelper() {
        checkIconFolder();
        loadIcons();
    }

    private void loadIcons() {
        File dir = new File(BCNSettings.IconFolder.get());
        if (dir.exists()) {
            FileFilter filter = new FileFilter() {

                @Override
                public boolean accept(File file) {
                    // ".png" matches in any letter case but ".svg" only in lower case, so
                    // "MAP.SVG" is skipped; the names stored are lowercased.
                    if (file.getName()
                            .toLowerCase()
                            .endsWith(".png")
                            || file.getName().endsWith(".svg"))
                        return true;
                    else
                        return false;
                }

            };

            File[] files = dir.listFiles(filter);
            // listFiles returns null on an I/O error, and the list then stays empty.
            if (files == null) return;
            for (File file : files) {
                iconsListName.add(file.getName().toLowerCase());
            }
        }
    }

    public ArrayList<String> getCustomIcons() {
        // Returns the live list, which is filled once in the constructor, so files added later are
        // not picked up by later calls.
        return iconsListName;
    }

    private void checkIconFolder() {
        String iconFolder = BCNSettings.FileBase.get() + "/icons";
        File f = new File(iconFolder);
        boolean success = true;
        if (!f.exists()) {
            // If mkdir fails, IconFolder keeps its earlier value, and loadIcons reads from that
            // folder instead.
            success = f.mkdir();
        }
        if (success) BCNSettings.IconFolder.set(f.getAbsolutePath());
    }
}
