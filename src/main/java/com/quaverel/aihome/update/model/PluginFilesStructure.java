package com.quaverel.aihome.update.model;

import android.content.Context;

import java.io.File;

/**
 * Where a model's (or resource package's) files live: plugins/<name>/www holds the unpacked
 * pages and their md5, plugins/<name>/download the downloaded archives.
 */
public class PluginFilesStructure {
    private static final String ROOT_FOLDER = "plugins";
    private final File root;

    public PluginFilesStructure(Context context, String name) {
        root = new File(getRootFolder(context), name);
    }

    public static File getRootFolder(Context context) {
        return new File(context.getFilesDir(), ROOT_FOLDER);
    }

    public String getWwwFolder() {
        return folder("www");
    }

    public String getDownloadFolder() {
        return folder("download");
    }

    private String folder(String name) {
        File folder = new File(root, name);
        folder.mkdirs();
        return folder.getPath();
    }
}
