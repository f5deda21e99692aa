/*
 * Stand-in for the Baidu location SDK (served by no registry): one fix, as the device gives it.
 */
package com.baidu.location;

public class BDLocation {
    private final int locType;
    private final double latitude;
    private final double longitude;
    private final int mockGpsProbability;

    public BDLocation(int locType, double latitude, double longitude, int mockGpsProbability) {
        this.locType = locType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.mockGpsProbability = mockGpsProbability;
    }

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getMockGpsProbability() {
        return mockGpsProbability;
    }

}
