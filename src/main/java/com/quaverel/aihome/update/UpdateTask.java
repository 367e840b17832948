package com.quaverel.aihome.update;

import android.app.Activity;
import android.content.Context;

import com.quaverel.aihome.update.model.PluginFilesStructure;
import com.quaverel.aihome.update.network.FileDownloader;
import com.quaverel.aihome.util.FilesUtility;
import com.quaverel.aihome.util.Paths;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description:文件更新任务
 */
public class UpdateTask implements Runnable {

    private static final String START_PAGE = "index.html";

    private static final String FILE_PREFIX = "file://";

    private static final String WWW_FOLDER = "www";


    private Context context;
    private JSONObject para;

    private CallbackContext callbackContext;

    /**
     * Overwritten by each getInstance call, so it refers only to the latest task.
     */
    static UpdateTask instance = null;

    /**
     * Each call gets a task of its own context, para and callback; instance holds the latest.
     */
    public static UpdateTask getInstance(Activity context, JSONObject para, CallbackContext callbackContext) {
        synchronized (UpdateTask.class) {
            instance = new UpdateTask(context, para, callbackContext);
            return instance;
        }
    }

    /**
     * Only stores its arguments; nothing is read or downloaded until run.
     */
    public UpdateTask(Context context, JSONObject para, CallbackContext callbackContext) {
        this.context = context;
        this.para = para;
        this.callbackContext = callbackContext;
    }

    @Override
    public void run() {
        try {
            String model, token, checkMd5, downloadUrl;
            // All four keys are required; a missing one throws JSONException, which the outer
            // catch reports as code -1.
            model = para.getString("model");
            token = para.getString("token");
            checkMd5 = para.getString("checkMd5");
            downloadUrl = para.getString("downloadUrl");
            PluginFilesStructure filesStructure = new PluginFilesStructure(context, model);

            String indexPageFullPath = Paths.get(filesStructure.getWwwFolder(), START_PAGE);
            // The archive is named after the checksum, e.g. checkMd5 abc gives abc.tar.gz in the
            // download folder.
            String downloadFullPath = Paths.get(filesStructure.getDownloadFolder(), checkMd5 + ".tar.gz");
            File tarGzFile = new File(downloadFullPath);
            // checkMd5 becomes part of a file name, so a value such as ../x, which would place the
            // archive outside the download folder, is refused before anything is written.
            if (!isInside(new File(Paths.get(filesStructure.getDownloadFolder())), tarGzFile)) {
                throw new IOException("Invalid checkMd5: " + checkMd5);
            }
            File indexFile = new File(indexPageFullPath);
            File md5File = new File(Paths.get(filesStructure.getWwwFolder(), "md5"));
            String filePath = FILE_PREFIX + indexPageFullPath;

            // Both files must exist to skip the download; a missing index.html forces a fresh
            // download even when the checksum matches.
            if (indexFile.exists() && md5File.exists()) {

                String oldMd5 = FilesUtility.readFromFile(md5File);
                if (oldMd5.equalsIgnoreCase(checkMd5)) {
                    try {
                        JSONObject res = new JSONObject();
                        res.put("code", 200);
                        res.put("url", filePath);
                        callbackContext.success(res);
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // model is appended directly, so downloadUrl must end with its own separator:
            // ".../models/" plus "lamp" gives ".../models/lamp". A resource package names its
            // whole address as "url".
            String url = para.optString("url", downloadUrl + model);
            HashMap<String, String> headersList = new HashMap<>();
            headersList.put("authorization", "Bearer " + token);

            // The expected checksum is passed to the downloader; a false result goes to the error
            // branch without unpacking.
            if (FileDownloader.download(url, downloadFullPath, checkMd5, headersList)) {

                FilesUtility.doUnTarGz(tarGzFile, Paths.get(filesStructure.getWwwFolder()));

                if (md5File.exists()) {
                    md5File.createNewFile();
                }
                // Recording the checksum after unpacking makes the next run with the same checkMd5
                // take the early return.
                FilesUtility.writeToFile(checkMd5, md5File);
                JSONObject res = new JSONObject();
                res.put("code", 200);
                res.put("url", filePath);
                callbackContext.success(res);
                return;

            } else {
                try {
                    JSONObject res = new JSONObject();
                    res.put("code", -1);
                    res.put("msg", "控制模型下载失败，请联系管理员");
                    callbackContext.error(res);
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            try {
                JSONObject res = new JSONObject();
                res.put("code", -1);
                res.put("msg", e.getMessage());
                callbackContext.error(res);
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }

        }
    }

    /**
     * Canonical paths resolve .. and links before the comparison. The separator is appended so
     * that a sibling such as /d/dl2 does not pass as inside /d/dl, and the base folder itself does
     * not count as inside.
     */
    private static boolean isInside(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return path.startsWith(prefix);
    }

}
