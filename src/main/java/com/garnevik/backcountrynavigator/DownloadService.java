/*
 * Downloads map tiles for one or more layers in the background and reports progress through
 * notifications and an optional listener. Each intent carries an array of DownloadParams, and
 * onHandleIntent works through them one layer at a time. For each layer it first counts the tiles
 * each bounding box covers at each zoom level, then feeds one TileDownloadWorker per tile into a
 * ten-thread pool. Workers call signal, which keeps at most one progress message pending, and
 * onProgressUpdate turns that message into notification updates on the handler's thread. A
 * one-permit semaphore links the two threads: the download thread takes it at the start of each
 * layer and the handler side gives it back once it has seen that layer finish, so layers never
 * overlap.
 */
package com.garnevik.backcountrynavigator;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.StatFs;
import android.text.format.Time;
import android.util.Log;

import com.garnevik.backcountrynavigator.journal.Journal;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.map.MapServer;
import com.garnevik.backcountrynavigator.map.MapServerResourceFactory;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.tile.CoordinateBoundingBox;
import com.garnevik.backcountrynavigator.tile.MapServerTileRetriever;
import com.garnevik.backcountrynavigator.tile.TileID;
import com.garnevik.backcountrynavigator.tile.TileResolver;
import com.garnevik.backcountrynavigator.tile.TileRetriever;
import com.garnevik.backcountrynavigator.utils.CommonFunction;
import com.garnevik.backcountrynavigator.utils.DownloadLimitHelper;
import com.garnevik.backcountrynavigator.utils.NotificationCompatHelper;
import com.garnevik.backcountrynavigator.utils.TipsViewer;
import com.garnevik.firebase.analytics.FirebaseAnalyticsHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The intent work runs on the IntentService worker thread, progress runs on the handler's looper,
 * and tile fetches run on pool threads, and all three read and write the fields below.
 */
public class DownloadService extends IntentService {
	private static final String LOG_TAG = DownloadService.class.getSimpleName();

    /**
     * Extras from the current intent: storagePath is the tile store root handed to each
     * MapServerTileRetriever, and lName, when set, overrides the map source name in the finish
     * intent.
     */
    private String storagePath = null;
    private String lName = null;
    private String dName = null;
    /**
     * Number of DownloadParams in the current intent; onProgressUpdate compares counter with it to
     * tell the last layer's completion from an intermediate one.
     */
    private int numberOfLayer = 1 ;

	private String mShortName = null;

    /**
     * Map centre passed back to the map activity when a download finishes; the values are kept
     * unless the intent carries one of the two coordinate pairs.
     */
    private double mLatCenter = 45.0;
    private double mLonCenter = -120.0;


    Intent mIntent;
	String mDownloadExplanation;
	int mDownloadProgressID;
	int mDownloadFinishedID;
	NotificationManager mNotificationManager;
	double centerx, centery;
	int markedLevel;

	private NotificationCompatHelper mNotificationHelper;

	int mStartId;
	Intent savedIntent;
	private MapServer server;
	PowerManager mPm;
	PowerManager.WakeLock mWakeLock;
    private final IBinder binder = new DownloadBinder();

	Method mStartForeground;
	Method mStopForeground;
	private static final Class<?>[] mSetForegroundSignature = new Class[] { Boolean.TYPE };
	private Method mSetForeground;
	private Notification mNotification;
	private Object[] mSetForegroundArgs = new Object[1];
	boolean copyToFile = false;
	private static final int DOWNLOAD_PROGRESS_ID = 1;
	private static final int DOWNLOAD_CANCELED_ID = 2;
	private static final int DOWNLOAD_FINISHED_ID = 3;
	/**
	 * Next notification id for a finished download; it starts at the finished id and is
	 * incremented after each completion notice, so earlier notices are not replaced.
	 */
	int finishedid = DOWNLOAD_FINISHED_ID;
	
    AtomicInteger mRetryCount=new AtomicInteger(0);
    ThreadPoolExecutor mThreadPool = null;
	Time lastupdate = new Time();
	Time nowTime = new Time();
	String mLayerInProgress;
	String mLayername = "";

    LinkedBlockingQueue<Integer> tileno = new LinkedBlockingQueue<Integer>();

    private String message;
	protected final int TILEPROGRESS = 1;

	public static final long MINTIMEBETWEENUPDATES = 1000;
	
	private DownloadProgressListener mProgressListener;

	/**
	 * Built on the thread that constructs the service, so onProgressUpdate runs on that thread's
	 * looper; it passes the progress field as it is when the message is handled, not when it was
	 * sent.
	 */
	private final Handler handler = new Handler() {
	    public void handleMessage(Message msg) {
	          if (msg.what == TILEPROGRESS) onProgressUpdate(progress);
	     } 
	};

    private static final String dtrackPrefName = "dtrack";
    private SharedPreferences pref;


