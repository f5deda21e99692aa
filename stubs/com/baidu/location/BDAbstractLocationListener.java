/*
 * Stand-in for the Baidu location SDK (served by no registry): a listener of a LocationClient.
 */
package com.baidu.location;

public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}
