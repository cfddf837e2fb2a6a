/*
 * Handles a map-style link opened in the app: it rewrites the link's scheme to http, downloads the
 * file in a background task into the mapstyles folder under the app's file base, and shows percent
 * progress while doing so. A downloaded non-zip file is kept only if its XML root element is
 * rendertheme. A zip is extracted into the same folder, and any entry that resolves outside that
 * folder is skipped. On success the zip is deleted, MapStyleExplorer opens on the folder and this
 * activity finishes; on failure the returned text is shown in a toast and in the message view.
 */
package com.garnevik.backcountrynavigator;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garnevik.backcountrynavigator.library.R;
import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.backcountrynavigator.utils.ThemeHelper;
import com.garnevik.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MapStyleImportActivity extends AppCompatActivity {
    private static final String LOG_NAME = "MapStyleImportActivity";
    private TextView tvProgressPercent;
    private TextView tvProgressBy;
    private TextView tvMessage;
    private ProgressBar progressBar;
    private LinearLayout linearProgressData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.getInstance().setThemeTranslucent(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mapstyle_import_layout);

        linearProgressData= findViewById(R.id.linear_mpstyleimport_progressloader);
        tvProgressPercent= findViewById(R.id.tv_mpstyles_progresspercent);
        tvProgressBy= findViewById(R.id.tv_mpstyleimport_progressby);
        tvMessage= findViewById(R.id.tv_mpstyleimport_message);
        progressBar= findViewById(R.id.progress_mpstyleimport_progress);

        ThemeHelper.getInstance().setThemeViewBackground(this, findViewById(R.id.container));
        Intent intent = getIntent();
        // The launching intent must carry a data URI; without one, uri is null and getScheme
        // throws.
        Uri uri = intent.getData();
        String scheme = uri.getScheme();
        String url = uri.toString();
        // The name is the text after the last slash, so a URI ending in /dir/alpine.zip gives
        // alpine.zip; a URI that ends in a slash gives an empty name.
        String fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
        url = url.replace(scheme + "://", "http://");
        new DownloaderTask(this, fileName).execute(url);
    }

    /**
     * The result string drives onPostExecute: null means success, and any other value is error
     * text appended to the download-failed message. Progress values are percentages, or -1 once
     * extraction starts.
     */
    private class DownloaderTask extends AsyncTask<String, Integer, String> {
        private Context mContext;
        private PowerManager.WakeLock wakeLock;
        private String fileName= null;
        private boolean isDownloading= true;
        private int countZipFile= 0;
        public DownloaderTask(Context context, String filename) {
            mContext = context;
            fileName= filename;
        }
        @Override
        protected String doInBackground(String... sUrl) {
            // While true, onProgressUpdate shows percentages; unPacking clears it so that its
            // progress call switches the views to extraction mode.
            isDownloading= true;

            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            String path = null;
            try {
                URL url = new URL(BCNSettings.serverUrl(sUrl[0]));
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.e(LOG_NAME, "Http Response : " + connection.getResponseCode() + "\nMessage : " + connection.getResponseMessage());
                    return "Error : " + connection.getResponseCode() + " " +
                            connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();

                // mkdir creates only the last folder level, so the file base must already exist;
                // its result is not checked, and a failure surfaces later as an IOException from
                // FileOutputStream.
                File tilemappath = new File(BCNSettings.FileBase.get() + "/mapstyles");

                if (!tilemappath.exists()) {
                    tilemappath.mkdir();
                }

                path =  tilemappath.getAbsolutePath() + "/" +fileName;
                Log.d(LOG_NAME,path);
                output = new FileOutputStream(path);


                byte data[] = new byte[4096];
                long total = 0;
                int count;
                // Copies in 4096-byte chunks until read returns -1 at end of stream, and checks
                // for cancellation before each write.
                while ((count = input.read(data)) != -1) {
                    // allow canceling
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } catch (IOException e) {
                Log.e(LOG_NAME, "IOException : " + e.getMessage());
                return e.getMessage();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                }catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            // a style file that is not a render theme is not kept
            if (path != null && !path.endsWith(".zip") && !isRenderTheme(path)) {
                new File(path).delete();
                return getString(R.string.not_a_map_style, fileName);
            }
            if (path != null && path.endsWith(".zip")) {
                // Cleared before unPacking so that its publishProgress(-1) is shown as extraction
                // rather than as a -1 percent value.
                isDownloading= false;
                return unPacking(path);
            }
            return null;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off; onPostExecute
            // releases it, so each acquire here pairs with that release.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            wakeLock.acquire();
            progressBar.setProgress(0);
            tvProgressPercent.setText("0%");
            tvProgressBy.setText("0/100");
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Released before any UI work so the lock is dropped on both the success and the
            // failure path.
            wakeLock.release();
            // On failure the bar is filled to 100 so the view reads as finished, and the activity
            // stays open to show the message.
            if (result != null) {
                Toast.makeText(mContext, getString(R.string.download_failed)+result, Toast.LENGTH_LONG).show();
                progressBar.setProgress(100);
                tvMessage.setText(getString(R.string.download_failed)+result);
                tvProgressPercent.setText("100%");
                tvProgressBy.setText("100/100");
            }
            else {
                // After a successful run the zip is removed because its contents are already
                // extracted; a single render-theme file is kept because it is the style itself.
                File zipFile = new File(BCNSettings.FileBase.get() + "/mapstyles/" + fileName);
                if (zipFile.exists() && fileName.endsWith(".zip"))
                    zipFile.delete();
                Intent intentStyleExplorer=new Intent(mContext, MapStyleExplorer.class);
                // MapStyleExplorer receives the folder, not the file, under the map_style_path
                // key.
                intentStyleExplorer.putExtra("map_style_path",BCNSettings.FileBase.get() + "/mapstyles/");
                mContext.startActivity(intentStyleExplorer);
                finish();
            }

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            // The else branch ignores the value and replaces the percent views with an
            // indeterminate bar and the extracting message.
            if (isDownloading) {
                progressBar.setProgress(progress[0]);
                tvProgressPercent.setText(progress[0] + "%");
                tvProgressBy.setText(progress[0] + "/100");
            } else {
                progressBar.setIndeterminate(true);
                linearProgressData.setVisibility(View.GONE);
                tvMessage.setText(getString(R.string.extracting));
            }
        }

        /**
         * A render theme is an XML file whose root element is rendertheme.
         */
        private boolean isRenderTheme(String filePath) {
            try (InputStream in = new FileInputStream(filePath)) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect it from the file. nextTag skips
                // whitespace and comments; any other text before the first tag throws
                // XmlPullParserException, which counts as not a theme.
                parser.setInput(in, null);
                return parser.nextTag() == XmlPullParser.START_TAG && "rendertheme".equals(parser.getName());
            } catch (IOException | XmlPullParserException e) {
                Log.e(LOG_NAME, "not a render theme : " + e.getMessage());
                return false;
            }
        }

        /**
         * Extracts each entry under mapstyles, keeping the folder layout of the zip. Returns null
         * on success or the IOException message, which stops extraction and leaves already-written
         * entries in place.
         */
        private String unPacking(String filePath) {
            publishProgress(-1);
            try (FileInputStream fis = new FileInputStream(filePath);
                 ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis))) {
                ZipEntry ze = null;
                byte[] buffer = new byte[1024];
                // The canonical form resolves symlinks and dot segments, so the prefix test below
                // compares real paths.
                String baseDir = new File(BCNSettings.FileBase.get() + "/mapstyles").getCanonicalPath();
                while ((ze= zis.getNextEntry()) != null) {
                    String unpackPath= BCNSettings.FileBase.get() + "/mapstyles/"+ze.getName();
                    // skip entries that would be written outside the map styles folder
                    if (!new File(unpackPath).getCanonicalPath().startsWith(baseDir + File.separator)) {
                        continue;
                    }
                    if (ze.isDirectory()) {
                        (new File(unpackPath)).mkdirs();
                    } else {
                        try (FileOutputStream fos = new FileOutputStream(unpackPath)) {
                            Log.d(LOG_NAME,"Unpack Path : "+unpackPath);
                            int len;
                            // ZipInputStream.read returns -1 at the end of the current entry, not
                            // of the whole archive, so each file gets only its own bytes.
                            while ((len = zis.read(buffer)) != -1) {
                                fos.write(buffer, 0, len);
                            }
                        }
                        // Moves the stream past the finished entry before getNextEntry reads the
                        // next header.
                        zis.closeEntry();
                    }
                }
            } catch (IOException e) {
                return (e.getMessage());
            }
            return null;
        }
    }
}
