package com.apptimize;

import android.app.Activity;

import java.util.Iterator;

class StyleActivityListener extends ActivityListener {
    final StyleUpdateCallback outer;

    StyleActivityListener(StyleUpdateCallback outer) {
        super();
        this.outer = outer;
    }

    @Override
    public void onActivityChanged(Activity activity) {
        boolean singlePass = BuildFlags.singlePass;
        if(ValueComparisons.equalsNullSafe(this.outer.owner.styleState.getVersion(), this.outer.styleVersion)) {
            this.outer.owner.styleState.setStyles(this.outer.styles);
            Iterator items = this.outer.owner.getItems().iterator();
            while(true) {
                if(!items.hasNext()) {
                    break;
                }

                ((ItemInfo)items.next()).applyStyles(this.outer.owner.styleState);
                if(!singlePass) {
                    continue;
                }

                break;
            }
        }
    }
}
