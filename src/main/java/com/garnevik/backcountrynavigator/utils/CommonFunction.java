/*
 * Static helpers shared across the app's screens: license and demo-expiry checks based on package
 * name and install time, network and keyboard utilities, country lookup, map-source resolution
 * from preferences and archive tracker databases, message and push-message conversion, and
 * storage-path recovery. Push messages are kept as one delimited string in a private preferences
 * file. convertPushMsg and convertPushMsgNotViewed parse that string, savePushMsg writes it back,
 * and savePushMsgIsViewed chains the two to set one flag. setAppPreference copies default
 * preferences into BCNSettings globals and may rewrite the storage path, and recoverExtStoragePath
 * does the same through saveRecoverStorage, so each keeps the preference and BCNSettings.FileBase
 * in step. The last two methods end the calling activity with a result intent aimed at
 * BackCountryActivity.
 */
package com.garnevik.backcountrynavigator.utils;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;

import com.garnevik.backcountrynavigator.BackCountryActivity;
import com.garnevik.backcountrynavigator.data.MapPackageTrackerDatabase;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Every member is static, so callers use the helpers without creating an instance.
 */
public class CommonFunction {

    /**
     * Type codes accepted by getOutputMediaFileUri; any other value gives a null Uri.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;

    public static final int MEDIA_TYPE_VIDEO = 2;

    /**
     * Returns the height of ml's parent in density-independent units by dividing pixels by
     * densityDpi/160. For example, a 1920-pixel parent at 480 dpi gives 1920 / 3 = 640. The parent
     * must be a LinearLayout or the cast throws, and before layout the result is 0 because
     * getHeight is still 0.
     */
    public static int getScreenHeight(Context c, LinearLayout ml) {
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        d.getMetrics(dm);
        int heightPixels = ((LinearLayout) ml.getParent()).getHeight();
        return (int) (heightPixels / (dm.densityDpi / 160f));
    }

    /**
     * Package names compared with the running app's package: isLicenseVersion keys on both,
     * isExpiredDemo queries DEMOPACKAGE's install time, and islistedAndValid searches paths for
     * PAIDPACKAGE.
     */
    private static final String PAIDPACKAGE = "com.garnevik.backcountrynavigator.license";
    private static final String DEMOPACKAGE = "com.garnevik.backcountrynavigator";


    /**
     * Licensed builds always return false. Otherwise the demo counts as expired once 21 whole days
     * have passed since DEMOPACKAGE was first installed.
     */
    public static boolean isExpiredDemo(Context mContext) {
        boolean islicence = isLicenseVersion(mContext);
        if (islicence) {
            return false;
        }
        int diffDays = 0;
        try {

            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(DEMOPACKAGE, 0);
            long firstInstallTime = packageInfo.firstInstallTime;
            // Integer division truncates each step, so 20 days and 23 hours counts as 20 days and
            // still returns false.
            diffDays = (int) (
                    (System.currentTimeMillis() - firstInstallTime) / 1000 / 60 / 60 /
                    24);
            return diffDays >= 21;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // If DEMOPACKAGE isn't installed, the lookup throws and the demo is treated as not
            // expired.
            return false;
        }

    }


    /**
     * True only when the running package name equals PAIDPACKAGE; the demo name and any other name
     * both give false.
     */
    public static boolean isLicenseVersion(Context mContext) {
        String appPackageName = mContext.getPackageName();
        boolean islicence = false;
        if (appPackageName.equals(DEMOPACKAGE)) {
            islicence = false;
        } else if (appPackageName.equals(PAIDPACKAGE)) {

            islicence = true;
        }
        return islicence;
    }

