package com.garnevik.firebase.data;

/**
 * One received push message as FireBPushNoticationManager stores it: id (arrival time in ms as
 * text), title, message body, date in ms, url and whether it has been viewed.
 */
public class FireBPushNotificationData {

    private String id;
    private String title;
    private String message;
    private long date;
    private String url;
    private boolean isViewed;

    public FireBPushNotificationData(String id, String title, String message, long date, String url, boolean isViewed) {
        this.id = id;
        this.title = title;
        this.message = message;
        this.date = date;
        this.url = url;
        this.isViewed = isViewed;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public long getDate() {
        return date;
    }

    /**
     * Messages saved without a url get "", so the stored entry keeps its "url" key and callers can
     * test isEmpty().
     */
    public String getUrl() {
        if (url == null) {
            return "";
        }
        return url;
    }

    public boolean isViewed() {
        return isViewed;
    }
}
