/*
 * On an activity change, applies the callback's styles only if the owner's style state still
 * reports the callback's styleVersion. The styles are then stored on that state and each of the
 * owner's items applies the state; with singlePass set, only the first item is styled. On a
 * version mismatch nothing changes.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Iterator;

class StyleActivityListener extends ActivityListener {
    final StyleUpdateCallback callback;

    StyleActivityListener(StyleUpdateCallback callback) {
        super();
        this.callback = callback;
    }

    @Override
    public void onActivityChanged(Activity activity) {
        boolean singlePass = BuildFlags.singlePass;
        if(ValueComparisons.equalsNullSafe(this.callback.owner.styleState.getVersion(), this.callback.styleVersion)) {
            this.callback.owner.styleState.setStyles(this.callback.styles);
            Iterator items = this.callback.owner.getItems().iterator();
            while(true) {
                if(!items.hasNext()) {
                    break;
                }

                ((ItemInfo)items.next()).applyStyles(this.callback.owner.styleState);
                if(!singlePass) {
                    continue;
                }

                break;
            }
        }
    }
}
