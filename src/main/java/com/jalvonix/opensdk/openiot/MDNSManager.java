/*
 * Discovers devices on the local network over DNS-SD and keeps a map from device id to address and
 * port for callers to look up. setDiscovery turns discovery on by attaching a lifecycle observer,
 * which starts NsdManager discovery when the activity resumes and stops it when it pauses. The
 * listener callbacks answer the pending ResultCallback once. Found and lost service names are
 * buffered and parsed on a single background thread into the shared device maps, one second after
 * the last event of a burst. Callers share one object through getInstance.
 */
package com.jalvonix.opensdk.openiot;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import config.AppConfig;

import collection.LruSet;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import androidx.annotation.NonNull;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class MDNSManager implements NsdManager.DiscoveryListener {
    public static final String TAG = "MDNSManager";

    /**
     * Set when discovery is requested or started, cleared when it is turned off or fails to start;
     * the lifecycle observer starts or stops discovery only while it is set.
     */
    public boolean discovering;
    /**
     * One-shot callback: the next started, stopped or failed event takes it, clears it and reports
     * 0 on success or 10001 on failure.
     */
    public ResultCallback pendingCallback;
    public NsdManager nsdManager;

    public ScheduledExecutorService executor;
    /**
     * Handles of the delayed processing runs; each new event cancels the previous run so that a
     * burst is handled once.
     */
    public ScheduledFuture<?> foundTask;
    public ScheduledFuture<?> lostTask;

    public Set<String> pendingFound = new LruSet<>(10);
    public Set<String> pendingLost = new LruSet<>(10);

    /**
     * Keyed by device id; concurrent maps because the executor thread writes them while callers
     * read them.
     */
    public Map<String, String> deviceAddresses = new ConcurrentHashMap<>(10);
    public Map<String, Integer> devicePorts = new ConcurrentHashMap<>(10);

    public static MDNSManager instance;

    public static synchronized MDNSManager getInstance() {
        if (instance == null) {
            instance = new MDNSManager();
        }
        return instance;
    }

    // Service names carry the device id, address and port separated by underscores.
    private void processFoundServices() {
        synchronized (pendingFound) {
            for (String service : pendingFound) {
                String[] items = service.split("_");
                if (items.length < 4) {
                    continue;
                }
                if (TextUtils.isEmpty(items[1])) {
                    continue;
                }
                if (TextUtils.isEmpty(items[2])) {
                    continue;
                }
                if (TextUtils.isEmpty(items[3])) {
                    continue;
                }
                int port = parsePort(items[3]);
                if (port < 0) {
                    continue;
                }
                deviceAddresses.put(items[1], items[2]);
                devicePorts.put(items[1], port);
            }
            // Clearing after the loop, still under the lock, drops both stored and rejected names,
            // so each buffered name is parsed once.
            pendingFound.clear();
        }
    }

    private static int parsePort(String value) {
        try {
            int port = Integer.parseInt(value);
            // Only 1 to 65535 is accepted: "8080" gives 8080, while "0", "70000" or "abc" give -1
            // and the caller skips the name.
            return (port > 0 && port <= 65535) ? port : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void processLostServices() {
        synchronized (pendingLost) {
            for (String service : pendingLost) {
                String[] items = service.split("_");
                if (items.length < 4) {
                    continue;
                }
                // Removal needs only the id part, so a lost name whose address or port is empty
                // still clears the entry.
                deviceAddresses.remove(items[1]);
                devicePorts.remove(items[1]);
            }
            pendingLost.clear();
        }
    }

    public InetAddress getDeviceInetAddress(String deviceId) {
        if (!deviceAddresses.containsKey(deviceId)) {
            return null;
        }
        try {
            String addr = deviceAddresses.get(deviceId);
            if (TextUtils.isEmpty(addr)) {
                return null;
            }
            // A literal IP address is converted without a lookup; a host name would be resolved
            // here on the calling thread.
            return InetAddress.getByName(addr);
        } catch (UnknownHostException e) {
            if (AppConfig.DEBUG) {
                Log.e(TAG, "getDeviceInetAddress: ", e);
            }
            return null;
        }
    }

    public int getDevicePort(String deviceId) {
        if (!devicePorts.containsKey(deviceId)) {
            // 0 means no port is known for this id, since stored ports are at least 1.
            return 0;
        }
        return devicePorts.get(deviceId);
    }

    public synchronized void setDiscovery(AppCompatActivity activity, boolean discovering, ResultCallback callback) {
        // Asking for the current state again returns at once, without storing or calling the
        // callback.
        if (this.discovering == discovering) {
            return;
        }
        this.discovering = discovering;
        this.pendingCallback = callback;
        if (nsdManager == null) {
            this.nsdManager = activity.getSystemService(NsdManager.class);
        }
        if (this.discovering) {
            // Discovery is not started here: the observer's onResume does it, and the lifecycle
            // delivers that right away if the activity is already resumed.
            activity.getLifecycle().addObserver(lifecycleObserver);
        } else {
            // Turning off stops discovery directly; the stored callback is then answered by
            // onDiscoveryStopped or onStopDiscoveryFailed.
            this.nsdManager.stopServiceDiscovery(this);
            this.nsdManager = null;
            activity.getLifecycle().removeObserver(lifecycleObserver);
        }
    }

    @Override
    public void onDiscoveryStarted(String serviceType) {
        ResultCallback callback = this.pendingCallback;
        this.pendingCallback = null;
        this.discovering = true;
        // The first start creates the executor that the found and lost handlers schedule on;
        // later starts reuse it.
        if (this.executor == null) {
            this.executor = Executors.newSingleThreadScheduledExecutor();
        }
        if (callback != null) {
            callback.onResult(0, null);
        }
    }

    @Override
    public void onDiscoveryStopped(String serviceType) {
        ResultCallback callback = this.pendingCallback;
        this.pendingCallback = null;
        // discovering stays as it is: a stop from onPause must be restarted by onResume, and
        // setDiscovery(activity, false, callback) clears it itself.
        if (callback != null) {
            callback.onResult(0, null);
        }
    }

    @Override
    public void onServiceFound(NsdServiceInfo serviceInfo) {
        // Cancelling the pending run and scheduling a new one a second out means a burst of found
        // events is processed once, one second after the last. cancel(false) does not interrupt a
        // run already under way.
        if (foundTask != null && !foundTask.isCancelled()) {
            foundTask.cancel(false);
        }
        synchronized (pendingFound) {
            pendingFound.add(serviceInfo.getServiceName());
        }
        foundTask = executor.schedule(this::processFoundServices, 1000, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onServiceLost(NsdServiceInfo serviceInfo) {
        if (lostTask != null && !lostTask.isCancelled()) {
            lostTask.cancel(false);
        }
        synchronized (pendingLost) {
            pendingLost.add(serviceInfo.getServiceName());
        }
        lostTask = executor.schedule(this::processLostServices, 1000, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onStartDiscoveryFailed(String serviceType, int errorCode) {
        ResultCallback callback = this.pendingCallback;
        this.pendingCallback = null;
        // Start failed, so the state returns to off and a later setDiscovery with true is not
        // ignored as a repeat.
        this.discovering = false;
        if (callback != null) {
            callback.onResult(10001, null);
        }
    }

    @Override
    public void onStopDiscoveryFailed(String serviceType, int errorCode) {
        ResultCallback callback = this.pendingCallback;
        this.pendingCallback = null;
        // Stop failed, so discovery counts as running again, undoing the false set by
        // setDiscovery. A later request to turn off is then not ignored.
        this.discovering = true;
        if (callback != null) {
            callback.onResult(10001, null);
        }
    }

    public interface ResultCallback {
        void onResult(int code, String message);
    }

    public final DefaultLifecycleObserver lifecycleObserver = new DefaultLifecycleObserver() {
        @Override
        public void onCreate(@NonNull LifecycleOwner owner) {
            if (discovering && nsdManager != null) {
            }
        }

        @Override
        public void onStart(@NonNull LifecycleOwner owner) {
            if (discovering && nsdManager != null) {
            }
        }

        @Override
        public void onResume(@NonNull LifecycleOwner owner) {
            if (discovering && nsdManager != null) {
                // Each resume starts a new discovery for this service type over DNS-SD, with this
                // manager as the listener.
                nsdManager.discoverServices("_jalvonix._udp.", NsdManager.PROTOCOL_DNS_SD, MDNSManager.this);
            }
        }

        @Override
        public void onPause(@NonNull LifecycleOwner owner) {
            if (discovering && nsdManager != null) {
                // Stopping on pause leaves discovering set, so the next onResume restarts
                // discovery.
                nsdManager.stopServiceDiscovery(MDNSManager.this);
            }
        }

        @Override
        public void onStop(@NonNull LifecycleOwner owner) {
            if (discovering && nsdManager != null) {

            }
        }

        @Override
        public void onDestroy(@NonNull LifecycleOwner owner) {
            if (nsdManager == null) {
                return;
            }
            // After destroy the observer no longer starts or stops discovery, and the next
            // setDiscovery fetches NsdManager again.
            nsdManager = null;
        }
    };
}
