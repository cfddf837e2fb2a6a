package com.garnevik.backcountrynavigator.cloudrailstorage;

import com.cloudrail.si.types.CloudMetaData;

import java.io.InputStream;

/**
 * One downloaded file: its content, its cloud metadata (modification time) and the local file
 * name to write it to.
 */
public class CloudStorageDataDownload {
    private final InputStream inputStream;
    private final CloudMetaData cloudMetaData;
    private final String fileName;

    public CloudStorageDataDownload(InputStream inputStream, CloudMetaData cloudMetaData, String fileName) {
        this.inputStream = inputStream;
        this.cloudMetaData = cloudMetaData;
        this.fileName = fileName;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public CloudMetaData getCloudMetaData() {
        return cloudMetaData;
    }

    public String getFileName() {
        return fileName;
    }
}
