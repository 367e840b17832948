// Stand-in for the MMKV key-value store: initialize makes its directory and answers its path.
package com.tencent.mmkv;

import android.content.Context;

import java.io.File;

public class MMKV {
    public static String initialize(Context context, String dir) {
        new File(dir).mkdirs();
        return dir;
    }
}
