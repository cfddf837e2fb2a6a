/*
 * Stand-in for CloudRail's cloud storage providers (com.cloudrail.si.services.Dropbox and
 * GoogleDrive, which log in through the providers' OAuth pages and keep the files on their
 * servers; none can be reached here). It is a working com.cloudrail.si.interfaces.CloudStorage that
 * keeps the "cloud" in a local folder, one folder per provider: <app files>/localcloud/<provider>.
 * Login needs no account; the login is saved and restored as a string, as CloudRail does. Only
 * the members the app calls do work; the others throw UnsupportedOperationException.
 */
package localcloud;

import android.content.Context;

import com.cloudrail.si.exceptions.NotFoundException;
import com.cloudrail.si.exceptions.ParseException;
import com.cloudrail.si.interfaces.CloudStorage;
import com.cloudrail.si.types.CloudMetaData;
import com.cloudrail.si.types.SpaceAllocation;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Every path call goes through file(), which logs in first if the flag is off and maps "/a/b" to
 * root/a/b. saveAsString and loadAsString carry only the provider name and the login flag as JSON.
 * Loading a string saved for another provider fails with ParseException and leaves this object's
 * provider and flag as they were.
 */
public class LocalFolderCloudStorage implements CloudStorage {
    private final String provider;
    private final File root;
    private boolean loggedIn;

    public LocalFolderCloudStorage(Context context, String provider) {
        this.provider = provider;
        this.root = new File(context.getFilesDir(), "localcloud/" + provider);
    }

    @Override
    public void login() {
        root.mkdirs();
        loggedIn = true;
    }

    @Override
    public void logout() {
        loggedIn = false;
    }

    @Override
    public String saveAsString() {
        try {
            return new JSONObject().put("provider", provider).put("loggedIn", loggedIn).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void loadAsString(String saved) throws ParseException {
        if (saved == null)
            throw new ParseException("Nothing to load");
        try {
            JSONObject json = new JSONObject(saved);
            if (!provider.equals(json.getString("provider")))
                throw new ParseException("Saved for " + json.getString("provider") + ", not " + provider);
            loggedIn = json.getBoolean("loggedIn");
        } catch (JSONException e) {
            throw new ParseException(e.getMessage(), e);
        }
    }

    /** Like CloudRail, a call made before logging in logs in first. */
    private File file(String path) {
        if (!loggedIn)
            login();
        if (path == null || !path.startsWith("/") || path.contains(".."))
            throw new IllegalArgumentException("Invalid path: " + path);
        return new File(root, path.substring(1));
    }

    @Override
    public boolean exists(String path) {
        return file(path).exists();
    }

    @Override
    public void createFolder(String path) {
        File folder = file(path);
        if (folder.exists())
            throw new IllegalArgumentException("Folder already exists: " + path);
        if (!folder.mkdirs())
            throw new IllegalStateException("Could not create " + path);
    }

    @Override
    public void upload(String path, InputStream stream, long size, boolean overwrite) {
        File target = file(path);
        if (target.exists() && !overwrite)
            throw new IllegalArgumentException("File already exists: " + path);
        if (!target.getParentFile().isDirectory())
            throw new NotFoundException("No folder for " + path);
        // The size argument is not used here: the stream is simply copied to its end, whereas
        // CloudRail's upload takes size as the stream's length in bytes.
        try (InputStream in = stream; OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0)
                out.write(buffer, 0, read);
        } catch (IOException e) {
            target.delete();
            throw new IllegalStateException("Upload of " + path + " failed", e);
        }
    }

    @Override
    public InputStream download(String path) {
        File source = file(path);
        if (!source.isFile())
            throw new NotFoundException("No file " + path);
        try {
            return new FileInputStream(source);
        } catch (FileNotFoundException e) {
            throw new NotFoundException(e);
        }
    }

    @Override
    public CloudMetaData getMetadata(String path) {
        File f = file(path);
        if (!f.exists())
            throw new NotFoundException("No file " + path);
        return metaData(path, f);
    }

    @Override
    public List<CloudMetaData> getChildren(String path) {
        File folder = file(path);
        File[] files = folder.listFiles();
        if (files == null)
            throw new NotFoundException("No folder " + path);
        Arrays.sort(files);
        List<CloudMetaData> children = new ArrayList<>();
        String prefix = path.endsWith("/") ? path : path + "/";
        for (File f : files)
            children.add(metaData(prefix + f.getName(), f));
        return children;
    }

    private static CloudMetaData metaData(String path, File f) {
        CloudMetaData data = new CloudMetaData();
        data.setPath(path);
        data.setName(f.getName());
        data.setFolder(f.isDirectory());
        data.setSize((int) f.length());
        data.setModifiedAt(f.lastModified());
        return data;
    }

    @Override
    public void uploadWithContentModifiedDate(String path, InputStream stream, long size, boolean overwrite, long modified) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void move(String from, String to) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void delete(String path) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void copy(String from, String to) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<CloudMetaData> getChildrenPage(String path, long offset, long limit) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getUserLogin() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getUserName() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String createShareLink(String path) {
        throw new UnsupportedOperationException();
    }

    @Override
    public SpaceAllocation getAllocation() {
        throw new UnsupportedOperationException();
    }

    @Override
    public InputStream getThumbnail(String path) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<CloudMetaData> search(String query) {
        throw new UnsupportedOperationException();
    }
}
