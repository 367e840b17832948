package app.googlelogin;

import android.app.Activity;

import map.MapPickerActivity;

/**
 * The screen that picks a location on a map.
 */
public class MapActivityResolver {
    public static Class<? extends Activity> getActivityClass() {
        return MapPickerActivity.class;
    }
}
