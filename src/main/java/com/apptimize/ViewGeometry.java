/*
 * Both methods read the live view: one gives the parent's window position as a Point, the other
 * gives the density and scaledDensity of the view's resources as JSON.
 */
package com.apptimize;

import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/** Where a view sits in its window and the screen density it is drawn at. */
final class ViewGeometry {
    /** The window position of the view's parent, which the view's own left and top are relative to. */
    static Point getOffset(View view) {
        int[] location = new int[2];
        // When the parent is not a View, or there is none, the array keeps its zeros and the
        // offset is (0, 0).
        if (view.getParent() instanceof View) {
            ((View) view.getParent()).getLocationInWindow(location);
        }
        return new Point(location[0], location[1]);
    }

    static JSONObject getMetrics(View view) throws JSONException {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        // The JSON holds only these two display fields, both taken from the DisplayMetrics of the
        // view's own resources.
        return new JSONObject().put("density", metrics.density).put("scaledDensity", metrics.scaledDensity);
    }
}
