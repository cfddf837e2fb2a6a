/*
 * Plain holder for one push message: a hash, a title, a timestamp, a viewed flag and an optional
 * URI.
 */
package com.garnevik.backcountrynavigator.utils;

import java.util.Date;

public class PushMsg
{
    private String push_hash;
    private String title;
    private Date message_datetime;
    private boolean isViewed;
    /**
     * Starts as an empty string, so a message built without setUri still gives "" rather than
     * null.
     */
    private String uri = "";

    public String getPush_hash()
    {
        return push_hash;
    }

    public void setPush_hash(String push_hash)
    {
        this.push_hash = push_hash;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public Date getMessage_datetime()
    {
        return message_datetime;
    }

    public void setMessage_datetime(Date message_datetime)
    {
        this.message_datetime = message_datetime;
    }

    public boolean isViewed()
    {
        return isViewed;
    }

    public void setIsViewed(boolean isViewed)
    {
        this.isViewed = isViewed;
    }

    /**
     * Never returns null: a null stored through setUri comes back as "".
     */
    public String getUri()
    {
        if (uri == null)
        {
            return "";
        }
        return uri;
    }

    public void setUri(String uri)
    {
        this.uri = uri;
    }
}
