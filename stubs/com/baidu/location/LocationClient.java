/*
 * Stand-in for the Baidu location SDK and the device behind it (served by no registry). It invents
 * no fix: each fix handed to receiveFix, the device's entry, goes on the main looper to the
 * listeners of every client that is started then.
 */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
    private static final List<LocationClient> started = new CopyOnWriteArrayList<>();
    private final List<BDAbstractLocationListener> listeners = new CopyOnWriteArrayList<>();
    private LocationClientOption option;

    public LocationClient(Context context) {
    }

    public static void receiveFix(final BDLocation fix) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (LocationClient client : started) {
                    for (BDAbstractLocationListener listener : client.listeners) {
                        if (client.isStarted()) {
                            listener.onReceiveLocation(fix);
                        }
                    }
                }
            }
        });
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public boolean isStarted() {
        return started.contains(this);
    }

    public void start() {
        if (!isStarted()) {
            started.add(this);
        }
    }

    public void stop() {
        started.remove(this);
    }
}
