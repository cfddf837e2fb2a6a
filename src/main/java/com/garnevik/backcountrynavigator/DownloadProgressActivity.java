/*
 * Shows the progress of a map download run by DownloadService and, for unlicensed installs, native
 * and interstitial ads beside it. onStart binds to the service and onStop unbinds it. Once bound,
 * updateStatusFromService copies the service's current message and registers a listener that moves
 * the progress bar and swaps Cancel/Continue for a Complete button when every layer is done. The
 * intent that opens the finished map comes from the service at 100 percent. onSaveInstanceState
 * saves it to the bundle, onCreate rebuilds it from there, and Complete starts it. All instances
 * share the static INIT_DOWNLOAD_PROGRESS flag and the static ad manager.
 */
package com.garnevik.backcountrynavigator;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.adsdk.sdk.Ad;
import com.adsdk.sdk.AdListener;
import com.adsdk.sdk.AdManager;
import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.utils.CommonFunction;
import com.garnevik.backcountrynavigator.utils.HelpActivityLauncher;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeAdViewAttributes;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class DownloadProgressActivity extends AppCompatActivity {

    private static final String ADMOB_APP_ID = "YOUR_ADMOB_APP_ID";
    private static final String ADMOB_AD_UNIT_ID = "YOUR_ADMOB_AD_UNIT_ID";
    private static final String LOG_TAG = DownloadProgressActivity.class.getSimpleName();
    /**
     * Set outside this class and cleared by whichever path reads it first: a loaded interstitial
     * on unlicensed installs, or the service connection on licensed ones. Each setting therefore
     * triggers that action at most once.
     */
    public static boolean INIT_DOWNLOAD_PROGRESS = false;
    Button bCancel, bContinue;
    TextView tMessage;
    private String mLayerName;
    private int mFinishID;
    private Intent mIntentFinish;
    /**
     * Restored from the bundle in onCreate and set by the progress listener once downloaded equals
     * total. It decides whether a recreated screen shows Complete or Cancel/Continue.
     */
    private boolean isDownloadFinished = false;
    private ProgressBar mProgressBar;
    private int DELAY_DOWNLOAD_EXEC = 3000;
    private String TAG = "ProgressAV";
    private Button btnComplete;
    private NativeAd nativeAd;
    /**
     * Default ad height, kept only until initViewHeight picks a size on the first native ad load.
     */
    private NativeAdView.Type viewType = NativeAdView.Type.HEIGHT_100;
    private NativeAdViewAttributes adViewAttributes = new NativeAdViewAttributes();
    /**
     * Filled by initColor and read by reloadAdContainer when it renders the native ad.
     */
    private int backgroundColor, rowBackgroundColor, titleColor, linkColor, contentColor, borderColor;

    private LinearLayout nativeAdContainer;
    /**
     * True until the first loaded native ad measures the container, so the ad height is chosen
     * once per onCreate.
     */
    private boolean initHeight;
    /**
     * Static, so one interstitial manager is shared across instances. initAdsService creates it
     * lazily, and onDestroy releases it and sets it back to null.
     */
    private static AdManager mManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the layout inflated below uses it.
        ThemeHelper.getInstance().setTheme(this);
        super.onCreate(savedInstanceState);
        Log.i("DownloadProgress", "onCreateStarted");
        setContentView(R.layout.download_progress_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        tMessage = (TextView) findViewById(R.id.service_message);
        mProgressBar = (ProgressBar) findViewById(R.id.download_progressBar);

        bCancel = (Button) findViewById(R.id.download_cancel_button);
        bContinue = (Button) findViewById(R.id.download_continue_button);
        btnComplete = (Button) findViewById(R.id.download_complete_button);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        nativeAdContainer = (LinearLayout) findViewById(R.id.llFBAdd);
        bCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onCancel();
            }
        });
        bContinue.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onContinue();
            }
        });

        btnComplete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                viewDownloadedMap();
            }
        });

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Help opens only on a fresh start, because onSaveInstanceState always stores helpshowed
        // as true and a recreated screen skips this branch.
        if(savedInstanceState == null || !savedInstanceState.getBoolean("helpshowed"))
        {
            if (!prefs.getBoolean("disable_help_screen", false)) {
                isFirstCheck();
            }
        }

        if (savedInstanceState != null) {
            // mapsource is written only when a finish intent existed, so its presence means there
            // is an intent to rebuild.
            if (savedInstanceState.containsKey("mapsource")) {
                setFinishDownloadIntent(savedInstanceState);
            }
            if (savedInstanceState.containsKey("isdownloadfinish")) {
                isDownloadFinished = savedInstanceState.getBoolean("isdownloadfinish");
            }
        }

        // This uses the flag restored above, so a screen recreated after the download ended goes
        // straight to the Complete state.
        if (isDownloadFinished) {
            bCancel.setVisibility(View.GONE);
            bContinue.setVisibility(View.GONE);
            btnComplete.setVisibility(View.VISIBLE);
        } else {
            bCancel.setVisibility(View.VISIBLE);
            bContinue.setVisibility(View.VISIBLE);
            btnComplete.setVisibility(View.GONE);
        }

        initHeight = true;

        // Unlicensed installs lose the Continue button and get both ad types. initColor runs
        // before showNativeAd so the colors are set by the time the asynchronous ad load renders.
        if(!CommonFunction.isLicenseVersion(this.getApplicationContext())){
            hideContinueButton();
            initColor();
            showNativeAd();
            initAdsService();
        }
        // AdMob is initialized for every install, licensed or not.
        MobileAds.initialize(this, ADMOB_APP_ID);
        Log.i("DownloadProgress", "onCreateEnded");
    }

    private void initAdsService(){
        // The manager is created only if no instance holds one yet; requestAd below runs on every
        // call.
        if(mManager == null) {
            mManager = new AdManager(getApplicationContext(), "http://my.mobfox.com/request.php", "YOUR_MOBFOX_PUBLISHER_ID", true);

            mManager.setInterstitialAdsEnabled(true);
            mManager.setVideoAdsEnabled(true);
            mManager.setPrioritizeVideoAds(true);

            mManager.setListener(new AdListener() {
                public void adLoadSucceeded(Ad ad) {
                    Log.d(LOG_TAG, "Interstitial ad loaded");
                    // Shows the interstitial only while INIT_DOWNLOAD_PROGRESS is set. Clearing
                    // the flag first means a later load through the same manager stays hidden.
                    if(INIT_DOWNLOAD_PROGRESS && mManager != null){
                        INIT_DOWNLOAD_PROGRESS = false;
                        mManager.showAd();
                    }
                }

                public void adShown(Ad ad, boolean fullscreen) {
                }

                public void adClicked() {
                }

                public void adClosed(Ad ad, boolean completed) {
                }

                public void noAdFound() {
                    Log.d(LOG_TAG, "Interstitial add not found");
                }
            });

        }
        if(mManager != null)
            mManager.requestAd();
    }

    private void hideContinueButton()
    {
        bContinue.setVisibility(View.GONE);
    }

    /**
     * Forty days in milliseconds. 1000*60*60*24 is 86,400,000, which fits in an int, and the
     * trailing 40L makes the final product a long, 3,456,000,000, which would overflow an int.
     */
    static final long FORTYDAYS = 1000 * 60 * 60 * 24 * 40L;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mManager != null)
            mManager.release();
        mManager = null;
    }

    /**
     * Returns the package's first install time in epoch milliseconds, or 0 when the package info
     * cannot be read. Callers treat 0 as unknown.
     */
    public static long getAppFirstInstallTime(Context context ) {
        long appInstall = 0;
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // install time stays unknown (0)
        }
        if(packageInfo != null) appInstall = packageInfo.firstInstallTime;
        return appInstall;
    }

    /**
     * Continues only for a known install time at least FORTYDAYS old. For example, an install 10
     * days ago gives a diff of about 864,000,000 ms, which is below 3,456,000,000, so the method
     * returns early. Past that point it looks up the selected map source and reads the
     * subscription tag array.
     */
    private void loadCalTopo() {
        long firstInstallTime = getAppFirstInstallTime(this);
        if(firstInstallTime == 0){
            return;
        }

        Date now = new Date();
        long nowMilis = now.getTime();
        long diff = nowMilis - firstInstallTime;
        if(diff < FORTYDAYS) {
            return;                 // nothing within forty days of install
        }
        CommonFunction.getSelectedMapSource(getApplicationContext(), "com.critermap.backcountrynavigator.MapPreferences");
        List<String> names = new ArrayList<>();
        Resources res = getResources();
        String[] cTopoNames = res.getStringArray(R.array.caltopo_subscription_tags);
        List<String> paidNames = Arrays.asList(cTopoNames);
    }

    private void initColor() {
        this.backgroundColor = Color.LTGRAY;
        this.rowBackgroundColor = Color.WHITE;
        this.titleColor = Color.argb(255, 0x4E,0x56,0x65);
        this.linkColor = Color.argb(255, 0x3B,0x59,0x98);
        this.contentColor = Color.argb(255, 0x4E,0x56,0x65);
        this.borderColor = Color.GRAY;
    }

    /**
     * Picks the tallest native ad format that fits the value CommonFunction.getScreenHeight
     * returns for the container. For example, 350 fails the 400 test and gets HEIGHT_300, and
     * anything under 120 gets HEIGHT_100. initHeight is cleared first, so later ad loads keep this
     * choice.
     */
    private void initViewHeight() {

        this.initHeight = false;
        if(CommonFunction.getScreenHeight(getApplicationContext(), this.nativeAdContainer) >= 400){
            this.viewType = NativeAdView.Type.HEIGHT_400;
        }else if (CommonFunction.getScreenHeight(getApplicationContext(), this.nativeAdContainer) >= 300){
            this.viewType = NativeAdView.Type.HEIGHT_300;
        }else if (CommonFunction.getScreenHeight(getApplicationContext(), this.nativeAdContainer) >= 120){
            this.viewType = NativeAdView.Type.HEIGHT_120;
        }else{
            this.viewType = NativeAdView.Type.HEIGHT_100;
        }
    }

    /**
     * Registers test devices with both ad SDKs, then starts an asynchronous native ad load.
     * Rendering happens only in onAdLoaded.
     */
    private void showNativeAd() {
        AdRequest.Builder builder = new AdRequest.Builder();
        builder.addTestDevice("0F6ECA850142804E28FE047FC14E544F");
        AdSettings.addTestDevice("2061472bdb707e431ff071741822c269");
        AdSettings.addTestDevice("F3C4B8C6101E276EDCFC68E31A1B7E5E");
        AdSettings.addTestDevice("F4889F402EF5C57622952D8D53F25A12");
        builder.addTestDevice("F4889F402EF5C57622952D8D53F25A12");
        this.nativeAd = new NativeAd(this, "YOUR_FACEBOOK_PLACEMENT_ID");
        this.nativeAd.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(com.facebook.ads.Ad ad, AdError adError) {
                Log.d(LOG_TAG, "FB Add error occur: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {
                // Ignores callbacks for any ad other than the one this screen currently holds. The
                // height is measured only on the first matching load.
                if( null != nativeAd && nativeAd == ad){
                    if(initHeight){
                        initViewHeight();
                    }
                    reloadAdContainer();
                }
            }

            @Override
            public void onAdClicked(com.facebook.ads.Ad ad) {
            }

            @Override
            public void onLoggingImpression(com.facebook.ads.Ad ad) {
            }
        });
        this.nativeAd.loadAd();
    }

    /**
     * Replaces the container's contents with one freshly rendered ad view, so repeated loads never
     * stack views. Nothing happens until the ad reports it is loaded.
     */
    private void reloadAdContainer() {
        Log.i(LOG_TAG, "ReloadAdContainer");
        if(null == this.nativeAd || !this.nativeAd.isAdLoaded()){
            return;
        }
        this.nativeAdContainer.removeAllViews();
        this.nativeAdContainer.setVisibility(View.VISIBLE);

        adViewAttributes.setBackgroundColor(this.rowBackgroundColor);
        adViewAttributes.setTitleTextColor(this.titleColor);
        adViewAttributes.setDescriptionTextColor(this.contentColor);
        adViewAttributes.setButtonBorderColor(this.linkColor);
        adViewAttributes.setButtonTextColor(Color.WHITE);
        adViewAttributes.setButtonColor(getResources().getColor(R.color.bcn_control_focus_color));
        View adView = NativeAdView.render(this, this.nativeAd, viewType, adViewAttributes);

        this.nativeAdContainer.addView(adView, 0);
        this.nativeAdContainer.setBackgroundColor(Color.TRANSPARENT);
    }

    protected void onContinue() {
        finish();
    }

    /**
     * Cancel does nothing before the service is bound. Once bound, it stops the download and
     * closes the screen.
     */
    protected void onCancel() {
        if (this.mService != null) {
            this.mService.cancelDownload();
            finish();
        }
    }

    /**
     * Runs on the UI thread after binding. It shows the service's current message and appends the
     * retry count when it is non-zero; for example, retryCount 2 adds the retries label followed
     * by 2. It then installs a listener for later reports.
     */
    private void updateStatusFromService(final DownloadService downloadService) {
        String m = downloadService.getMessage();
        int retryCount = downloadService.getRetryCount();
        if (m != null) {
            if (retryCount > 0) {
                m += (getString(R.string.dpa_retries) + retryCount);
            }
            tMessage.setText(m);
        }

        bCancel.setEnabled(true);
        bContinue.setEnabled(true);
        DownloadService.DownloadProgressListener listener = new DownloadService.DownloadProgressListener() {
            @Override
            public void progress(int result, int percent, String message, int total, int downloaded) {
                String LOG_TAG = DownloadProgressActivity.class.getSimpleName();
                mProgressBar.setProgress(percent);
                tMessage.setText(message);
                // At 1 percent a download has begun, so both buttons get back their active look
                // and visibility and Complete is hidden.
                if (percent == 1) {
                    bCancel.setEnabled(true);
                    bCancel.setClickable(true);
                    bContinue.setEnabled(true);
                    bContinue.setClickable(true);
                    bCancel.setBackgroundResource(R.drawable.raised_button_selector);
                    bContinue.setBackgroundResource(R.drawable.raised_button_selector);
                    bCancel.setVisibility(View.VISIBLE);
                    bContinue.setVisibility(View.VISIBLE);
                    btnComplete.setVisibility(View.GONE);
                }
                // At 100 percent the current layer is done. The finish intent is taken from the
                // service if none is held yet, and both buttons are disabled. They are replaced by
                // Complete only when downloaded equals total; with 2 of 3 layers they stay
                // disabled until a later report.
                if (percent == 100) {
                    if (mIntentFinish == null) {
                        if (mService != null) {
                            mIntentFinish = mService.getFinishDownloadIntent();
                        }
                    }
                    bCancel.setEnabled(false);
                    bCancel.setClickable(false);
                    bContinue.setEnabled(false);
                    bContinue.setClickable(false);
                    bCancel.setBackgroundResource(R.drawable.raised_button_disable);
                    bContinue.setBackgroundResource(R.drawable.raised_button_disable);
                    if (downloaded == total) {   //finish all layer - show complete
                        bContinue.setVisibility(View.GONE);
                        bCancel.setVisibility(View.GONE);
                        btnComplete.setVisibility(View.VISIBLE);
                        isDownloadFinished = true;
                    }
                }
            }
        };
        // The listener is registered before the catch-up check below, so reports arriving after
        // binding go through the same code.
        downloadService.setDownloadProgressListener(listener);
        // A download that ended before this screen bound (its last layer saved, the layer counter
        // reset by finishDownload) is shown as its last report would have shown it.
        if (downloadService.progress != null && downloadService.progress.save.get() && downloadService.counter == 0) {
            listener.progress(100, 100, getString(R.string.n_download_completed), 1, 1);
        }

        // A null service message is treated as a failed download. This check runs after the
        // catch-up report, so the failure text replaces whatever that report wrote.
        if (m == null) {
            String failString = getString(R.string.download_failed);
            tMessage.setText(failString);
            bContinue.setVisibility(View.GONE);
        }

    }

    /**
     * Null until the first connection. onCancel and the progress listener check it before use.
     */
    DownloadService mService = null;
    ServiceConnection mServiceConnection = null;


    @Override
    protected void onStart() {
        super.onStart();
        // Binds on every start with BIND_AUTO_CREATE, which creates the service if needed. onStop
        // unbinds this same connection, so the two calls must stay paired.
        Intent intent = new Intent();
        intent.setClass(this, DownloadService.class);
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                DownloadService.DownloadBinder dbinder = (DownloadService.DownloadBinder) service;
                mService = dbinder.getService();

                // Licensed installs read INIT_DOWNLOAD_PROGRESS here, instead of through the
                // interstitial listener.
                if(CommonFunction.isLicenseVersion(getApplicationContext())) {
                    if (INIT_DOWNLOAD_PROGRESS) {
                        INIT_DOWNLOAD_PROGRESS = false;
                        loadCalTopo();
                    }
                }

                if (mService != null) {
                    // The status update changes views, so it goes through runOnUiThread.
                    DownloadProgressActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateStatusFromService(mService);
                        }
                    });
                } else {
                    // A binder that yields no service is recorded to Crashlytics rather than
                    // failing here.
                    String msg = DownloadProgressActivity.LOG_TAG + " Service Null after connected";
                    FirebaseCrashlytics.getInstance().log(msg);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.w(LOG_TAG, "Service Disconnected.");
            }
        };
        if (!bindService(intent, mServiceConnection, BIND_AUTO_CREATE)) {
            Log.e(LOG_TAG, "Unable to start service: " + intent);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Undoes the bind made in onStart. A new connection object is created on the next start.
        unbindService(mServiceConnection);
    }

    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater infl = getMenuInflater();
        infl.inflate(R.menu.menu_help_only, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The help item launches the same topic and request code 10005 as isFirstCheck. The home
        // button closes the screen but still returns false.
        super.onOptionsItemSelected(item);
        // Handle item selection
        if (item.getItemId() == R.id.menu_help) {
            String[] help = {"help_download_progress"};
            HelpActivityLauncher.launchHelp(this, help, 10005);
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            finish();

        }
        return false;
    }

    /**
     * A second gate after the disable_help_screen check in the default preferences: help opens
     * only if the per-topic flag in help_preference is not set.
     */
    private void isFirstCheck() {
        final String PREFS_NAME = "help_preference";
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // show the help topic unless it was already seen
        boolean disableHelpScreen = settings.getBoolean("help_download_progress", false);
        if (!disableHelpScreen) {
            String[] help = {"help_download_progress"};
            HelpActivityLauncher.launchHelp(this, help, 10005);
        }
    }

    /**
     * Stores the finish intent's extras under short keys that setFinishDownloadIntent reads back.
     * Missing extras fall back to longitude -120, latitude 45, zoom 9 and id 0.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("helpshowed", true);
        if (mIntentFinish != null) {
            outState.putString("mappackage", mIntentFinish.getStringExtra("mappackage"));
            outState.putString("mapsource", mIntentFinish.getStringExtra("mapsource"));
            outState.putDouble("lon", mIntentFinish.getDoubleExtra("com.garnevik.backcountrynavigator.Longitude", -120));
            outState.putDouble("lat", mIntentFinish.getDoubleExtra("com.garnevik.backcountrynavigator.Latitude", 45));
            outState.putInt("zoomlevel", mIntentFinish.getIntExtra("com.garnevik.backcountrynavigator.ZoomLevel", 9));
            outState.putInt("finishedid", mIntentFinish.getIntExtra("com.garnevik.backcountrynavigator.RemoveNotification", 0));
            if (mIntentFinish.hasExtra("dname")) {
                outState.putString("dname", mIntentFinish.getStringExtra("dname"));
            }
        }
        // Saved unconditionally so onCreate can choose the button set even when no finish intent
        // exists.
        outState.putBoolean("isdownloadfinish", isDownloadFinished);
    }

    /**
     * Opens the finished map when an intent is held, and closes this screen either way.
     */
    private void viewDownloadedMap() {
        if (mIntentFinish != null) {
            startActivity(mIntentFinish);
        }
        finish();
    }

    /**
     * Rebuilds, from the saved bundle, the intent that opens the downloaded location in
     * BackCountryActivity. A data Uri is added only when a layer name is present, with finishedid
     * as its fragment.
     */
    private void setFinishDownloadIntent(Bundle savedInstanceState) {
        mIntentFinish = new Intent();
        mIntentFinish.setClass(this,
                BackCountryActivity.class);
        mIntentFinish.setAction(BackCountryActivity.OPEN_LOCATION);
        if (savedInstanceState.containsKey("dname")) {
            mIntentFinish.putExtra("dname", savedInstanceState.getString("dname"));
        }
        mIntentFinish.putExtra("com.garnevik.backcountrynavigator.Longitude", savedInstanceState.getDouble("lon", 120));
        mIntentFinish.putExtra("com.garnevik.backcountrynavigator.Latitude", savedInstanceState.getDouble("lat", 45));
        mIntentFinish.putExtra("com.garnevik.backcountrynavigator.ZoomLevel", savedInstanceState.getInt("zoomlevel", 9));
        mIntentFinish.putExtra("mappackage", savedInstanceState.getString("mappackage"));
        mIntentFinish.putExtra("mapsource", savedInstanceState.getString("mapsource"));

        // NEW_TASK and write-permission flags are added whether or not a data Uri is set.
        mIntentFinish.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        mIntentFinish.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String layerName = savedInstanceState.getString("layername");
        if (layerName != null) {
            mIntentFinish.setData(Uri.fromParts("show", layerName, String.valueOf(savedInstanceState.getInt("finishedid"))));
        }
    }
}
