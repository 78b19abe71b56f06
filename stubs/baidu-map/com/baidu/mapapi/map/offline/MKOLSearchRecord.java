/* Stand-in for Baidu Map SDK's com.baidu.mapapi.map.offline.MKOLSearchRecord (not served): a city that has an offline package. */
package com.baidu.mapapi.map.offline;

import java.util.ArrayList;

public class MKOLSearchRecord {
    public int cityID;
    public String cityName;
    /** Package size in bytes (for a province, its cities' together). */
    public long size;
    public long dataSize;
    public ArrayList<MKOLSearchRecord> childCities;
}
