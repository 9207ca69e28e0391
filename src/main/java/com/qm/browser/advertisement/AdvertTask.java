/*
 * Carries one advert request between threads. The database path replies through handler with the
 * stored adverts, while the network path passes callback to requestAdverts. In both paths, block
 * id and position pick the rows.
 */
package com.qm.browser.advertisement;

import android.os.Handler;

public class AdvertTask {
    private AdvertisementBlock callback;
    private Handler handler;
    private int blockId;
    private int position;

    public AdvertTask(AdvertisementBlock callback, Handler handler, int blockId, int position){
        this.callback = callback;
        this.handler = handler;
        this.blockId = blockId;
        this.position = position;
    }

    public AdvertisementBlock getCallback() {
        return callback;
    }

    public Handler getHandler() {
        return handler;
    }

    public int getBlockId() {
        return blockId;
    }

    public int getPosition() {
        return position;
    }
}
