/*
 * Answers one request for a location fix through a callback. It first checks location permission
 * and picks a provider, and it can fail at once on the caller's thread. Otherwise it registers a
 * listener on the main looper and starts a timeout on the same looper. The listener and the
 * timeout share a flag, so whichever runs first unregisters the listener and reports, and the
 * other does nothing. toJson shapes the fix and, when GCJ-02 is asked for, shifts it through
 * wgs84ToGcj02 and its two offset polynomials.
 */
package device;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One location fix from the LocationManager, in WGS-84 or converted to GCJ-02 (the datum that
 * maps in China use). The callback gets 0 and {"lat","lng","accuracy","type"}, or an error code
 * and null.
 */
public class LocationService {
    public interface LocationResultCallback {
        void onLocationResult(int code, JSONObject location);
    }

    public static final int CODE_NO_PERMISSION = 10001;
    public static final int CODE_NO_FIX = 10002;
    public static final long FIX_TIMEOUT_MS = 10000;
    /**
     * Created lazily by getInstance under the class lock; it holds no request state, since each
     * call keeps its own flag and listener.
     */
    private static LocationService instance;

    public static synchronized LocationService getInstance() {
        if (instance == null) {
            instance = new LocationService();
        }
        return instance;
    }

    public void requestLocation(Context context, boolean gcj02, LocationResultCallback callback) {
        // Either fine or coarse permission is enough; the request fails only when both are denied.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            callback.onLocationResult(CODE_NO_PERMISSION, null);
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // GPS is preferred over the network provider; with neither enabled, no listener is
        // registered and CODE_NO_FIX is reported at once.
        String provider = manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER
                : manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : null;
        if (provider == null) {
            callback.onLocationResult(CODE_NO_FIX, null);
            return;
        }
        Handler main = new Handler(Looper.getMainLooper());
        // A one-element array lets the listener and the timeout lambda share a mutable flag; both
        // run on the main looper, so its check and set never interleave.
        boolean[] answered = {false};
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (answered[0]) {
                    return;
                }
                answered[0] = true;
                // Updates were requested with 0 ms and 0 m minimums, so removing the listener
                // after the first fix makes this a single-shot request.
                manager.removeUpdates(this);
                callback.onLocationResult(0, toJson(location, gcj02));
            }
        };
        // Registration runs on the main thread, the same thread that delivers fixes and runs the
        // timeout.
        main.post(() -> manager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper()));
        // Fires 10 s after posting; if a fix already arrived, the flag makes it a no-op.
        main.postDelayed(() -> {
            if (!answered[0]) {
                answered[0] = true;
                manager.removeUpdates(listener);
                callback.onLocationResult(CODE_NO_FIX, null);
            }
        }, FIX_TIMEOUT_MS);
    }

    static JSONObject toJson(Location location, boolean gcj02) {
        double[] point = gcj02 ? wgs84ToGcj02(location.getLatitude(), location.getLongitude())
                : new double[]{location.getLatitude(), location.getLongitude()};
        try {
            return new JSONObject().put("lat", point[0]).put("lng", point[1])
                    .put("accuracy", location.getAccuracy()).put("type", gcj02 ? "gcj02" : "wgs84");
        } catch (JSONException e) {
            // put rejects non-finite doubles such as NaN; this rethrows unchecked so callers need
            // no try block.
            throw new IllegalArgumentException(e);
        }
    }

    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;

    /** WGS-84 to GCJ-02; a point outside China stays where it is. */
    public static double[] wgs84ToGcj02(double lat, double lng) {
        if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) {
            return new double[]{lat, lng};
        }
        double dLat = transformLat(lng - 105.0, lat - 35.0);
        double dLng = transformLng(lng - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * Math.PI;
        double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        // Converts the offsets to degrees: dLat is divided by the meridian radius of curvature
        // a(1−e²)/magic^1.5 times π/180, and dLng by the parallel radius a·cos(lat)/√magic times
        // π/180.
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{lat + dLat, lng + dLng};
    }

    /**
     * x is the longitude and y the latitude offset from the call above; sine terms are added on
     * top of a quadratic base.
     */
    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double transformLng(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return ret;
    }
}
