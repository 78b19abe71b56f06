/*
 * Stand-in for Baidu Map SDK's com.baidu.mapapi.map.BaiduMap (not served). No tiles are drawn: it
 * keeps the overlays added to it until they are removed or cleared, keeps the map status that
 * MapStatusUpdates set (worked out on a Web-Mercator grid of 256·2^zoom pixels), and calls the
 * listeners registered on it when the status changes, the map is tapped or a marker is tapped,
 * and when its view is first laid out (loaded).
 */
package com.baidu.mapapi.map;

import android.graphics.Point;
import android.view.MotionEvent;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera changes take effect at once, within the calling thread, and a one-finger drag is the only
 * gesture that moves the map, whereas the SDK's BaiduMap animates camera moves and also zooms,
 * rotates and tilts on gestures.
 */
public class BaiduMap {
    public interface OnMapStatusChangeListener {
        /** A change started by the user's gesture. */
        int REASON_GESTURE = 1;
        /** A change asked for through a MapStatusUpdate. */
        int REASON_API_ANIMATION = 2;

        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChangeStart(MapStatus status, int reason);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        /**
         * This stub never calls it, because it has no named places on its plain background; the
         * SDK calls it when a place on the base map is tapped.
         */
        void onMapPoiClick(MapPoi poi);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    static final float MIN_ZOOM = 4f, MAX_ZOOM = 21f;

    private final MapView view;
    private final List<Overlay> overlays = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection = new Projection(this);
    private MapStatus status = new MapStatus(new LatLng(39.914935, 116.403119), 12f, 0f, 0f, null, null);
    private float minZoom = MIN_ZOOM, maxZoom = MAX_ZOOM;
    private LatLngBounds limits;
    private int padLeft, padTop, padRight, padBottom;
    private boolean loaded;

    private OnMapStatusChangeListener statusListener;
    private OnMapClickListener clickListener;
    private OnMarkerClickListener markerListener;
    private OnMapLoadedCallback loadedCallback;
    private OnMapTouchListener touchListener;

    private boolean myLocationEnabled;
    private MyLocationData myLocationData;
    private MyLocationConfiguration myLocationConfiguration;
    private InfoWindow infoWindow;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean trafficEnabled;
    private boolean overlayMarquee;

    BaiduMap(MapView view) {
        this.view = view;
    }

    // ── overlays ──

    public Overlay addOverlay(OverlayOptions options) {
        Overlay o = options.create();
        o.map = this;
        overlays.add(o);
        overlaysChanged();
        return o;
    }

    public List<Overlay> addOverlays(List<OverlayOptions> options) {
        List<Overlay> out = new ArrayList<>();
        for (OverlayOptions o : options) out.add(addOverlay(o));
        return out;
    }

    void removeOverlay(Overlay o) {
        if (overlays.remove(o)) overlaysChanged();
    }

    void toTop(Marker m) {
        int top = 0;
        for (Overlay o : overlays) top = Math.max(top, o.zIndex);
        m.zIndex = top + 1;
        overlaysChanged();
    }

    void overlaysChanged() {
        view.invalidate();
    }

    /** The overlays on the map, lowest zIndex first. */
    public List<Overlay> getOverlays() {
        List<Overlay> out = new ArrayList<>(overlays);
        out.sort((a, b) -> Integer.compare(a.zIndex, b.zIndex));
        return out;
    }

    /** Takes every overlay and the info window off the map. */
    public void clear() {
        for (Overlay o : overlays) o.map = null;
        overlays.clear();
        infoWindow = null;
        overlaysChanged();
    }

    public void showInfoWindow(InfoWindow w) {
        infoWindow = w;
        overlaysChanged();
    }

    public void hideInfoWindow() {
        infoWindow = null;
        overlaysChanged();
    }

    public InfoWindow getInfoWindow() {
        return infoWindow;
    }

    // ── status ──

    public MapStatus getMapStatus() {
        return status;
    }

