/*
 * Builds a tracked view's JSON from the view itself.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import org.json.JSONException;
import org.json.JSONObject;

/** How many children a tracked view has and whether it is shown. */
class ChildJsonBuilder extends JSONObject {
    ChildJsonBuilder(ViewTarget target, View view) throws JSONException {
        // Views that are not groups report 0 children; visible is true only for VISIBLE, so
        // INVISIBLE and GONE both give false.
        put("childCount", view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() : 0);
        put("visible", view.getVisibility() == View.VISIBLE);
    }
}
