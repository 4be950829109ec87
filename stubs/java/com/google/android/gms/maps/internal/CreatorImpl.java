// Stand-in for the maps module of Google Play services (the host's "com.google.android.gms" package, not rebuilt):
// play-services-maps loads its creator by this class name from that package's context and asks it, through the
// library's own delegate interfaces, for map views, a GoogleMap, camera updates and bitmap descriptors. Here they
// are java.lang.reflect.Proxy objects that draw nothing and keep what the app gives them as plain objects: the
// camera, the markers, circles, polygons, polylines and overlays (each with its options, tag, position and
// visibility), the map's settings and its listeners. A map view hands its GoogleMap to getMapAsync's callbacks, and
// says the map has loaded, as the host does once it has drawn. Tests read the markers and tap one with
// markers(MapView) and click(Marker). StartHarness installs the "com.google.android.gms" package it lives in.
package com.google.android.gms.maps.internal;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.os.Binder;
import android.os.Handler;
import android.os.IInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.VisibleRegion;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class CreatorImpl extends Binder {

    // the library's creator interface (ICreator) in play-services-maps 19.0.0; its other interfaces are found by
    // their public names, or as the parameter types of the public wrappers (Marker, Circle, ...)
    private static final String CREATOR = "com.google.android.gms.maps.internal.zzf";

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final Map<View, GoogleMapState> shown = Collections.synchronizedMap(new WeakHashMap<>());

    @Override
    public IInterface queryLocalInterface(String descriptor) {
        try {
            return (IInterface) proxy(Class.forName(CREATOR), (m, a) -> {
                Class<?> r = m.getReturnType();
                if (r == IMapViewDelegate.class) return mapView((Context) ObjectWrapper.unwrap((IObjectWrapper) a[0]), (GoogleMapOptions) a[1]);
                if (r == ICameraUpdateFactoryDelegate.class) return cameraUpdates();
                if (r == int.class) return 1; // the legacy renderer, which needs no other module
                if (r.isInterface() && IInterface.class.isAssignableFrom(r) && r.getSimpleName().startsWith("zz"))
                    return proxy(r, (m2, a2) -> ObjectWrapper.wrap(a2 == null || a2.length == 0 ? "default" : a2[0])); // bitmap descriptors
                return plain(r);
            });
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("the maps stand-in does not know this play-services-maps", e);
        }
    }

    /** The markers on the map of [mapView] (a MapView), shown or not, in the order they were added. */
    public static List<Marker> markers(View mapView) {
        GoogleMapState map = of(mapView);
        List<Marker> out = new ArrayList<>();
        if (map != null) for (Shape s : new ArrayList<>(map.shapes)) if (s.wrapper == Marker.class) out.add(new Marker(cast(s)));
        return out;
    }

    /** The user taps [marker]: the map's marker click listener is told, as the host tells it. */
    public static boolean click(Marker marker) {
        for (GoogleMapState map : shown.values())
            for (Shape s : map.shapes)
                if (marker.equals(new Marker(cast(s)))) {
                    Object listener = map.listeners.get("setOnMarkerClickListener");
                    // Unlike the host, when the listener returns false or is unset, the camera
                    // does not move to the marker and its info window does not open.
                    return listener != null && Boolean.TRUE.equals(call(listener, s.proxy));
                }
        throw new IllegalArgumentException("no such marker on a map");
    }

    private static GoogleMapState of(View mapView) {
        if (!(mapView instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) mapView;
        for (int i = 0; i < group.getChildCount(); i++) {
            GoogleMapState map = shown.get(group.getChildAt(i));
            if (map != null) return map;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(Shape s) {
        return (T) s.proxy;
    }

    // a map view: its view (empty) and its GoogleMap, handed to getMapAsync's callbacks once the view is set up
    private static IMapViewDelegate mapView(Context context, GoogleMapOptions options) {
        GoogleMapState map = new GoogleMapState(options == null ? null : options.getCamera());
        // The view is an empty FrameLayout: unlike the host's map view it draws no tiles, and
        // lifecycle calls such as onCreate or onResume fall to the default branch and do nothing.
        View view = new FrameLayout(context);
        shown.put(view, map);
        return (IMapViewDelegate) proxy(IMapViewDelegate.class, (m, a) -> {
            switch (m.getName()) {
                case "getView": return ObjectWrapper.wrap(view);
                case "getMap": return map.proxy;
                case "getMapAsync": main.post(() -> call(a[0], map.proxy)); return null;
                default: return plain(m.getReturnType());
            }
        });
    }

    // camera updates are plain descriptions: the factory method's name and arguments
    private static ICameraUpdateFactoryDelegate cameraUpdates() {
        return (ICameraUpdateFactoryDelegate) proxy(ICameraUpdateFactoryDelegate.class, (m, a) -> {
            List<Object> update = new ArrayList<>();
            update.add(m.getName());
            if (a != null) Collections.addAll(update, a);
            return ObjectWrapper.wrap(update);
        });
    }

    private static final class GoogleMapState {
        final Object proxy;
        final Map<String, Object> settings = new HashMap<>();
        final Map<String, Object> listeners = new HashMap<>();
        final List<Shape> shapes = Collections.synchronizedList(new ArrayList<>());
        final Object uiSettings;
        CameraPosition camera;

        GoogleMapState(CameraPosition initial) {
            camera = initial != null ? initial : new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
            Map<String, Object> ui = new HashMap<>();
            uiSettings = proxy(IUiSettingsDelegate.class, (m, a) -> bean(ui, m, a));
            proxy = proxy(IGoogleMapDelegate.class, this::invoke);
        }

        Object invoke(Method m, Object[] a) {
            String name = m.getName();
            Class<?> r = m.getReturnType();
            // Registrations through add...Listener are dropped, so those listeners are never told
            // anything, unlike on the host.
            if (name.startsWith("add") && name.endsWith("Listener")) return null;
            if (name.startsWith("add") && a.length == 1) {
                Shape s = new Shape(this, r, a[0]);
                shapes.add(s);
                return s.proxy;
            }
            if (name.startsWith("setOn") || name.equals("setInfoWindowAdapter")) {
                listeners.put(name, a[0]);
                // the host calls back once the map has drawn
                if (name.equals("setOnMapLoadedCallback") && a[0] != null) main.post(() -> call(a[0]));
                return null;
            }
            switch (name) {
                case "getUiSettings": return uiSettings;
                case "getCameraPosition": return camera;
                case "getProjection": return projection();
                // My-location is never known here and is always null, unlike on the host with
                // location enabled.
                case "getMyLocation": return (Location) null;
                case "clear": shapes.clear(); return null;
                // moveCamera and the animate calls all jump the camera at once; unlike on the
                // host, no move-started or move listener is ever told, only the idle one.
                case "moveCamera": move(a[0], null); return null;
                case "animateCamera": move(a[0], null); return null;
                case "animateCameraWithCallback": move(a[0], a[1]); return null;
                case "animateCameraWithDurationAndCallback": move(a[0], a[2]); return null;
                case "getMapAsync": main.post(() -> call(a[0], proxy)); return null;
                case "setIndoorEnabled": settings.put("IndoorEnabled", a[0]); return true;
                // The style is not parsed: true comes back for any style, where the host gives
                // false for one it cannot parse.
                case "setMapStyle": return true;
                default: return bean(settings, m, a);
            }
        }

        // the camera goes where the update says; then the map tells its idle listener, as after a move
        void move(Object update, Object callback) {
            List<?> u = (List<?>) ObjectWrapper.unwrap((IObjectWrapper) update);
            LatLng target = camera.target;
            float zoom = camera.zoom;
            switch ((String) u.get(0)) {
                case "newCameraPosition": camera = (CameraPosition) u.get(1); break;
                case "newLatLng": target = (LatLng) u.get(1); break;
                case "newLatLngZoom": target = (LatLng) u.get(1); zoom = (Float) u.get(2); break;
                case "newLatLngBounds":
                case "newLatLngBoundsWithSize": {
                    LatLngBounds b = (LatLngBounds) u.get(1);
                    target = b.getCenter();
                    double span = Math.max(b.northeast.latitude - b.southwest.latitude, b.northeast.longitude - b.southwest.longitude);
                    // Padding and the view's size are ignored, unlike on the host; for example,
                    // bounds spanning 10 degrees give log2(36) ≈ 5.17 as the zoom, and a single
                    // point gives 15.
                    zoom = span <= 0 ? 15f : (float) Math.min(21, Math.log(360 / span) / Math.log(2));
                    break;
                }
                // Zoom is not clamped to the map's minimum and maximum here, as the host clamps
                // it.
                case "zoomIn": zoom += 1; break;
                case "zoomOut": zoom -= 1; break;
                case "zoomBy":
                case "zoomByWithFocus": zoom += (Float) u.get(1); break;
                case "zoomTo": zoom = (Float) u.get(1); break;
                default: break;
            }
            if (!"newCameraPosition".equals(u.get(0))) camera = new CameraPosition(target, zoom, camera.tilt, camera.bearing);
            if (callback != null) main.post(() -> finished(callback));
            Object idle = listeners.get("setOnCameraIdleListener");
            if (idle != null) main.post(() -> call(idle));
        }

        // a screen of 1024 x 1024 px around the camera, in the Web Mercator scale of its zoom
        Object projection() {
            // Unlike the host, the screen is a fixed 1024 by 1024 px whatever the view's size,
            // latitude is scaled linearly like longitude rather than by Mercator, and tilt and
            // bearing are ignored; at zoom 0 the scale is 256/360 ≈ 0.71 px a degree.
            double scale = 256 * Math.pow(2, camera.zoom) / 360; // px a degree of longitude
            LatLng c = camera.target;
            return proxy(IProjectionDelegate.class, (m, a) -> {
                switch (m.getName()) {
                    case "toScreenLocation":
                    case "toScreenLocationWithAltitude": {
                        LatLng p = (LatLng) a[0];
                        return ObjectWrapper.wrap(new Point((int) (512 + (p.longitude - c.longitude) * scale), (int) (512 - (p.latitude - c.latitude) * scale)));
                    }
                    case "fromScreenLocation": {
                        Point p = (Point) ObjectWrapper.unwrap((IObjectWrapper) a[0]);
                        return new LatLng(c.latitude - (p.y - 512) / scale, c.longitude + (p.x - 512) / scale);
                    }
                    default: {
                        double dLat = Math.min(85, 512 / scale), dLng = Math.min(179.9, 512 / scale);
                        LatLng sw = new LatLng(c.latitude - dLat, c.longitude - dLng), ne = new LatLng(c.latitude + dLat, c.longitude + dLng);
                        return new VisibleRegion(new LatLng(sw.latitude, sw.longitude), new LatLng(sw.latitude, ne.longitude),
                            new LatLng(ne.latitude, sw.longitude), new LatLng(ne.latitude, ne.longitude), new LatLngBounds(sw, ne));
                    }
                }
            });
        }
    }

    // a marker, circle, polygon, polyline or overlay: its options' values, then what the app sets; its delegate's
    // methods are known by the public wrapper's methods that call them (learnt once, see names())
    private static final class Shape {
        static int count;
        Object proxy; // set once, below
        final Class<?> wrapper;
        final Map<String, Object> state = new HashMap<>();

        Shape(GoogleMapState map, Class<?> delegate, Object options) {
            wrapper = wrapperOf(delegate);
            Map<String, String> names = names(wrapper, delegate);
            for (Method g : options.getClass().getMethods())
                if (g.getParameterCount() == 0 && g.getDeclaringClass() == options.getClass() && property(g.getName()) != null) {
                    try { state.put(property(g.getName()), g.invoke(options)); } catch (ReflectiveOperationException ignored) { }
                }
            state.put("Id", wrapper.getSimpleName().toLowerCase() + (count++));
            proxy = proxy(delegate, (m, a) -> {
                String name = names.getOrDefault(m.getName(), m.getName());
                switch (name) {
                    case "remove": map.shapes.remove(this); return null;
                    case "equals": return a[0] == proxy;
                    case "hashCode": return System.identityHashCode(proxy);
                    case "showInfoWindow": state.put("InfoWindowShown", true); return null;
                    case "hideInfoWindow": state.put("InfoWindowShown", false); return null;
                    default: return bean(state, name, m.getReturnType(), a);
                }
            });
        }
    }

    private static Class<?> wrapperOf(Class<?> delegate) {
        for (Class<?> w : new Class<?>[] {Marker.class, Circle.class, Polygon.class, Polyline.class, GroundOverlay.class, TileOverlay.class})
            for (Constructor<?> c : w.getConstructors())
                if (c.getParameterCount() == 1 && c.getParameterTypes()[0] == delegate) return w;
        return Object.class;
    }

    private static final Map<Class<?>, Map<String, String>> learnt = new HashMap<>();

    // which public method (getPosition, setTag, isVisible...) of [wrapper] calls each method of [delegate]: each is
    // called once on a wrapper around a delegate that notes what it is asked
    private static synchronized Map<String, String> names(Class<?> wrapper, Class<?> delegate) {
        Map<String, String> names = learnt.get(delegate);
        if (names != null) return names;
        names = new HashMap<>();
        learnt.put(delegate, names);
        if (wrapper == Object.class) return names;
        String[] asked = {null};
        Object recorder = proxy(delegate, (m, a) -> {
            if (asked[0] == null) asked[0] = m.getName();
            return m.getReturnType() == IObjectWrapper.class ? ObjectWrapper.wrap(null) : plain(m.getReturnType());
        });
        try {
            Object w = wrapper.getConstructor(delegate).newInstance(recorder);
            for (Method pm : wrapper.getMethods()) {
                if (pm.getDeclaringClass() != wrapper || Modifier.isStatic(pm.getModifiers())) continue;
                Object[] args = new Object[pm.getParameterCount()];
                for (int i = 0; i < args.length; i++) {
                    Class<?> t = pm.getParameterTypes()[i];
                    args[i] = t == Object.class ? w : t == LatLng.class ? new LatLng(0, 0) : t == List.class ? new ArrayList<>() : plain(t);
                }
                asked[0] = null;
                try { pm.invoke(w, args); } catch (ReflectiveOperationException | RuntimeException ignored) { }
                if (asked[0] != null) names.putIfAbsent(asked[0], pm.getName());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return names;
    }

    // "getTitle" -> "Title", "isVisible" -> "Visible", "setTag" -> "Tag"; null for other names
    private static String property(String name) {
        for (String prefix : new String[] {"get", "is", "set"})
            if (name.startsWith(prefix) && name.length() > prefix.length() && Character.isUpperCase(name.charAt(prefix.length())))
                return name.substring(prefix.length());
        return null;
    }

    private static Object bean(Map<String, Object> state, Method m, Object[] a) {
        return bean(state, m.getName(), m.getReturnType(), a);
    }

    // a setter keeps its value, a getter gives it back (or the type's default)
    private static Object bean(Map<String, Object> state, String name, Class<?> r, Object[] a) {
        String p = property(name);
        int n = a == null ? 0 : a.length;
        if (p != null && name.startsWith("set") && n == 1) {
            state.put(p, a[0]);
            return plain(r);
        }
        if (p != null && n == 0 && state.containsKey(p)) {
            Object v = state.get(p);
            if (r == IObjectWrapper.class && !(v instanceof IObjectWrapper)) return ObjectWrapper.wrap(v);
            if (v == null || r.isPrimitive() || r.isInstance(v)) return v == null ? plain(r) : v;
        }
        return r == IObjectWrapper.class ? ObjectWrapper.wrap(null) : plain(r);
    }

    // the default of a type: false, 0, "" or null
    private static Object plain(Class<?> r) {
        if (r == boolean.class) return false;
        if (r == int.class) return 0;
        if (r == long.class) return 0L;
        if (r == float.class) return 0f;
        if (r == double.class) return 0d;
        if (r == String.class) return "";
        return null;
    }

    interface Handling {
        Object handle(Method m, Object[] a) throws Throwable;
    }

    private static Object proxy(Class<?> type, Handling h) {
        return Proxy.newProxyInstance(CreatorImpl.class.getClassLoader(), new Class<?>[] {type}, (self, m, a) -> {
            if (m.getDeclaringClass() == Object.class) {
                switch (m.getName()) {
                    case "equals": return self == a[0];
                    case "hashCode": return System.identityHashCode(self);
                    default: return type.getSimpleName() + " stand-in";
                }
            }
            // asBinder gives null here, where a real delegate gives its binder.
            if (m.getName().equals("asBinder")) return null;
            return h.handle(m, a == null ? new Object[0] : a);
        });
    }

    // calls a callback of the library (an interface of one method, as onMapReady's or onMapLoaded's)
    private static Object call(Object listener, Object... args) {
        for (Class<?> c = listener.getClass(); c != null; c = c.getSuperclass())
            for (Class<?> i : c.getInterfaces()) {
                if (i.getName().startsWith("android.")) continue;
                for (Method m : i.getMethods())
                    if (m.getDeclaringClass() == i && m.getParameterCount() == args.length) {
                        try {
                            return m.invoke(listener, args);
                        } catch (java.lang.reflect.InvocationTargetException e) {
                            Throwable t = e.getCause();
                            if (t instanceof RuntimeException) throw (RuntimeException) t;
                            throw new RuntimeException(t);
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException(e);
                        }
                    }
            }
        throw new IllegalArgumentException("not a callback: " + listener);
    }

    // an animation's callback has two methods: the app's GoogleMap.CancelableCallback that it holds is told onFinish
    private static void finished(Object callback) {
        for (java.lang.reflect.Field f : callback.getClass().getDeclaredFields())
            if (f.getType() == com.google.android.gms.maps.GoogleMap.CancelableCallback.class) {
                try {
                    f.setAccessible(true);
                    Object app = f.get(callback);
                    if (app != null) ((com.google.android.gms.maps.GoogleMap.CancelableCallback) app).onFinish();
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
    }
}
