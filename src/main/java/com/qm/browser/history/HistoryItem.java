/*
 * Holds one history entry read from a cursor row: id, title, url, bookmark flag and favicon, with
 * the favicon bytes decoded to a Bitmap when the object is built.
 */
package com.qm.browser.history;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class HistoryItem 
{
    private long id;
    private String title;
    private String url;
    private boolean bookmarked;
    private Bitmap favicon;

    public HistoryItem(long id, String title, String url,
        boolean bookmarked, byte[] favicon)
    {
        this.id = id;
        this.title = title;
        this.url = url;
        this.bookmarked = bookmarked;
        // A null blob leaves favicon null instead of being decoded.
        if(favicon != null) {
            this.favicon = BitmapFactory.
                              decodeByteArray(favicon, 0, favicon.length);
        } else {
            this.favicon = null;
        }
    }

    public long getId()
    {
        return id;
    }

    public String getTitle()
    {
        return title;
    }

    public String getUrl()
    {
        return url;
    }

    public boolean isBookmarked()
    {
        return bookmarked;
    }
}
