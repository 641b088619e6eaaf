/*
 * Reads two settings from a ViewGroup, whether it clips its children and its layout mode, and
 * returns them as one JSON object.
 */
package com.apptimize;

import android.view.ViewGroup;

import org.json.JSONException;
import org.json.JSONObject;

/** What a ViewGroup tells of how it lays out and clips its children (API 18 and later). */
final class ViewTreeUtils {
    static JSONObject getTreeInfo(ViewGroup group) throws JSONException {
        // getLayoutMode is the call that needs API 18, so callers must check the version first.
        return new JSONObject().put("clipChildren", group.getClipChildren()).put("layoutMode", group.getLayoutMode());
    }
}
