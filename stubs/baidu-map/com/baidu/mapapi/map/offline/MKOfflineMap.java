/*
 * Stand-in for Baidu Map SDK's com.baidu.mapapi.map.offline.MKOfflineMap (not served). The city
 * list comes from baidu-cities.tsv beside it (id, name, parent id, package bytes). It keeps the
 * packages asked for and their state and tells the listener of each change. There is no map
 * server here, so a started package waits in DOWNLOADING at 0 % until paused or removed.
 */
package com.baidu.mapapi.map.offline;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class MKOfflineMap {
    public static final int TYPE_DOWNLOAD_UPDATE = 0;
    public static final int TYPE_NEW_OFFLINE = 6;

    private MKOfflineMapListener listener;
    private final Map<Integer, MKOLSearchRecord> cities = new LinkedHashMap<>();
    private final ArrayList<MKOLSearchRecord> top = new ArrayList<>();
    private final Map<Integer, MKOLUpdateElement> packs = new LinkedHashMap<>();

    /** Reads the city list; false when it cannot be read. */
    public boolean init(MKOfflineMapListener listener) {
        this.listener = listener;
        cities.clear();
        top.clear();
        InputStream in = MKOfflineMap.class.getResourceAsStream("/baidu-cities.tsv");
        if (in == null) return false;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\t");
                MKOLSearchRecord c = new MKOLSearchRecord();
                c.cityID = Integer.parseInt(f[0]);
                c.cityName = f[1];
                int parent = Integer.parseInt(f[2]);
                c.size = c.dataSize = Long.parseLong(f[3]);
                cities.put(c.cityID, c);
                MKOLSearchRecord p = cities.get(parent);
                if (p == null) {
                    top.add(c);
                } else {
                    if (p.childCities == null) p.childCities = new ArrayList<>();
                    p.childCities.add(c);
                    p.size += c.size;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public ArrayList<MKOLSearchRecord> getOfflineCityList() {
        return new ArrayList<>(top);
    }

    public ArrayList<MKOLSearchRecord> searchCity(String name) {
        ArrayList<MKOLSearchRecord> out = new ArrayList<>();
        for (MKOLSearchRecord c : cities.values()) if (c.cityName.contains(name)) out.add(c);
        return out;
    }

    public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
        return new ArrayList<>(packs.values());
    }

    public MKOLUpdateElement getUpdateInfo(int cityId) {
        return packs.get(cityId);
    }

    /** Starts (or resumes) a city's package; false for a city not on the list. */
    public boolean start(int cityId) {
        MKOLSearchRecord c = cities.get(cityId);
        if (c == null) return false;
        MKOLUpdateElement e = packs.get(cityId);
        if (e == null) {
            e = new MKOLUpdateElement();
            e.cityID = cityId;
            e.cityName = c.cityName;
            e.serversize = c.size;
            packs.put(cityId, e);
        }
        if (e.status == MKOLUpdateElement.FINISHED) return false;
        e.status = MKOLUpdateElement.DOWNLOADING;
        changed(cityId);
        return true;
    }

    public boolean pause(int cityId) {
        MKOLUpdateElement e = packs.get(cityId);
        if (e == null || e.status != MKOLUpdateElement.DOWNLOADING && e.status != MKOLUpdateElement.WAITING) return false;
        e.status = MKOLUpdateElement.SUSPENDED;
        changed(cityId);
        return true;
    }

    /** Fetches a newer package of a city already held; only one whose package has an update. */
    public boolean update(int cityId) {
        MKOLUpdateElement e = packs.get(cityId);
        if (e == null || !e.update) return false;
        e.update = false;
        e.ratio = 0;
        e.status = MKOLUpdateElement.DOWNLOADING;
        changed(cityId);
        return true;
    }

    public boolean remove(int cityId) {
        if (packs.remove(cityId) == null) return false;
        changed(cityId);
        return true;
    }

    public void destroy() {
        listener = null;
    }

    private void changed(int cityId) {
        MKOfflineMapListener l = listener;
        if (l != null) l.onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, cityId);
    }
}
