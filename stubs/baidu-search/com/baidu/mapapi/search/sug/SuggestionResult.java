/* Stand-in for Baidu Map SDK's com.baidu.mapapi.search.sug.SuggestionResult (not served): the places that match a typed keyword. */
package com.baidu.mapapi.search.sug;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class SuggestionResult extends SearchResult {
    public static class SuggestionInfo {
        public String key, city, district;
        public LatLng pt;
    }

    private List<SuggestionInfo> allSuggestions;

    public List<SuggestionInfo> getAllSuggestions() {
        return allSuggestions;
    }

    void setAllSuggestions(List<SuggestionInfo> l) {
        allSuggestions = l;
    }
}
