/* Stand-in for Baidu Map SDK's com.baidu.mapapi.map.offline.MKOfflineMapListener (not served). */
package com.baidu.mapapi.map.offline;

public interface MKOfflineMapListener {
    /** [type] is one of MKOfflineMap's TYPE_ codes; [state] the city whose package changed. */
    void onGetOfflineMapState(int type, int state);
}
