package device;

import com.quaverel.aihome.db.DBManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends data to a device on the LAN, at the address the device table holds for it (filled by the
 * LAN discovery), and answers the device's reply. Sends run one at a time.
 */
public class UdpClient {
    public interface UdpCallback {
        void onResult(int code, String msg);
    }

    public static final int CODE_UNKNOWN_DEVICE = 10003;
    public static final int CODE_TIMEOUT = 10004;
    public static final int CODE_SEND_FAILED = 10005;
    private final DatagramSocket socket;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public UdpClient() throws SocketException {
        socket = new DatagramSocket();
    }

    /** Answers 0 and the reply's text, or an error code when the device is unknown or silent. */
    public void send(String data, String key, String deviceId, int timeout, UdpCallback callback) {
        executor.execute(() -> {
            JSONObject device = findDevice(deviceId);
            if (device == null) {
                callback.onResult(CODE_UNKNOWN_DEVICE, "unknown device: " + deviceId);
                return;
            }
            try {
                InetAddress address = InetAddress.getByName(device.optString("ip"));
                int port = device.optInt("port");
                byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(bytes, bytes.length, address, port));
                long end = System.currentTimeMillis() + timeout;
                byte[] buffer = new byte[1024];
                while (true) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) {
                        throw new SocketTimeoutException();
                    }
                    socket.setSoTimeout((int) left);
                    DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                    socket.receive(reply);
                    if (reply.getAddress().equals(address) && reply.getPort() == port) {
                        callback.onResult(0, new String(reply.getData(), reply.getOffset(), reply.getLength(), StandardCharsets.UTF_8));
                        return;
                    }
                }
            } catch (SocketTimeoutException e) {
                callback.onResult(CODE_TIMEOUT, "timeout");
            } catch (IOException e) {
                callback.onResult(CODE_SEND_FAILED, e.getMessage());
            }
        });
    }

    /** The device table's row for the id, or null when discovery has not seen it. */
    public static JSONObject findDevice(String deviceId) {
        JSONArray devices = DBManager.loadUserDevice(null);
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.optJSONObject(i);
            if (device != null && device.optString("id").equals(deviceId)) {
                return device;
            }
        }
        return null;
    }

    public void close() {
        executor.shutdownNow();
        socket.close();
    }
}
