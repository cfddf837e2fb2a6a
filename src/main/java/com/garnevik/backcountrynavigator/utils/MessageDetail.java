/*
 * A mutable holder for one message's values, each set by its own setter with no checks, so any
 * field keeps its default of null, zero or false until it is set.
 */
package com.garnevik.backcountrynavigator.utils;

import java.util.Date;

/**
 * One position or text message read from a message cursor (see CommonFunction.getGPSFromCursor).
 */
public class MessageDetail
{
    private long _id;
    private String sender;
    private String senderDisplayName;
    private String enteredBy;
    private String type;
    private String message;
    private String url;
    private String group;
    /**
     * Coordinates are held as text; nothing here parses them or checks their range.
     */
    private String lat;
    private String lon;
    private boolean received;
    private Date message_datetime;

    public void set_id(long _id) { this._id = _id; }

    public String getSender() { return sender; }

    public void setSender(String sender) { this.sender = sender; }

    public void setSenderDisplayName(String senderDisplayName) { this.senderDisplayName = senderDisplayName; }

    public String getEnteredBy() { return enteredBy; }

    public void setEnteredBy(String enteredBy) { this.enteredBy = enteredBy; }

    public void setType(String type) { this.type = type; }

    public void setMessage(String message) { this.message = message; }

    public void setUrl(String url) { this.url = url; }

    public void setGroup(String group) { this.group = group; }

    public void setLat(String lat) { this.lat = lat; }

    public void setLon(String lon) { this.lon = lon; }

    public void setReceived(boolean received) { this.received = received; }

    /**
     * The setter stores the given Date object itself, so a later change to that Date shows here
     * too.
     */
    public void setMessage_datetime(Date message_datetime) { this.message_datetime = message_datetime; }
}
