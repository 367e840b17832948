/*
 * Keeps one overlay view stretched over the activity's content and switches its colour and
 * visibility. A new view is built when a different activity is passed. All view work is posted to
 * the UI thread, so callers may use any thread.
 */
package app.googlelogin;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

/**
 * A full-screen view in one colour over the activity's content, shown and hidden on the UI
 * thread.
 */
public class SplashView {
    private View view;
    private int color = Color.WHITE;

    public void show(Activity activity, boolean visible) {
        setVisible(activity, visible);
    }

    public void configure(Activity activity, boolean show, int color) {
        this.color = color;
        setVisible(activity, show);
    }

    public void setVisible(Activity activity, boolean visible) {
        activity.runOnUiThread(() -> {
            // A view built for another activity is detached from its old parent and replaced,
            // since a view can have only one parent.
            if (view == null || view.getContext() != activity) {
                if (view != null && view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                view = new View(activity);
                // Being clickable, the overlay takes every touch, so the content beneath cannot be
                // tapped while it shows.
                view.setClickable(true);
                ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view,
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            view.setBackgroundColor(color);
            // Raises the overlay above any content added after it was created.
            view.bringToFront();
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        });
    }
}
