/*
 * Part of the stand-in for Baidu Map SDK's search (not served): the small places table that
 * GeoCoder and SuggestionSearch answer from, read from baidu-places.tsv on the class path
 * (name, province, city, district, street, region tag, BD-09 lat, lon).
 */
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Places {
    public static final class Place {
        public final String name, province, city, district, street, tag;
        public final LatLng pt;

        Place(String[] f) {
            name = f[0];
            province = f[1];
            city = f[2];
            district = f[3];
            street = f[4];
            tag = f[5];
            pt = new LatLng(Double.parseDouble(f[6]), Double.parseDouble(f[7]));
        }
    }

    private static List<Place> all;

    private Places() {}

    /** Every place of the table; empty when it cannot be read. */
    public static synchronized List<Place> all() {
        if (all != null) return all;
        List<Place> out = new ArrayList<>();
        InputStream in = Places.class.getResourceAsStream("/baidu-places.tsv");
        if (in != null) {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    out.add(new Place(line.split("\t", -1)));
                }
            } catch (Exception e) {
                out.clear();
            }
        }
        all = Collections.unmodifiableList(out);
        return all;
    }

    /** The place nearest to [p], or null when the table is empty. */
    public static Place nearest(LatLng p) {
        Place best = null;
        double bestD = Double.MAX_VALUE;
        for (Place x : all()) {
            double d = DistanceUtil.getDistance(p, x.pt);
            if (d < bestD) {
                bestD = d;
                best = x;
            }
        }
        return best;
    }
}
