package com.garnevik.backcountrynavigator.cloudrailstorage;

import java.io.InputStream;

/**
 * One file to upload: its cloud path, its content and size, and whether an existing cloud file
 * of that path may be overwritten.
 */
public class CloudStorageDataUpload {
    private final String path;
    private final InputStream inputStream;
    private final long size;
    private final boolean overwrite;

    public CloudStorageDataUpload(String path, InputStream inputStream, long size, boolean overwrite) {
        this.path = path;
        this.inputStream = inputStream;
        this.size = size;
        this.overwrite = overwrite;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public long getSize() {
        return size;
    }

    public boolean isOverwrite() {
        return overwrite;
    }
}
