/*
 * Stand-in for the vendor P2P engine (TVBus): the service the app starts by its class name. Like
 * the vendor's, starting it brings the process's TVCore up, which then reports onInited.
 */
package com.tvbus.engine;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class TVService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TVCore.getInstance().init();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
