/*
 * Waits for a DownloadManager download of a zipped map archive to finish, unpacks it into an atlas
 * folder, and reports the result through notifications and an optional listener. onCreate
 * registers two receivers. Completion broadcasts are handled on a dedicated HandlerThread: the
 * broadcast is matched against the download id stored in shared preferences, the archive is
 * extracted by unpackMaps, and the result goes either to finishInstallating or to an error
 * notification. Clicks on the download notification reopen the install screen. onStartCommand
 * supplies the target folder and the link, and a bound client reaches the instance through the
 * binder to set the listener.
 */
package com.garnevik.backcountrynavigator.openandromaps;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import com.garnevik.backcountrynavigator.BackCountryActivity;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.map.MapsForgeAtlasServer;
import com.garnevik.backcountrynavigator.nav.Position;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.utils.NotificationCompatHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class OpenAndroMapsService extends Service {

  private final static String LOG_TAG = OpenAndroMapsService.class.getSimpleName();

  private DownloadManager mDM = null;
  private SharedPreferences mPref = null;
  private NotificationManager mNotiMngr = null;
  /**
   * Default target folder. onStartCommand replaces it with the "save_to" extra, so unpackMaps
   * writes wherever the last start command pointed.
   */
  private String mSaveToPath = BCNSettings.FileBase + "/atlases";
  /**
   * Set by unpackMaps to the archive's file name and later shown in the completion notification
   * text.
   */
  private String mFileName = null;
  /**
   * Link from the last start command. It is handed back to the install activity when the user taps
   * the download notification.
   */
  private String mLink = null;
  /**
   * Its callbacks are invoked from the completion receiver, so they arrive on the unpack thread
   * rather than the main thread.
   */
  private OpenAndroMapsServiceListener mListener = null;
  // Unpacking a large archive takes long, so the completion receiver runs here, off the main thread.
  private HandlerThread mUnpackThread = null;

  public interface OpenAndroMapsServiceListener {
    void setExtractedMapPath(String mapPath);

    void updateProgressUnpackMap();

    void updateProgressDoneInstalling();
  }

  /**
   * With no listener set, installation still runs and is reported only through notifications.
   */
  public void setListener(OpenAndroMapsServiceListener listener) {
    mListener = listener;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Log.i(LOG_TAG, "Service created");
    mDM = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
    mPref = getApplicationContext().getSharedPreferences("com.critermap.backcountrynavigator.MapPreferences", Context.MODE_PRIVATE);
    mNotiMngr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    startBroadCasttReceiver();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    super.onStartCommand(intent, flags, startId);
    // Each start command overwrites both values, so a later start before completion changes where
    // the pending archive is unpacked.
    mSaveToPath = intent.getStringExtra("save_to");
    mLink = intent.getStringExtra("link");
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Log.i(LOG_TAG, "Service destroy");
    getApplicationContext().unregisterReceiver(downloadCompleteReceiver);
    getApplicationContext().unregisterReceiver(downloadNotificationClick);
    // Created in onCreate, so it exists whenever onDestroy runs. quitSafely stops its looper after
    // messages already due have been handled.
    mUnpackThread.quitSafely();
  }

  private final IBinder iBinder = new OpenAndroMapsServiceBinder();

  @Override
  public IBinder onBind(Intent intent) {
    return iBinder;
  }

  //Should only be used in the same process of the Bound Service
  public class OpenAndroMapsServiceBinder extends Binder {
    public OpenAndroMapsService getService() {
      return OpenAndroMapsService.this;
    }
  }

  private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
        String unpackedPath = null;
        // A stored value of -1 means no pending download; finishInstallating writes -1 back after
        // a successful install. A broadcast without the id extra falls back to the stored id and
        // is therefore handled as this service's download.
        long downloadId = mPref.getLong("download_enqueue_key", -1);
        // A broadcast naming another download is not ours: the service keeps waiting.
        if (downloadId > -1 && intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId) != downloadId) {
          return;
        }
        if (downloadId > -1) {
          DownloadManager.Query querry = new DownloadManager.Query();
          querry.setFilterById(downloadId);
          Cursor c = mDM.query(querry);
          // With no row for the id, nothing is reported, but the cursor is still closed and the
          // service still stops.
          if (c.moveToFirst()) {

            int columnIndex = c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
            int status = c.getInt(columnIndex);

            if (DownloadManager.STATUS_SUCCESSFUL == status) {

              columnIndex = c.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI);
              String fileURI = c.getString(columnIndex);

              Log.i(LOG_TAG, "Download Successful : " + fileURI);

              String initialTitle = getString(R.string.install_finished_title);
              // The ongoing progress notification (id 1) stays up while unpacking. Both later
              // paths cancel it: finishInstallating directly, and the error path through
              // showMessageNotification.
              showIndeterminateProgress();

              if (mListener != null) {
                mListener.updateProgressUnpackMap();
              }

              unpackedPath = unpackMaps(fileURI);

              // A null result, meaning the archive held no .map file, still counts as success;
              // finishInstallating then builds a completion notification without map location.
              // Only strings beginning "error:" take the error branch.
              if (unpackedPath == null || !unpackedPath.startsWith("error:")) {
                Log.i(LOG_TAG, "File path : " + unpackedPath);
                if (mListener != null)
                  mListener.setExtractedMapPath(unpackedPath);
                finishInstallating(unpackedPath);
              } else {
                String title = getString(R.string.error_installing);
                String text = unpackedPath;
                // The notification text is the raw "error:" string including the exception
                // message. The stored download id is left unchanged on this path.
                showMessageNotification(title, text);
              }
            } else {
              String title = getString(R.string.download);
              // Statuses other than successful, such as failed or paused, become a short English
              // text.
              String text = getDownloadStatus(status);
              showMessageNotification(title, text);
            }

          }
          c.close();
        }
        // The service stops after a completion broadcast for the stored id, and also when no id is
        // stored or the query finds no row.
        stopSelf();
      }
    }
  };

  private BroadcastReceiver downloadNotificationClick = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      Log.i(LOG_TAG, "Action Notificaiton Click");
      if (action.equals("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED")) {
        Intent i = new Intent();
        i.setClassName(getApplicationContext(), "com.garnevik.backcountrynavigator.openandromaps.OpenAndroMapsInstallActivity");
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context rather than from an activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("link", mLink);
        getApplicationContext().startActivity(i);
      }
    }
  };

  private void startBroadCasttReceiver() {
    mUnpackThread = new HandlerThread(LOG_TAG);
    mUnpackThread.start();
    // Passing the thread's Handler makes completion broadcasts run on the unpack thread. The click
    // receiver gets no handler, so it runs on the main thread.
    getApplicationContext().registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), null, new Handler(mUnpackThread.getLooper()));
    getApplicationContext().registerReceiver(downloadNotificationClick, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
  }

  /**
   * Extracts the entries of the downloaded zip into mSaveToPath. It returns the path of the last
   * extracted file ending in ".map", null if there is none, or "error:" plus the message when an
   * IOException occurs. The archive is deleted only after a pass without an exception.
   */
  private String unpackMaps(String archivePath) {
    String unpackPath = null;
    Uri uri = Uri.parse(archivePath);
    File zipFile = new File(uri.getPath());
    String filePath = zipFile.getAbsolutePath();
    mFileName = zipFile.getName();
    try (FileInputStream fis = new FileInputStream(filePath);
         ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis))) {
      ZipEntry ze = null;
      // The canonical form with a trailing separator makes the prefix test exact. With target
      // /x/atlases, an entry "../atlases2/a.map" resolves to /x/atlases2/a.map, which does not
      // start with "/x/atlases/", so the entry is skipped.
      String saveDir = new File(mSaveToPath + "/").getCanonicalPath() + File.separator;

      byte[] buffer = new byte[1024];
      int len = 0;
      while ((ze = zis.getNextEntry()) != null) {
        String fileunzip = mSaveToPath + "/" + ze.getName();
        // Skip entries that would end up outside the target folder
        if (!new File(fileunzip).getCanonicalPath().startsWith(saveDir)) {
          continue;
        }
        // Directory entries only create folders. File entries are copied in 1024-byte chunks until
        // read returns -1 at the end of the current entry.
        if (ze.isDirectory()) {
          new File(fileunzip).mkdirs();
        } else {
          try (FileOutputStream fos = new FileOutputStream(fileunzip)) {
            Log.d(LOG_TAG, "Unpack Path : " + fileunzip);
            while ((len = zis.read(buffer)) != -1) {
              fos.write(buffer, 0, len);
            }
          }
          zis.closeEntry();
          //Get map path
          if (fileunzip.endsWith(".map")) {
            // Each later .map entry replaces the earlier one, so with several maps only the last
            // in archive order is reported.
            unpackPath = fileunzip;
          }
        }
      }
      zis.close();
      //Remove zip File
      new File(filePath).delete();
    } catch (IOException e) {
      return "error:" + e.getMessage();
    }
    return unpackPath;
  }

  /**
   * Uses id 1 so the message and completion paths can cancel this same notification. The
   * indeterminate flag shows a busy bar regardless of the 100/100 values.
   */
  private void showIndeterminateProgress() {
    NotificationCompatHelper builder = new NotificationCompatHelper(
      getApplicationContext(), "openandromaps_service_progress");
    builder.setAutoCancel(false);
    builder.setProgress(100, 100, true);
    builder.setOngoing(true);  // Show progress busy on going
    builder.setSmallIcon(R.drawable.ic_launcher);
    builder.setContentTitle(getString(R.string.installaling_ellips));
    builder.setContentText(getString(R.string.installing_in_progress));
    builder.setWhen(System.currentTimeMillis());
    builder.buildChannel(mNotiMngr);
    mNotiMngr.notify(1, builder.build());
  }

  /**
   * Shown under id 3, separate from the completion notification (id 2), after the progress
   * notification is removed.
   */
  private void showMessageNotification(String title, String text) {
    mNotiMngr.cancel(1);
    NotificationCompatHelper builder = new NotificationCompatHelper(
      getApplicationContext(), "openandromaps_service");
    builder.setAutoCancel(true);
    builder.setOngoing(false);  // Cannot show busy progress
    builder.setSmallIcon(R.drawable.ic_launcher);
    builder.setContentTitle(title);
    builder.setContentText(text);
    builder.setWhen(System.currentTimeMillis());
    builder.buildChannel(mNotiMngr);
    mNotiMngr.notify(3, builder.build());
  }

  /**
   * Stores -1 so the finished download is no longer the pending one, then posts the completion
   * notification. When a map file is given, tapping the notification opens BackCountryActivity at
   * the map's center, and the map is put at the front of the recent prebuilt map list.
   */
  private void finishInstallating(String mapFile) {
    Log.i(LOG_TAG, "Finishing");
    mNotiMngr.cancel(1);
    SharedPreferences.Editor editor = mPref.edit();
    editor.putLong("download_enqueue_key", -1);
    editor.commit();
    PendingIntent contIntent = null;
    Intent iprimnt = new Intent(this.getApplicationContext(), BackCountryActivity.class);
    if (mapFile != null) {
      MapsForgeAtlasServer server =
        MapsForgeAtlasServer.create(mapFile, getApplicationContext());
      iprimnt.setAction(BackCountryActivity.OPEN_LOCATION);
      // Fallback position, used when create returns null or the server has no center. In the null
      // case the intent also gets no data URI and no layer choice is recorded.
      double lon = -120;
      double lat = 45;
      if (server != null) {
        Position pos = server.getCenter();
        if (pos != null) {
          lon = pos.lon;
          lat = pos.lat;
        }
        iprimnt.setData(server.getUri());
        // Reads the stored list first, so the new map is merged into it instead of replacing it.
        LayerChoices lc = new LayerChoices();
        lc.readPrebuiltMap();
        lc.addPrebuiltMap(server.getShortName(), server.getUri().toString());
      }
      iprimnt.putExtra("com.garnevik.backcountrynavigator.Longitude", lon);
      iprimnt.putExtra("com.garnevik.backcountrynavigator.Latitude", lat);
      iprimnt.putExtra("mappackage", "prebuilt_map");
    }
    // FLAG_UPDATE_CURRENT with request code 0 replaces the extras of an earlier matching pending
    // intent. FLAG_ONE_SHOT lets this one be sent only once.
    contIntent = PendingIntent.getActivity(getApplicationContext(), 0,
      iprimnt, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT |
        PendingIntent.FLAG_IMMUTABLE);
    NotificationCompatHelper builder = new NotificationCompatHelper(
      getApplicationContext(), "openandromaps_service_completed");
    builder.setAutoCancel(true);
    builder.setOngoing(false);
    builder.setSmallIcon(R.drawable.ic_launcher);
    builder.setContentTitle(getString(R.string.installing_completed));
    builder.setContentText(getString(R.string.n_download_new_results, mFileName));
    builder.setWhen(System.currentTimeMillis());
    builder.setPendingIntent(contIntent);
    builder.buildChannel(mNotiMngr);
    mNotiMngr.notify(2, builder.build());

    if (mListener != null)
      mListener.updateProgressDoneInstalling();
  }

  /**
   * Unknown status codes keep the default text.
   */
  private String getDownloadStatus(int status) {
    String result = "Download is nowhere in sight";
    switch (status) {
      case DownloadManager.STATUS_FAILED:
        result = "Download failed!";
        break;
      case DownloadManager.STATUS_PAUSED:
        result = "Download paused!";
        break;
      case DownloadManager.STATUS_PENDING:
        result = "Download pending!";
        break;
      case DownloadManager.STATUS_RUNNING:
        result = "Download in progress!";
        break;
      case DownloadManager.STATUS_SUCCESSFUL:
        result = "Download complete!";
        break;
      default:
        break;
    }
    return result;
  }

  /**
   * Recent list of prebuilt maps, newest first, with at most MAXCHOICES entries. It is held as
   * parallel lists of choice values and labels and persisted as pipe-joined strings in the same
   * preference file that mPref uses.
   */
  class LayerChoices {
    ArrayList<String> choiceList = new ArrayList<>();

    private SharedPreferences prefs;
    ArrayList<String> labelList = new ArrayList<>();
    final static int MAXCHOICES = 4;

    public LayerChoices() {
      prefs = getSharedPreferences("com.critermap.backcountrynavigator.MapPreferences", Context.MODE_PRIVATE);
    }

    /**
     * Acts only when the "cmapstorage" preference equals "prebuilt_map", ignoring case; otherwise
     * the call changes nothing.
     */
    public void addChoice(String label, String choice) {
      final String mapsource = prefs.getString("cmapstorage", "maintilecache");
      String mapstorage = BCNSettings.FileBase.get();

      if (mapsource.equalsIgnoreCase("prebuilt_map")) {
        choiceList.clear();
        labelList.clear();
        readPrebuiltMap();
        addPrebuiltMap(label, choice);
      }
    }

    /**
     * An unset preference splits to [""], which the emptiness test drops, so the lists start
     * empty. Pairs are matched by position, and extra items in the longer string are ignored.
     */
    private void readPrebuiltMap() {
      String csvchoice = prefs.getString("PrebuiltMapLayerChoiceGroup", "");
      String csvlabel = prefs.getString("PrebuiltMapLayerLabelGroup", "");
      String[] acsvChoice = csvchoice.split("\\|");
      String[] acsvLabel = csvlabel.split("\\|");
      choiceList.clear();
      labelList.clear();
      for (int i = 0; i < acsvChoice.length && i < acsvLabel.length; ++i) {
        String choice = acsvChoice[i];
        String label = acsvLabel[i];
        // A pair with an empty part is skipped. For example, choices "a||b" with labels "A|B|C"
        // keep (a,A) and (b,C).
        if (choice.length() > 0 && label.length() > 0) {
          choiceList.add(choice);
          labelList.add(label);
        }
      }
    }

    /**
     * Choices [a,b,c,d] plus a new e give [e,a,b,c], because the last item is dropped. Adding an
     * existing c to [a,b,c] gives [c,a,b], with c's label replaced by the new one. Both paths
     * persist through writePrebuilt.
     */
    private void addPrebuiltMap(String label, String choice) {
      Log.i(LOG_TAG, "Label " + label);
      Log.i(LOG_TAG, "Choice " + choice);
      for (int i = 0; i < choiceList.size(); ++i) {
        if (choiceList.get(i).equals(choice)) {
          choiceList.remove(i);
          labelList.remove(i);
          choiceList.add(0, choice);
          labelList.add(0, label);
          writePrebuilt();
          return;
        }
      }
      if (choiceList.size() >= MAXCHOICES) {
        choiceList.remove(choiceList.size() - 1);
        labelList.remove(labelList.size() - 1);
      }
      choiceList.add(0, choice);
      labelList.add(0, label);
      writePrebuilt();
    }

    protected void writePrebuilt() {
      SharedPreferences.Editor editor = prefs.edit();
      String csvChoice = "";
      String csvLabel = "";
      for (int i = 0; i < choiceList.size(); ++i) {
        csvChoice += choiceList.get(i);
        csvLabel += labelList.get(i);
        // The separator goes only between items, so [x,y] becomes "x|y" and an empty list becomes
        // "", which readPrebuiltMap reads back as empty.
        if (i != choiceList.size() - 1) {
          csvChoice += "|";
          csvLabel += "|";
        }
      }
      editor.putString("PrebuiltMapLayerChoiceGroup", csvChoice);
      editor.putString("PrebuiltMapLayerLabelGroup", csvLabel);
      editor.commit();
    }
  }
}
