// Stand-in for androidx.core's WindowCompat (Google's Maven repository can't be had): the insets
// controller of a window.
package androidx.core.view;

import android.view.View;
import android.view.Window;

public class WindowCompat {
    public static WindowInsetsControllerCompat getInsetsController(Window window, View view) {
        return new WindowInsetsControllerCompat(window, view);
    }
}
