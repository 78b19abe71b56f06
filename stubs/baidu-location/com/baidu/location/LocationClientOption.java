/* Stand-in for Baidu Location SDK's com.baidu.location.LocationClientOption (not served): what LocationClient is asked for. */
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode {
        /** Satellites and network. */
        Hight_Accuracy,
        /** Network only. */
        Battery_Saving,
        /** Satellites only. */
        Device_Sensors
    }

    /** "bd09ll", "gcj02" or "wgs84"; the fixes come in it. */
    public String coorType = "gcj02";
    private int scanSpan;
    private boolean openGps;
    private boolean onceLocation;
    private boolean needAddress;
    private boolean needAltitude;
    private boolean ignoreKillProcess = true;
    private LocationMode locationMode = LocationMode.Hight_Accuracy;

    public String getCoorType() {
        return coorType;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    /** Ms between fixes; below 1000 means a single fix. */
    public void setScanSpan(int ms) {
        scanSpan = ms;
    }

    public int getScanSpan() {
        return scanSpan;
    }

    public void setOpenGps(boolean on) {
        openGps = on;
    }

    public boolean isOpenGps() {
        return openGps;
    }

    public void setOnceLocation(boolean once) {
        onceLocation = once;
    }

    public boolean isOnceLocation() {
        return onceLocation;
    }

    public void setIsNeedAddress(boolean need) {
        needAddress = need;
    }

    public void setIsNeedAltitude(boolean need) {
        needAltitude = need;
    }

    public boolean isNeedAltitude() {
        return needAltitude;
    }

    public void setIgnoreKillProcess(boolean ignore) {
        ignoreKillProcess = ignore;
    }

    public LocationMode getLocationMode() {
        return locationMode;
    }

    public void setLocationMode(LocationMode mode) {
        locationMode = mode;
    }
}
