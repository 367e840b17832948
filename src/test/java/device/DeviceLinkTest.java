/*
 * Tests LocationService and UdpClient under Robolectric. wgs84ToGcj02 shifts a point inside China
 * and leaves a point outside it unchanged. requestLocation refuses without permission and
 * otherwise delivers a single fix, converted when asked. UdpClient times out a device in the table
 * that never replies and refuses an id that is not in the table.
 */
package device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.quaverel.aihome.db.DBManager;
import com.quaverel.aihome.db.model.DeviceModel;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceLinkTest {
    @Test
    public void gcj02MovesAPointInChinaAndLeavesOneOutside() {
        // A point in Beijing moves by roughly 0.0014 degrees of latitude, within 0.0005.
        double[] beijing = LocationService.wgs84ToGcj02(39.9, 116.4);
        assertNotEquals(39.9, beijing[0], 1e-4);
        assertNotEquals(116.4, beijing[1], 1e-4);
        assertEquals(0.0014, beijing[0] - 39.9, 0.0005);
        // A point in Paris is returned exactly as given.
        double[] paris = LocationService.wgs84ToGcj02(48.85, 2.35);
        assertEquals(48.85, paris[0], 0);
        assertEquals(2.35, paris[1], 0);
    }

    @Test
    public void aLocationNeedsPermissionThenGivesOneFix() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> got = new ArrayList<>();
        LocationService.getInstance().requestLocation(app, false, (code, loc) -> got.add(code + " " + loc));
        // Without the location permission the request answers at once with 10001 and a null
        // location.
        assertEquals("10001 null", got.get(0));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        List<JSONObject> fixes = new ArrayList<>();
        // Passing true asks for gcj02 output.
        LocationService.getInstance().requestLocation(app, true, (code, loc) -> fixes.add(loc));
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        shadowOf(lm).simulateLocation(fix);
        // Two fixes arrive, but the callback fires only once because the request ends after its
        // first fix.
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, fixes.size());
        assertEquals("gcj02", fixes.get(0).getString("type"));
        // The reported latitude is the converted latitude of the simulated fix.
        assertEquals(LocationService.wgs84ToGcj02(31.23, 121.47)[0], fixes.get(0).getDouble("lat"), 1e-9);
    }

    @Test
    public void aSilentDeviceTimesOutAndAnUnknownOneIsRefused() throws Exception {
        // Both sends resolve device ids through this table, so it must be initialised first.
        DBManager.initDb(RuntimeEnvironment.getApplication());
        try (DatagramSocket dev = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            DeviceModel model = new DeviceModel();
            model.id = model.name = "lamp1";
            model.ip = "127.0.0.1";
            model.port = dev.getLocalPort();
            model.isOnline = 1;
            DBManager.updateDeviceOnline("", model);
            List<String> got = new CopyOnWriteArrayList<>();
            UdpClient client = new UdpClient();
            // The socket never replies, so after 300 ms the known device is answered with 10004
            // and the message "timeout".
            client.send("again", "", "lamp1", 300, (code, msg) -> got.add(code + " " + msg));
            client.send("x", "", "nobody", 300, (code, msg) -> got.add(String.valueOf(code)));
            for (int i = 0; i < 200 && got.size() < 2; i++) Thread.sleep(10);
            // The refusal of the unknown id, code 10003, comes only after the first send has timed
            // out.
            assertEquals(List.of("10004 timeout", "10003"), got);
            client.close();
        }
    }
}
