/* Stand-in for Baidu Map SDK's com.baidu.mapapi.search.sug.SuggestionSearchOption (not served). */
package com.baidu.mapapi.search.sug;

import com.baidu.mapapi.model.LatLng;

public class SuggestionSearchOption {
    public String mKeyword;
    public String mCity;
    public boolean mCityLimit;
    public LatLng mLocation;

    public SuggestionSearchOption keyword(String k) {
        mKeyword = k;
        return this;
    }

    public SuggestionSearchOption city(String c) {
        mCity = c;
        return this;
    }

    public SuggestionSearchOption citylimit(boolean limit) {
        mCityLimit = limit;
        return this;
    }

    public SuggestionSearchOption location(LatLng p) {
        mLocation = p;
        return this;
    }
}