    final int NUMBEROFDOWNLOADTHREADS = 10;
    /**
     * Tiles currently being handled by a worker, so a tile queued twice is fetched by only one
     * worker at a time.
     */
    ConcurrentHashMap<TileID, TileDownloadWorker> lockedTiles = new ConcurrentHashMap<TileID, TileDownloadWorker>();
    /**
     * True while a progress message is posted and not yet consumed; signal sets it and the end of
     * updateDownloadProgress clears it.
     */
    AtomicBoolean mUpdateInProgress = new AtomicBoolean(false);
    protected AtomicBoolean cancelled;
    /**
     * Layer position as seen by the handler side: set to 1 when the first notification starts,
     * incremented after each non-final layer finishes, and reset to 0 after the last one.
     */
    int counter = 0;
    int mBacklogs = 0;
    int percent = -1;
    /**
     * Assumed average tile size of 10 KiB, used to estimate megabytes downloaded.
     */
    private final int estFileSizeByte = 10*1024;
    /**
     * Download Parameters that are enqueued.
     */
    LinkedBlockingQueue<DownloadParams> downloadQueue = new LinkedBlockingQueue<DownloadParams>();
    DownloadProgress progress = null;
	/**
	 * One permit, held from the start of a layer until the handler side sees that layer end; this
	 * keeps the next layer waiting until the previous one has been reported.
	 */
	Semaphore mutex = null;
	/**
	 * Counts tiles enumerated across all layers of the intent, including tiles that turn out to be
	 * stored already.
	 */
	long tilecount = 0;
    public DownloadService() {
		super("DownloadServiceNew");
        cancelled = new AtomicBoolean(false);
	}

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

	@Override
	public void onCreate() {
		super.onCreate();
        Log.w(LOG_TAG, "onCreate......");
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		mPm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = mPm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
				getString(R.string.ds_bcnav_download_service));
		try
		{
			// Looked up by reflection; if either lookup fails, both are cleared and the
			// setForeground path is used instead.
			mStartForeground = DownloadService.class.getMethod("startForeground",new Class[]{int.class, Notification.class});
            mStopForeground = DownloadService.class.getMethod("stopForeground",new Class[]{boolean.class});
		}catch(SecurityException e)
		{
			mStartForeground = null;
			mStopForeground = null;
		} catch (NoSuchMethodException e) {
			mStartForeground = null;
			mStopForeground = null;
		}
		
