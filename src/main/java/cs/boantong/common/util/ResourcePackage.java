package cs.boantong.common.util;

import android.content.Context;

import com.quaverel.aihome.update.UpdateTask;
import com.quaverel.aihome.update.model.PluginFilesStructure;
import com.quaverel.aihome.util.FilesUtility;
import com.quaverel.aihome.util.Paths;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches control models and resource packages through UpdateTask: a tar.gz whose md5 is
 * checked, unpacked into the model's www folder. Callbacks get 200 and the index.html file URL,
 * or -1 and an empty URL on failure.
 */
public class ResourcePackage {
    public interface LoadCallback {
        void onResult(int code, String msg);
    }

    private final Context context;
    private final List<LoadCallback> callbacks = new ArrayList<>();
    private boolean done;
    private int resultCode;
    private String resultMsg;

    public ResourcePackage(Context context) {
        this.context = context;
    }

    /** Brings the model's pages up to the md5, downloading url + model when they differ. */
    public void checkModelUpdate(String model, String md5, String url, LoadCallback callback) {
        run(model, md5, url, null, callback);
    }

    /** Fetches a resource package from its url, unless that md5 is already unpacked. */
    public void download(String productKey, String md5, String url, LoadCallback callback) {
        run(productKey, md5, "", url, callback);
    }

    /** As download, answering at once when that md5 is already unpacked, else on its own thread. */
    public void load(String productKey, String md5, String url, LoadCallback callback) {
        if (isUnpacked(productKey, md5)) {
            download(productKey, md5, url, callback);
        } else {
            new Thread(() -> download(productKey, md5, url, callback)).start();
        }
    }

    /** Adds a callback to a fetch under way; one that has ended answers it at once. */
    public void addCallback(LoadCallback callback) {
        synchronized (callbacks) {
            if (!done) {
                callbacks.add(callback);
                return;
            }
        }
        callback.onResult(resultCode, resultMsg);
    }

    private boolean isUnpacked(String name, String md5) {
        PluginFilesStructure files = new PluginFilesStructure(context, name);
        try {
            return new File(Paths.get(files.getWwwFolder(), "index.html")).exists()
                    && FilesUtility.readFromFile(new File(Paths.get(files.getWwwFolder(), "md5"))).equalsIgnoreCase(md5);
        } catch (IOException e) {
            return false;
        }
    }

    private void run(String name, String md5, String modelUrl, String packageUrl, LoadCallback callback) {
        if (callback != null) {
            synchronized (callbacks) {
                callbacks.add(callback);
            }
        }
        JSONObject para = new JSONObject();
        try {
            para.put("model", name).put("token", "").put("checkMd5", md5).put("downloadUrl", modelUrl);
            if (packageUrl != null) {
                para.put("url", packageUrl);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        new UpdateTask(context, para, new CallbackContext(name, null) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                String url = "";
                try {
                    url = new JSONObject(pluginResult.getStrMessage()).optString("url");
                } catch (JSONException ignore) {
                }
                finish(url.isEmpty() ? -1 : 200, url);
            }
        }).run();
    }

    private void finish(int code, String msg) {
        List<LoadCallback> toCall;
        synchronized (callbacks) {
            done = true;
            resultCode = code;
            resultMsg = msg;
            toCall = new ArrayList<>(callbacks);
            callbacks.clear();
        }
        for (LoadCallback callback : toCall) {
            callback.onResult(code, msg);
        }
    }

    /** Deletes the downloaded archives of every model and package. */
    public static void clearCache(Context context) {
        for (File file : downloadedFiles(context)) {
            file.delete();
        }
    }

    /** The size in bytes of the downloaded archives of every model and package. */
    public static long getCacheSize(Context context) {
        long size = 0;
        for (File file : downloadedFiles(context)) {
            size += file.length();
        }
        return size;
    }

    private static List<File> downloadedFiles(Context context) {
        List<File> files = new ArrayList<>();
        File[] names = PluginFilesStructure.getRootFolder(context).listFiles();
        if (names == null) {
            return files;
        }
        for (File name : names) {
            File[] downloads = new File(name, "download").listFiles();
            if (downloads != null) {
                for (File file : downloads) {
                    if (file.isFile()) {
                        files.add(file);
                    }
                }
            }
        }
        return files;
    }
}
