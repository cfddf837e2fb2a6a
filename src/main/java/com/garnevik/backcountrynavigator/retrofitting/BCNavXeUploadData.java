/*
 * Gson-mapped holder of four strings: file, trek name, trek folder and hash. Each field is read
 * and written under the JSON key given in its @SerializedName, and @Expose marks it for Gson
 * builders that honour that annotation.
 */
package com.garnevik.backcountrynavigator.retrofitting;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BCNavXeUploadData {

    @SerializedName("file")
    @Expose
    private String file;
    @SerializedName("trekName")
    @Expose
    private String trekName;
    @SerializedName("trekFolder")
    @Expose
    private String trekFolder;
    @SerializedName("hash")
    @Expose
    private String hash;

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getTrekName() {
        return trekName;
    }

    public void setTrekName(String trekName) {
        this.trekName = trekName;
    }

    public String getTrekFolder() {
        return trekFolder;
    }

    public void setTrekFolder(String trekFolder) {
        this.trekFolder = trekFolder;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    @Override
    public String toString() {
        // The labels here are lower-case and differ from the JSON keys "trekName" and
        // "trekFolder", so this text is not the serialized form.
        return "bcnavxeuploaddata{" +
                "file='" + file + '\'' +
                ", trekname='" + trekName + '\'' +
                ", trekfolder='" + trekFolder + '\'' +
                ", hash='" + hash + '\'' +
                '}';
    }
}
