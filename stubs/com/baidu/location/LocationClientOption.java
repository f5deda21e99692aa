/*
 * Stand-in for the Baidu location SDK (served by no registry): the settings of a location request.
 * The device's stand-in gives its fixes as they come, so the settings are only kept.
 */
package com.baidu.location;

public class LocationClientOption {
    public enum BDLocationPurpose { SignIn }

    public enum LocationMode { Hight_Accuracy }

    public boolean disableLocCache;
    private BDLocationPurpose purpose;
    private LocationMode mode;
    private boolean openGps;
    private boolean enableSimulateGps;
    private boolean isNeedAddress;
    private boolean needNewVersionRgc;
    private String coorType;
    private int scanSpan;

    public void setLocationPurpose(BDLocationPurpose purpose) {
        this.purpose = purpose;
    }

    public void setLocationMode(LocationMode mode) {
        this.mode = mode;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setEnableSimulateGps(boolean enableSimulateGps) {
        this.enableSimulateGps = enableSimulateGps;
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
        this.isNeedAddress = isNeedAddress;
    }

    public void setNeedNewVersionRgc(boolean needNewVersionRgc) {
        this.needNewVersionRgc = needNewVersionRgc;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void disableCache(boolean disableCache) {
        this.disableLocCache = disableCache;
    }
}
