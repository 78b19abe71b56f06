/*
 * Stand-in for Baidu Map SDK's com.baidu.mapapi.search.sug.SuggestionSearch (not served). It
 * answers from the places table (core.Places), on the main thread after the call returns: places
 * whose name, district or city holds the keyword (only the option's city when citylimit), those in
 * the option's city first, then the nearest to its location, ten at most.
 */
package com.baidu.mapapi.search.sug;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.Places;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class SuggestionSearch {
    private static final int MAX_RESULTS = 10;

    private final Handler main = new Handler(Looper.getMainLooper());
    private OnGetSuggestionResultListener listener;
    private boolean destroyed;

    private SuggestionSearch() {}

    public static SuggestionSearch newInstance() {
        return new SuggestionSearch();
    }

    public void setOnGetSuggestionResultListener(OnGetSuggestionResultListener l) {
        listener = l;
    }

    /** Sends the request; false when it cannot be sent (no keyword, or destroyed). */
    public boolean requestSuggestion(SuggestionSearchOption o) {
        if (destroyed || o == null || o.mKeyword == null || o.mKeyword.trim().isEmpty()) return false;
        String kw = o.mKeyword.trim().toLowerCase();
        String city = o.mCity == null ? "" : o.mCity;
        List<Places.Place> hits = new ArrayList<>();
        for (Places.Place p : Places.all()) {
            if (o.mCityLimit && !city.isEmpty() && !sameCity(p.city, city)) continue;
            if (p.name.toLowerCase().contains(kw) || p.district.contains(kw) || p.city.contains(kw)) hits.add(p);
        }
        Comparator<Places.Place> order = Comparator.comparing(p -> sameCity(p.city, city) ? 0 : 1);
        if (o.mLocation != null) order = order.thenComparingDouble(p -> DistanceUtil.getDistance(o.mLocation, p.pt));
        hits.sort(order);
        List<SuggestionResult.SuggestionInfo> out = new ArrayList<>();
        for (Places.Place p : hits.subList(0, Math.min(MAX_RESULTS, hits.size()))) {
            SuggestionResult.SuggestionInfo i = new SuggestionResult.SuggestionInfo();
            i.key = p.name;
            i.city = p.city;
            i.district = p.district;
            i.pt = p.pt;
            out.add(i);
        }
        SuggestionResult r = new SuggestionResult();
        r.setAllSuggestions(out);
        main.post(() -> {
            OnGetSuggestionResultListener l = listener;
            if (!destroyed && l != null) l.onGetSuggestionResult(r);
        });
        return true;
    }

    private static boolean sameCity(String a, String b) {
        if (a.isEmpty() || b.isEmpty()) return false;
        String x = a.endsWith("市") ? a.substring(0, a.length() - 1) : a;
        String y = b.endsWith("市") ? b.substring(0, b.length() - 1) : b;
        return x.equals(y);
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