    public Projection getProjection() {
        return projection;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapStatus(MapStatusUpdate update) {
        apply(update, OnMapStatusChangeListener.REASON_API_ANIMATION);
    }

    /**
     * The change is applied at once, with the same listener calls as setMapStatus, whereas the SDK
     * moves the camera in an animation.
     */
    public void animateMapStatus(MapStatusUpdate update) {
        apply(update, OnMapStatusChangeListener.REASON_API_ANIMATION);
    }

    /**
     * durationMs is ignored and the change is applied at once; the SDK animates over that many
     * milliseconds.
     */
    public void animateMapStatus(MapStatusUpdate update, int durationMs) {
        apply(update, OnMapStatusChangeListener.REASON_API_ANIMATION);
    }

    private void apply(MapStatusUpdate update, int reason) {
        if (update == null) return;
        MapStatus next = settle(update.change.apply(this, status));
        OnMapStatusChangeListener l = statusListener;
        if (l != null) {
            l.onMapStatusChangeStart(status);
            l.onMapStatusChangeStart(status, reason);
        }
        status = next;
        overlaysChanged();
        if (l != null) {
            l.onMapStatusChange(status);
            l.onMapStatusChangeFinish(status);
        }
    }

    /** Clamps the zoom and the target to the map's limits and works out the shown area. */
    private MapStatus settle(MapStatus.Builder b) {
        LatLng t = b.target != null ? b.target : status.target;
        if (limits != null) {
            t = new LatLng(Math.max(limits.southwest.latitude, Math.min(limits.northeast.latitude, t.latitude)),
                    Math.max(limits.southwest.longitude, Math.min(limits.northeast.longitude, t.longitude)));
        }
        float z = Float.isNaN(b.zoom) ? status.zoom : Math.max(minZoom, Math.min(maxZoom, b.zoom));
        float r = Float.isNaN(b.rotate) ? status.rotate : b.rotate;
        float o = Float.isNaN(b.overlook) ? status.overlook : b.overlook;
        MapStatus s = new MapStatus(t, z, r, o, centre(), null);
        return new MapStatus(t, z, r, o, s.targetScreen, bound(s));
    }

    /** Recomputes the shown area after the view's size or padding changed. */
    void resized() {
        status = settle(new MapStatus.Builder(status));
        if (!loaded && view.getWidth() > 0 && view.getHeight() > 0) {
            loaded = true;
            view.post(() -> {
                OnMapLoadedCallback cb = loadedCallback;
                if (cb != null) cb.onMapLoaded();
            });
        }
    }

    public void setMapStatusLimits(LatLngBounds bounds) {
        limits = bounds;
        if (bounds != null) status = settle(new MapStatus.Builder(status));
    }

    public void setMaxAndMinZoomLevel(float max, float min) {
        maxZoom = Math.min(MAX_ZOOM, max);
        minZoom = Math.max(MIN_ZOOM, min);
        status = settle(new MapStatus.Builder(status).zoom(status.zoom));
    }

    public float getMaxZoomLevel() {
        return maxZoom;
    }

    public float getMinZoomLevel() {
        return minZoom;
    }

    public void setViewPadding(int left, int top, int right, int bottom) {
        padLeft = left;
        padTop = top;
        padRight = right;
        padBottom = bottom;
        status = settle(new MapStatus.Builder(status));
        view.paddingChanged(left, top, right, bottom);
    }

    // ── base map settings (kept; the plain background does not change) ──

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void setTrafficEnabled(boolean on) {
        trafficEnabled = on;
    }

    public boolean isOverlayMarquee() {
        return overlayMarquee;
    }

    public void setOverlayMarquee(boolean on) {
        overlayMarquee = on;
    }

    // ── location dot ──

    public void setMyLocationEnabled(boolean on) {
        myLocationEnabled = on;
        overlaysChanged();
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationData(MyLocationData data) {
        myLocationData = data;
        overlaysChanged();
    }

    public MyLocationData getLocationData() {
        return myLocationData;
    }

    public void setMyLocationConfiguration(MyLocationConfiguration c) {
        myLocationConfiguration = c;
    }

    public MyLocationConfiguration getLocationConfiguration() {
        return myLocationConfiguration;
    }

    // ── listeners ──

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener l) {
        statusListener = l;
    }

    public void setOnMapClickListener(OnMapClickListener l) {
        clickListener = l;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener l) {
        markerListener = l;
    }

    public void setOnMapTouchListener(OnMapTouchListener l) {
        touchListener = l;
    }

    /** Called once the map's view is first laid out; set after that, it is not called. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback cb) {
        loadedCallback = cb;
    }

    // ── gestures (from the view) ──

    private float downX, downY, lastX, lastY;
    private boolean dragging;

    /**
     * Only a single pointer's down, move, up and cancel are handled, so pinch zoom and two-finger
     * rotation or tilt do nothing here, unlike the SDK.
     */
    boolean onTouch(MotionEvent e) {
        OnMapTouchListener tl = touchListener;
        if (tl != null) tl.onTouch(e);
        float slop = 8 * view.getResources().getDisplayMetrics().density;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = e.getX();
                downY = lastY = e.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!uiSettings.scroll) return true;
                if (!dragging && Math.hypot(e.getX() - downX, e.getY() - downY) > slop) {
                    dragging = true;
                    OnMapStatusChangeListener l = statusListener;
                    if (l != null) {
                        l.onMapStatusChangeStart(status);
                        l.onMapStatusChangeStart(status, OnMapStatusChangeListener.REASON_GESTURE);
                    }
                }
                if (dragging) {
                    // The point under the finger stays under it: move the target by the drag.
                    double[] c = toScreen(status, status.target);
                    LatLng t = fromScreen(status, c[0] - (e.getX() - lastX), c[1] - (e.getY() - lastY));
                    status = settle(new MapStatus.Builder(status).target(t));
                    overlaysChanged();
                    OnMapStatusChangeListener l = statusListener;
                    if (l != null) l.onMapStatusChange(status);
                }
                lastX = e.getX();
                lastY = e.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    OnMapStatusChangeListener l = statusListener;
                    if (l != null) l.onMapStatusChangeFinish(status);
                } else {
                    tap(e.getX(), e.getY());
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    OnMapStatusChangeListener l = statusListener;
                    if (l != null) l.onMapStatusChangeFinish(status);
                }
                return true;
            default:
                return true;
        }
    }

    /** A tap: the info window's click, else the topmost clickable marker under it, else the map. */
    private void tap(float x, float y) {
        InfoWindow w = infoWindow;
        if (w != null && w.listener != null && w.bitmap != null && w.bitmap.getBitmap() != null) {
            double[] p = toScreen(status, w.position);
            int bw = w.bitmap.getBitmap().getWidth(), bh = w.bitmap.getBitmap().getHeight();
            double left = p[0] - bw / 2.0, top = p[1] + w.yOffset - bh;
            if (x >= left && x <= left + bw && y >= top && y <= top + bh) {
                w.listener.onInfoWindowClick();
                return;
            }
        }
        List<Overlay> list = getOverlays();
        for (int i = list.size() - 1; i >= 0; i--) {
            Overlay o = list.get(i);
            if (!(o instanceof Marker) || !o.visible) continue;
            Marker m = (Marker) o;
            if (!m.clickable || m.icon == null || m.icon.getBitmap() == null) continue;
            double[] p = toScreen(status, m.position);
            int bw = m.icon.getBitmap().getWidth(), bh = m.icon.getBitmap().getHeight();
            double left = p[0] - bw * m.anchorX, top = p[1] - bh * m.anchorY;
            if (x >= left && x <= left + bw && y >= top && y <= top + bh) {
                OnMarkerClickListener ml = markerListener;
                if (ml != null && ml.onMarkerClick(m)) return;
                break;
            }
        }
        OnMapClickListener cl = clickListener;
        if (cl != null) cl.onMapClick(fromScreen(status, x, y));
    }

    // ── projection ──

    static double worldSize(float zoom) {
        return 256.0 * Math.pow(2, zoom);
    }

    static double metersPerPixel(float zoom, double lat) {
        return Math.cos(Math.toRadians(lat)) * 2 * Math.PI * 6378137.0 / worldSize(zoom);
    }

    private static double worldX(double lon, double size) {
        return (lon + 180.0) / 360.0 * size;
    }

    private static double worldY(double lat, double size) {
        double s = Math.sin(Math.toRadians(Math.max(-85.0, Math.min(85.0, lat))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * size;
    }

    private static double lonOf(double x, double size) {
        return x / size * 360.0 - 180.0;
    }

    private static double latOf(double y, double size) {
        double n = Math.PI - 2 * Math.PI * y / size;
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    /** Where the status's target sits on the view: the middle of the area inside the view padding. */
    private Point centre() {
        int w = view.getWidth(), h = view.getHeight();
        return new Point(padLeft + (w - padLeft - padRight) / 2, padTop + (h - padTop - padBottom) / 2);
    }

    /**
     * overlook is kept in the status but plays no part in this projection, so the map is never
     * drawn tilted, unlike the SDK.
     */
    double[] toScreen(MapStatus s, LatLng p) {
        double size = worldSize(s.zoom);
        double dx = worldX(p.longitude, size) - worldX(s.target.longitude, size);
        double dy = worldY(p.latitude, size) - worldY(s.target.latitude, size);
        double a = Math.toRadians(s.rotate), cos = Math.cos(a), sin = Math.sin(a);
        Point c = s.targetScreen != null ? s.targetScreen : centre();
        return new double[]{c.x + dx * cos - dy * sin, c.y + dx * sin + dy * cos};
    }

    LatLng fromScreen(MapStatus s, double x, double y) {
        double size = worldSize(s.zoom);
        Point c = s.targetScreen != null ? s.targetScreen : centre();
        double a = Math.toRadians(s.rotate), cos = Math.cos(a), sin = Math.sin(a);
        double sx = x - c.x, sy = y - c.y;
        double dx = sx * cos + sy * sin, dy = -sx * sin + sy * cos;
        return new LatLng(latOf(worldY(s.target.latitude, size) + dy, size),
                lonOf(worldX(s.target.longitude, size) + dx, size));
    }

    private LatLngBounds bound(MapStatus s) {
        int w = view.getWidth(), h = view.getHeight();
        if (w <= 0 || h <= 0) return null;
        LatLngBounds.Builder b = new LatLngBounds.Builder();
        b.include(fromScreen(s, 0, 0));
        b.include(fromScreen(s, w, 0));
        b.include(fromScreen(s, 0, h));
        b.include(fromScreen(s, w, h));
        return b.build();
    }

    /** The status that shows [bounds] whole inside the given box (the view's size when -1), less the paddings. */
    MapStatus.Builder fit(MapStatus cur, LatLngBounds bounds, int left, int top, int right, int bottom, int width, int height) {
        int w = width > 0 ? width : view.getWidth();
        int h = height > 0 ? height : view.getHeight();
        if (w <= 0 || h <= 0) {
            w = view.getResources().getDisplayMetrics().widthPixels;
            h = view.getResources().getDisplayMetrics().heightPixels;
        }
        double aw = Math.max(1, w - left - right), ah = Math.max(1, h - top - bottom);
        double x0 = worldX(bounds.southwest.longitude, 256), x1 = worldX(bounds.northeast.longitude, 256);
        double y0 = worldY(bounds.northeast.latitude, 256), y1 = worldY(bounds.southwest.latitude, 256);
        double zx = x1 > x0 ? Math.log(aw / (x1 - x0)) / Math.log(2) : maxZoom;
        double zy = y1 > y0 ? Math.log(ah / (y1 - y0)) / Math.log(2) : maxZoom;
        float z = (float) Math.max(minZoom, Math.min(maxZoom, Math.min(zx, zy)));
        double size = worldSize(z);
        // The bounds' middle lands in the middle of the padded box, which may be off the point
        // where the target sits.
        Point c = centre();
        double mx = (x0 + x1) / 2 * size / 256 - ((left + w - right) / 2.0 - (view.getWidth() > 0 ? c.x : w / 2.0));
        double my = (y0 + y1) / 2 * size / 256 - ((top + h - bottom) / 2.0 - (view.getHeight() > 0 ? c.y : h / 2.0));
        return new MapStatus.Builder(cur).target(new LatLng(latOf(my, size), lonOf(mx, size))).zoom(z);
    }
}
