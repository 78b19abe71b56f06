/*
 * Stand-in for Baidu Map SDK's com.baidu.mapapi.search.geocode.GeoCoder (not served). It answers
 * from the places table (core.Places), on the main thread after the call returns: a reverse
 * geocode gives the address of the nearest place (none within 200 km: NO_DATA_FOR_LATLNG) and the
 * tagged places within the option's radius as regions.
 */
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.Places;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.ArrayList;
import java.util.List;

public class GeoCoder {
    private static final double MAX_NEAREST_M = 200_000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;
    private boolean destroyed;

    private GeoCoder() {}

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener l) {
        listener = l;
    }

    /** Sends the request; false when it cannot be sent (no point, or destroyed). */
    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        if (destroyed || option == null || option.location == null) return false;
        ReverseGeoCodeResult r = new ReverseGeoCodeResult();
        r.setLocation(option.location);
        Places.Place near = Places.nearest(option.location);
        if (near == null || DistanceUtil.getDistance(option.location, near.pt) > MAX_NEAREST_M) {
            r.error = SearchResult.ERRORNO.NO_DATA_FOR_LATLNG;
        } else {
            ReverseGeoCodeResult.AddressComponent a = new ReverseGeoCodeResult.AddressComponent();
            a.province = near.province;
            a.city = near.city;
            a.district = near.district;
            a.street = near.street;
            r.setAddressDetail(a);
            r.setAddress(near.province + near.city + near.district + near.street);
            List<ReverseGeoCodeResult.PoiRegionsInfo> regions = new ArrayList<>();
            for (Places.Place p : Places.all()) {
                if (p.tag.isEmpty() || DistanceUtil.getDistance(option.location, p.pt) > option.radius) continue;
                ReverseGeoCodeResult.PoiRegionsInfo i = new ReverseGeoCodeResult.PoiRegionsInfo();
                i.regionName = p.name;
                i.regionTag = p.tag;
                i.directionDesc = "内";
                regions.add(i);
            }
            r.setPoiRegionsInfoList(regions);
        }
        main.post(() -> {
            OnGetGeoCoderResultListener l = listener;
            if (!destroyed && l != null) l.onGetReverseGeoCodeResult(r);
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
