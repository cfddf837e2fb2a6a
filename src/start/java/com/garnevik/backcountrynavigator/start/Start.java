/*
 * The single test method turns the argument file into an intent and a component, sets up device
 * state, then takes the service path or the activity path. settle, the print helpers and
 * screenshot are called in that order, and a service run returns before any screen is printed or
 * drawn.
 */
package com.garnevik.backcountrynavigator.start;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.garnevik.backcountrynavigator.settings.BCNSettings;
import com.garnevik.os.AsyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start (run.sh), not a test: Robolectric stands for Android. It creates the
 * Application from the manifest, opens the launcher activity or the activity or service named in
 * target/start-args.txt (class, then optional "action=", "data=", "extra=key=value", "filebase="
 * lines: numbers are int, with L long, true/false boolean; filebase is the app's data folder;
 * "storage=" a folder kept as the phone's shared storage from run to run, the app's data folder in
 * it), waits for the app's background tasks, prints what the screen shows and the latest toast, and
 * writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp", shadows = RunningServices.class)
public class Start {

    @Test
    public void start() throws Exception {
        // The stub server starts first and its port goes into serverBase, so every server address
        // the app builds points at the local stub.
        BCNSettings.serverBase.set("http://127.0.0.1:" + StubServer.start());
        Application app = RuntimeEnvironment.getApplication();
        // The file must exist, or readAllLines throws; an empty file means no component and no
        // extras.
        List<String> args = Files.readAllLines(new File("target/start-args.txt").toPath());
        Intent intent = new Intent();
        String component = args.isEmpty() ? "" : args.get(0).trim();
        // Skips the first line, which names the component; min(1, size) keeps subList in range
        // when the file is empty.
        for (String a : args.subList(Math.min(1, args.size()), args.size())) {
            if (a.startsWith("action=")) intent.setAction(a.substring(7));
            else if (a.startsWith("data=")) intent.setData(Uri.parse(a.substring(5)));
            else if (a.startsWith("filebase=")) BCNSettings.FileBase.set(a.substring(9));
            else if (a.startsWith("storage=")) {
                File storage = new File(a.substring(8)).getAbsoluteFile();
                ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
                // Set from the shadowed storage path just above, so the data folder lands inside
                // it. Lines apply in order, so a later filebase= line wins over this.
                BCNSettings.FileBase.set(Environment.getExternalStorageDirectory() + "/bcnav");
            }
            else if (a.startsWith("extra=")) {
                String kv = a.substring(6);
                // Split at the first '=', so a value may itself contain '='. An extra= line whose
                // rest holds no '=' throws StringIndexOutOfBoundsException here.
                String k = kv.substring(0, kv.indexOf('=')), v = kv.substring(kv.indexOf('=') + 1);
                // Checks run in this order: "42" becomes an Integer, "42L" a Long, "true" a
                // Boolean, "1.5" or ".5" a Double, and anything else ("1.", "abc") a String. An
                // all-digit value beyond int range throws NumberFormatException instead of falling
                // through.
                if (v.matches("-?\\d+")) intent.putExtra(k, Integer.parseInt(v));
                else if (v.matches("-?\\d+L")) intent.putExtra(k, Long.parseLong(v.substring(0, v.length() - 1)));
                else if (v.equals("true") || v.equals("false")) intent.putExtra(k, Boolean.parseBoolean(v));
                else if (v.matches("-?\\d*\\.\\d+")) intent.putExtra(k, Double.parseDouble(v));
                else intent.putExtra(k, v);
            }
        }
        if (component.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            // With several launcher activities, the first one found is used.
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
            if (found.isEmpty()) throw new IllegalStateException("no launcher activity: name one on the command line");
            component = found.get(0).activityInfo.name;
        }
        Class<?> cls;
        try {
            cls = Class.forName(component);
        } catch (ClassNotFoundException e) {   // a name within the app's package, e.g. openandromaps.X
            // Still throws ClassNotFoundException when neither the full nor the package-relative
            // name exists.
            cls = Class.forName(app.getPackageName() + "." + component);
        }
        intent.setComponent(new ComponentName(app, cls));
        System.out.println("== start: " + intent);
        // As on a device: the disk's free space, shared storage mounted, and a device id
        File disk = new File("/");
        // Block counts are the real root disk's sizes divided by the shadow block size, cast to
        // int.
        ShadowStatFs.registerStats(disk, (int) (disk.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (disk.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (disk.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a3f9c1e7b2d4068");
        // Services take a separate path: no screen, dialog or screenshot, only the started class,
        // the toast and the warnings.
        if (Service.class.isAssignableFrom(cls)) {
            app.startService(intent);
            settle();
            // The service must resolve through the manifest, or running has no entry and this
            // lookup fails.
            System.out.println("== service " + RunningServices.running.get(intent.getComponent()).get().getClass().getName() + " started");
            printToast();
            printWarnings();
            return;
        }
        // setup() drives the activity through create, start, post-create, resume and visible
        // before settling.
        Activity activity = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get();
        settle();
        View root = activity.getWindow().getDecorView();
        System.out.println("== screen of " + activity.getClass().getName() + " (title: " + activity.getTitle() + ")");
        print(root, "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView(), "  ");
        }
        printToast();
        printWarnings();
        // Only reported: Robolectric records the next activity's intent but does not open it.
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null) System.out.println("== started next: " + next);
        screenshot(root, new File("target/start.png"));
    }

    /**
     * Lets the main looper and the background tasks run until the app's background tasks (its
     * AsyncTask: a place search, a places import) have ended, and 3 s more for what they started
     * (tiles), within two minutes.
     */
    private static void settle() throws InterruptedException {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 120000;
        // quiet counts consecutive 100 ms polls with no active or queued task; 30 of them make the
        // 3 s, and any busy poll resets it to 0.
        for (int quiet = 0; quiet < 30 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            quiet = tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty() ? 0 : quiet + 1;
        }
        // A last idle runs what was posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void printToast() {
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) System.out.println("== toast \"" + toast + "\"");
    }

    /** The warnings and errors logged with an exception (a failed request, say), as Android's log shows them */
    private static void printWarnings() {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type >= Log.WARN && item.throwable != null)
                System.out.println("== log " + item.tag + ": " + item.msg + " (" + item.throwable + ")");
        }
    }

    private static void print(View v, String indent) {
        // Invisible and gone views are skipped with their whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        String id = "";
        if (v.getId() > 0) {
            try {
                // Ids with no resource entry, such as generated ones, fall back to the number.
                id = " #" + v.getResources().getResourceEntryName(v.getId());
            } catch (Exception e) {
                id = " #" + v.getId();
            }
        }
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        boolean control = v.isClickable() || v instanceof TextView && ((TextView) v).isTextSelectable();
        // A view with no id, text or click is not printed, but its children are still visited
        // below, one level deeper in indent.
        if (!id.isEmpty() || !text.isEmpty() || control) {
            System.out.println(indent + v.getClass().getSimpleName() + id + text + (control ? " [control]" : ""));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent + "  ");
        }
    }

    private static void screenshot(View root, File file) throws Exception {
        // A root never laid out has width or height 0, so 480 by 800 is used instead.
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + file.getAbsolutePath() + " (" + w + "x" + h + ")");
    }
}
