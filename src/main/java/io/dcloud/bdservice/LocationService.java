package io.dcloud.bdservice;

import android.content.Context;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * Wraps the one LocationClient that the app shares: it is made by the first LocationService and
 * kept for every later one.
 */
public class LocationService {
    private static LocationClient client = null;
    private static final Object objLock = new Object();

    public LocationService(Context locationContext) {
        synchronized (objLock) {
            if (client == null) {
                client = new LocationClient(locationContext);
            }
        }
    }

    public boolean registerListener(BDAbstractLocationListener listener) {
        if (listener == null) {
            return false;
        }
        client.registerLocationListener(listener);
        return true;
    }

    public void unregisterListener(BDAbstractLocationListener listener) {
        if (listener != null) {
            client.unRegisterLocationListener(listener);
        }
    }

    /**
     * A new option for each request, so that no setting of an earlier request carries over.
     */
    public LocationClientOption getOption() {
        return new LocationClientOption();
    }

    /**
     * Sets the option of the next start; a started client is stopped first.
     */
    public static boolean setLocationOption(LocationClientOption option) {
        if (option == null) {
            return false;
        }
        client.stop();
        client.setLocOption(option);
        return true;
    }

    public void start() {
        client.start();
    }

    public void stop() {
        client.stop();
    }
}
