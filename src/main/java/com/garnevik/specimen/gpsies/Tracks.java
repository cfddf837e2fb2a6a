/*
 * A serializable search result holding one track's title, id, description, length, property text
 * and download link, filled through its setters and tagged as a TRACK result for ResultSet code.
 */
package com.garnevik.specimen.gpsies;

import com.garnevik.backcountrynavigator.utils.Const;
import com.garnevik.backcountrynavigator.utils.parser.ResultSet;

import java.io.Serializable;

/**
 * One GPSies track of a search answer, as TrackXmlParse reads it. The length is in metres.
 */
public class Tracks implements ResultSet, Serializable {

    /**
     * Starts as an empty string, so an untitled track reads "" rather than null; the other text
     * fields start null and the length 0.
     */
    private String title = "";
    private String fieldId;
    private String description;
    /**
     * Stays 0 until set, so a missing length reads as a zero-metre track.
     */
    private double trackLength;
    private String trackProperty;
    private String downloadLink;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getTrackLength() {
        return trackLength;
    }

    public void setTrackLength(double trackLength) {
        this.trackLength = trackLength;
    }

    public String getTrackProperty() {
        return trackProperty;
    }

    public void setTrackProperty(String trackProperty) {
        this.trackProperty = trackProperty;
    }

    public String getDownloadLink() {
        return downloadLink;
    }

    public void setDownloadLink(String downloadLink) {
        this.downloadLink = downloadLink;
    }

    /**
     * Fixed to TRACK for every instance, whatever its fields hold.
     */
    @Override
    public Const.DATA_TYPE getType() {
        return Const.DATA_TYPE.TRACK;
    }
}
