/*
 * Stand-in for Baidu Location SDK's com.baidu.location.LocationClient (not served). It takes its
 * fixes from Android's LocationManager, as its LocationClientOption asks: the satellite and/or
 * network provider by location mode and openGps, every scanSpan ms or once (onceLocation, or a
 * scan span below 1000 ms), in the asked coordinate type (bd09ll and gcj02 converted from the
 * platform's WGS-84). A start without permission or provider delivers one TypeCriteriaException.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
    private final Context context;
    private final List<BDAbstractLocationListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private LocationClientOption option = new LocationClientOption();
    private boolean started;
    private boolean delivered;

    private final LocationListener platform = new LocationListener() {
        @Override
        public void onLocationChanged(Location l) {
            deliver(l);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onProviderDisabled(String provider) {}
    };

    private static volatile boolean privacyAgreed;

    /** The user's consent to the location privacy terms; kept. */
    public static void setAgreePrivacy(boolean agreed) {
        // The flag is never read, so this client locates without consent, where the real SDK will
        // not locate until consent is given.
        privacyAgreed = agreed;
    }

    public LocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void registerLocationListener(BDAbstractLocationListener l) {
        if (l != null && !listeners.contains(l)) listeners.add(l);
    }

    public void unRegisterLocationListener(BDAbstractLocationListener l) {
        listeners.remove(l);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option != null ? option : new LocationClientOption();
        if (started) {
            stop();
            start();
        }
    }

    public LocationClientOption getLocOption() {
        return option;
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        if (started) return;
        started = true;
        delivered = false;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = new ArrayList<>();
        LocationClientOption.LocationMode mode = option.getLocationMode();
        if (option.isOpenGps() && mode != LocationClientOption.LocationMode.Battery_Saving) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        if (mode != LocationClientOption.LocationMode.Device_Sensors) providers.add(LocationManager.NETWORK_PROVIDER);
        long interval = Math.max(1000, option.getScanSpan());
        int requested = 0;
        for (String p : providers) {
            try {
                if (lm != null && lm.getAllProviders().contains(p)) {
                    // Fixes come only from the platform providers, while the real SDK also locates
                    // through its own servers from nearby Wi-Fi and cell data.
                    lm.requestLocationUpdates(p, interval, 0f, platform, Looper.getMainLooper());
                    requested++;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission or no such provider: counted as not requested
            }
        }
        if (requested == 0) {
            BDLocation fail = new BDLocation();
            fail.setLocType(BDLocation.TypeCriteriaException);
            fail.setTimeStamp(System.currentTimeMillis());
            main.post(() -> {
                if (started) send(fail);
            });
        }
    }

    public void stop() {
        if (!started) return;
        started = false;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) lm.removeUpdates(platform);
    }

    private boolean once() {
        return option.isOnceLocation() || option.getScanSpan() < 1000;
    }

    private void deliver(Location l) {
        if (!started || (once() && delivered)) return;
        delivered = true;
        BDLocation b = new BDLocation();
        b.setLocType(LocationManager.GPS_PROVIDER.equals(l.getProvider())
                ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation);
        LatLng p = new LatLng(l.getLatitude(), l.getLongitude());
        String type = option.getCoorType();
        if ("bd09ll".equals(type)) {
            p = new CoordinateConverter().from(CoordinateConverter.CoordType.GPS).coord(p).convert();
        } else if ("gcj02".equals(type)) {
            p = CoordinateConverter.wgsToGcj(p);
        }
        b.setCoorType(type);
        b.setLatitude(p.latitude);
        b.setLongitude(p.longitude);
        if (l.hasAltitude() && option.isNeedAltitude()) b.setAltitude(l.getAltitude());
        if (l.hasAccuracy()) b.setRadius(l.getAccuracy());
        if (l.hasSpeed()) b.setSpeed(l.getSpeed() * 3.6f);
        if (l.hasBearing()) b.setDirection(l.getBearing());
        b.setTimeStamp(l.getTime() > 0 ? l.getTime() : System.currentTimeMillis());
        send(b);
        if (once()) stop();
    }

    private void send(BDLocation b) {
        for (BDAbstractLocationListener l : listeners) l.onReceiveLocation(b);
    }
}