    /**
     * True when an active network exists and is connected or still connecting; with no active
     * network the info is null and the result is false.
     */
    public static boolean IsNetworkOnline(Context mContext) {
        boolean status = false;
        ConnectivityManager cm = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            status = true;
        }
        return status;
    }

    /**
     * Hides the soft keyboard for the window that v belongs to, so v must be attached to a window.
     * HIDE_NOT_ALWAYS leaves the keyboard up if it was shown with SHOW_FORCED.
     */
    public static void CloseKeyBoard(Context mContext, View v) {
        //hide keyboard
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Builds one Country for each two-letter ISO country code the runtime knows, named in the
     * default locale's language, then sorts the list by Country's natural ordering.
     */
    public static List<Country> generateCountryList() {
        String[] isoCountryCodes = Locale.getISOCountries();
        List<Country> countryList = new ArrayList<Country>();
        for (String cc : isoCountryCodes) {
            Country country = new Country();
            // A locale with an empty language and only a country has a display name that is just
            // the country's name.
            Locale locale = new Locale("", cc);
            country.setCode(cc);
            country.setName(locale.getDisplayName());
            countryList.add(country);
        }
        Collections.sort(countryList);
        return countryList;
    }

    /**
     * Reverse-geocodes the point and asks for at most one result. Returns a Country built from the
     * first address, or null when no address comes back or the geocoder throws IOException.
     * getFromLocation blocks while it resolves the point.
     */
    public static Country getCountryCode(Context mContext, double dLatitude, double dLongitude) {
        Geocoder geocoder = new Geocoder(mContext);
        try {
            Country countryObj = new Country();
            List<Address> addresses = geocoder.getFromLocation(dLatitude, dLongitude, 1);
            boolean b = false;
            if (addresses != null && addresses.size() > 0) {
                b = true;
            }
            if (b) {
                Address address = addresses.get(0);
                countryObj.setCode(address.getCountryCode());
                countryObj.setName(address.getCountryName());
                return countryObj;
            }
        } catch (IOException ignored) {
        }
        return null;
    }

    /**
     * Returns the first element that contains str as a substring, or null when none does; an empty
     * str matches the first element. The list and its elements must not be null.
     */
    public static String findStringArrayList(List<String> myList, String str) {
        String search = null;
        for (String tmpStart : myList) {
            if (tmpStart.contains(str)) {
                search = tmpStart;
                break;
            }
        }
        return search;
    }


    /**
     * Resolves the current map name from the 'cmapstorage' preference. 'maintilecache' and
     * 'prebuilt_map' read the first field of a layer-choice preference. Any other value is treated
     * as a folder under FileBase/archives, whose tracker database supplies the first short name.
     * If that folder is missing, the database returns nothing, or opening it throws, the main tile
     * cache choice is used instead.
     */
    public static String getSelectedMapSource(Context mContext, String shpUserPref) {
        SharedPreferences settings = mContext.getSharedPreferences(shpUserPref, 0);
        String mapName = settings.getString("cmapstorage", "maintilecache");
        String retValue = mapName;
        if (mapName.equals("maintilecache")) {
            //Get currently selected map
            retValue = readMainTileCache(mContext, shpUserPref, "");
        } else if (mapName.equals("prebuilt_map")) {
            //Get currently selected map
            retValue = readMainTileCache(mContext, shpUserPref, "prebuilt");
        } else {
            {
                //Get the map name from /archives folder
                String mapfilename = BCNSettings.FileBase.get() + "/archives/" + mapName;
                // The tracker database sits inside the map folder and takes the folder's name,
                // e.g. archives/alps/alpsTracker.sqlite for the map 'alps'.
                File mapfile = new File(mapfilename);
                if (mapfile.exists()) {
                    try {
                        MapPackageTrackerDatabase db = MapPackageTrackerDatabase.getInstance(mapfilename + "/" + mapName + "Tracker.sqlite");
                        List<String> listResult;
                        listResult = db.getAllShortName();
                        if (listResult != null && listResult.size() > 0) {
                            // The early return skips the fallback below, and only the first short
                            // name is used when several are stored.
                            return listResult.get(0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reached only when the archive folder gave no name.
                retValue = readMainTileCache(mContext, shpUserPref, "");
            }
        }
        return retValue;
    }

    /**
     * Returns the text before the first '|' in the stored layer choice. It reads
     * PrebuiltMapLayerChoiceGroup when keyChoice is 'prebuilt' (any case) and LayerChoiceGroup
     * otherwise. For 'topo|3|x' it returns 'topo'. An unset key gives '' because splitting an
     * empty string yields one empty element.
     */
    private static String readMainTileCache(Context context, String shpUserPref, String keyChoice) {
        SharedPreferences sharedPref = context.getSharedPreferences(shpUserPref, 0);
        String valueLayerChoice = sharedPref.getString("LayerChoiceGroup", "");
        if (keyChoice.equalsIgnoreCase("prebuilt"))
            valueLayerChoice = sharedPref.getString("PrebuiltMapLayerChoiceGroup", "");

        // split takes a regex, so the pipe is escaped. split never returns null, but text made
        // only of pipes gives an empty array because trailing empty strings are dropped; that is
        // when the final return of '' is reached.
        String values[] = valueLayerChoice.split("\\|");
        if (values != null) {
            if (values.length > 0) {
                return values[0];
            }
        }
        return "";
    }

    /**
     * Returns the first install time in milliseconds since the epoch. Above FROYO it comes from
     * PackageInfo; on older versions it is the modification time of the installed package file.
     * Returns 0 if the package lookup fails.
     */
    public static long getAppFirstInstallTime(Context mctx) {
        long firstInstallTime = 0;
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                PackageInfo packageInfo = mctx.getPackageManager()
                                              .getPackageInfo(mctx.getPackageName(), 0);
                firstInstallTime = packageInfo.firstInstallTime;
            } else {
                final ApplicationInfo applicationInfo = mctx.getPackageManager()
                                                            .getApplicationInfo(mctx.getPackageName(), 0);
                final File file = new File(applicationInfo.sourceDir);
                firstInstallTime = file.lastModified();
            }
        } catch (PackageManager.NameNotFoundException e) {

        }
        return firstInstallTime;
    }

    public static Uri getOutputMediaFileUri(int type){
        File mediaFile = getOutputMediaFile(type);
        return mediaFile == null ? null : Uri.fromFile(mediaFile);
    }

    /** Create a File for saving an image or video */
    private static File getOutputMediaFile(int type){
        // The folder sits under the shared public Pictures directory, and the method returns null
        // before any name is built if mkdirs fails.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "garnevik_flirone");

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                Log.d("garnevik_flirone", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // Names follow IMG_yyyyMMdd_HHmmss.jpg or VID_yyyyMMdd_HHmmss.mp4 at one-second
        // resolution. Two calls for the same type within the same second therefore give the same
        // path.
        File mediaFile;
        if (type == MEDIA_TYPE_IMAGE){
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "IMG_"+ timeStamp + ".jpg");
        } else if(type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "VID_"+ timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }

    /**
     * Walks every row of c but keeps only rows whose message column is null, mapping each one to a
     * MessageDetail. The cursor is closed afterwards, so callers can't reuse it. A null cursor
     * gives an empty list, and getColumnIndexOrThrow throws if any listed column is missing.
     */
    public static List<MessageDetail> getGPSFromCursor(Cursor c) {
        List<MessageDetail> list = new ArrayList<MessageDetail>();
        if (c != null) {
            // On an empty cursor, moveToFirst leaves the position after the last row, so the loop
            // body never runs.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                String message = c.getString(c.getColumnIndexOrThrow("message"));
                if (message == null) {
                    MessageDetail row = new MessageDetail();
                    row.set_id(c.getLong(c.getColumnIndexOrThrow("_id")));
                    row.setSender(c.getString(c.getColumnIndexOrThrow("sender")));
                    row.setSenderDisplayName(c.getString(c.getColumnIndexOrThrow("sender_display_name")));
                    row.setEnteredBy(c.getString(c.getColumnIndexOrThrow("entered_by")));
                    row.setType(c.getString(c.getColumnIndexOrThrow("type")));
                    row.setMessage(c.getString(c.getColumnIndexOrThrow("message")));
                    row.setUrl(c.getString(c.getColumnIndexOrThrow("url")));
                    row.setGroup(c.getString(c.getColumnIndexOrThrow("message_group")));
                    row.setLat(c.getString(c.getColumnIndexOrThrow("lat")));
                    row.setLon(c.getString(c.getColumnIndexOrThrow("lon")));

                    // A received value of 'T' in any case means true and any other text means
                    // false; a null value here throws NullPointerException.
                    if (c.getString(c.getColumnIndexOrThrow("received")).equalsIgnoreCase("T")) {
                        row.setReceived(true);
                    } else {
                        row.setReceived(false);
                    }

                    // Following StringToDate, an empty datetime becomes the current time and
                    // unparseable text becomes null.
                    row.setMessage_datetime(StringToDate(c.getString(c.getColumnIndexOrThrow("message_datetime"))));
                    list.add(row);
                }
                c.moveToNext();
            }
            c.close();
        }
        return list;
    }

    /**
     * Parses 'yyyy-MM-dd HH:mm' in the default time zone. Null or empty input returns the current
     * time, not null, while unparseable text returns null. Characters after the minutes are
     * ignored because parse stops once the pattern is matched.
     */
    public static Date StringToDate(String date) {
        Date dateStart = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        if (TextUtils.isEmpty(date)) {

        } else {
            try {
                dateStart = sdf.parse(date);
            } catch (Exception ex) {
                return null;
            }
        }
        return dateStart;
    }

    /**
     * Formats with the same pattern StringToDate reads, so the two round-trip to the minute; null
     * gives ''.
     */
    public static String DateToString(Date dtime) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String dateStart = "";
        try {
            if (dtime != null)
                dateStart = sdf.format(dtime);
        } catch (Exception ex) {
            return "";
        }
        return dateStart;
    }

    /**
     * Display form with the month first and a two-digit year, a different pattern from the one
     * StringToDate parses; null gives ''.
     */
    public static String DateToStringMMDDYY(Date dtime) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yy HH:mm");
        String dateStart = "";
        try {
            if (dtime != null)
                dateStart = sdf.format(dtime);
        } catch (Exception ex) {
            return "";
        }
        return dateStart;
    }

    /**
     * Returns a fixed-size, read-only List view backed directly by ts, so later writes to the
     * array show through the list. set, add and remove throw UnsupportedOperationException,
     * inherited from AbstractList.
     */
    public static List<Integer> asList(final int[] ts) {
        return new AbstractList<Integer>() {
            public Integer get(int i) {
                return ts[i];
            } // autobox

            public int size() {
                return ts.length;
            }
        };
    }

    // this will auto assign a color to the user
    public static int getColorByUser(MessageDetail message, Context context) {
        // Returns a per-sender color slot kept in the 'usercolor' preferences. A stored positive
        // value is reused. Otherwise, when the sender differs from entered-by, the sender takes
        // the slot after the last one assigned, wrapping to 1 after MAX_COLOR, and both the
        // sender's slot and the counter are saved. A sender equal to entered-by with no stored
        // slot gets 0.
        int color = 0;
        SharedPreferences mUserColor = context.getSharedPreferences("usercolor", Context.MODE_PRIVATE);
        // -1 marks a sender with no stored slot; the check below treats any value of 0 or less as
        // unassigned.
        color = mUserColor.getInt(message.getSender(), -1);
        // The shared static counter is reloaded from preferences on every call, so the saved
        // counter, not the one in memory, decides the next slot.
        Const.lastAssignColor = mUserColor.getInt(Const.LAST_ASSIGN_COLOR, 0);
        if (color > 0) {
            return color;
        } else {
            if (!message.getSender().equalsIgnoreCase(message.getEnteredBy())) {
                Const.lastAssignColor++;
                // Wraps the counter: when the last slot equals MAX_COLOR, the next new sender gets
                // slot 1.
                if (Const.lastAssignColor > Const.MAX_COLOR)
                    Const.lastAssignColor = 1;
                color = Const.lastAssignColor;
                // Two separate edit and apply calls save the sender's slot and the counter
                // independently.
                mUserColor.edit().putInt(message.getSender(), Const.lastAssignColor).apply();
                mUserColor.edit().putInt(Const.LAST_ASSIGN_COLOR, Const.lastAssignColor).apply();//save last assign color
                return color;
            }
        }
        return 0;
    }


    /**
     * Parses the stored push-message string. Records are separated by '~@' and fields by '~!', in
     * the order title, hash, datetime, viewed flag, uri. Missing trailing fields stay unset, so a
     * record 'Hi~!abc' sets only the title and hash. Strings of five characters or fewer count as
     * empty and give an empty list; a null string throws.
     */
    public static List<PushMsg> convertPushMsg(String allPushMsg) {
        List<PushMsg> lst = new ArrayList<>();
        if (allPushMsg.length() > 5) {
            // split treats its argument as a regex, but '~', '@' and '!' are not special
            // characters, so they match literally.
            String[] msgs = allPushMsg.split("~@");
            for (String line : msgs) {
                String[] tmp = line.split("~!");
                PushMsg obj = new PushMsg();
                if (tmp.length > 0)
                    obj.setTitle(tmp[0]);
                if (tmp.length > 1)
                    obj.setPush_hash(tmp[1]);
                if (tmp.length > 2)
                    obj.setMessage_datetime(StringToDate(tmp[2]));
                // parseBoolean is true only for 'true' in any case; any other text is false.
                if (tmp.length > 3)
                    obj.setIsViewed(Boolean.parseBoolean(tmp[3]));
                if (tmp.length > 4)
                    obj.setUri(tmp[4]);
                lst.add(obj);
            }
        }
        return lst;
    }

    /**
     * Parses records the same way as convertPushMsg but keeps only those whose viewed flag is
     * false. Records with fewer than four fields keep PushMsg's default flag.
     */
    public static List<PushMsg> convertPushMsgNotViewed(String allPushMsg) {
        List<PushMsg> lst = new ArrayList<>();
        if (allPushMsg.length() > 5) {
            String[] msgs = allPushMsg.split("~@");
            for (String line : msgs) {
                String[] tmp = line.split("~!");
                PushMsg obj = new PushMsg();
                if (tmp.length > 0)
                    obj.setTitle(tmp[0]);
                if (tmp.length > 1)
                    obj.setPush_hash(tmp[1]);
                if (tmp.length > 2)
                    obj.setMessage_datetime(StringToDate(tmp[2]));
                if (tmp.length > 3)
                    obj.setIsViewed(Boolean.parseBoolean(tmp[3]));
                if (tmp.length > 4)
                    obj.setUri(tmp[4]);

                if (!obj.isViewed())
                    lst.add(obj);
            }
        }
        return lst;
    }

    /**
     * Writes the list in the format convertPushMsg reads and replaces 'push_msg' with it, saving
     * synchronously through commit. A null datetime leaves its field empty, which becomes the
     * current time when read back, and a null uri is written as the text 'null'.
     */
    public static void savePushMsg(Context c, List<PushMsg> lstPushMsg) {
        StringBuilder sb = new StringBuilder();
        for (PushMsg item : lstPushMsg) {
            // Stops the first record from getting a leading separator. Later records are always
            // separated, because each earlier record adds four '~!' pairs, which is already 8
            // characters.
            if (sb.toString().length() > 5)
                sb.append("~@");
            sb.append(item.getTitle());
            sb.append("~!");
            sb.append(item.getPush_hash());
            sb.append("~!");
            if (item.getMessage_datetime() != null) {
                sb.append(DateToString(item.getMessage_datetime()));
            }
            sb.append("~!");
            sb.append("" + item.isViewed());
            sb.append("~!");
            sb.append("" + item.getUri());
        }

        // Uses the same preferences file and key that savePushMsgIsViewed reads.
        SharedPreferences shpUserPref = c.getSharedPreferences("com.critermap.bcnav.pushmsg", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shpUserPref.edit();
        editor.putString("push_msg", sb.toString());
        editor.commit();
    }

    /**
     * Reads the stored list and marks the first record whose title and hash both match obj,
     * ignoring case, as viewed. The whole list is then written back, and nothing is written when
     * no record matches.
     */
    public static void savePushMsgIsViewed(Context c, PushMsg obj) {
        SharedPreferences shpUserPref = c.getSharedPreferences("com.critermap.bcnav.pushmsg", Context.MODE_PRIVATE);
        String allPushMsg = shpUserPref.getString("push_msg", "");
        List<PushMsg> lstPushMsg = convertPushMsg(allPushMsg);
        boolean isUpdate = false;
        for (PushMsg item : lstPushMsg) {
            if (item.getTitle().equalsIgnoreCase(obj.getTitle())
                    && item.getPush_hash().equalsIgnoreCase(obj.getPush_hash())) {
                item.setIsViewed(true);
                isUpdate = true;
                break;
            }
        }
        if (isUpdate)
            savePushMsg(c, lstPushMsg);

    }

    /***
     * Checks network is online or not
     *
     * @return boolean
     */
    public static boolean isOnline(Context mContext) {
        // Same test as IsNetworkOnline: an active network that is connected or still connecting.
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    //Shows a notification leading to the battery saver settings when power saving mode is on
    public static void powerSavingModeON(Context context){
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // isPowerSaveMode exists from API 21, so on older versions the method does nothing.
        if(Build.VERSION.SDK_INT >= 21){
            boolean isPowerSaveModeOn = pm.isPowerSaveMode();
            if(isPowerSaveModeOn){

                Intent intent = null;
                // API 22 and up open the battery saver settings; on exactly API 21 the power usage
                // summary opens instead.
                if (android.os.Build.VERSION.SDK_INT > 21) {
                    // after 21 API
                    intent = new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS);
                } else {
                    //before 21 API
                    intent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
                }

                // With request code 0 and flags 0, a later call for an equal intent gets back the
                // existing PendingIntent unchanged.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompatHelper notificationCompatHelper;
                String channelID = "disable_power_saving";
                notificationCompatHelper= new NotificationCompatHelper(context, channelID);
                notificationCompatHelper.setAutoCancel(true);
                notificationCompatHelper.setContentTitle(context.getString(R.string.application_name));
                notificationCompatHelper.setContentText(context.getString(R.string.power_saving_mode_msg));
                notificationCompatHelper.setSmallIcon(R.drawable.noti_bcn);
                notificationCompatHelper.setBigText(true);
                notificationCompatHelper.setPendingIntent(pendingIntent);
                notificationCompatHelper.buildChannel(notificationManager);

                // The fixed notification id 1 makes a repeat call replace the earlier notification
                // instead of adding a second one.
                notificationManager.notify(1, notificationCompatHelper.build());
            }
        }
    }

    //Returns -1 if the resource lookup fails
    public static int getResourceDrawableId(Context context, String imageName) {
        // getIdentifier returns 0 when no drawable has that name, so -1 appears only when the
        // lookup itself throws.
        int resId;
        try {
            resId = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
        } catch (Exception e) {
            resId = -1;
        }
        return resId;
    }

    /***
     * Universal code to recover wrong selected external storage
     * @param context
     * @param current the currently selected path
     */
    public static void recoverExtStoragePath(Context context, String current) {

        // Runs only on API 23 and up with write permission granted, and only when the device
        // reports more than one app-specific external folder. If current isn't accepted by
        // islistedAndValid, storage moves to the second folder (index 1, on a secondary volume)
        // when that folder is writable. The change is reported to Crashlytics and saved through
        // saveRecoverStorage.
        String TAG = CommonFunction.class.getSimpleName();
        String fbase=null;


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ActivityCompat.checkSelfPermission(context,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED ) {

            // The default folder that islistedAndValid always accepts: bcnav at the root of
            // primary external storage.
            String defEF = Environment.getExternalStorageDirectory() + "/bcnav";
            File[] filechoices = null;

            fbase=BCNSettings.FileBase.get();
            Log.e(TAG,"Current Storage: " + fbase);

            try {
                // getExternalFilesDirs returns one entry per volume, with the primary volume
                // first; an entry can be null when its volume is unavailable, which is why index 1
                // is null-checked below.
                filechoices = context.getExternalFilesDirs(null);

                if (current != null && filechoices != null) {
                    if (filechoices.length > 1) {
                        if (!islistedAndValid(filechoices, defEF, new File(current))) {
                            try {
                                try {
                                    if ((1 < filechoices.length)
                                            && filechoices[1] != null
                                            && filechoices[1].canWrite()) {
                                        String rep = filechoices[1].getAbsolutePath();
                                        // All three setCustomKey calls use the same key, so only
                                        // the last value, the folder list, stays attached to the
                                        // recorded exception.
                                        FirebaseCrashlytics.getInstance().setCustomKey("Log.WARNING", "recoverExt : recoverExt cur=" + current);
                                        FirebaseCrashlytics.getInstance().setCustomKey("Log.WARNING", "recoverExt : recoverExt replacement=" + rep);
                                        FirebaseCrashlytics.getInstance().setCustomKey("Log.WARNING", "recoverExt : filechoices: " + filechoices[0].getAbsolutePath() + " " + filechoices[1].getAbsolutePath());
                                        FirebaseCrashlytics.getInstance().recordException(new Exception("recoverExtStoragePath tried to fix path"));
                                        Log.e(TAG, "Recovery Storage: " + current);
                                        Log.e(TAG, "New Storage Path: " + rep);
                                        //default pref, global variable
                                        saveRecoverStorage(context, rep);
                                    }
                                } catch (IllegalArgumentException e) {
                                    Log.e(TAG, e.getMessage());
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage());
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    }
                }
            } catch (NullPointerException e) {
                Log.e(TAG, e.getMessage());
                FirebaseCrashlytics.getInstance().recordException(new NullPointerException("Tried Recovery Path: "+e.getMessage()));
            }
        }
    }

    // true if the selection is the default folder, or a readable and writable folder
    // that is outside the app space or is the bcnav folder of one of the listed dirs
    private static boolean islistedAndValid(File[] legit, String defaultEF, File selection) {
        // File.equals compares normalized path text, not the resolved location, so a symlinked
        // route to the same folder doesn't match.
        if(new File(defaultEF).equals(selection)) {
            return true;
        }
        if(!selection.canRead()) {
            return false;
        }

        if(!selection.canWrite() ) {
            return false;
        }

        // Any readable, writable path whose text lacks PAIDPACKAGE passes here. A path containing
        // it passes only if it is exactly <listed folder>/bcnav.
        if(!selection.getAbsolutePath().contains(PAIDPACKAGE)) {
            return true;
        }

        for (File item : legit) {
            if(new File(item, "bcnav").equals(selection)) {
                return true;
            }
        }

        return false;

    }

    /**
     * Sets the global base to rep plus '/bcnav' but saves only rep. setAppPreference adds the
     * '/bcnav' suffix again when it reads storage_path_preference.
     */
    private static void saveRecoverStorage(Context context, String rep) {
        //set the global variable
        BCNSettings.FileBase.set(rep+"/bcnav");
        SharedPreferences prefs  = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("storage_path_preference", rep);
        editor.apply();
    }

    /**
     * Copies each user setting from the default preferences into the static BCNSettings holders,
     * using the defaults written here when a key is unset, then rechecks the storage path. Numbers
     * stored as strings go through Integer.valueOf or parseInt, which throw NumberFormatException
     * on bad text. Only the waypoint-label value is guarded, and on failure it keeps its previous
     * setting.
     */
    public static void setAppPreference(Context mContext){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);

        //default metric
        boolean isMetric = sharedPref.getBoolean("show_metric_preference", true);
        BCNSettings.MetricDisplay.set(isMetric);

        BCNSettings.Showlevel14actdata.set(sharedPref.getBoolean("show_level14_actdata", false)) ;


            try {
                BCNSettings.ShowWaypointLabels.set(Integer.valueOf(sharedPref.getString("show_waypoint_labels_m", "50")));
            }catch (Exception ignored){}

            BCNSettings.ShowPlacesLabels.set(sharedPref.getBoolean("show_places_labels", true));
            BCNSettings.ShowPlaces.set(sharedPref.getBoolean("show_places", true));
            BCNSettings.ShowTracksLabels.set(sharedPref.getBoolean("show_tracks_labels", true));
            BCNSettings.showBoundaryLabels.set(sharedPref.getBoolean("show_boundary_labels", true));
            String coordscheme_str = sharedPref.getString("coord_preference", "0");
            BCNSettings.CoordinateFormat.set(Integer.valueOf(coordscheme_str));

            String mdt_str = sharedPref.getString("datum_preference", "0");
            BCNSettings.DatumType.set(Integer.valueOf(mdt_str));

            String icon_scale_str = sharedPref.getString("icon_scale_preference", "0");

            BCNSettings.IconScaling.set(Integer.valueOf(icon_scale_str));
            BCNSettings.CompassSnap.set(sharedPref.getBoolean("bearing_compass_preference", false));

            BCNSettings.MagneticDegrees.set(sharedPref.getBoolean("magnetic_degrees_preference", false));

            BCNSettings.LongClickMap.set(sharedPref.getBoolean("long_click_map_preference", true));

        // Colors are stored and read as packed ARGB ints.
        BCNSettings.DefaultGPSPointerFillColor.set(sharedPref.getInt("gpsmarker_fill", 0x77FF9900));
        BCNSettings.DefaultGPSPointerStrokeColor.set(sharedPref.getInt("gpsmarker_stroke",0xFF000066));

        BCNSettings.nmeaenable.set(sharedPref.getBoolean("nmea_key", true));
        BCNSettings.DefaultTrackColor.set(sharedPref.getInt("colorvalue",0xFF000066));

        BCNSettings.DefaultSymbol.set(sharedPref.getString("LastIcon",""));

            // FileBase is the storage root plus '/bcnav', while storage_path_preference holds only
            // the root.
            BCNSettings.FileBase.set(sharedPref.getString("storage_path_preference", Environment.getExternalStorageDirectory().toString()) + "/bcnav");
            BCNSettings.disableHelpScreen.set(sharedPref.getBoolean("disable_help_screen", false));
            BCNSettings.mapsforgeLanguage.set(sharedPref.getString("mapsforge_language", "default"));

        // Default map rotation
        BCNSettings.mapRotationDirection.set(sharedPref.getString("map_rotation_preference", "auto"));

            BCNSettings.keepgpson.set(sharedPref.getBoolean("keep_gps_on", true));

            BCNSettings.showedsetting.set(sharedPref.getBoolean("showed_setting", true));

            BCNSettings.showMilsBearing.set(sharedPref.getBoolean("show_mils_bearing", false));

            BCNSettings.compassNightMode.set(sharedPref.getBoolean("compass_night_mode", false));

            String track_thick = sharedPref.getString("track_width", "0");
            // The text 'small' maps to width 0; any other non-numeric text makes parseInt throw.
            if (track_thick.equalsIgnoreCase("small")) {
                track_thick = "0";
            }
            BCNSettings.TrackThicknessLine.set(Integer.parseInt(track_thick));


            BCNSettings.nauticalMile.set(sharedPref.getBoolean("show_nauticalmile_preference", false));
            BCNSettings.HectareAcre.set(sharedPref.getBoolean("show_hectare_acre_area_preference", false));
        BCNSettings.mapsforgeTextScale.set(sharedPref.getFloat("mapsforge_text_scale",1.0f));
        BCNSettings.mapsforgeScaleFactor.set(sharedPref.getFloat("mapsforge_scale_factor",1.0f));

            BCNSettings.waypointDefaultNameFormat.set(sharedPref.getString("waypoint_name_preference", "HH:mm"));
            BCNSettings.themeChoice.set(sharedPref.getString("pref_bcnav_theme", "0"));



            BCNSettings.compassSensorType.set(sharedPref.getString("compass_algorithm_choice", "rotation_vector"));
            BCNSettings.rangeRingOneMileOut.set(sharedPref.getBoolean("gps_ring_range_one_mile", false));
            BCNSettings.rangeRingOneFourthMileOut.set(sharedPref.getBoolean("gps_ring_range_onefourth_mile", false));
            BCNSettings.rangeRingFiveHundFeetOut.set(sharedPref.getBoolean("gps_ring_range_five_hund_feet", false));
            BCNSettings.rangeRingOneKMOut.set(sharedPref.getBoolean("gps_ring_range_one_km", false));
            BCNSettings.rangeRingTwoKMOut.set(sharedPref.getBoolean("gps_ring_range_two_km", false));
            BCNSettings.rangeRingThreeKMOut.set(sharedPref.getBoolean("gps_ring_range_three_km", false));
            BCNSettings.rangeRingFourKMOut.set(sharedPref.getBoolean("gps_ring_range_four_km", false));
            BCNSettings.rangeRingFiveKMOut.set(sharedPref.getBoolean("gps_ring_range_five_km", false));
            BCNSettings.rangeRingHalfMileOut.set(sharedPref.getBoolean("gps_ring_range_half_mile", false));

            //path / external storage test
            String pathStr=BCNSettings.FileBase.get();
            String extStorage=Environment.getExternalStorageDirectory().getPath();
            // On API 23 and up, a base path outside the primary external storage root is checked
            // again against the storage list from StorageOptions.
            if ( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !pathStr.startsWith(extStorage) ) {
                List<HashMap<String, String>> listSDCards = StorageOptions.getStorageOptionsWithSpaceInformation(mContext);
                String appFolder=Environment.getExternalStorageDirectory().getPath()+"/bcnav";
                //if not valid or different
                if(listSDCards.size()>1) {
                    // Takes the third '/'-separated segment of entry 1's path, e.g.
                    // '/storage/ABCD-1234/x' splits into '', 'storage', 'ABCD-1234', giving
                    // 'ABCD-1234'. The same segment of the current path is the text it replaces.
                    String newStorage=listSDCards.get(1).get("KEY_PRIMARY_TEXT");
                    String[] split = newStorage.split("/");
                    String substitute=split[2];

                    String target=pathStr.split("/")[2];

                    if (!pathStr.contains(substitute)) {
                        // String.replace swaps every occurrence of target in the path, not only
                        // the third segment.
                        String replace = pathStr.replace(target, substitute);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        // The '/bcnav' suffix is cut off before saving, so the preference keeps
                        // only the root, as saveRecoverStorage does.
                        editor.putString("storage_path_preference", replace.substring(0, replace.length() - "/bcnav".length()));
                        editor.apply();
                        BCNSettings.FileBase.set(replace);
                    }
                } else {
                    // With one or no listed storage volume, the path falls back to bcnav on the
                    // primary external storage root.
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("storage_path_preference", extStorage);
                    editor.apply();
                    BCNSettings.FileBase.set(appFolder);
                }
            }
    }

    /**
     * Whole days since this app's own package was first installed, truncated, so 50 hours gives 2.
     * Throws if the package lookup fails.
     */
    public static int getExpirationDays(Context context) throws PackageManager.NameNotFoundException {
        String appPackageName = context.getApplicationContext().getPackageName();
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(appPackageName, 0);
        long firstInstallTime = packageInfo.firstInstallTime;
        int diffDays = (int) ((System.currentTimeMillis() - firstInstallTime) / 1000 / 60 / 60 / 24);
        return diffDays;
    }

    /**
     * Compares today's date, formatted ddMMyyyy in the default time zone, with the value saved by
     * the previous call, and saves today's date whenever they differ. The first call each day
     * therefore returns false and later calls that day return true; with nothing saved yet the
     * result is false.
     */
    public static boolean isSameDay(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String fs = prefs.getString("is_same_day", null);
        Calendar c = Calendar.getInstance();
        String datc = new SimpleDateFormat("ddMMyyyy").format(c.getTime());
        boolean isSameDay = false;
        if (fs != null) {
            isSameDay = fs.equals(datc);
        }

        if(!isSameDay) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("is_same_day", datc);
            editor.commit();
        }
        return isSameDay;
    }


    // Returns the selected map to BackCountryActivity as the activity result
    public static void startMapActivity(Activity activity, HashMap<String, String> rtnMap, boolean isCenterLocation, double lon, double lat) {

        // Builds an OPEN_LOCATION result for BackCountryActivity from rtnMap and finishes
        // activity. Short names starting with 'combo' or 'paid' are passed unchanged and all
        // others get a 'server:' prefix, so 'topo' becomes 'server:topo'. rtnMap must hold
        // 'shortname', or startsWith throws.
        String choice;    // Name of map text in list on MapActivity

        String longitudeCenterStr = "";
        String latitudeCenterStr = "";
        String zoomStr = "";
        String shortName = "";
        int zoom = 0;
        double longitudeCenter = 0;
        double latitudeCenter = 0;

        Intent rtnIntent = new Intent();
        rtnIntent.setClass(activity, BackCountryActivity.class);
        rtnIntent.setAction(BackCountryActivity.OPEN_LOCATION);
        shortName = rtnMap.get("shortname");

        if (shortName.startsWith("combo") || shortName.startsWith("paid")) {
            choice = shortName;
        } else {
            choice = "server:" + shortName;
        }

        rtnIntent.putExtra("Chosen.Server", choice);

        choice = rtnMap.get("name");   // tag description displayed
        rtnIntent.putExtra("Display", choice);

        // Centering uses the map's own lat and lon when both parse to non-zero values, otherwise
        // the lon and lat arguments when both are non-zero. A coordinate of exactly 0 on either
        // axis counts as missing.
        if(isCenterLocation) {
            if (rtnMap.containsKey("lat") && rtnMap.containsKey("lon")) {
                longitudeCenterStr = rtnMap.get("lon");
                latitudeCenterStr = rtnMap.get("lat");
                if (longitudeCenterStr != null && latitudeCenterStr != null) {
                    // parseDouble throws NumberFormatException on non-numeric text, and parseInt
                    // does the same for zoom.
                    longitudeCenter = Double.parseDouble(longitudeCenterStr);
                    latitudeCenter = Double.parseDouble(latitudeCenterStr);
                }
            }
            if (rtnMap.containsKey("zoom")) {
                zoomStr = rtnMap.get("zoom");
                if (zoomStr != null) {
                    zoom = Integer.parseInt(zoomStr);
                }
            }
            if (longitudeCenter != 0 && latitudeCenter != 0) {
                rtnIntent.putExtra("longitudeCenter", longitudeCenter);
                rtnIntent.putExtra("latitudeCenter", latitudeCenter);
            } else {
                if (lon!=0 && lat!=0) {
                    rtnIntent.putExtra("longitudeCenter", lon);
                    rtnIntent.putExtra("latitudeCenter", lat);
                }
            }

            // Zoom is sent only when positive; a missing key leaves it at 0.
            if (zoom > 0) {
                rtnIntent.putExtra("zoomLevel", zoom);
            }
        }



        // The caller receives this intent through its activity-result callback, and finish closes
        // the current screen right after.
        activity.setResult(Activity.RESULT_OK, rtnIntent);
        activity.finish();
    }

    /**
     * Returns a LAUNCH_ADDON result carrying the subscription name to the caller and finishes
     * activity, the same result-and-finish step as startMapActivity.
     */
    public static void purchaseAddOnLaunch(Activity activity, String subscriptionName){
        Intent rtnIntent = new Intent();
        rtnIntent.setClass(activity, BackCountryActivity.class);
        rtnIntent.setAction(BackCountryActivity.LAUNCH_ADDON);
        rtnIntent.putExtra("subscription_name", subscriptionName);
        activity.setResult(Activity.RESULT_OK, rtnIntent);
        activity.finish();
    }


}