		 // A missing setForeground is only fatal when startForeground was not found either,
		 // because the service needs one of the two foreground mechanisms.
		 try {
	            mSetForeground = getClass().getMethod("setForeground",   mSetForegroundSignature);
	        } catch (NoSuchMethodException e) {
	            if (mStartForeground == null) throw new IllegalStateException(
	                    "OS doesn't have Service.startForeground OR Service.setForeground!");
	        }
	        mDownloadExplanation = getString(R.string.n_download_explanation);
	        mutex = new Semaphore(1);
	        tilecount = 0;
            pref = getSharedPreferences(dtrackPrefName, MODE_PRIVATE);
	}
	 /**
	  * Calls the reflected method on this service and logs invocation or access failures instead
	  * of propagating them.
	  */
	 void invokeMethod(Method method, Object[] args) {
	        try {
	        	method.invoke(this, args);
	        } catch (InvocationTargetException e) {
	            Log.w("ApiDemos", "Unable to invoke method", e);
	        } catch (IllegalAccessException e) {
	            Log.w("ApiDemos", "Unable to invoke method", e);
	        }
	    }
	
	@Override
	public void onDestroy() {
		Log.w(LOG_TAG, "OnDestroy");

		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		savedIntent = intent;
		mStartId = startId;
		Log.i(LOG_TAG, "OnStart intent=" + intent + " startid=" + startId);

	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
       // Delegating to onStart keeps the IntentService behaviour of queueing the intent for
       // onHandleIntent, while the return value selects the sticky compatibility restart mode.
       onStart(intent,startId);
        Log.w(LOG_TAG, "onStartCommand......");
       return START_STICKY_COMPATIBILITY;
    }

	public String getMessage() {
		return message;
	}

	/**
	 * Leaves the foreground state and removes its notification through stopForeground(true) when
	 * that method was found; otherwise it cancels the progress notification itself and calls
	 * setForeground(false).
	 */
	private void stopNotification()
	{
		if( mStopForeground != null)
		{
			try
			{
				mStopForeground.invoke(this,true);
			}catch(IllegalArgumentException e)
			{
				Log.e("StartDownloadProgress", "startforeground", e);
			}catch(IllegalAccessException e)
			{
				Log.e("StartDownloadProgress", "startforeground", e);
			}catch(InvocationTargetException e)
			{
				Log.e("StartDownloadProgress", "startforeground", e);
			}
		}else
		{
			mNotificationManager.cancel(DOWNLOAD_PROGRESS_ID);
			mSetForegroundArgs[0] = Boolean.FALSE;
			invokeMethod(mSetForeground,mSetForegroundArgs);
		}
	}
	public int getRetryCount()
	{
		return mRetryCount.get();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        // Tracks whether this thread owns the semaphore permit, so the catch block releases it
        // only when an exception hits in the middle of a layer.
        boolean permitHeld = false;
        try {
            message = getString(R.string.initializing_download);
            // Resets state left by a previous intent, since the same service instance may handle
            // several intents in turn.
            cancelled.set(false);
            lockedTiles.clear();
            if (isCancelled()) {
                return;
            }
            storagePath = intent.getStringExtra("storagepath");
            if (intent.hasExtra("layername")) {
                this.lName = intent.getStringExtra("layername");
            }
            if (intent.hasExtra("dname")) {
                this.dName = intent.getStringExtra("dname");
            }
            // The namespaced extras take priority; the short names are read only when the
            // namespaced pair is absent, and both members of a pair must be present.
            if (intent.hasExtra("com.garnevik.backcountrynavigator.Longitude") && intent.hasExtra("com.garnevik.backcountrynavigator.Latitude")) {
                mLonCenter = intent.getDoubleExtra("com.garnevik.backcountrynavigator.Longitude", -120.0);
                mLatCenter = intent.getDoubleExtra("com.garnevik.backcountrynavigator.Latitude", 45.0);
            } else if (intent.hasExtra("Longitude") && intent.hasExtra("Latitude")) {
                mLonCenter = intent.getDoubleExtra("Longitude", -120.0);
                mLatCenter = intent.getDoubleExtra("Latitude", 45.0);
            }
            CoordinateBoundingBox[] boxes = null;
            Parcelable[] dparams = intent.getParcelableArrayExtra("PARAM_OBJ");
            mWakeLock.acquire();
            DownloadProgressActivity.INIT_DOWNLOAD_PROGRESS = true;
            startActivity(new Intent(this, DownloadProgressActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("caltopcheck",true));
            // If the intent has no PARAM_OBJ array, reading its length throws, and the catch block
            // releases the wake lock that was just acquired.
            this.numberOfLayer = dparams.length;
            tilecount = 0;
            for (int c = 0; c < dparams.length; c++) {
                DownloadParams dparam = (DownloadParams) dparams[c];
                if (isCancelled()) {
                    mWakeLock.release();
                    return;
                }
                // A new pool is created for each layer because the previous one was shut down once
                // its layer finished.
                mThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(NUMBEROFDOWNLOADTHREADS);
                BlockingQueue<Runnable> queue = mThreadPool.getQueue();
                mLayername = dparam.getLayerName();
                MapServerResourceFactory msf = MapServerResourceFactory.getInstance(this);
                // Blocks until the handler side has reported the previous layer as finished.
                mutex.acquire();
                permitHeld = true;
                progress = new DownloadProgress();
                mIntent = dparam.getCenterIntent();
                progress.setLayerName(dparam.getLayerName());
                // Posts a calculating state with a placeholder total of 100 so the first handled
                // message starts the notification; the total is then reset to 0 and rebuilt from
                // the tile ranges, so the handled message reads whatever total exists at that
                // moment.
                progress.tilesDownloaded.set(0);
                progress.totalTilesNeeded.set(100);
                progress.calculating.set(true);
                progress.done.set(false);
                progress.save.set(false);
                handler.sendEmptyMessage(TILEPROGRESS);
                progress.totalTilesNeeded.set(0);
                progress.logDownloadId.set(dparam.getDownloadLogId());
                server = msf.getServer(dparam.getLayerTag());
                mShortName = server.getShortName();
                // The requested zoom range is clamped to what the server supports; if the two
                // ranges do not overlap, the level loop does not run and the layer finishes with
                // no tiles.
                int minlevel = Math.max(dparam.getMinLevel(), server.getMinZoom());
                int maxlevel = Math.min(dparam.getMaxLevel(), server.getMaxZoom());
                TileResolver resolver = server.getTileResolver();
                MapServerTileRetriever retriever = new MapServerTileRetriever(server, storagePath);

                ArrayList<TileID[]> list = new ArrayList<TileID[]>();


                progress.totalTilesNeeded.set(0);
                for (int level = minlevel; level <= maxlevel; level++) {

                    boxes = dparam.getBoxes();

                    for (CoordinateBoundingBox box : boxes) {

                        // The range holds two corner tiles with the lower x and y first; the count
                        // is the inclusive rectangle, so x 10 to 12 and y 5 to 6 give 3 × 2 = 6
                        // tiles.
                        TileID[] tidrange = resolver.findTileRange(box, level);
                        list.add(tidrange);
                        int tot = (tidrange[1].x - tidrange[0].x + 1) * (tidrange[1].y - tidrange[0].y + 1);
                        // Each early return releases both the permit and the wake lock, because
                        // only exceptions reach the catch block.
                        if (isCancelled()) {
                            mutex.release();
                            mWakeLock.release();
                            return;
                        }
                        progress.totalTilesNeeded.addAndGet(tot);
                    }
                    handler.sendEmptyMessage(TILEPROGRESS);
                }
                progress.calculating.set(false);
                progress.timestamp.set(Calendar.getInstance().getTimeInMillis());
                handler.sendEmptyMessage(TILEPROGRESS);
                lastupdate.setToNow();
                // Second pass: every tile of every collected range becomes one worker task, and
                // ranges at all levels of this layer share one pool.
                for (TileID[] tids : list) {
                    int level = tids[0].level;
                    for (int x = tids[0].x; x <= tids[1].x; x++)
                        for (int y = tids[0].y; y <= tids[1].y; y++) {
                            if (isCancelled()) {
                                mutex.release();
                                mWakeLock.release();
                                return;
                            }
                            TileID tid = new TileID(level, x, y);
                            tilecount++;
                            queue = mThreadPool.getQueue();
                            // When more than 100 tasks wait in the pool's unbounded queue,
                            // enumeration pauses in one-second steps, so a large area does not
                            // fill memory with queued workers.
                            while (queue.size() > 100 && !isCancelled()) {
                                Thread.sleep(1000);
                            }
                            mThreadPool.execute(new TileDownloadWorker(retriever, tid));
                        }
                }
                // Stops new submissions and polls for completion every 500 ms, so a cancel ends
                // the wait without waiting for the queued tiles.
                mThreadPool.shutdown();

                while (!cancelled.get() && !mThreadPool.awaitTermination(500, TimeUnit.MILLISECONDS)) ;
                if (cancelled.get()) {
                    mutex.release();
                    mWakeLock.release();
                    return;
                }
                // From here the handler side owns the permit and releases it when it handles the
                // done message, so the catch block must not release it again.
                permitHeld = false;
                progress.done.set(true);
                handler.sendEmptyMessage(TILEPROGRESS);
            }
            mWakeLock.release();
            // tilecount covers every enumerated tile across all layers, including those already on
            // disk, and it replaces the worker-maintained count for the journal entry.
            progress.tilesDownloaded.set(tilecount);
            DownloadResult downloadResult = new DownloadResult();
            // Only the name of the last layer processed is recorded, against the combined count.
            downloadResult.tilesPerLayer.put(mLayername, tilecount);
            Journal.LogDownloadComplete(progress.logDownloadId.get(), (int) progress.tilesDownloaded.get());
            TipsViewer.getInstance(this, FirebaseAnalyticsHelper.getInstance(this)).accomplish("downloadcomplete");
        } catch (Exception e) {
            Log.e("DownloadServiceNew", "onHandleIntent failed", e);

            try {
                String error = "StoragePath=" + storagePath +":lname=" + lName + ":dName=" + dName +":numberLayer=" + numberOfLayer ;
                FirebaseCrashlytics.getInstance().log(error);
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }

            // The error text stays readable through getMessage after the handler thread has ended.
            message = getString(R.string.error_download_msg , e.getMessage());


            FirebaseCrashlytics.getInstance().recordException(e);
			if(mThreadPool != null)
				mThreadPool.shutdown();
			if (mWakeLock.isHeld())
				mWakeLock.release();
			if (permitHeld)
				mutex.release();
		}
	}

	/**
	 * Called by each thread when work is completed.
	 */
	synchronized void signal()
	{
		if(mUpdateInProgress.get()) return; // stop flooding ourselves.
		Time now = new Time();
		now.setToNow();
		progress.timestamp.set(now.toMillis(false));
		if(mUpdateInProgress.compareAndSet(false, true))
			handler.sendEmptyMessage(TILEPROGRESS);
	}


	public void onProgressUpdate(DownloadProgress... progress) {
        // Free space is checked only while the current layer has no downloaded tiles yet, in whole
        // MiB, so 300 blocks of 4096 bytes give 1228800 / 1048576 = 1, which already triggers the
        // cancel path, its notice and the permit release.
        if (this.progress.tilesDownloaded.get() == 0) {
		StatFs stat = new StatFs(BCNSettings.FileBase.get());
		long megs = ((long) stat.getAvailableBlocks() * (long) stat.getBlockSize()) / (1024 * 1024);
		if (megs <= 1) {
            FirebaseCrashlytics.getInstance().log(("DownloadService:Storage critically low Megs=" + megs));
			cancelDownload();
			mThreadPool.shutdown();
			NotificationManager notificationManager = mNotificationManager;
			int icon = R.drawable.noti_dlmap;
			Intent startIntentback = new Intent(getApplicationContext(), DownloadProgressActivity.class);
			PendingIntent contentIntentback = PendingIntent.getActivity(getApplicationContext(), 0, startIntentback, 0);
			String tickerText = "Download Canceled";
			String contentTitle = "Map Download Canceled";
			String contentText = "Storage critically low";

            NotificationCompatHelper notificationHelper = new NotificationCompatHelper(getApplicationContext(), "download_service_cancel");
            notificationHelper.setSmallIcon(icon);
            notificationHelper.setTicker(tickerText);
            notificationHelper.setContentTitle(contentTitle);
            notificationHelper.setContentText(contentText);
            notificationHelper.setWhen(System.currentTimeMillis());
            notificationHelper.setPendingIntent(contentIntentback);
            notificationHelper.buildChannel(mNotificationManager);

            notificationManager.notify(DOWNLOAD_CANCELED_ID, notificationHelper.build());
			mutex.release();
			return;
		}
	}

		// The array holds the progress object passed by the handler.
		DownloadProgress prog = progress[0];
		String layerName = prog.getLayerName();
		// Updates posted before the done one but handled after it read the same finished
		// progress: once one of them has ended the layer (save), the others are stale.
		if (prog.save.get())
			return;
		// The first update of the first layer starts the foreground notification and moves counter
		// to 1; later layers skip this branch because counter is no longer 0.
		if(prog.calculating.get() || mNotification == null)
		{
			if(counter == 0)
			{
				counter++;
				startDownloadProgress(dName != null ? dName : layerName,(int)(prog.tilesDownloaded.get()), (int)(prog.totalTilesNeeded.get()));
				return;
			}		
		}
		// With three layers, counter becomes 1 at the start and 2 and 3 after the first two layers
		// finish, so only the third done message matches 3 == numberOfLayer and finishes the
		// download.
		if( prog.done.get() && this.numberOfLayer == counter){
			prog.save.set(true);
			finishDownload(dName != null ? dName : prog.getLayerName() , 0,prog.tilesDownloaded.get(), prog.totalTilesNeeded.get());

            counter = 0;
            mutex.release();

		
		}else if(!prog.done.get()){
			// Counts updates handled more than 333 ms after the worker requested them.
			long curtime = System.currentTimeMillis();
			if(curtime - prog.timestamp.get() > 333)
				mBacklogs++;
			updateDownloadProgress(dName != null ? dName : layerName , " " + counter + " of " + this.numberOfLayer,(int)(prog.tilesDownloaded.get()), (int)(prog.totalTilesNeeded.get()));
		}else{
			// An intermediate layer finished: mark it saved, move to the next layer number and
			// hand the permit back so the download thread can start the next layer.
			prog.save.set(true);
			counter++;
			mutex.release();
		}
	}

	/**
	 * Builds the ongoing progress notification with the total as the maximum and zero progress,
	 * and makes it the service's foreground notification.
	 */
	public void startDownloadProgress(String layername,int progress, int maxprogresss) {
		mNotificationHelper = new NotificationCompatHelper(getApplicationContext(), "bcnavpro_download_service_start");

		Intent startIntent = new Intent(this, DownloadProgressActivity.class).
				putExtra("caltopcheck",true);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,startIntent, 0);
		message = getString(R.string.n_download_beginning , layername);
		String longtitle =  getString(R.string.n_download_new_title);
		mNotificationHelper.setSmallIcon(R.drawable.noti_dlmap);
		mNotificationHelper.setPendingIntent(contentIntent);
		mNotificationHelper.setOngoing(true);
		mNotificationHelper.setContentTitle(longtitle);
		mNotificationHelper.setContentText(message);
		mNotificationHelper.setProgress(maxprogresss, 0, false);
		mNotificationHelper.setWhen(System.currentTimeMillis());
		mNotificationHelper.buildChannel(mNotificationManager);
		
		// startForeground gets the progress notification when that method was found; otherwise the
		// notification is posted directly and setForeground(true) is invoked.
		if( mStartForeground != null)
		{

				try
				{
					mStartForeground.invoke(this,DOWNLOAD_PROGRESS_ID, mNotificationHelper.getNotification());
				}catch(IllegalArgumentException e)
				{
					Log.e("StartDownloadProgress", "startforeground", e);
				}catch(IllegalAccessException e)
				{
					Log.e("StartDownloadProgress", "startforeground", e);
				}catch(InvocationTargetException e)
				{
					Log.e("StartDownloadProgress", "startforeground", e);
				}

		}else
		{
			mNotificationManager.notify(DOWNLOAD_PROGRESS_ID, mNotificationHelper.build());
			mSetForegroundArgs[0] = Boolean.TRUE;
			invokeMethod(mSetForeground,mSetForegroundArgs);
		}

	}

	
	/**
	 * Rounds with +49, so 1 of 3 gives 149 / 3 = 49 and 2 of 3 gives 249 / 3 = 83; a zero total
	 * counts as 100, and results above 100 are clamped. The notification and the listener are
	 * touched only when the whole percent changes, which limits redraws.
	 */
	public void updateDownloadProgress(String layername,String progname,int progress, int total) {
		int oldpercent = percent;
		if(total == 0) percent = 100;
		else percent = ((progress * 100)+49) / total;

		if (percent > 100)
			percent = 100;

		message = progname + ":" +  +percent
				+ "% of " + total + ":" + layername;
		if(percent != oldpercent)
		{
			mNotificationHelper.setProgress(total, progress, false);

			mNotificationHelper.setContentText(message);
			mNotificationHelper.setWhen(System.currentTimeMillis());
			mNotificationManager.notify(DOWNLOAD_PROGRESS_ID, mNotificationHelper.build());
			if(mProgressListener != null)
				mProgressListener.progress(total, percent, message,numberOfLayer,counter);
		}

		// Clearing the flag lets signal post the next message.
		mUpdateInProgress.set(false);
	}

	/**
	 * Reports 100 percent to the listener, leaves the foreground state, and posts a completion
	 * notice that opens the map at the download's centre, then charges the tiles to the size
	 * records.
	 */
	public void finishDownload(String layername, int retries ,long reportingTiles, long requestedTiles) {
		CharSequence message = getString(R.string.n_download_completed);
		if(mProgressListener != null)
			mProgressListener.progress(100,100, message.toString(),numberOfLayer,counter);
		stopNotification();
		
		Intent intent = new Intent();
		intent.setClass(this, BackCountryActivity.class);
		intent.setAction(BackCountryActivity.OPEN_LOCATION);

		// Three short names map to one fixed paid source name, and an explicit layername extra
		// overrides both.
		String mapname = mShortName;
		if (mShortName != null && (mShortName.equals("actland") || mShortName.equals("actdata")
				|| mShortName.equals("actterrain"))) {
			mapname = "paid:accuterra";
		}
		if (lName != null)
			mapname = lName;
		if (dName != null)
			intent.putExtra("dname", dName);
		Log.e(LOG_TAG, "BPro ------>>> Coordinates: " + mLatCenter + " , " + mLonCenter );
		intent.putExtra("com.garnevik.backcountrynavigator.Longitude", mLonCenter);
		intent.putExtra("com.garnevik.backcountrynavigator.Latitude", mLatCenter);
        // mIntent comes from the current DownloadParams and must be non-null here; the zoom
        // defaults to 9.
        intent.putExtra("com.garnevik.backcountrynavigator.ZoomLevel", mIntent.getIntExtra("ZoomLevel",9));
        intent.putExtra("mappackage", this.storagePath);
        intent.putExtra("mapsource", mapname);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The data URI carries the notification id, which makes each finish intent distinct, so
        // its PendingIntent is not merged with an earlier one.
        intent.setData(Uri.fromParts("show", layername, String.valueOf(finishedid)));
        intent.putExtra("com.garnevik.backcountrynavigator.RemoveNotification", finishedid);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent,  1207959554);
		NotificationCompatHelper mNotificationHelper = new NotificationCompatHelper(getApplicationContext(), "download_service_completed");

		mNotificationHelper.setSmallIcon(R.drawable.noti_dlmap_done);
		mNotificationHelper.setTicker(String.valueOf(message));
		mNotificationHelper.setAutoCancel(false);
		mNotificationHelper.setWhen(System.currentTimeMillis());
		mNotificationHelper.setContentTitle(getString(R.string.n_download_completed));
		mNotificationHelper.setContentText(getString(R.string.n_download_new_results , layername));
		mNotificationHelper.setPendingIntent(contentIntent);
		mNotificationHelper.buildChannel(mNotificationManager);

		mNotificationManager.cancel(DOWNLOAD_PROGRESS_ID);
        // The post-increment gives each completion its own notification id, matching the
        // RemoveNotification extra set above.
        mNotificationManager.notify(finishedid++, mNotificationHelper.build());
        String shortname = mShortName;
        // Only one specific short name also records the daily size estimate.
        if ("digitalglobe".equalsIgnoreCase(shortname))
        {
            int tileNumberDownloaded = (int) progress.tilesDownloaded.get();
            saveSizeDownloadedMap(shortname, tileNumberDownloaded);
        }
        try {
            saveDownloadedLimit(mShortName, progress.tilesDownloaded.get());
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Returns an empty list unless a layer is marked in progress; otherwise it returns that layer
     * followed by the names in downloadQueue, in queue order.
     */
    public List<String> getQueuedLayers() {
		ArrayList<String> qlayers = new ArrayList<String>();
		if(mLayerInProgress != null)
		{
			qlayers.add(mLayerInProgress);
			Iterator<DownloadParams> iter = downloadQueue.iterator();
			while(iter.hasNext())
			{
				DownloadParams dp = iter.next();
				qlayers.add(dp.getLayerName());
			}

		}
		return qlayers;
	}
	
	public class DownloadBinder extends Binder
	{
        public DownloadService getService()
        {
            return DownloadService.this;
        }
    }
	
	/**
	 * May be called from a bound client or from onProgressUpdate; shutdownNow interrupts running
	 * workers, and the cancelled flag stops the enumeration loop and the remaining workers. Tiles
	 * counted so far are still charged to the size records.
	 */
	public void cancelDownload()
	{
        stopNotification();
        if (mThreadPool != null) mThreadPool.shutdownNow();
		cancelled.set(true);
		String shortname = mShortName;
		if ("digitalglobe".equalsIgnoreCase(shortname))
		{
			if (progress != null) {
				int tileNumberDownloaded = (int) progress.tilesDownloaded.get();
				saveSizeDownloadedMap(shortname, tileNumberDownloaded);
			}
		}
        try {
			if (progress != null) {
				int tileNumberDownloaded = (int) progress.tilesDownloaded.get();
				saveDownloadedLimit(mShortName, tileNumberDownloaded);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, e.getMessage());
		}
        FirebaseCrashlytics.getInstance().log("DownloadService:cancelDownload()");
    }
	
	public boolean isCancelled()
	{
		return cancelled.get();
	}

    /**
     * Adds the estimate to a per-day total stored under mShortName and mShortName plus "_date"; a
     * stored date from another day resets the total first. For example, 512 tiles × 10240 bytes =
     * 5 MB.
     */
    private void saveSizeDownloadedMap(String mapName, int tileDownloaded)
    {
        pref = getSharedPreferences(dtrackPrefName, MODE_PRIVATE);
		// Estimated size of the downloaded tiles in bytes
		double tileFileSize = (double) ((float) (tileDownloaded * estFileSizeByte));
		// Convert the size to MB
		tileFileSize = tileFileSize / 1024 / 1024;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
		long curDate = calendar.getTimeInMillis();
		double prevFileSize = pref.getFloat(this.mShortName, 0);
		long prevDate = pref.getLong(this.mShortName + "_date", 0);
		if(!isTheSameDay(curDate, prevDate)){
			prevFileSize = 0;
		}
		tileFileSize += prevFileSize;
		SharedPreferences.Editor editor = pref.edit();
		editor.putFloat(this.mShortName, (float) tileFileSize);
		editor.putLong(this.mShortName + "_date", curDate);
		editor.commit(); // Save the values above
    }

	/**
	 * Compares calendar days as ddMMyyyy strings in the formatter's default time zone.
	 */
	private boolean isTheSameDay(long millis1, long millis2) {
		String date1 = new SimpleDateFormat("ddMMyyyy").format(new Date(millis1));
		String date2 = new SimpleDateFormat("ddMMyyyy").format(new Date(millis2));
		if(date1.equalsIgnoreCase(date2)){
			return true;
		}
		return false;
	}

	/**
	 * Receives the total, the whole percent, the status text, the layer count and the current
	 * layer number.
	 */
	public interface DownloadProgressListener
	{
		public void progress(int total,int progress,String text,int nlayers,int current);
	}
	public void setDownloadProgressListener(DownloadProgressListener progresslis)
	{
		this.mProgressListener = progresslis;
	}
	/**
	 * Builds the same open-location intent as finishDownload without posting anything; the
	 * location extras are added only once a center intent is set, and the data URI uses dName
	 * instead of the layer name.
	 */
	public Intent getFinishDownloadIntent()
	{
		Intent intent = new Intent();
		intent.setClass(this, BackCountryActivity.class);
		intent.setAction(BackCountryActivity.OPEN_LOCATION);
		String mapName = mShortName;
        if(mapName == null) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Display Name : " + dName + " Short Name : " + lName));
        }
		if (mapName != null && ("actland".equals(mapName) || "actdata".equals(mapName) || "actterrain".equals(mapName))){
			mapName = "paid:accuterra";
		}
		
		if (lName != null) {
			mapName = lName;
		}
		if (dName != null) {
			intent.putExtra("dname",dName);
		}
		if(mIntent != null)
		{
			intent.putExtra("com.garnevik.backcountrynavigator.Longitude", mLonCenter);
			intent.putExtra("com.garnevik.backcountrynavigator.Latitude", mLatCenter);
			intent.putExtra("com.garnevik.backcountrynavigator.ZoomLevel", mIntent.getIntExtra("ZoomLevel", 9));
			intent.putExtra("mappackage", this.storagePath);
			intent.putExtra("mapsource", mapName);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			intent.setData(Uri.fromParts("show", dName, String.valueOf(finishedid)));
			intent.putExtra("com.garnevik.backcountrynavigator.RemoveNotification", finishedid);
		}
		return intent;
	}
	/**
	 * Adds the estimated size in MB of the downloaded tiles to the stored download limit.
	 */
	private void saveDownloadedLimit(String mShortName, long tilesDownloaded) throws PackageManager.NameNotFoundException {
		// Licensed installs, and installs whose expiration is 21 days or fewer away, are not
		// charged.
		if(CommonFunction.isLicenseVersion(this)){
			return;
		}
		if(CommonFunction.getExpirationDays(this) <= 21){
			return;
		}
		// Estimated size of the downloaded tiles in bytes
		double tileFileSize = (double) ((float) (tilesDownloaded * estFileSizeByte));
		// Convert bytes to MB
		tileFileSize = tileFileSize / 1024 / 1024;
		if (tileFileSize > 0) {
			DownloadLimitHelper downloadLimitHelper = DownloadLimitHelper.getInstance();

			double prevDownloadedSize = downloadLimitHelper.retrieveLimit(mShortName);
			double totalSize = prevDownloadedSize + tileFileSize;
			Log.e(LOG_TAG, "PrevSize: " +prevDownloadedSize);
			// A previous size of zero may also mean that no record exists yet, so the existence
			// check chooses between insert and update.
			if (prevDownloadedSize == 0) {
				boolean doExist = downloadLimitHelper.doExist(mShortName);
				if (!doExist) {
					downloadLimitHelper.insertLimit(mShortName, totalSize);
				} else {
					downloadLimitHelper.updateLimit(mShortName, totalSize);
				}
			} else {
				downloadLimitHelper.updateLimit(mShortName,totalSize);
			}
		}
	}

	/**
	 * One task per tile: it skips tiles already stored and otherwise retries the fetch until it
	 * succeeds or the download is cancelled.
	 */
	class TileDownloadWorker implements Runnable {
		TileRetriever retriever;
		TileID tid;

		public TileDownloadWorker(TileRetriever ret, TileID tid) {
			this.retriever = ret;
			this.tid = tid;
		}

		public void run() {
			if (cancelled.get())
				return;
			// putIfAbsent lets only one worker claim a tile; a duplicate returns without counting
			// anything.
			if (lockedTiles.putIfAbsent(tid, this) != null)
				return;

			// see if it has been retrieved
			if (retriever.hasTile(tid)) {
				progress.totalTilesNeeded.decrementAndGet();
				signal();
				lockedTiles.remove(tid);
				return;
			}

			boolean gotTile = false;
			// Retries until retrieveTile succeeds; the only other way out is cancellation.
			while (!gotTile) {
				gotTile = retriever.retrieveTile(tid);
				if (cancelled.get())
				{
					lockedTiles.remove(tid);
					return;
				}
				if(!gotTile && cancelled.get())
				{
					return;
					
				}
			}

			// The tile is counted and reported before its lock entry is removed.
			progress.tilesDownloaded.incrementAndGet();
			signal();
			lockedTiles.remove(tid);
		}

	}

	/**
	 * Holds a result code and a tile count per layer name.
	 */
	public class DownloadResult {
		public int result;
		public HashMap<String,Long> tilesPerLayer = new HashMap<String, Long>();
	}

	/**
	 * Shared by the workers, the download thread and the handler; the counters are atomics so
	 * workers update them without locks, and save marks a layer whose finish has already been
	 * handled.
	 */
	public class DownloadProgress {
		private String layerName;
		private String tag;
		public AtomicLong tilesDownloaded = new AtomicLong(0);
		public AtomicLong totalTilesNeeded = new AtomicLong(0);
		public AtomicBoolean calculating = new AtomicBoolean(false);
		public AtomicBoolean done = new AtomicBoolean(false);
		public AtomicLong timestamp = new AtomicLong(0);
        public AtomicLong logDownloadId = new AtomicLong(0);
        public AtomicBoolean save = new AtomicBoolean(false);

		public DownloadProgress() {
		}

		// copies the shared counters of another progress
		public DownloadProgress(DownloadProgress other) {
			this.layerName = other.layerName;
			this.tilesDownloaded = other.tilesDownloaded;
			this.totalTilesNeeded = other.totalTilesNeeded;
			this.calculating = other.calculating;
			this.done = other.done;
			this.timestamp = other.timestamp;
            this.logDownloadId = other.logDownloadId;
		}

		synchronized public String getLayerName() {
			return layerName;
		}

		synchronized public void setLayerName(String layerName) {
			this.layerName = layerName;
		}

        synchronized public String getTag() {
			return tag;
		}

		synchronized public void setTag(String tag) {
			this.tag = tag;
		}
	}
}
