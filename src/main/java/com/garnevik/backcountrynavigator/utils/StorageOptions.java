/*
 * Lists candidate storage locations with free and total space text, one map per location.
 * getStorageOptionsWithSpaceInformation runs a fixed sequence over two static lists. It reads vold
 * block mounts from /proc/mounts and dev_mount paths from vold.fstab, then keeps only the mount
 * points found in both. It drops any that are not existing directories, then appends the app's
 * external files directories whose path holds the license package name. Each step changes the
 * shared lists, so the order matters, and both lists are emptied before returning.
 * getExternalStoragePath separately gives the root of the second external files directory.
 */
package com.garnevik.backcountrynavigator.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.format.Formatter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

/**
 * Accessing various Storage locations
 */
public class StorageOptions
{
  /**
   * Parent of the public Downloads directory, which is the root of primary shared storage. It is
   * computed once, when the class loads.
   */
  public final static String INTERNAL_ROOT = Environment.getExternalStoragePublicDirectory
          (Environment.DIRECTORY_DOWNLOADS).getParent();
  private static ArrayList<String> mountPoints = new ArrayList<>(); //list of mount points
  private static ArrayList<String> voldMountPoints = new ArrayList<>(); //list of volds describing
  // mount points

  private static void getStorageOptions(Context context)
  {

    readMountsFile();
    readVoldFile();
    intersectMountsAndVold();
    testMountPoints();
    externalFilesDir(context);
  }

  public static List<HashMap<String, String>> getStorageOptionsWithSpaceInformation(Context context)
  {
    getStorageOptions(context.getApplicationContext());
    List<HashMap<String, String>> storageVars = new ArrayList<>();

    for (String mp : mountPoints)
    {
      HashMap<String, String> hashMap = new HashMap<>();
      String spaceFree = null;
      String spaceTotal;
      File file = new File(mp);
      // On SDK 8 and lower the space text stays null, so KEY_SECONDARY_TEXT holds null.
      if (Build.VERSION.SDK_INT > 8)
      {
        spaceFree = Formatter.formatShortFileSize(context, file.getFreeSpace());
        spaceTotal = Formatter.formatShortFileSize(context, file.getTotalSpace());
        // Gives text such as "1.2 GB Free / 8.0 GB Total", using the context's locale formatting.
        spaceFree = spaceFree + " Free / " + spaceTotal + " Total";
      }
      hashMap.put("KEY_PRIMARY_TEXT", mp);
      hashMap.put("KEY_SECONDARY_TEXT", spaceFree);
      storageVars.add(hashMap);
    }
    // Cleared so the next call starts empty. voldMountPoints is already cleared inside
    // intersectMountsAndVold.
    mountPoints.clear();
    return storageVars;
  }

  private static void readStorageOptions()
  {
  }

  //parse the vold.fstab
  private static void readVoldFile()
  {
    Scanner scanner = null;
    try
    {
      scanner = new Scanner(new File("/system/etc/vold.fstab"));

      // If vold.fstab is missing, the exception is printed and the vold list stays empty. The
      // intersection then removes every /proc/mounts entry, leaving only the directories added by
      // externalFilesDir.
      while (scanner.hasNext())
      {
        String line = scanner.nextLine();
        if (line.startsWith("dev_mount"))
        {
          // The third space-separated field is the mount path, so "dev_mount sdcard /mnt/sdcard
          // auto" gives "/mnt/sdcard".
          String[] lineElements = line.split(" ");
          String element = lineElements[2];
          if (element.contains(":"))
          { //sometimes there will be a :xxxx section that is not required, remove that
            element = element.substring(0, element.indexOf(":"));
          }
          voldMountPoints.add(element);
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (scanner != null)
      {
        scanner.close();
      }
    }
  }

  //parse the mounts
  private static void readMountsFile()
  {

    Scanner scanner = null;
    try
    {
      scanner = new Scanner(new File("/proc/mounts"));
      while (scanner.hasNext())
      {
        String line = scanner.nextLine();
        // Only vold-managed block devices count. Their second field is the mount directory.
        if (line.startsWith("/dev/block/vold/"))
        {
          String[] lines = line.split(" ");
          String element = lines[1];

			/*
                        the product of this will be the "mediapath" -- like /mnt/sdcard, /mnt/external_sdi, etc. and can be used for doing df in cases
			where these mediapaths can be unmounted -- we dont care about system mount points.
			 */

          mountPoints.add(element);
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (scanner != null)
      {
        scanner.close();
      }
    }
  }

  private static void intersectMountsAndVold()
  {

    // i is decremented after each removal so the element that shifts into slot i is checked too.
    for (int i = 0; i < mountPoints.size(); i++)
    {
      String mp = mountPoints.get(i);
      if (!voldMountPoints.contains(mp))
      {
        mountPoints.remove(i--);
      }
    }
    voldMountPoints.clear();
  }

  private static void testMountPoints()
  {

    for (int i = 0; i < mountPoints.size(); i++)
    {
      String mp = mountPoints.get(i);
      File tester = new File(mp);
      // Keeps only paths that exist and are directories.
      if ((!tester.exists()) || (!tester.isDirectory()))
      {
        mountPoints.remove(i--);
      }
    }
  }

  private static void externalFilesDir(Context context)
  {
    // getExternalFilesDirs needs KitKat. On older versions nothing is added here.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
    {
      File[] files = context.getExternalFilesDirs(null);

      if (files.length > 0)
      {
        String packageId = String.valueOf(context.getApplicationContext().getPackageName());
        for (File dir : files)
        {
          // A directory is added only when its path contains both the running package id and the
          // license package name. For any other package id, nothing is added.
          if (dir != null && packageId != null && dir.getAbsolutePath().contains(packageId) && dir.getAbsolutePath()
                                                                                                   .contains("com.garnevik.backcountrynavigator.license"))
          {
            mountPoints.add(dir.getAbsolutePath());
          }
        }
      }
    }
  }

  /**
   * Index 1 is the first secondary external volume. The path is cut just before "Android/", so
   * "/storage/X/Android/data/p/files" gives "/storage/X/". With fewer than two entries, or a null
   * one, the result is null.
   */
  public static String getExternalStoragePath(Context context)
  {
    String externalSDCardStorage = null;
    File[] files = context.getExternalFilesDirs(null);

    if (files.length > 1 && files[1] != null)
    {
      externalSDCardStorage = files[1].getAbsolutePath();

      externalSDCardStorage = externalSDCardStorage.substring(0, externalSDCardStorage.lastIndexOf
              ("Android/"));
    }

    return externalSDCardStorage;
  }
}
