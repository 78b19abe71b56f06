/* Stand-in for Baidu Map SDK's com.baidu.mapapi.search.geocode.ReverseGeoCodeResult (not served): the address at a point. */
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class ReverseGeoCodeResult extends SearchResult {
    public static class AddressComponent {
        public String province = "", city = "", district = "", town = "", street = "";
    }

    /** A named region (a residential quarter, a park) at or around the point. */
    public static class PoiRegionsInfo {
        public String regionName, regionTag, directionDesc;

        public String getRegionName() {
            return regionName;
        }

        public String getRegionTag() {
            return regionTag;
        }

        public String getDirectionDesc() {
            return directionDesc;
        }
    }

    private AddressComponent addressDetail;
    private List<PoiRegionsInfo> poiRegionsInfoList;
    private LatLng location;
    private String address;

    public AddressComponent getAddressDetail() {
        return addressDetail;
    }

    void setAddressDetail(AddressComponent a) {
        addressDetail = a;
    }

    public List<PoiRegionsInfo> getPoiRegionsInfoList() {
        return poiRegionsInfoList;
    }

    void setPoiRegionsInfoList(List<PoiRegionsInfo> l) {
        poiRegionsInfoList = l;
    }

    public LatLng getLocation() {
        return location;
    }

    void setLocation(LatLng p) {
        location = p;
    }

    public String getAddress() {
        return address;
    }

    void setAddress(String a) {
        address = a;
    }
}
